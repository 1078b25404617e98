/*
 * Drives LiveEngineer.update frame by frame and checks the line it returns, or null when it says
 * nothing. Going by the calls, the arguments are lap, car, flags, fuel, capacity and last lap time
 * in ms. A new lap yields a lap call with a delta against the best before it. Falling fuel yields
 * staged warnings with an estimate from lapsRemaining.
 */
package com.drabenex.telemetrytest;

import static org.junit.Assert.*;

import org.junit.Test;

public class LiveEngineerTest {
  private final LiveEngineer e = new LiveEngineer();

  @Test public void theFirstFrameSeedsAndFramesOffTrackOrWithoutValuesSayNothing() {
    assertNull(e.update(1, 1, 1, 50, 100, 0));
    // Each of these is ignored, so the next valid frame still completes lap 1.
    int[][] ignored = {{2, 0, 100}, {2, 3, 100}, {2, 5, 100}, {0, 1, 100}, {2, 1, 0}};
    // Each row is lap, flags and capacity, so flags 0, 3 and 5, lap 0, and capacity 0 are each
    // shown to be ignored.
    for (int[] i : ignored) assertNull(e.update(i[0], 1, i[1], 47, i[2], 65400));
    assertNull(e.update(2, 1, 1, -1, 100, 65400));
    assertEquals("Lap 1, 1 oh 5.4.", e.update(2, 1, 1, 47, 100, 65400));
  }

  @Test public void lapCallsSayTheTimeAndTheDeltaAgainstTheEarlierBest() {
    e.update(1, 1, 1, 50, 100, 0);
    assertEquals("Lap 1, 1 oh 5.4.", e.update(2, 1, 1, 50, 100, 65400));
    assertEquals("Lap 2, 1 oh 5.2. 0.20 faster.", e.update(3, 1, 1, 50, 100, 65200));
    // 83200 ms is 1:23.2, which is 18.00 s slower than the 65200 best; the best stays 65200, so
    // the next lap matches it.
    assertEquals("Lap 3, 1, 23.2. 18.00 slower.", e.update(4, 1, 1, 50, 100, 83200));
    assertEquals("Lap 4, 1 oh 5.2. Matched best.", e.update(5, 1, 1, 50, 100, 65200));
    // 59000 becomes the new best, so later deltas use 59.0 s: 69970 is 10.97 s slower and 119960
    // is 60.96 s slower.
    assertEquals("Lap 5, 59.0. 6.20 faster.", e.update(6, 1, 1, 50, 100, 59000));
    // Seconds that round up to 10 or 60 carry into the spoken form.
    assertEquals("Lap 6, 1, 10.0. 10.97 slower.", e.update(7, 1, 1, 50, 100, 69970));
    assertEquals("Lap 7, 2 oh 0.0. 60.96 slower.", e.update(8, 1, 1, 50, 100, 119960));
  }

  @Test public void fuelAverageRangeAndLowFuelWarnings() {
    e.verbosity = 0;
    assertNull(e.update(1, 1, 1, 30, 100, 60000));
    // Lap 1 began at the first frame, not at the line, so only laps 2 and 3 are averaged.
    assertNull(e.update(2, 1, 1, 27, 100, 60000));
    assertNull(e.update(3, 1, 1, 24, 100, 60000));
    assertEquals(-1, e.lapsRemaining(24), 0);
    // The estimate is fuel over the average checked next: 20 / 3.35 is about 5.97, spoken as 6.0.
    // The same average gives 3.0 at fuel 10 and 1.5 at fuel 5.
    assertEquals("Fuel at twenty percent or less. Estimated 6.0 laps of fuel at recent consumption.",
        e.update(4, 1, 1, 20, 100, 60000));
    assertEquals(20 / 3.35f, e.lapsRemaining(20), 1e-4f);
    assertNull(e.update(4, 1, 1, 15, 100, 60000));
    assertEquals("Low fuel. Ten percent or less remaining. Estimated 3.0 laps of fuel at recent consumption.",
        e.update(4, 1, 1, 10, 100, 60000));
    assertEquals("Fuel critical. Five percent or less remaining. Estimated 1.5 laps of fuel at recent consumption.",
        e.update(4, 1, 1, 5, 100, 60000));
    assertNull(e.update(4, 1, 1, 4, 100, 60000));
    // A refuel keeps its lap out of the average and lets the warnings come again.
    assertNull(e.update(4, 1, 1, 21, 100, 60000));
    assertEquals("Fuel at twenty percent or less. Estimated 5.1 laps of fuel at recent consumption.",
        e.update(5, 1, 1, 17, 100, 60000));
  }

  @Test public void aNewCarOrALapCounterGoingBackStartsAgain() {
    e.update(3, 1, 1, 15, 100, 0);
    assertEquals("Fuel at twenty percent or less.", e.update(3, 1, 1, 15, 100, 0));
    // A car change, then a lap counter going back from 3 to 1, each seeds afresh without speaking
    // and re-arms the twenty percent warning.
    for (int[] restart : new int[][] {{3, 2}, {1, 2}}) {
      assertNull(e.update(restart[0], restart[1], 1, 15, 100, 0));
      assertEquals("Fuel at twenty percent or less.", e.update(restart[0], restart[1], 1, 15, 100, 0));
    }
  }

  @Test public void aSkippedLapDropsTheBestAndTheAverage() {
    e.update(1, 1, 1, 50, 100, 0);
    for (int lap = 2; lap <= 4; lap++) e.update(lap, 1, 1, 53 - 3 * lap, 100, 65000);
    assertEquals(41 / 3f, e.lapsRemaining(41), 1e-4f);
    // Lap 5 never arrives, so this frame is silent and lapsRemaining returns -1 again. Lap 6's
    // call then has no delta.
    assertNull(e.update(6, 1, 1, 35, 100, 65000));
    assertEquals(-1, e.lapsRemaining(35), 0);
    assertEquals("Lap 6, 1 oh 5.0.", e.update(7, 1, 1, 32, 100, 65000));
  }

  @Test public void verbosityZeroAndEachSwitchSilenceWhatTheyName() {
    e.update(1, 1, 1, 50, 100, 0);
    e.update(2, 1, 1, 47, 100, 65000);
    e.lapCalls = false;
    assertEquals("Matched best.", e.update(3, 1, 1, 44, 100, 65000));
    e.lapCalls = true;
    e.deltaCalls = false;
    assertEquals("Lap 3, 1 oh 5.0.", e.update(4, 1, 1, 41, 100, 65000));
    e.deltaCalls = true;
    e.verbosity = 0;
    // Verbosity 0 silences the lap call, but the fuel warning at the end is still spoken.
    assertNull(e.update(5, 1, 1, 38, 100, 65000));
    // With fuel calls off the stage is still passed, so it is not said later.
    e.fuelCalls = false;
    assertNull(e.update(5, 1, 1, 20, 100, 65000));
    e.fuelCalls = true;
    assertNull(e.update(5, 1, 1, 19, 100, 65000));
    assertEquals("Low fuel. Ten percent or less remaining. Estimated 3.3 laps of fuel at recent consumption.",
        e.update(5, 1, 1, 10, 100, 65000));
  }
}
