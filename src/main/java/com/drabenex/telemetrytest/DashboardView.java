/*
 * Draws a six-card driving dashboard (speed, engine RPM, fuel, gear, lap and pedals) with an
 * optional row of shift lights across the top. The caller pushes each reading through setFrame,
 * which updates the shift-cue state and requests a redraw. onDraw then lays the cards out in a 3×2
 * grid when wider than tall, or 2×3 otherwise, and hands each card to drawCard, which passes to
 * drawWideCard for short, wide cards. Which gauge sits in which slot, the shift-bar switch and the
 * two colours are read from SharedPreferences. In edit mode, dragging from one card to another
 * swaps their gauges and saves the new order.
 */
package com.drabenex.telemetrytest;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public final class DashboardView extends View {
    private final SharedPreferences prefs;
    private final Bitmap emblem;
    /**
     * One Paint is shared by every drawing helper, so each helper sets the style, shader and
     * colour it needs rather than relying on what the previous draw left behind.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Screen rectangles of the six grid slots, indexed by slot position rather than gauge; onDraw
     * recomputes them each pass and hit() tests touches against them.
     */
    private final RectF[] cells = new RectF[6];
    /**
     * Maps slot index to gauge id (0 speed, 1 engine, 2 fuel, 3 gear, 4 lap, 5 pedals); the
     * constructor's validation and the swap in onTouchEvent keep it a permutation of 0..5.
     */
    private final int[] order = {0, 1, 2, 3, 4, 5};
    /**
     * Holds shift-cue state between frames; it is reset whenever the bar is disabled or the view
     * is cleared, so a stale cue cannot flash later.
     */
    private final ShiftCue.Hold barHold = new ShiftCue.Hold();
    private final int red = Color.rgb(237, 51, 66);
    private final int silver = Color.rgb(207, 211, 218);
    /**
     * Null means no telemetry, and every card then shows the dash placeholder.
     */
    private Gt7Packet packet;
    /**
     * Negative means no fuel range is known yet, shown as "LEARNING FUEL RANGE".
     */
    private float range;
    private boolean hasDelta;
    /**
     * Read only while hasDelta is true.
     */
    private int deltaMs;
    private boolean editing;
    private boolean shiftBarEnabled = true;
    private boolean shiftDue;
    /**
     * selected and hover are slot indexes for an edit-mode drag, with -1 meaning none.
     */
    private int needle = red, numbers = Color.WHITE, selected = -1, hover = -1;
    private float density;
    /**
     * Set only while drawCard runs for one cell, so text() can shrink strings to fit that cell;
     * null at all other times.
     */
    private RectF textCell;

    public DashboardView(Context context, SharedPreferences prefs) {
        super(context);
        // Starts negative so the fuel card shows the learning text until the first frame supplies
        // a range.
        range = -1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the emblem at half width and half height, a quarter of the pixels; it is drawn
        // faint and scaled to fit anyway.
        options.inSampleSize = 2;
        emblem = BitmapFactory.decodeResource(context.getResources(), R.drawable.sgc_emblem, options);
        density = getResources().getDisplayMetrics().density;
        this.prefs = prefs;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        for (int i = 0; i < 6; i++) {
            cells[i] = new RectF();
        }
        // The saved order must be exactly six distinct integers 0..5, e.g. "3,0,1,2,4,5" puts gear
        // in the first slot; "0,0,1,2,3,4", five entries or any non-number make validOrder false.
        String[] parts = this.prefs.getString("gaugeOrder", "0,1,2,3,4,5").split(",");
        boolean validOrder = parts.length == 6;
        boolean[] seen = new boolean[6];
        for (int i = 0; i < parts.length && validOrder; i++) {
            try {
                int value = Integer.parseInt(parts[i]);
                if (value < 0 || value > 5 || seen[value]) {
                    validOrder = false;
                } else {
                    seen[value] = true;
                    // Entries are written into order as they parse, so a string rejected partway
                    // leaves partial writes that the reset below overwrites.
                    order[i] = value;
                }
            } catch (Exception ignored) {
                validOrder = false;
            }
        }
        if (!validOrder) {
            for (int i = 0; i < 6; i++) {
                order[i] = i;
            }
        }
        shiftBarEnabled = this.prefs.getBoolean("shiftBar", true);
        needle = this.prefs.getInt("needle", red);
        numbers = this.prefs.getInt("numbers", Color.WHITE);
        setContentDescription("SGC speed, RPM, fuel, gear, lap and pedal gauges");
    }

    /**
     * Stores the latest reading and lap data, then recomputes the shift cue; packet must be
     * non-null while the shift bar is enabled, because its fields are read here.
     */
    public void setFrame(Gt7Packet packet, float range, boolean hasDelta, int deltaMs) {
        this.packet = packet;
        this.range = range;
        this.hasDelta = hasDelta;
        this.deltaMs = deltaMs;
        if (shiftBarEnabled) {
            shiftDue = barHold.update(packet.flags, packet.rpm,
                    ShiftCue.threshold(packet.rpmShiftStart, packet.rpmLimit),
                    packet.gear, packet.throttle, packet.speedMps);
        } else {
            // With the bar off, the hold is reset on every frame so turning it back on starts from
            // empty state.
            barHold.reset();
            shiftDue = false;
        }
        invalidate();
    }

    /**
     * Also changes the layout, because onDraw reserves 18dp for an enabled bar and only 2dp
     * otherwise.
     */
    public void shiftBar(boolean enabled) {
        shiftBarEnabled = enabled;
        barHold.reset();
        shiftDue = false;
        invalidate();
    }

    /**
     * Returns to the no-telemetry state; deltaMs is left as is, but it is ignored once hasDelta is
     * false.
     */
    public void clear() {
        packet = null;
        range = -1;
        hasDelta = false;
        barHold.reset();
        shiftDue = false;
        invalidate();
    }

    /**
     * Entering or leaving edit mode drops any drag in progress.
     */
    public void edit(boolean value) {
        editing = value;
        hover = -1;
        selected = -1;
        invalidate();
    }

    /**
     * Both colours are saved at once; apply() writes them in the background.
     */
    public void colors(int needle, int numbers) {
        this.needle = needle;
        this.numbers = numbers;
        prefs.edit().putInt("needle", this.needle).putInt("numbers", this.numbers).apply();
        invalidate();
    }

    /**
     * Restores the identity order and saves it, so it also replaces whatever order was stored.
     */
    public void resetLayout() {
        for (int i = 0; i < 6; i++) {
            order[i] = i;
        }
        save();
        invalidate();
    }

    /**
     * Writes the comma-separated form the constructor parses, e.g. "0,1,2,3,4,5".
     */
    private void save() {
        StringBuilder value = new StringBuilder();
        for (int index : order) {
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(index);
        }
        prefs.edit().putString("gaugeOrder", value.toString()).apply();
    }

    /**
     * Draws s centred on x with its baseline at y.
     */
    private void text(Canvas c, String s, float x, float y, float sp, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(color);
        p.setTextAlign(Paint.Align.CENTER);
        // Strings made only of digits, dashes, signs, dots, colons, spaces, L, s and % (e.g.
        // "1:23.456", "42%", "12.5 L") use condensed bold; labels such as "SPEED" or "LAST
        // 1:23.456" use medium.
        boolean numeric = s.matches("[0-9—+\\-.: Ls%]+");
        p.setTypeface(Typeface.create(numeric ? "sans-serif-condensed" : "sans-serif-medium",
                numeric ? Typeface.BOLD : Typeface.NORMAL));
        p.setTextSize(sp);
        if (textCell != null) {
            // Available width is twice the distance from x to the nearer cell edge, less 16dp.
            // Example at density 1: a cell from 0 to 200 with x=100 gives 184; a string measuring
            // 230 is redrawn at 184/230 = 0.8 of its size.
            float maxWidth = Math.min(x - textCell.left, textCell.right - x) * 2f - density * 16f;
            float measured = p.measureText(s);
            // The maxWidth > 0 check stops a very narrow cell from producing a zero or negative
            // text size.
            if (measured > maxWidth && maxWidth > 0) {
                p.setTextSize(sp * maxWidth / measured);
            }
        }
        c.drawText(s, x, y, p);
    }

    /**
     * Negative delta is green, positive is orange, and zero or no delta is silver.
     */
    private int deltaColor() {
        if (!hasDelta) {
            return silver;
        }
        if (deltaMs < 0) {
            return Color.rgb(88, 210, 158);
        }
        if (deltaMs > 0) {
            return Color.rgb(245, 171, 101);
        }
        return silver;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float width = getWidth();
        float height = getHeight();
        // Before layout the view has no size, and the grid maths would produce negative cells.
        if (width <= 0 || height <= 0) {
            return;
        }
        c.drawColor(Color.rgb(12, 14, 18));
        // The emblem fills a centred square 90% of the shorter side at alpha 48; alpha is then set
        // back to 255 because p is shared.
        if (emblem != null) {
            float emblemSize = Math.min(width, height) * .9f;
            p.setStyle(Paint.Style.FILL);
            p.setShader(null);
            p.setAlpha(48);
            c.drawBitmap(emblem, null, new RectF((width - emblemSize) / 2f, (height - emblemSize) / 2f,
                    (width + emblemSize) / 2f, (height + emblemSize) / 2f), p);
            p.setAlpha(255);
        }
        // Landscape gives 3 columns by 2 rows, portrait 2 by 3.
        int columns = width > height ? 3 : 2;
        int rows = 6 / columns;
        float gap = 5 * density;
        float barHeight = shiftBarEnabled ? 18 * density : 2 * density;
        // Flag bit 0 must be set and bits 1 and 2 clear for the shift bar to flash
        boolean inRace = packet != null && (packet.flags & 1) != 0
                && (packet.flags & 6) == 0;
        boolean flash = shiftBarEnabled && inRace && shiftDue;
        int off = Color.rgb(43, 46, 54);
        // While the cue is active, ShiftCue.pulse on elapsed time picks red or silver; otherwise
        // every segment is dark grey.
        int bar = flash ? (ShiftCue.pulse(SystemClock.elapsedRealtime()) ? red : silver) : off;
        if (shiftBarEnabled) {
            // Twelve equal segments span the width inside the gaps, each 2dp short of the next one
            // and running from 4dp to 10dp down.
            for (int i = 0; i < 12; i++) {
                p.setColor(bar);
                c.drawRoundRect(new RectF(gap + i * (width - gap * 2) / 12f, 4 * density,
                        gap + (i + 1) * (width - gap * 2) / 12f - 2 * density, 10 * density), 2 * density, 2 * density,
                        p);
            }
        }
        if (flash) {
            // Redraws every 100 ms while flashing, so the pulse animates between frames.
            postInvalidateDelayed(100);
        }
        // Example: 1200×600 px at density 2 gives gap 10 and bar 36; cellWidth = (1200-40)/3 ≈
        // 386.7 and cellHeight = (600-36-30)/2 = 267.
        float cellWidth = (width - (columns + 1) * gap) / columns;
        float cellHeight = (height - barHeight - (rows + 1) * gap) / rows;
        for (int i = 0; i < 6; i++) {
            RectF r = cells[i];
            // Slots fill row by row: i % columns is the column and i / columns the row.
            float left = gap + (i % columns) * (cellWidth + gap);
            float top = barHeight + gap + (i / columns) * (cellHeight + gap);
            r.set(left, top, left + cellWidth, top + cellHeight);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            // The selected slot's gradient starts reddish at the top, so the card being dragged
            // stands out.
            p.setShader(new LinearGradient(r.left, r.top, r.left, r.bottom,
                    i == selected ? Color.rgb(60, 30, 39) : Color.argb(222, 31, 37, 48), Color.argb(222, 17, 21, 28),
                    Shader.TileMode.CLAMP));
            c.drawRoundRect(r, 10 * density, 10 * density, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(editing ? 2 * density : .7f * density);
            // In edit mode every card gets a thick red outline, with white on the card under the
            // finger.
            p.setColor(editing ? (i == hover ? Color.WHITE : red) : Color.rgb(57, 66, 81));
            c.drawRoundRect(r, 10 * density, 10 * density, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(needle);
            c.drawRoundRect(new RectF(r.centerX() - 12 * density, r.top + density, r.centerX() + 12 * density,
                    r.top + 3 * density), density, density, p);
            // textCell brackets drawCard so text() clamps only to this card; clearing it
            // afterwards keeps text drawn elsewhere unclamped.
            textCell = r;
            drawCard(c, r, order[i]);
            textCell = null;
        }
    }

    private void drawCard(Canvas c, RectF r, int gauge) {
        float diameter = Math.min(r.width(), r.height());
        float cx = r.centerX();
        float top = r.top;
        // Cards more than 1.6 times wider than tall use the wide layout; the 386.7×267 cell above
        // (ratio about 1.45) stays in the dial layout.
        boolean wide = r.width() > r.height() * 1.6f;
        if (wide) {
            drawWideCard(c, r, gauge);
            return;
        }
        String[] titles = {"SPEED", "ENGINE", "FUEL", "GEAR", "LAP", "PEDALS"};
        text(c, titles[gauge], cx, top + .16f * diameter, diameter * .075f, silver);
        String dash = "—";
        if (gauge == 0 || gauge == 1) {
            float radius = .32f * diameter;
            float centerY = top + r.height() * .53f;
            p.setColor(Color.rgb(14, 18, 25));
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, centerY, radius * .84f, p);
            // Speed uses a fixed 300 scale. RPM uses 15% above the limit but at least 4000, or
            // 10000 with no limit: a limit of 8000 gives 9200, and 3000 gives 3450, raised to
            // 4000.
            float maximum = gauge == 0 ? 300f
                    : packet == null || packet.rpmLimit <= 0 ? 10000f : Math.max(4000f, packet.rpmLimit * 1.15f);
            // Multiplying m/s by 2.236936 gives mph, e.g. 50 m/s shows as 112.
            float value = packet == null ? 0f : gauge == 0 ? packet.speedMps * 2.236936f : packet.rpm;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(.025f * diameter);
            p.setColor(Color.rgb(65, 70, 82));
            // The track starts at 140° and sweeps 260° clockwise in canvas coordinates (y down),
            // leaving the gap at the bottom and centring the top at 270°.
            c.drawArc(new RectF(cx - radius, centerY - radius, cx + radius, centerY + radius), 140, 260, false, p);
            p.setColor(needle);
            c.drawArc(new RectF(cx - radius, centerY - radius, cx + radius, centerY + radius), 140,
                    260 * Math.max(0, Math.min(1, value / maximum)), false, p);
            // Eleven ticks every 26°, which divides the 260° sweep into ten steps.
            for (int i = 0; i <= 10; i++) {
                double angle = Math.toRadians(140 + i * 26.0);
                p.setColor(silver);
                p.setStrokeWidth(.008f * diameter);
                c.drawLine(cx + (float) Math.cos(angle) * radius * .87f,
                        centerY + (float) Math.sin(angle) * radius * .87f,
                        cx + (float) Math.cos(angle) * radius, centerY + (float) Math.sin(angle) * radius, p);
            }
            double angle = Math.toRadians(140 + 260 * Math.max(0, Math.min(1, value / maximum)));
            p.setColor(needle);
            p.setStrokeWidth(.018f * diameter);
            c.drawLine(cx, centerY, cx + (float) Math.cos(angle) * radius * .8f,
                    centerY + (float) Math.sin(angle) * radius * .8f, p);
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, centerY, .032f * diameter, p);
            p.setColor(Color.rgb(236, 239, 245));
            c.drawCircle(cx, centerY, .01f * diameter, p);
            text(c, packet == null ? dash : String.format(Locale.US, "%.0f", value), cx, top + r.height() * .84f,
                    diameter * .17f,
                    numbers);
            text(c, gauge == 0 ? "MPH" : "RPM", cx, top + r.height() * .94f, diameter * .055f, silver);
        } else if (gauge == 2) {
            text(c, packet != null ? String.format(Locale.US, "%.1f L", packet.fuel) : dash, cx, top + r.height() * .47f,
                    diameter * .18f,
                    numbers);
            // Fraction of the tank, forced to 0 when capacity is not positive so the division is
            // never by zero.
            float percent = packet == null || packet.capacity <= 0 ? 0 : packet.fuel / packet.capacity;
            RectF track = new RectF(r.left + diameter * .12f, top + r.height() * .58f, r.right - diameter * .12f,
                    top + r.height() * .64f);
            p.setColor(Color.rgb(54, 59, 70));
            c.drawRoundRect(track, 4, 4, p);
            // The bar turns red at 10% fuel or less.
            p.setColor(percent <= .1f ? red : needle);
            // The same RectF is shortened after the background is drawn, so one rectangle serves
            // as track and fill.
            track.right = track.left + track.width() * Math.max(0, Math.min(1, percent));
            c.drawRoundRect(track, 4, 4, p);
            text(c,
                    packet == null ? "NO TELEMETRY" : String.format(Locale.US, "%.0f%% OF %.0f L", percent * 100,
                            packet.capacity),
                    cx, top + r.height() * .77f, diameter * .065f, silver);
            text(c, range < 0 ? "LEARNING FUEL RANGE" : String.format(Locale.US, "~ %.1f LAPS OF FUEL", range), cx,
                    top + r.height() * .9f, diameter * .06f, silver);
        } else if (gauge == 3) {
            // Gear code 15 shows as R and 0 as N.
            String value = packet == null ? dash : packet.gear == 15 ? "R" : packet.gear == 0 ? "N"
                    : Integer.toString(packet.gear);
            text(c, value, cx, top + r.height() * .74f, diameter * .51f, numbers);
        } else if (gauge == 4) {
            text(c, packet != null ? Integer.toString(packet.lap) : dash, cx, top + r.height() * .51f,
                    diameter * .28f,
                    numbers);
            String lap = packet != null && packet.totalLaps > 0 ? "OF " + packet.totalLaps : "CURRENT LAP";
            text(c, lap, cx, top + r.height() * .64f, diameter * .065f, silver);
            text(c, "LAST " + time(packet == null ? -1 : packet.lastLapMs), cx, top + r.height() * .76f, diameter * .065f,
                    silver);
            text(c, "BEST " + time(packet == null ? -1 : packet.bestLapMs), cx, top + r.height() * .86f, diameter * .065f,
                    silver);
            text(c, deltaText(), cx, top + r.height() * .96f, diameter * .06f, deltaColor());
        } else {
            // Pedal values are 0..255; the percentage is round(v*100/255), e.g. 128 shows 50%.
            int[] pedal = {packet == null ? 0 : packet.throttle, packet == null ? 0 : packet.brake};
            for (int i = 0; i < 2; i++) {
                float row = top + r.height() * (.32f + i * .34f);
                text(c, i == 0 ? "THROTTLE" : "BRAKE", cx, row, diameter * .065f, silver);
                RectF track = new RectF(r.left + diameter * .12f, row + r.height() * .04f, r.right - diameter * .12f,
                        row + r.height() * .1f);
                pedalBar(c, track, pedal[i], i == 0 ? Color.rgb(88, 210, 158) : red);
                text(c, packet == null ? dash : Math.round(pedal[i] * 100f / 255f) + "%", cx, row + r.height() * .22f,
                        diameter
                        * .075f, numbers);
            }
        }
    }

    private String deltaText() {
        // %+.3f always prints a sign: -1234 ms gives "DELTA -1.234 s" and 0 gives "DELTA +0.000
        // s".
        return hasDelta ? String.format(Locale.US, "DELTA %+.3f s", deltaMs / 1000.0) : "DELTA —";
    }

    /**
     * Draws the grey track, then shrinks track in place to the fill width for value clamped to
     * 0..255; callers' rectangles are changed.
     */
    private void pedalBar(Canvas c, RectF track, int value, int color) {
        p.setColor(Color.rgb(54, 59, 70));
        c.drawRoundRect(track, 4, 4, p);
        p.setColor(color);
        track.right = track.left + track.width() * Math.max(0, Math.min(255, value)) / 255;
        c.drawRoundRect(track, 4, 4, p);
    }

    /**
     * Wide cards place a small dial at 24% of the width and the reading at 66%, with fonts capped
     * in dp so short cards do not grow huge text.
     */
    private void drawWideCard(Canvas c, RectF r, int gauge) {
        float centerX = r.centerX();
        float height = r.height();
        float title = Math.min(12 * density, height * .16f);
        float value = Math.min(28 * density, height * .34f);
        String[] titles = {"SPEED", "ENGINE", "FUEL", "GEAR", "LAP", "PEDALS"};
        text(c, titles[gauge], centerX, r.top + height * .2f, title, silver);
        String placeholder = "—";
        if (gauge == 0 || gauge == 1) {
            float reading = packet == null ? 0 : gauge == 0 ? packet.speedMps * 2.236936f : packet.rpm;
            // The dial is centred at 24% of the card width.
            float pivotX = r.left + r.width() * .24f;
            float pivotY = r.top + height * .62f;
            float radius = height * .28f;
            float maximum = gauge == 0 ? 300 : packet == null || packet.rpmLimit <= 0 ? 10000
                    : Math.max(4000, packet.rpmLimit * 1.15f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2 * density);
            p.setColor(Color.rgb(65, 70, 82));
            c.drawArc(new RectF(pivotX - radius, pivotY - radius, pivotX + radius, pivotY + radius), 140, 260, false,
                    p);
            double angle = Math.toRadians(
                    140 + 260 * Math.max(0, Math.min(1, reading / maximum)));
            p.setColor(needle);
            c.drawLine(pivotX, pivotY, pivotX + (float) Math.cos(angle) * radius * .8f,
                    pivotY + (float) Math.sin(angle) * radius * .8f, p);
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(pivotX, pivotY, 2 * density, p);
            text(c, packet == null ? placeholder : String.format(Locale.US, "%.0f", reading), r.left + r.width() * .66f,
                    r.top + height * .65f, value, numbers);
            text(c, gauge == 0 ? "MPH" : "RPM", r.left + r.width() * .66f, r.top + height * .88f, title, silver);
        } else if (gauge == 2) {
            text(c, packet != null ? String.format(Locale.US, "%.1f L", packet.fuel) : placeholder, centerX,
                    r.top + height * .56f, value * .8f, numbers);
            RectF bar = new RectF(r.left + 12 * density, r.top + height * .65f, r.right - 12 * density,
                    r.top + height * .71f);
            // Fuel is scaled to 0..255 to reuse pedalBar, e.g. 30 of 60 L gives 127; this bar does
            // not turn red when low.
            pedalBar(c, bar, packet == null || packet.capacity <= 0 ? 0
                    : (int) (packet.fuel * 255 / packet.capacity), needle);
            text(c, range < 0 ? "LEARNING FUEL RANGE" : String.format(Locale.US, "~ %.1f LAPS OF FUEL", range), centerX,
                    r.top + height * .91f, title, silver);
        } else if (gauge == 3) {
            text(c, packet == null ? placeholder : packet.gear == 15 ? "R" : packet.gear == 0 ? "N" : Integer.toString(packet.gear),
                    centerX, r.top + height * .83f, value * 1.5f, numbers);
        } else if (gauge == 4) {
            text(c, packet != null ? "LAP " + packet.lap : placeholder, centerX, r.top + height * .45f, value * .7f,
                    numbers);
            // Both lap times share one line here to fit the short card.
            text(c, "LAST " + time(packet == null ? -1 : packet.lastLapMs) + "   BEST " + time(packet == null ? -1 : packet.bestLapMs),
                    centerX, r.top + height * .68f, title * .85f, silver);
            text(c, deltaText(), centerX, r.top + height * .91f, title, deltaColor());
        } else {
            int[] pedal = {packet == null ? 0 : packet.throttle, packet == null ? 0 : packet.brake};
            for (int i = 0; i < 2; i++) {
                float top = r.top + height * (.43f + i * .36f);
                text(c, (i == 0 ? "THROTTLE  " : "BRAKE  ")
                        + (packet == null ? placeholder : Math.round(pedal[i] * 100f / 255) + "%"),
                        centerX, top, title, silver);
                pedalBar(c, new RectF(r.left + 12 * density, top + height * .04f, r.right - 12 * density,
                        top + height * .1f), pedal[i], i == 0 ? Color.rgb(88, 210, 158) : red);
            }
        }
    }

    /**
     * Non-positive times show as a dash. 83456 ms gives 1 minute and 23.456 s, "1:23.456"; %06.3f
     * pads seconds, so 5000 gives "0:05.000".
     */
    public static String time(int ms) {
        if (ms <= 0) {
            return "—";
        }
        int minutes = ms / 60000;
        double seconds = (ms % 60000) / 1000.0;
        return String.format(Locale.US, "%d:%06.3f", minutes, seconds);
    }

    /**
     * Uses the rectangles from the last onDraw; touches in the gaps or on the shift bar return -1.
     */
    private int hit(float x, float y) {
        for (int i = 0; i < 6; i++) {
            if (cells[i].contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode touches go to the default handling, so the dashboard itself does not
        // react to them.
        if (!editing) {
            return super.onTouchEvent(event);
        }
        int index = hit(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                hover = selected = index;
                // Stops a parent from taking over the gesture, such as a scrolling container,
                // while a card is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                hover = index;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A drag that starts or ends outside every card, or returns to its own card,
                // changes nothing; otherwise the two slots' gauges swap and the order is saved.
                if (selected >= 0 && index >= 0 && selected != index) {
                    int moved = order[selected];
                    order[selected] = order[index];
                    order[index] = moved;
                    save();
                }
                hover = selected = -1;
                performClick();
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                hover = selected = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
