/*
 * Checks two parts of DashboardView under Robolectric. The first reads a gauge order back from
 * shared preferences: the view is drawn through Drawing and its titles are taken in cell order.
 * The second formats lap times given in milliseconds.
 */
package com.drabenex.telemetrytest;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardViewTest {
  @Test public void aStoredOrderThatIsNotAPermutationFallsBackToTheIdentity() {
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
    List<String> identity = Arrays.asList("SPEED", "ENGINE", "FUEL", "GEAR", "LAP", "PEDALS");
    // Each bad value is too short, too long, repeats an index, names index 6 beyond the six
    // gauges, or holds a non-number. Every one of them must give the identity order rather than a
    // partial one.
    for (String bad : new String[] {"1,0,2,3,4", "1,0,2,3,4,5,5", "1,0,2,3,4,4", "1,0,2,3,4,6", "1,0,2,3,4,x"}) {
      prefs.edit().putString("gaugeOrder", bad).commit();
      assertEquals(bad, identity, new Drawing(new DashboardView(RuntimeEnvironment.getApplication(), prefs), 400, 600).titles());
    }
    // A full reversal is a valid permutation, so it is used as stored.
    prefs.edit().putString("gaugeOrder", "5,4,3,2,1,0").commit();
    assertEquals(Arrays.asList("PEDALS", "LAP", "GEAR", "FUEL", "ENGINE", "SPEED"),
        new Drawing(new DashboardView(RuntimeEnvironment.getApplication(), prefs), 400, 600).titles());
  }

  @Test public void timeFormatsMinutesAndPaddedSecondsAndDashesNothing() {
    assertEquals("1:05.200", DashboardView.time(65200));
    assertEquals("0:00.001", DashboardView.time(1));
    assertEquals("12:00.000", DashboardView.time(720000));
    assertEquals("—", DashboardView.time(0));
    assertEquals("—", DashboardView.time(-1));
  }
}
