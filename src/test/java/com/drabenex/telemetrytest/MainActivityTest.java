/*
 * End-to-end tests that run MainActivity under Robolectric and feed it real UDP datagrams from a
 * Console on loopback. Helpers find views by child position in the screen's LinearLayout, press
 * buttons and dialog buttons, and read the dashboard through Drawing. send() is the sync point: it
 * waits until the status line counts the new packet, then advances the main looper clock by a
 * chosen gap. This lets timing-dependent logic see gaps the test controls, while socket receipt
 * stays in real time. close() runs after every test to shut the console and destroy the activity.
 */
package com.drabenex.telemetrytest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import console.Console;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of shared/JOBS.md, through MainActivity and the console stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final int STATUS = 3, COACH = 4, DASHBOARD = 5, RADIO = 6;
  private ActivityController<MainActivity> controller;
  private MainActivity app;
  private Console console;
  /**
   * Counts frames sent through send(), and the expected packet count is built from it. Every frame
   * the app counts must therefore go through send(), or later waits would look for the wrong
   * number.
   */
  private int sent;

  @After public void close() {
    // console stays null in tests that never go online.
    if (console != null) console.close();
    controller.destroy();
  }

  // ---- Job 1: open the app -------------------------------------------------------------------

  @Test public void opensWithSavedAddressEmblemAndLandscapeLayout() {
    // Stored before start() so the activity reads the address while it is being created.
    prefs().edit().putString("ps5", "127.0.0.1").commit();
    start();
    assertEquals("127.0.0.1", address().getText().toString());
    assertEquals("Ready to connect", line(STATUS));
    for (String b : new String[] {"Connect", "Stop", "Edit layout", "Settings", "Radio test", "About"}) {
      assertNotNull(b, find(screen(), Button.class, b));
    }
    assertTrue(new Drawing(dashboard(), 400, 600).emblem);
    // Child 1 is visible in portrait and gone in landscape. assertSame shows the configuration
    // change reached the same activity instance rather than recreating it.
    assertEquals(View.VISIBLE, screen().getChildAt(1).getVisibility());
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange(app.getResources().getConfiguration());
    assertSame(app, controller.get());
    assertEquals(View.GONE, screen().getChildAt(1).getVisibility());
  }

  // ---- Job 2: connect and receive telemetry --------------------------------------------------

  @Test public void connectsChecksTheAddressAndShowsStatusByFlags() throws Exception {
    start();
    // A truncated address and an empty one must both give the same prompt; settle() gives any
    // receiver work time to surface.
    for (String bad : new String[] {"10.0.0.", ""}) {
      connect(bad);
      settle();
      assertEquals("Enter an IPv4 address, for example 192.168.1.64", line(STATUS));
    }
    console = new Console("127.0.0.1");
    // On SDK 37 and above the local-network permission is asked first; a grant connects.
    String lan = "android.permission.ACCESS_LOCAL_NETWORK";
    // SDK_INT is raised only around the Connect click, so the permission request is made there,
    // and is then put back to 35.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
    connect("127.0.0.1");
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    assertEquals(lan, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    // A denial leaves the app unconnected with a prompt. The grant is recorded on the shadow
    // application before the second result, so the retry finds the permission held.
    app.onRequestPermissionsResult(100, new String[] {lan}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Allow local network access to connect to your PS5.", line(STATUS));
    shadowOf(app.getApplication()).grantPermissions(lan);
    app.onRequestPermissionsResult(100, new String[] {lan}, new int[] {PackageManager.PERMISSION_GRANTED});
    // As the status lines show, flags 1 reads as live, 3 as paused, and 5 as connected but not
    // live.
    assertEquals("LIVE • 1 packets • 0 decode errors", send(frame(1), 100));
    Console.Frame paused = frame(1);
    paused.flags = 3;
    assertEquals("PAUSED • 2 packets • 0 decode errors", send(paused, 100));
    paused.flags = 5;
    assertEquals("GT7 CONNECTED • 3 packets • 0 decode errors", send(paused, 100));
    click(screen(), "Stop");
    assertEquals("Disconnected", line(STATUS));
    // Leaving the app disconnects too: a frame sent after it is not shown.
    connect("127.0.0.1");
    // Pausing and stopping the activity disconnects it. The frame sent afterwards gets settle()
    // time and must leave the status unchanged.
    controller.pause().stop();
    assertEquals("Disconnected — tap Connect when returning", line(STATUS));
    console.send(frame(1));
    settle();
    assertEquals("Disconnected — tap Connect when returning", line(STATUS));
  }

  @Test public void countsUndecodableIgnoresOtherHostsAndReportsLossOnce() throws Exception {
    start();
    online();
    // A datagram from another loopback host to the app's port must not be counted; the single
    // decode error seen later confirms it was dropped.
    try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
      other.send(new DatagramPacket(new byte[7], 7, InetAddress.getByName("127.0.0.1"), 33740));
    }
    // Seven bytes from the console's own address cannot be decoded and raise the error count
    // without counting as a packet.
    console.send(new byte[7]);
    await(() -> line(STATUS).equals("Receiving packets, but cannot decode (1)"));
    assertEquals("LIVE • 1 packets • 1 decode errors", send(frame(1), 100));
    // With no further frames the status changes to telemetry lost; await polls real time for up to
    // 8 s for it.
    await(() -> line(STATUS).equals("Telemetry lost — waiting for GT7"));
    assertEquals("ENGINEER • Telemetry disconnected.", line(RADIO));
    assertTrue(new Drawing(dashboard(), 400, 600).texts.contains("NO TELEMETRY"));
    ((TextView) screen().getChildAt(STATUS)).setText("seen");
    settle();
    assertEquals("seen", line(STATUS));
  }

  // ---- Job 3: live gauges --------------------------------------------------------------------

  @Test public void gaugesShowTheFramesAndTheShiftLight() throws Exception {
    start();
    online();
    Console.Frame f = frame(1);
    f.speed = 44.704f;
    f.rpm = 6500;
    f.shiftRpm = 7000;
    f.limitRpm = 8000;
    f.throttle = 255;
    f.brake = 128;
    f.totalLaps = 5;
    // Fuel of 50, 47, 44 and 41 over four laps gives 3 L a lap, and last 65.4 s against a best of
    // 65.0 s gives the +0.400 s delta.
    for (int lap = 1; lap <= 4; lap++) {
      f.lap = lap;
      f.fuel = 53 - 3 * lap;
      f.lastLapMs = lap == 1 ? 0 : lap == 2 ? 65000 : 65400;
      f.bestLapMs = lap == 1 ? 0 : 65000;
      send(f, 100);
    }
    Drawing d = new Drawing(dashboard(), 400, 600);
    // 44.704 m/s is exactly 100 mph; 41 L at 3 L a lap is about 13.7 laps; throttle 255 and brake
    // 128 out of 255 show as 100% and 50%.
    assertTrue(d.texts.containsAll(Arrays.asList("100", "6500", "41.0 L", "68% OF 60 L", "~ 13.7 LAPS OF FUEL",
        "3", "4", "OF 5", "LAST 1:05.400", "BEST 1:05.000", "DELTA +0.400 s", "100%", "50%")));
    // At 6500 rpm against a 7000 shift point the bar is unlit; sending 7000 lights it.
    assertFalse(d.barLit());
    f.rpm = 7000;
    send(f, 100);
    assertTrue(new Drawing(dashboard(), 400, 600).barLit());
    // A wide, short layout draws its own text forms, such as LAP 4 and the throttle line with two
    // spaces.
    Drawing wide = new Drawing(dashboard(), 900, 300);
    assertTrue(wide.texts.containsAll(Arrays.asList("LAP 4", "THROTTLE  100%")));
    // Gear 15 is drawn as R and gear 0 as N.
    f.gear = 15;
    send(f, 100);
    assertTrue(new Drawing(dashboard(), 400, 600).texts.contains("R"));
    f.gear = 0;
    send(f, 100);
    assertTrue(new Drawing(dashboard(), 400, 600).texts.contains("N"));
  }

  // ---- Job 4: screen shift flash -------------------------------------------------------------

  @Test public void screenTurnsRedWhileAShiftIsDueOnlyWithTheSettingOn() throws Exception {
    start();
    online();
    Console.Frame f = frame(1);
    f.rpm = 7600;
    f.limitRpm = 8000;
    send(f, 100);
    // The red overlay has alpha 64. At 7600 rpm against an 8000 limit it must not appear until the
    // checkbox at child 1 of the Settings form is saved.
    assertFalse(new Drawing(flash(), 400, 600).colors.contains(Color.argb(64, 237, 51, 66)));
    LinearLayout form = settings();
    ((CheckBox) form.getChildAt(1)).setChecked(true);
    press(AlertDialog.BUTTON_POSITIVE);
    send(f, 100);
    assertTrue(new Drawing(flash(), 400, 600).colors.contains(Color.argb(64, 237, 51, 66)));
  }

  // ---- Job 5: engineer calls -----------------------------------------------------------------

  @Test public void engineerCallsConnectionLapsDeltaAndFuel() throws Exception {
    start();
    // voice() runs before online() so the connection announcement lands in the shadow's spoken
    // list.
    TextToSpeech tts = voice();
    online();
    Console.Frame f = frame(1);
    f.fuel = 14;
    send(f, 100);
    f.lap = 2;
    f.fuel = 11;
    f.lastLapMs = 65400;
    send(f, 100);
    f.lap = 3;
    f.fuel = 8;
    f.lastLapMs = 65000;
    send(f, 100);
    // The fuel warning is joined onto the lap 1 call rather than spoken as a separate utterance.
    assertEquals(Arrays.asList("GT7 telemetry connected.", "Lap 1, 1 oh 5.4. Fuel at twenty percent or less.",
        "Lap 2, 1 oh 5.0. 0.40 faster."), shadowOf(tts).getSpokenTextList());
    assertEquals("ENGINEER • Lap 2, 1 oh 5.0. 0.40 faster.", line(RADIO));
    // Tapping the radio line opens a dialog that repeats its text.
    screen().getChildAt(RADIO).performClick();
    assertEquals(line(RADIO), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  // ---- Job 6: corner coaching ----------------------------------------------------------------

  @Test public void coachLearnsAReferenceLapThenCallsACornerLoss() throws Exception {
    start();
    assertEquals("CORNER COACH • Off — select Coaching in Settings", line(COACH));
    ((Spinner) settings().getChildAt(6)).setSelection(2);
    press(AlertDialog.BUTTON_POSITIVE);
    online();
    // Sample 68 on lap 1 seeds just before the line. Lap 2 then drives all 69 samples at 100 ms
    // each, 6.9 s, which matches lastLapMs 6900 in lapFrame.
    send(lapFrame(1, 68), 100);
    for (int i = 0; i < 69; i++) send(lapFrame(2, i), 100);
    for (int i = 0; i < 35; i++) {
      // Samples 12 to 15 each take 200 ms instead of 100, adding 0.4 s in the first corner, which
      // is spoken as four tenths.
      send(lapFrame(3, i), i >= 12 && i < 16 ? 200 : 100);
      if (i == 0) assertEquals("CORNER COACH • Reference ready • 2 corner sections", line(COACH));
    }
    assertEquals("ENGINEER • Lost four tenths.", line(RADIO));
  }

  // ---- Job 7: edit layout --------------------------------------------------------------------

  @Test public void dragSwapsGaugesInEditModeAndTheOrderIsKept() {
    start();
    click(screen(), "Edit layout");
    // In edit mode this drag swaps the first two cells. restart() then shows that the swapped
    // order was stored.
    drag(100, 100, 300, 100);
    restart();
    assertEquals(Arrays.asList("ENGINE", "SPEED", "FUEL", "GEAR", "LAP", "PEDALS"), titles());
    // Outside edit mode the same drag leaves the order alone.
    drag(100, 100, 300, 100);
    assertEquals(Arrays.asList("ENGINE", "SPEED", "FUEL", "GEAR", "LAP", "PEDALS"), titles());
    settings();
    // The Settings neutral button puts the gauge order back to the default.
    press(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(Arrays.asList("SPEED", "ENGINE", "FUEL", "GEAR", "LAP", "PEDALS"), titles());
  }

  // ---- Job 8: settings -----------------------------------------------------------------------

  @Test public void saveAppliesAndKeepsEveryOptionAndCancelChangesNothing() {
    start();
    LinearLayout form = settings();
    // boxes and checks pair up by position, as do spinners and choices; each index is a child of
    // the Settings form.
    boolean[] checks = {false, true, false, false, false, false};
    int[] boxes = {0, 1, 2, 3, 4, 9};
    for (int i = 0; i < boxes.length; i++) ((CheckBox) form.getChildAt(boxes[i])).setChecked(checks[i]);
    int[] spinners = {6, 8, 11, 13};
    int[] choices = {2, 2, 3, 4};
    for (int i = 0; i < spinners.length; i++) ((Spinner) form.getChildAt(spinners[i])).setSelection(choices[i]);
    press(AlertDialog.BUTTON_POSITIVE);
    // Saving applies at once: the coach line changes, the shift bar is no longer drawn, and two
    // colours appear that were chosen in the form.
    assertEquals("CORNER COACH • Cross the line, then complete a reference lap", line(COACH));
    Drawing d = new Drawing(dashboard(), 400, 600);
    assertFalse(d.bar);
    assertTrue(d.colors.contains(Color.rgb(245, 192, 75)) && d.colors.contains(Color.rgb(58, 209, 222)));
    // Pass 0 checks the values right after Save and pass 1 after a restart. Both follow an edit
    // that was cancelled, so Cancel must store nothing and the saved values must survive the
    // activity being recreated.
    for (int pass = 0; pass < 2; pass++) {
      form = settings();
      for (int i = 0; i < boxes.length; i++) assertEquals(checks[i], ((CheckBox) form.getChildAt(boxes[i])).isChecked());
      for (int i = 0; i < spinners.length; i++) {
        assertEquals(choices[i], ((Spinner) form.getChildAt(spinners[i])).getSelectedItemPosition());
      }
      ((CheckBox) form.getChildAt(0)).setChecked(true);
      ((Spinner) form.getChildAt(6)).setSelection(0);
      press(AlertDialog.BUTTON_NEGATIVE);
      restart();
    }
  }

  // ---- Job 9: radio test ---------------------------------------------------------------------

  @Test public void radioTestSpeaksOnceTheVoiceIsReady() {
    start();
    click(screen(), "Radio test");
    // Before the text-to-speech engine has reported ready, Radio test only shows an unavailable
    // message.
    assertEquals("Voice unavailable. Check Android text-to-speech settings.", line(RADIO));
    TextToSpeech tts = voice();
    click(screen(), "Radio test");
    assertEquals("SGC engineer. Radio check.", shadowOf(tts).getLastSpokenText());
    assertEquals("ENGINEER • SGC engineer. Radio check.", line(RADIO));
  }

  // ---- Job 10: about -------------------------------------------------------------------------

  @Test public void aboutShowsTheEmblemOpensTheInviteAndCloses() {
    start();
    click(screen(), "About");
    Dialog about = ShadowDialog.getLatestDialog();
    View page = about.getWindow().getDecorView();
    assertTrue(((BitmapDrawable) find(page, ImageView.class, null).getDrawable()).getBitmap() != null);
    click(page, "Join SGC Discord");
    Intent invite = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, invite.getAction());
    assertEquals("https://chat.example/invite", invite.getDataString());
    // With activity checking on, starting the link has nothing to resolve to, so the app must show
    // a dialog whose message ends with the invite link.
    shadowOf(app.getApplication()).checkActivities(true);
    click(page, "Join SGC Discord");
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
        .endsWith("https://chat.example/invite"));
    click(page, "Back to dashboard");
    assertFalse(about.isShowing());
  }

  // ---- Helpers -------------------------------------------------------------------------------

  private void start() {
    // setup() takes the activity through create, start and resume.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
  }

  private void restart() {
    controller.pause().stop().destroy();
    start();
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
  }

  private static void idle() {
    // Runs only tasks already due on the main looper; the looper clock does not move.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Gives the receiver time to post anything it would post, and runs it. */
  private static void settle() throws InterruptedException {
    // 600 ms of real time covers receipt on the socket side, and idle() then runs whatever was
    // posted.
    Thread.sleep(600);
    idle();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 10 ms for up to 8 s of real time, idling the main looper on each pass because
    // the receiver's results are posted there.
    for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      idle();
      if (done.getAsBoolean()) return;
    }
    fail("timed out");
  }

  private LinearLayout screen() {
    // The content root's first child is the screen column and its second is the flash overlay.
    return (LinearLayout) ((ViewGroup) root()).getChildAt(0);
  }

  private View root() {
    return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
  }

  private String line(int index) {
    return ((TextView) screen().getChildAt(index)).getText().toString();
  }

  private EditText address() {
    // Child 2 of the screen is a row whose first child is the address field.
    return (EditText) ((ViewGroup) screen().getChildAt(2)).getChildAt(0);
  }

  private DashboardView dashboard() {
    return (DashboardView) screen().getChildAt(DASHBOARD);
  }

  private View flash() {
    return ((ViewGroup) root()).getChildAt(1);
  }

  private static <T extends View> T find(View view, Class<T> type, String text) {
    // Depth-first from view. A null text matches any view of the type; otherwise the view is cast
    // to TextView and its text must match exactly.
    if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
      return type.cast(view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }

  private static void click(View root, String text) {
    find(root, Button.class, text).performClick();
    idle();
  }

  private void connect(String host) {
    address().setText(host);
    click(screen(), "Connect");
  }

  /** Starts the console stand-in on loopback and connects the app to it. */
  private void online() throws Exception {
    console = new Console("127.0.0.1");
    connect("127.0.0.1");
    // The waiting status shows the connection is open before any frame is sent.
    await(() -> line(STATUS).equals("Waiting for GT7 — enter a driving session"));
  }

  private static Console.Frame frame(int lap) {
    Console.Frame f = new Console.Frame();
    f.lap = lap;
    f.speed = 40;
    f.rpm = 5000;
    f.gear = 3;
    f.throttle = 200;
    return f;
  }

  /** A frame at sample i of a lap of 69 samples, 8 units apart, around Track. */
  private static Console.Frame lapFrame(int lap, int i) {
    Console.Frame f = frame(lap);
    float[] p = Track.at(i * 8, 40);
    f.x = p[0];
    f.z = p[1];
    f.speed = 80;
    f.lastLapMs = 6900;
    return f;
  }

  /**
   * Sends a frame after the receiver's 100 ms frame spacing, waits until the screen has taken it
   * and moves the app's clock on by ms. Returns the status line.
   */
  private String send(Console.Frame f, long ms) throws Exception {
    Thread.sleep(110);
    console.send(f);
    // Pre-incremented so it names the packet just sent. The leading space stops a count such as 11
    // from matching 1.
    String packets = " " + ++sent + " packets";
    await(() -> line(STATUS).contains(packets));
    String status = line(STATUS);
    // The status is read first. idleFor then moves the looper clock by ms and runs whatever falls
    // due, giving the app the test's chosen frame gap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    return status;
  }

  private static TextToSpeech voice() {
    // Makes US English available and reports a successful init, so the app treats the voice as
    // ready.
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return tts;
  }

  /** Opens Settings and returns its form. */
  private LinearLayout settings() {
    click(screen(), "Settings");
    // The form is the parent of the Engine voice checkbox, and the tests' child indexes count from
    // that layout.
    return (LinearLayout) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
        CheckBox.class, "Engineer voice").getParent();
  }

  private static void press(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    idle();
  }

  private List<String> titles() {
    return new Drawing(dashboard(), 400, 600).titles();
  }

  private void drag(float fromX, float fromY, float toX, float toY) {
    // Drawing lays the dashboard out at 400 by 600 first, so the touch points fall on laid-out
    // cells.
    new Drawing(dashboard(), 400, 600);
    long t = SystemClock.uptimeMillis();
    // Down, move and up share one timestamp and make a single drag from the first point to the
    // second.
    dashboard().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
    dashboard().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, toY, 0));
    dashboard().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
  }
}
