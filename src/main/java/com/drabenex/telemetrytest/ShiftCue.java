package com.drabenex.telemetrytest;

/**
 * Activation rules for the full-screen shift cue.
 *
 * <p>The shift indicator rpm is used when it is set and does not exceed the limiter. Otherwise
 * the application uses 95% of the reported limiter.</p>
 */
public final class ShiftCue {
  /**
   * Indicator 0 with limit 8000 gives 7600. With neither set this returns 0, and only flag 0x20
   * can then light the cue.
   */
  public static int threshold(int indicator, int hardLimit) {
    if (indicator > 0 && (hardLimit <= 0 || indicator <= hardLimit)) return indicator;
    if (hardLimit > 0) return Math.round(hardLimit * 0.95f);
    return 0;
  }

  /**
   * True for the first 250 ms of every 500 ms, a 2 Hz blink.
   */
  public static boolean pulse(long nowMs) { return nowMs % 500 < 250; }

  /** Returns whether the flash may be shown for this single decoded frame. */
  public static boolean active(int flags, float rpm, int minimumRpm, int gear, int throttle,
                               float metersPerSecond) {
    if ((flags & 1) == 0 || (flags & 6) != 0) return false;
    // Flag 0x20 lights the cue on its own; otherwise rpm must reach minimumRpm.
    return ((flags & 0x20) != 0 || (minimumRpm > 0 && rpm >= minimumRpm))
        && gear > 0 && gear < 15 && throttle > 25 && metersPerSecond > 1f;
  }

  /**
   * Keeps the cue state across frames so it does not flicker at the threshold.
   */
  public static final class Hold {
    private boolean lit;
    private boolean armed = true;
    private int lastGear = -1;
    private int belowSamples;

    public void reset() {
      lit = false;
      lastGear = -1;
      armed = true;
      belowSamples = 0;
    }

    public boolean update(int flags, float rpm, int minimumRpm, int gear, int throttle,
                          float metersPerSecond) {
      // Any frame that is off track or has an invalid gear or speed fully resets and re-arms the
      // cue.
      if ((flags & 1) == 0 || (flags & 6) != 0 || gear <= 0 || gear >= 15 || metersPerSecond <= 1f) {
        reset();
        return false;
      }
      // A gear change clears the cue and disarms it until rpm has dropped.
      if (lastGear >= 0 && gear != lastGear) {
        lit = false;
        armed = false;
        belowSamples = 0;
        lastGear = gear;
        return false;
      }
      lastGear = gear;

      // Two consecutive samples below 98% of the target, without flag 0x20, re-arm the cue.
      if (!armed) {
        boolean below = (flags & 0x20) == 0
            && (minimumRpm <= 0 || rpm < minimumRpm * 0.98f);
        // A sample that is not below restarts the count, so the two samples must be consecutive.
        belowSamples = below ? belowSamples + 1 : 0;
        if (belowSamples >= 2) armed = true;
        return false;
      }

      // Drop a lit cue once rpm falls below 85% of the target in the same gear.
      if (lit && (flags & 0x20) == 0 && minimumRpm > 0 && rpm < minimumRpm * 0.85f) {
        reset();
        return false;
      }

      // Once lit, the cue stays on until one of the conditions above clears it.
      if (!lit && active(flags, rpm, minimumRpm, gear, throttle, metersPerSecond)) {
        lit = true;
      }
      return lit;
    }
  }
}
