package com.drabenex.telemetrytest;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntUnaryOperator;
import org.junit.Test;

public class CornerCoachTest {
  private CornerCoach coach = new CornerCoach();
  private long now = 1000;
  private int lapMs = 6900;
  private double radius = 40;

  /** One sample s units round Track, ms after the previous one. */
  private String drive(int lap, double s, long ms, int flags, float fuel) {
    now += ms;
    float[] p = Track.at(s, radius);
    return coach.update(lap, 1, flags, p[0], 0, p[1], 80, fuel, lapMs, now);
  }

  /** Drives a lap from sample from on, 8 units apart, each ms(i) after the one before; returns the calls. */
  private List<String> lap(int lap, int from, IntUnaryOperator ms) {
    List<String> calls = new ArrayList<>();
    for (int i = from; i * 8 < Track.length(radius); i++) {
      String call = drive(lap, i * 8, ms.applyAsInt(i), 1, 50);
      if (call != null) calls.add(call);
    }
    return calls;
  }

  /** Seeds on lap 1, records lap 2 and crosses into lap 3, where lap 2 becomes the reference. */
  private void learn() {
    drive(1, -8, 100, 1, 50);
    lap(2, 0, i -> 100);
    drive(3, 0, 100, 1, 50);
  }

  @Test public void onlyADirectWholeClosedFasterLapWithCornersBecomesTheReference() {
    learn();
    assertEquals("Reference ready • 2 corner sections", coach.state());
    // Lap 3 is 1.2 s slower in the first corner, so it does not replace lap 2 and lap 4 loses the same.
    IntUnaryOperator slow = i -> i >= 10 && i < 22 ? 200 : 100;
    lapMs = 8100;
    assertEquals(Collections.singletonList("Lost 1.2 seconds."), lap(3, 1, slow));
    assertEquals(Collections.singletonList("Lost 1.2 seconds."), lap(4, 0, slow));
    for (int variant = 1; variant <= 4; variant++) {
      coach = new CornerCoach();
      lapMs = 6900;
      // 1: 35 samples, 16 units apart; 2: a lap skipped; 3: ending 40 units from the start;
      // 4: half circles of radius 100, which bend too gently for a corner.
      radius = variant == 4 ? 100 : 40;
      drive(1, -8, 100, 1, 50);
      if (variant == 1) for (int i = 0; i < 35; i++) drive(2, i * 16, 200, 1, 50);
      else lap(2, 0, i -> 100);
      drive(variant == 2 ? 4 : 3, variant == 3 ? 40 : 0, 200, 1, 50);
      assertFalse("variant " + variant, coach.ready());
    }
  }

  @Test public void gapsJumpsAndRefuelsSpoilTheLap() {
    for (int variant = 0; variant < 4; variant++) {
      coach = new CornerCoach();
      drive(1, -8, 100, 1, 50);
      for (int i = 0; i < 11; i++) drive(2, i * 8, 100, 1, 50);
      // variant 0: a gap of 750 ms is no break; 1: 751 ms; 2: a 100-unit jump; 3: fuel up by 1.
      drive(2, variant == 2 ? 188 : 88, variant == 0 ? 750 : variant == 1 ? 751 : 100, 1, variant == 3 ? 51 : 50);
      assertEquals(variant == 0 ? "Learning reference lap 2" : "Lap interrupted — learning again next lap",
          coach.state());
    }
  }

  @Test public void aPauseKeepsTheReferenceAndLosingTheTrackOrAValueResets() {
    learn();
    for (int i = 1; i < 10; i++) drive(3, i * 8, 100, 1, 50);
    // Five seconds paused inside the first corner add no time there.
    for (int i = 0; i < 50; i++) drive(3, 80, 100, 3, 50);
    assertTrue(coach.ready());
    assertEquals(Collections.emptyList(), lap(3, 10, i -> 100));
    for (int variant = 0; variant < 4; variant++) {
      coach = new CornerCoach();
      learn();
      // 0: bit 0 lost; 1: bit 2 set; 2: a non-finite position; 3: lap 0.
      if (variant < 2) drive(3, 8, 100, variant == 0 ? 0 : 5, 50);
      else coach.update(variant == 2 ? 3 : 0, 1, 1, variant == 2 ? Float.NaN : 0, 0, 0, 80, 50, lapMs, now += 100);
      assertEquals("Cross the line, then complete a reference lap", coach.state());
    }
  }

  @Test public void callsLossesFromTheThresholdAtLeastEightSecondsApart() {
    learn();
    // The first corner (samples 6 to 29) loses 0.2 s, the second (40 to 64) 0.3 s.
    assertEquals(Collections.singletonList("Lost three tenths."),
        lap(3, 1, i -> i == 10 || i == 11 || (i >= 45 && i < 48) ? 200 : 100));
    // 1.2 s in each corner: the first corner's call would come under 8 s after the last one.
    IntUnaryOperator both = i -> (i >= 10 && i < 22) || (i >= 45 && i < 57) ? 200 : 100;
    assertEquals(Collections.singletonList("Lost 1.2 seconds."), lap(4, 0, both));
    coach.enabled = false;
    assertEquals(Collections.emptyList(), lap(5, 0, both));
  }
}
