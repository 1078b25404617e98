package com.drabenex.telemetrytest;

/**
 * A closed path for driving test laps: two 150-unit straights joined by half circles of radius
 * 40, starting mid-straight. at(s) gives {x, z} after s units of driving.
 */
final class Track {
  static final double LENGTH = 300 + 2 * Math.PI * 40;

  static float[] at(double s) {
    double turn = Math.PI * 40;
    s %= LENGTH;
    if (s < 75) return xz(s, 0);
    if ((s -= 75) < turn) return xz(75 + 40 * Math.sin(s / 40), 40 - 40 * Math.cos(s / 40));
    if ((s -= turn) < 150) return xz(75 - s, 80);
    if ((s -= 150) < turn) return xz(-75 - 40 * Math.sin(s / 40), 40 + 40 * Math.cos(s / 40));
    return xz(s - turn - 75, 0);
  }

  private static float[] xz(double x, double z) {
    return new float[] {(float) x, (float) z};
  }
}
