/*
 * Overlay view that draws a translucent red fill and a thick red border while the shift cue is
 * active. Each frame call passes the packet's flags, rpm, gear, throttle and speed to a
 * ShiftCue.Hold, with the target rpm taken from ShiftCue.threshold, and keeps the result for
 * onDraw. Disabling the view or passing a null packet resets the hold. The view takes no clicks,
 * focus or accessibility role.
 */
package com.drabenex.telemetrytest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Renders the full-screen shift flash from decoded telemetry frames. */
public final class ShiftFlashView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final ShiftCue.Hold hold = new ShiftCue.Hold();
  private boolean enabled;
  private boolean active;

  public ShiftFlashView(Context context) {
    super(context);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    setClickable(false);
    setFocusable(false);
  }

  public void enabled(boolean enable) {
    enabled = enable;
    if (!enable) {
      hold.reset();
      active = false;
    }
    invalidate();
  }

  public void frame(Gt7Packet packet) {
    // active is cleared first, so a disabled view or a missing packet never leaves the previous
    // flash showing.
    active = false;
    if (packet != null && enabled) {
      active = hold.update(packet.flags, packet.rpm,
          ShiftCue.threshold(packet.rpmShiftStart, packet.rpmLimit), packet.gear,
          packet.throttle, packet.speedMps);
    } else hold.reset();
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!enabled || !active) return;
    canvas.drawColor(Color.argb(64, 237, 51, 66));
    paint.setStyle(Paint.Style.STROKE);
    // The border is 8 density-independent pixels wide, for example 24 px on a density-3 screen.
    paint.setStrokeWidth(getResources().getDisplayMetrics().density * 8f);
    paint.setColor(Color.rgb(237, 51, 66));
    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
  }
}
