package com.drabenex.telemetrytest;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lays a view out at the given size, draws it and keeps what it drew. */
final class Drawing extends Canvas {
  final List<String> texts = new ArrayList<>();
  final List<Integer> colors = new ArrayList<>();
  final List<Integer> barColors = new ArrayList<>();
  boolean emblem, bar;
  private final float density;

  Drawing(View view, int width, int height) {
    density = view.getResources().getDisplayMetrics().density;
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
    view.draw(this);
  }

  /** The shift light bar is lit when its segments are drawn in anything but the unlit grey. */
  boolean barLit() {
    assertTrue(bar);
    return !barColors.contains(Color.rgb(43, 46, 54));
  }

  /** The gauge titles, in the order of the cells they were drawn in. */
  List<String> titles() {
    List<String> titles = new ArrayList<>(texts);
    titles.retainAll(Arrays.asList("SPEED", "ENGINE", "FUEL", "GEAR", "LAP", "PEDALS"));
    return titles;
  }

  @Override public void drawText(String text, float x, float y, Paint paint) {
    texts.add(text);
    colors.add(paint.getColor());
  }

  @Override public void drawRoundRect(RectF r, float rx, float ry, Paint paint) {
    colors.add(paint.getColor());
    if (r.top <= 4 * density) {
      bar = true;
      barColors.add(paint.getColor());
    }
  }

  @Override public void drawColor(int color) {
    colors.add(color);
  }

  @Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
    emblem = bitmap != null;
  }
}
