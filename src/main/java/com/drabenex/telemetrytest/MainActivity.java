/*
 * Builds a one-screen telemetry dashboard entirely in code, connects to a console by IPv4 address
 * through TelemetryReceiver, and feeds each decoded packet to LiveEngineer and CornerCoach. Their
 * messages appear in the radio line and are spoken through TextToSpeech. Preferences private to
 * this activity supply the initial settings, and the settings dialog writes them back. Receiver
 * callbacks are moved onto the UI thread and are checked against a generation counter. stop()
 * raises that counter, so a new connection first calls stop(), and stop() also runs on the Stop
 * button, onStop and onDestroy.
 */
package com.drabenex.telemetrytest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public class MainActivity extends Activity {
  /**
   * Runtime permission requested in connect() only when SDK_INT is 37 or higher, under request
   * code 100.
   */
  private static final String LAN = "android.permission.ACCESS_LOCAL_NETWORK";
  private final LiveEngineer engineer = new LiveEngineer();
  private final CornerCoach cornerCoach = new CornerCoach();
  private DashboardView dashboard;
  private ShiftFlashView shiftFlash;
  private SharedPreferences prefs;
  private TextView heading, subtitle, status, radio, coachStatus;
  private EditText address;
  private LinearLayout connection, tools;
  private TextToSpeech speech;
  private TelemetryReceiver receiver;
  /**
   * voiceReady becomes true only inside the TextToSpeech init callback. announced records whether
   * "connected" has been spoken for the current connection, so the greeting plays once and the
   * disconnect call plays only after it.
   */
  private boolean voiceReady = false, voiceEnabled = true, editing = false, announced = false;
  /**
   * Incremented by stop(). connect() captures the value after its own stop(), so any callback
   * carrying an older value is dropped.
   */
  private int generation = 0;

  /**
   * Loads settings before building views, because DashboardView, ShiftFlashView and the engineer
   * flags all read them during setup.
   */
  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    prefs = getPreferences(MODE_PRIVATE);
    voiceEnabled = prefs.getBoolean("voice", true);
    engineer.lapCalls = prefs.getBoolean("lapCalls", true);
    engineer.fuelCalls = prefs.getBoolean("fuelCalls", true);
    engineer.deltaCalls = prefs.getBoolean("deltaCalls", true);
    // Clamps the stored verbosity to 0..2 so it is a valid index into the three-entry spinner in
    // settings(). For example, a stored 5 becomes 2 and a stored -1 becomes 0.
    engineer.verbosity = Math.max(0, Math.min(2, prefs.getInt("verbosity", 1)));
    cornerCoach.lossThreshold = prefs.getFloat("cornerThreshold", .3f);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout r = new LinearLayout(this);
    r.setOrientation(LinearLayout.VERTICAL);
    r.setBackgroundColor(Color.rgb(12,14,18));
    r.setPadding(dp(12),dp(8),dp(12),dp(8));
    // On API 30 and up, replaces the fixed padding with the base padding plus the system bar
    // insets, so content is not drawn under the status or navigation bars.
    if (Build.VERSION.SDK_INT >= 30) r.setOnApplyWindowInsetsListener((v,i)->{Insets s=i.getInsets(WindowInsets.Type.systemBars());v.setPadding(dp(12)+s.left,dp(8)+s.top,dp(12)+s.right,dp(8)+s.bottom);return i;});
    FrameLayout root=new FrameLayout(this);
    root.addView(r,new FrameLayout.LayoutParams(-1,-1));
    // The flash view is added after the content column in the FrameLayout, so it is drawn on top
    // of the whole dashboard at full size.
    shiftFlash=new ShiftFlashView(this);
    root.addView(shiftFlash,new FrameLayout.LayoutParams(-1,-1));
    shiftFlash.enabled(prefs.getBoolean("screenShiftFlash", false));
    setContentView(root);
    heading=label(r,"SGC  /  OFFICIAL DASHBOARD",19,Color.rgb(237,51,66));
    heading.setTypeface(Typeface.DEFAULT_BOLD);
    heading.setLetterSpacing(.035f);
    subtitle=label(r,"SHIFTING GRID CHAMPIONSHIP  •  MOBILE BETA 0.0.13",10,Color.LTGRAY);
    subtitle.setTextColor(Color.rgb(139,149,165));
    connection=row(r);connection.setPadding(0,dp(5),0,dp(5));address=new EditText(this);address.setSingleLine(true);
    address.setTextSize(15);address.setTextColor(Color.WHITE);address.setHintTextColor(Color.GRAY);address.setHint("PS5 IP address");
    address.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
    // The key listener accepts only digits and dots, so connect() mainly has to reject bad
    // grouping, such as three parts or an empty part.
    address.setKeyListener(DigitsKeyListener.getInstance("0123456789."));address.setText(prefs.getString("ps5",""));
    address.setBackground(cardBackground(Color.rgb(24,29,38),Color.rgb(56,64,78),10));
    address.setPadding(dp(12),0,dp(8),0);address.setTypeface(Typeface.MONOSPACE);
    connection.addView(address,new LinearLayout.LayoutParams(0,dp(48),1));button(connection,"Connect",v->connect());button(connection,"Stop",v->{stop();status.setText("Disconnected");});
    status=label(r,"Ready to connect",11,Color.rgb(139,149,165));
    coachStatus=label(r,"CORNER COACH • Learning a complete reference lap",10,Color.LTGRAY);
    // Height 0 with weight 1 lets the dashboard take all vertical space left over by the fixed
    // rows above and below it.
    dashboard=new DashboardView(this,prefs);r.addView(dashboard,new LinearLayout.LayoutParams(-1,0,1));
    // The radio line is capped at a few lines with an ellipsis, so tapping it opens a dialog that
    // shows the full current text.
    radio=label(r,"ENGINEER • Ready for radio check",12,Color.WHITE);radio.setMaxLines(3);radio.setEllipsize(TextUtils.TruncateAt.END);radio.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Engineer message").setMessage(radio.getText()).setPositiveButton("Close",null).show());
    radio.setMinHeight(dp(40));radio.setBackground(cardBackground(Color.rgb(22,26,34),Color.rgb(52,59,72),10));radio.setPadding(dp(10),dp(5),dp(10),dp(5));radio.setContentDescription("Engineer message. Tap to read the full call.");
    // The edit toggle flips the dashboard's edit mode and relabels its own button. The "Layout
    // saved" text appears on leaving edit mode, so saving is assumed to happen inside
    // DashboardView.
    tools=row(r);tools.setPadding(0,dp(6),0,0);button(tools,"Edit layout",v->{editing=!editing;dashboard.edit(editing);((Button)v).setText(editing?"Done":"Edit layout");radio.setText(editing?"Drag one gauge onto another to swap their positions.":"Layout saved on this phone.");}).setContentDescription("Edit gauge positions");button(tools,"Settings",v->settings());button(tools,"Radio test",v->speak("SGC engineer. Radio check.",true));button(tools,"About",v->about());
    // Resizes every tool button to an equal weighted share of the row. Only the first button drops
    // its left margin, so the row lines up with the content edges.
    for(int i=0;i<tools.getChildCount();i++){Button tool=(Button)tools.getChildAt(i);tool.setPadding(dp(5),0,dp(5),0);tool.setTextSize(10);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(48),1);p.leftMargin=i==0?0:dp(5);tool.setLayoutParams(p);}
    // Must run after every view it touches exists: subtitle, heading, radio, coachStatus and both
    // button rows.
    applyOrientation();
    // setLanguage returns a status code. Voice counts as ready unless US English data is missing
    // or unsupported. Until then, speak() only updates the text line.
    speech = new TextToSpeech(this, s -> { if (s == TextToSpeech.SUCCESS) { int res = speech.setLanguage(Locale.US); voiceReady = res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED; speech.setSpeechRate(.95f); } });
  }
  /**
   * Rotation is handled in place, without recreating the activity, so only the
   * orientation-dependent sizes are reapplied.
   */
  @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); applyOrientation(); }

  /**
   * Landscape hides the subtitle and shrinks the heading, the radio line and the button heights
   * from 48dp to 36dp, freeing vertical space for the dashboard. It edits each button's existing
   * LayoutParams, so the weights set earlier are kept.
   */
  private void applyOrientation() { boolean land=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE; subtitle.setVisibility(land?View.GONE:View.VISIBLE); heading.setTextSize(land?14:19); radio.setMaxLines(land?2:3); coachStatus.setVisibility(View.VISIBLE); updateCoachStatus(); radio.setMinHeight(dp(land?26:40)); radio.setTextSize(land?11:12); for(LinearLayout row:new LinearLayout[]{connection,tools}) for(int i=0;i<row.getChildCount();i++){View v=row.getChildAt(i);ViewGroup.LayoutParams p=v.getLayoutParams();p.height=dp(land?36:48);v.setLayoutParams(p);} }
  /**
   * dp() scales by screen density and rounds. At density 2.75, dp(12) = 33 px and dp(48) = 132 px.
   * button() styles only the "Connect" label as the primary red button and adds a white ripple
   * over its rounded background. It returns the button so callers can adjust it further.
   */
  private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} private TextView label(LinearLayout p,String t,int s,int c){TextView v=new TextView(this);v.setText(t);v.setTextSize(s);v.setTextColor(c);v.setPadding(0,dp(3),0,dp(3));p.addView(v);return v;} private LinearLayout row(LinearLayout p){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);p.addView(r,new LinearLayout.LayoutParams(-1,-2));return r;} private GradientDrawable cardBackground(int fill,int line,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(radius));d.setStroke(dp(1),line);return d;} private Button button(LinearLayout p,String t,View.OnClickListener a){Button b=new Button(this);b.setText(t);b.setTextSize(11);b.setTextColor(Color.WHITE);b.setTypeface(Typeface.DEFAULT_BOLD);b.setAllCaps(false);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(dp(12),0,dp(12),0);boolean primary=t.equals("Connect");GradientDrawable base=cardBackground(primary?Color.rgb(199,38,55):Color.rgb(29,35,45),primary?Color.rgb(237,51,66):Color.rgb(58,68,84),9);b.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(55,255,255,255)),base,null));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(48));lp.leftMargin=dp(6);p.addView(b,lp);b.setOnClickListener(a);return b;}
  /**
   * Corner coaching counts as on only at verbosity 2, the "Coaching" entry. The text turns green
   * only when the coach reports a ready reference lap.
   */
  private void updateCoachStatus() { boolean on = engineer.verbosity >= 2; coachStatus.setText(on ? "CORNER COACH • " + cornerCoach.state() : "CORNER COACH • Off — select Coaching in Settings"); coachStatus.setTextColor(on && cornerCoach.ready() ? Color.rgb(88, 210, 158) : Color.rgb(139, 149, 165)); }
  /**
   * The text line is updated even when voice is off. A forced call ignores the voice setting and,
   * if TTS is not ready, replaces the text with a hint. Unforced calls speak only when nothing is
   * playing, except fuel messages and those starting with "Lost ". QUEUE_FLUSH then cuts off any
   * speech in progress.
   */
  private void speak(String m, boolean force) { radio.setText("ENGINEER • " + m); if(!force && !voiceEnabled) return; if(!voiceReady) { if(force) radio.setText("Voice unavailable. Check Android text-to-speech settings."); return; } if(force||!speech.isSpeaking()||m.contains("Fuel")||m.contains("fuel")||m.startsWith("Lost ")) speech.speak(m,TextToSpeech.QUEUE_FLUSH,null,"sgc-live"); }
  /**
   * Shows a full-screen, scrollable information dialog. Its inset listener pads the content around
   * the system bars the same way the main screen does. The invite button opens a link with
   * ACTION_VIEW. If no activity can handle it, a dialog shows the link as text instead. The dialog
   * window is resized to full screen after show().
   */
  private void about() { Dialog d=new Dialog(this,android.R.style.Theme_Material_NoActionBar); ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(Color.rgb(12,14,18)); LinearLayout p=new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setPadding(dp(20),dp(16),dp(20),dp(20)); scroll.addView(p); if(Build.VERSION.SDK_INT>=30) p.setOnApplyWindowInsetsListener((v,i)->{Insets s=i.getInsets(WindowInsets.Type.systemBars());v.setPadding(dp(20)+s.left,dp(16)+s.top,dp(20)+s.right,dp(20)+s.bottom);return i;}); ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.sgc_emblem); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Shifting Grid Championship emblem"); p.addView(logo,new LinearLayout.LayoutParams(dp(104),dp(104))); label(p,"SGC GT7 DATALOGGER",18,Color.WHITE); label(p,"SHIFTING GRID CHAMPIONSHIP",12,Color.rgb(139,149,165)); label(p,"DASHBOARD  •  FREE BETA 0.0.13",11,Color.rgb(139,149,165)); label(p,"Your race data. Your engineer. Your next faster lap.",20,Color.WHITE).setPadding(0,dp(24),0,dp(10)); label(p,"A mobile telemetry dashboard for Gran Turismo 7, built around clear gauges and brief engineer calls that leave you focused on driving.",15,Color.rgb(207,211,218)).setLineSpacing(dp(3),1f); label(p,"LIVE DASHBOARD",12,Color.rgb(237,51,66)).setPadding(0,dp(22),0,dp(6)); label(p,"Speed and RPM • Fuel and estimated range • Gear and pedal inputs • Lap times and delta • Corner-loss coaching • Optional shift alerts • Movable gauges and color settings",14,Color.rgb(207,211,218)).setLineSpacing(dp(4),1f); label(p,"FULL WINDOWS VERSION",12,Color.rgb(237,51,66)).setPadding(0,dp(22),0,dp(6)); label(p,"Want to go deeper? The full Windows version keeps personal lap times in saved logs and lets you analyze your race sessions after each race. Visit the SGC Discord to learn more.",14,Color.rgb(207,211,218)).setLineSpacing(dp(4),1f); label(p,"MORE FEATURES COMING SOON",12,Color.rgb(237,51,66)).setPadding(0,dp(22),0,dp(6)); label(p,"Additional engineer voices and different gauge displays are planned for future updates.",14,Color.rgb(207,211,218)); label(p,"JOIN THE COMMUNITY",12,Color.rgb(237,51,66)).setPadding(0,dp(22),0,dp(6)); label(p,"Share feedback, report a bug, and connect with SGC racers on Discord.",14,Color.rgb(207,211,218)); LinearLayout actions=row(p);actions.setPadding(0,dp(8),0,dp(8)); Button discord=button(actions,"Join SGC Discord",v->{Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("https://chat.example/invite"));try{startActivity(i);}catch(ActivityNotFoundException e){new AlertDialog.Builder(this).setTitle("SGC Discord").setMessage("Open this invite in your browser: https://chat.example/invite").setPositiveButton("Close",null).show();}}); Drawable icon=getResources().getDrawable(R.drawable.sgc_emblem,getTheme()); icon.setBounds(0,0,dp(28),dp(28)); discord.setCompoundDrawables(icon,null,null,null); discord.setCompoundDrawablePadding(dp(8)); discord.setBackground(cardBackground(Color.rgb(199,38,55),Color.rgb(237,51,66),9)); label(p,"ON YOUR PHONE",12,Color.rgb(237,51,66)).setPadding(0,dp(18),0,dp(6)); label(p,"The dashboard connects to your PS5 on the same network. Settings stay on this phone. Reference laps are kept only during your connected session; lap recordings are not saved.",13,Color.rgb(139,149,165)); label(p,"Telemetry protocol adapted from GT7 Datalogger by Sam Porter (MIT license).",11,Color.rgb(139,149,165)).setPadding(0,dp(18),0,dp(8)); LinearLayout homeRow=row(p); button(homeRow,"Back to dashboard",v->d.dismiss()); d.setContentView(scroll); d.show(); d.getWindow().setLayout(-1,-1); }
  /**
   * Nothing changes until Save. Save copies each control into the live objects and into
   * preferences, then reapplies orientation so the coach status reflects the new verbosity.
   * Threshold index comes from the stored value: 1.0 or more gives index 2, 0.5 or more gives
   * index 1, anything else gives index 0. So 0.4 shows as "0.3 seconds", and saving writes back
   * 0.3. The color loop selects the entry equal to the stored color. An unmatched stored color
   * leaves the spinner at its first entry. Turning voice off stops any current speech.
   */
  private void settings() { ScrollView v=new ScrollView(this); LinearLayout p=new LinearLayout(this); p.setPadding(dp(16),dp(8),dp(16),dp(8)); p.setOrientation(LinearLayout.VERTICAL); v.addView(p); CheckBox voice=new CheckBox(this); voice.setText("Engineer voice");voice.setChecked(voiceEnabled);p.addView(voice); CheckBox screenFlash=new CheckBox(this);screenFlash.setText("Hold screen red until shift");screenFlash.setChecked(prefs.getBoolean("screenShiftFlash",false));p.addView(screenFlash); CheckBox shiftBar=new CheckBox(this);shiftBar.setText("Shift light bar");shiftBar.setChecked(prefs.getBoolean("shiftBar",true));p.addView(shiftBar); CheckBox lap=new CheckBox(this);lap.setText("Completed lap times");lap.setChecked(engineer.lapCalls);p.addView(lap); CheckBox delta=new CheckBox(this);delta.setText("Lap delta versus previous session best");delta.setChecked(engineer.deltaCalls);p.addView(delta); TextView verbosityLabel=new TextView(this);verbosityLabel.setText("Engineer verbosity");p.addView(verbosityLabel); Spinner verbosity=new Spinner(this);verbosity.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Quiet — connection and fuel warnings","Standard — lap times and delta","Coaching — lap delta and corner losses"}));verbosity.setSelection(engineer.verbosity);p.addView(verbosity); TextView thresholdLabel=new TextView(this);thresholdLabel.setText("Corner loss call threshold");p.addView(thresholdLabel); Spinner threshold=new Spinner(this);threshold.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"0.3 seconds","0.5 seconds","1.0 second"}));threshold.setSelection(cornerCoach.lossThreshold>=1?2:(cornerCoach.lossThreshold>=.5?1:0));p.addView(threshold); CheckBox fuel=new CheckBox(this);fuel.setText("Low fuel warnings");fuel.setChecked(engineer.fuelCalls);p.addView(fuel); String[] colorNames={"SGC red","Silver","White","Gold","Cyan"}; int[] colorValues={Color.rgb(237,51,66),Color.rgb(207,211,218),Color.WHITE,Color.rgb(245,192,75),Color.rgb(58,209,222)}; TextView needleLabel=new TextView(this);needleLabel.setText("Gauge needle / arc color");p.addView(needleLabel); Spinner needle=new Spinner(this);needle.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,colorNames));p.addView(needle); TextView numberLabel=new TextView(this);numberLabel.setText("Gauge number color");p.addView(numberLabel); Spinner number=new Spinner(this);number.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,colorNames));p.addView(number); for(int i=0;i<colorValues.length;i++){if(colorValues[i]==prefs.getInt("needle",colorValues[0]))needle.setSelection(i); if(colorValues[i]==prefs.getInt("numbers",Color.WHITE))number.setSelection(i);}TextView help=new TextView(this);help.setText("Fuel range uses two complete laps without refueling. It is an estimate at recent consumption. Lap delta compares completed laps with the best earlier lap since connecting. Coaching gives brief corner-loss calls alongside enabled lap time and delta calls. Reference readiness stays on screen without a spoken announcement. Corner coaching learns a complete lap, detects turns from the path, then estimates time lost through each corner section. A faster complete lap replaces the reference. Close corners may be grouped. No lap recordings are saved. Tap the engineer message to read it in full.\n\nShift light bar and optional screen flash use GT7's lower shift-alert RPM or its rev-limiter signal. The screen cue is off by default. It stays red after reaching shift RPM or the rev limiter until the gear changes, or you leave the high-RPM range. Both can be switched separately.\n\nPC companion and iPad version are still to follow."); p.addView(help); new AlertDialog.Builder(this).setTitle("SGC dashboard settings").setView(v).setPositiveButton("Save",(d,w)->{ prefs.edit().putBoolean("screenShiftFlash",screenFlash.isChecked()).putBoolean("shiftBar",shiftBar.isChecked()).apply(); shiftFlash.enabled(screenFlash.isChecked()); dashboard.shiftBar(shiftBar.isChecked()); cornerCoach.lossThreshold=new double[]{.3,.5,1}[threshold.getSelectedItemPosition()]; prefs.edit().putFloat("cornerThreshold",(float)cornerCoach.lossThreshold).apply(); engineer.deltaCalls=delta.isChecked(); engineer.verbosity=verbosity.getSelectedItemPosition(); prefs.edit().putBoolean("deltaCalls", engineer.deltaCalls).putInt("verbosity", engineer.verbosity).apply(); voiceEnabled=voice.isChecked(); engineer.lapCalls=lap.isChecked(); engineer.fuelCalls=fuel.isChecked(); prefs.edit().putBoolean("voice",voiceEnabled).putBoolean("lapCalls", engineer.lapCalls).putBoolean("fuelCalls", engineer.fuelCalls).apply(); applyOrientation(); if(!voiceEnabled&&speech!=null)speech.stop(); dashboard.colors(colorValues[needle.getSelectedItemPosition()],colorValues[number.getSelectedItemPosition()]); }).setNeutralButton("Reset layout",(d,w)->dashboard.resetLayout()).setNegativeButton("Cancel",null).show(); }
  private void connect() { String host=address.getText().toString().trim(); String[] parts=host.split("\\.",-1); boolean ok=parts.length==4; for(String part:parts){try{int n=Integer.parseInt(part);ok&=n>=0&&n<=255&&part.matches("[0-9]{1,3}");}catch(Exception e){ok=false;}} if(!ok){status.setText("Enter an IPv4 address, for example 192.168.1.64");return;} if(Build.VERSION.SDK_INT>=37&&checkSelfPermission(LAN)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{LAN},100);return;} stop(); final int g=generation; prefs.edit().putString("ps5",host).apply(); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(address.getWindowToken(),0); address.clearFocus(); // callbacks from a receiver replaced by a later connection are ignored
    // Both callbacks arrive off the UI thread. frame() records the arrival time before posting, so
    // the coach timing does not include UI queue delay. The "LIVE" status requires flag bit 0 set
    // and bits 1 and 2 clear. For example, flags 1 gives LIVE, 3 gives PAUSED, 5 or 0 gives the
    // plain connected text. A "Telemetry lost" or "Connection error" status resets everything but
    // keeps the receiver. Engineer and coach texts are joined with a space and spoken as one call.
    receiver=new TelemetryReceiver(host,new TelemetryReceiver.Listener(){@Override public void status(String m){runOnUiThread(()->{if(g!=generation)return;status.setTextColor(Color.rgb(139,149,165));status.setText(m);if(m.startsWith("Telemetry lost")||m.startsWith("Connection error")){dashboard.clear();shiftFlash.frame(null);engineer.reset();cornerCoach.reset();if(announced)speak("Telemetry disconnected.",false);announced=false;}});}@Override public void frame(Gt7Packet p,long pk,long err){final long receivedAt=SystemClock.elapsedRealtime();runOnUiThread(()->{ if(g!=generation)return;boolean live=(p.flags&1)!=0&&(p.flags&6)==0;status.setTextColor(live?Color.rgb(88,210,158):Color.rgb(222,182,102));status.setText((live?"LIVE":((p.flags&2)!=0?"PAUSED":"GT7 CONNECTED"))+" • "+pk+" packets • "+err+" decode errors");String e=engineer.update(p.lap,p.carId,p.flags,p.fuel,p.capacity,p.lastLapMs);cornerCoach.enabled=engineer.verbosity>=2;String coach=cornerCoach.update(p.lap,p.carId,p.flags,p.positionX,p.positionY,p.positionZ,p.speedMps,p.fuel,p.lastLapMs,receivedAt);updateCoachStatus();if(coach!=null)e=(e==null)?coach:(e+" "+coach); shiftFlash.frame(p); dashboard.setFrame(p,engineer.lapsRemaining(p.fuel),engineer.hasDelta(),engineer.deltaMs()); if(!announced){announced=true;speak("GT7 telemetry connected.",false);} if(e!=null)speak(e,false); });}}); }
  /**
   * Only request code 100 is handled here. A grant retries connect(), which rereads the address
   * field instead of using any earlier value.
   */
  @Override public void onRequestPermissionsResult(int rc, String[] p, int[] r){super.onRequestPermissionsResult(rc,p,r);if(rc==100){if(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)connect();else status.setText("Allow local network access to connect to your PS5.");}}
  /**
   * stop() may run before onCreate has built the views, so each view is checked for null. status
   * is used without that check, so onStop relies on onCreate having completed. Leaving the screen
   * disconnects fully, and returning needs a fresh Connect tap. onDestroy stops before shutting
   * down TTS so nothing is still queued when the engine is released.
   */
  private void stop(){generation++;if(receiver!=null){receiver.close();receiver=null;}engineer.reset();cornerCoach.reset();announced=false;if(coachStatus!=null)updateCoachStatus();if(dashboard!=null)dashboard.clear();if(shiftFlash!=null)shiftFlash.frame(null);if(speech!=null)speech.stop();} @Override protected void onStop(){super.onStop();stop();status.setText("Disconnected — tap Connect when returning");} @Override protected void onDestroy(){stop();if(speech!=null)speech.shutdown();super.onDestroy();}
}
