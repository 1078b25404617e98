package com.drabenex.telemetrytest;

import static org.junit.Assert.*;

import org.junit.Test;

public class ShiftCueTest {
  @Test public void thresholdTakesTheIndicatorUpToTheLimiterElseNinetyFivePercentOfIt() {
    assertEquals(7000, ShiftCue.threshold(7000, 8000));
    assertEquals(8000, ShiftCue.threshold(8000, 8000));
    assertEquals(7000, ShiftCue.threshold(7000, 0));
    assertEquals(7600, ShiftCue.threshold(9000, 8000));
    assertEquals(7600, ShiftCue.threshold(0, 8000));
    assertEquals(0, ShiftCue.threshold(0, 0));
  }

  @Test public void activeNeedsTheTrackTheRpmOrLimiterFlagAGearThrottleAndSpeed() {
    assertTrue(ShiftCue.active(1, 7000, 7000, 3, 26, 1.1f));
    assertTrue(ShiftCue.active(0x21, 100, 0, 3, 26, 1.1f));
    assertFalse(ShiftCue.active(1, 6999, 7000, 3, 26, 1.1f));
    assertFalse(ShiftCue.active(1, 7000, 0, 3, 26, 1.1f));
    int[][] off = {{0, 3, 26}, {3, 3, 26}, {5, 3, 26}, {1, 0, 26}, {1, 15, 26}, {1, 3, 25}};
    for (int[] o : off) assertFalse(ShiftCue.active(o[0], 7000, 7000, o[1], o[2], 1.1f));
    assertFalse(ShiftCue.active(1, 7000, 7000, 3, 26, 1f));
  }

  @Test public void holdStaysLitUntilAGearChangeOrTheRpmFalls() {
    ShiftCue.Hold hold = new ShiftCue.Hold();
    assertFalse(hold.update(1, 6000, 7000, 3, 200, 30));
    assertTrue(hold.update(1, 7000, 7000, 3, 200, 30));
    // Lit, it stays on at 90 % and with the throttle lifted.
    assertTrue(hold.update(1, 6300, 7000, 3, 0, 30));
    // A gear change disarms it, even above the threshold, until two samples in a row below 98 %.
    assertFalse(hold.update(1, 7200, 7000, 4, 200, 30));
    assertFalse(hold.update(1, 6800, 7000, 4, 200, 30));
    assertFalse(hold.update(1, 7100, 7000, 4, 200, 30));
    assertFalse(hold.update(1, 6800, 7000, 4, 200, 30));
    assertFalse(hold.update(1, 6800, 7000, 4, 200, 30));
    assertTrue(hold.update(1, 7000, 7000, 4, 200, 30));
    // Below 85 % it goes out.
    assertFalse(hold.update(1, 5900, 7000, 4, 200, 30));
    assertFalse(hold.update(1, 6900, 7000, 4, 200, 30));
    // Leaving the track resets it, so the next sample is armed again.
    assertTrue(hold.update(1, 7000, 7000, 4, 200, 30));
    assertFalse(hold.update(3, 7000, 7000, 4, 200, 30));
    assertTrue(hold.update(1, 7000, 7000, 5, 200, 30));
  }
}
