package com.drabenex.telemetrytest;

/**
 * A closed path for driving test laps: two 150-unit straights joined by half circles of radius
 * r, starting mid-straight. at(s, r) gives {x, z} after s units of driving.
 */
final class Track {
  static double length(double r) {
    return 300 + 2 * Math.PI * r;
  }

  static float[] at(double s, double r) {
    double turn = Math.PI * r;
    s %= length(r);
    if (s < 75) return xz(s, 0);
    if ((s -= 75) < turn) return xz(75 + r * Math.sin(s / r), r - r * Math.cos(s / r));
    if ((s -= turn) < 150) return xz(75 - s, 2 * r);
    if ((s -= 150) < turn) return xz(-75 - r * Math.sin(s / r), r + r * Math.cos(s / r));
    return xz(s - turn - 75, 0);
  }

  private static float[] xz(double x, double z) {
    return new float[] {(float) x, (float) z};
  }
}
