/*
 * Follows lap changes in sampled telemetry frames and builds the text to speak: lap time, the
 * change against the best lap, and fuel warnings. update keeps state between calls: the lap
 * counter, fuel at lap start, a smoothed fuel use per lap and the best lap time. A car change or a
 * lap counter going backwards clears that state. The estimate that fuelPerLap and lapsRemaining
 * return counts only after two full laps without a refuel. Fuel warnings escalate through three
 * stages, and each stage is spoken once until a refuel or reset lowers the stage again.
 */
package com.drabenex.telemetrytest;

import java.util.Locale;

/**
 * Automatic race engineer for GT7 telemetry: builds spoken lap, delta and fuel calls.
 */
public final class LiveEngineer {
    private int lap = -1;
    private int car = -1;
    private float lastFuel;
    private float startFuel;
    private float average;
    private int samples;
    private int lowStage;
    private boolean fullLap;
    private boolean refueled;
    private int bestMs = -1;
    private int deltaMs;
    private boolean hasDelta;
    public boolean lapCalls = true;
    public boolean fuelCalls = true;
    public boolean deltaCalls = true;
    public int verbosity = 1;

    public boolean hasDelta() { return hasDelta; }
    public int deltaMs() { return deltaMs; }

    public void reset() {
        lap = -1; car = -1; samples = 0; lowStage = 0; average = 0;
        fullLap = false; refueled = false; bestMs = -1; hasDelta = false;
    }

    public float fuelPerLap() { return samples >= 2 ? average : 0f; }
    public float lapsRemaining(float fuel) {
        float consumption = fuelPerLap();
        return consumption > 0 ? fuel / consumption : -1f;
    }

    /**
     * Processes a sampled frame and returns the text to speak, or null when there is nothing to say.
     */
    public String update(int onTrackLap, int carCode, int flags, float fuel,
                         float fuelCapacity, int lastLapMs) {
        String message = null;
        // Bit 1 must be set and bits 2 and 4 must be clear (mask 6 covers both); any other frame
        // is ignored without touching state.
        boolean active = (flags & 1) != 0 && (flags & 6) == 0;
        if (!active || onTrackLap < 1 || fuelCapacity <= 0 || fuel < 0) return null;

        // A different car or a lap counter going backwards starts a new history.
        if (this.car != carCode || onTrackLap < lap) { reset(); this.car = carCode; }
        // The first accepted frame after a reset only seeds the lap and fuel baseline, since there
        // is no previous lap to report.
        if (lap < 0) { lap = onTrackLap; lastFuel = fuel; startFuel = fuel; return null; }
        // A rise of more than half a unit marks this lap as refuelled, so its consumption is left
        // out and low-fuel calls can fire again.
        if (fuel > lastFuel + 0.5f) { refueled = true; lowStage = 0; }
        lastFuel = fuel;
        if (onTrackLap != lap) {
            if (onTrackLap == lap + 1) {
                float used = startFuel - fuel;
                // Only a lap that began on a lap boundary (fullLap) counts, because the first lap
                // is joined partway through.
                if (fullLap && !refueled && lastLapMs > 0 && used > 0.05f && used < fuelCapacity) {
                    // Example: an average of 3.0 and a lap using 4.0 give 3.0*0.65 + 4.0*0.35 =
                    // 3.35.
                    average = samples == 0 ? used : average * 0.65f + used * 0.35f;
                    samples++;
                }
                if (lastLapMs > 0) {
                    // The delta uses the best time from before this lap; bestMs is updated only
                    // after the message, so a new best is spoken as faster.
                    hasDelta = bestMs > 0;
                    deltaMs = hasDelta ? lastLapMs - bestMs : 0;
                    if (verbosity > 0) {
                        if (lapCalls) message = "Lap " + lap + ", " + spokenTime(lastLapMs) + ".";
                        if (deltaCalls && hasDelta) {
                            String delta = deltaMs == 0 ? "Matched best." : String.format(Locale.US,
                                    "%.2f %s.", Math.abs(deltaMs) / 1000.0, deltaMs < 0 ? "faster" : "slower");
                            message = message == null ? delta : message + " " + delta;
                        }
                    }
                    bestMs = bestMs < 0 ? lastLapMs : Math.min(bestMs, lastLapMs);
                }
                fullLap = true;
            } else { fullLap = false; samples = 0; average = 0; bestMs = -1; hasDelta = false; }
            lap = onTrackLap; startFuel = fuel; refueled = false;
        }

        float percent = 100f * fuel / fuelCapacity;
        // Example: 8 of 60 is 13.3 percent, which is stage 1.
        int stage = percent <= 5 ? 3 : percent <= 10 ? 2 : percent <= 20 ? 1 : 0;
        if (stage <= lowStage) return message;
        // lowStage is raised before the fuelCalls check, so a stage passed while calls are off is
        // not announced later.
        lowStage = stage;
        if (!fuelCalls) return message;
        String level = stage == 3 ? "Fuel critical. Five percent or less remaining."
                : stage == 2 ? "Low fuel. Ten percent or less remaining."
                : "Fuel at twenty percent or less.";
        if (samples >= 2) level += String.format(Locale.US, " Estimated %.1f laps of fuel at recent consumption.", fuel / average);
        return message == null ? level : message + " " + level;
    }

    private static String spokenTime(int milliseconds) {
        // Rounds to tenths before splitting, so 119,960 ms carries into "2 oh 0.0".
        int tenths = (milliseconds + 50) / 100;
        int minutes = tenths / 600;
        double seconds = (tenths % 600) / 10.0;
        return (minutes > 0 ? minutes + (seconds < 10 ? " oh " : ", ") : "")
                + String.format(Locale.US, "%.1f", seconds);
    }
}
