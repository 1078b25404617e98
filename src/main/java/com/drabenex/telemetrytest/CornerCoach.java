/*
 * Learns a reference lap from a stream of position samples and then reports time lost in each
 * detected corner on later laps. Each sample goes through update, which tracks elapsed time and
 * travelled distance and records points while a lap is under way. When the next lap starts after a
 * clean lap that beat the best lap time so far, update rescales the recorded times to the official
 * lap time and detect splits the path into corner zones. On later laps compare matches each sample
 * to the reference to estimate the time gap, and reports it when the car leaves a zone. The shared
 * cursor, zone index and validity flags carry this progress between calls, and reset clears all of
 * it.
 */
package com.drabenex.telemetrytest;

import java.util.ArrayList;
import java.util.Locale;

public final class CornerCoach {

    /**
     * One sample: position, t as milliseconds since the lap started, and s as distance travelled
     * since then along the sampled path.
     */
    private static final class Point {
        final float x;
        final float y;
        final float z;
        final double t;
        final double s;

        Point(float x, float y, float z, double t, double s) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.t = t;
            this.s = s;
        }
    }

    /**
     * Start and end indices into the reference points that bound one corner, including approach
     * and exit padding.
     */
    private static final class Zone {
        final int start;
        final int end;

        Zone(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private final ArrayList<Point> recording = new ArrayList<>();
    /**
     * Replaced as a whole when a new reference is accepted, so it is not final.
     */
    private ArrayList<Point> reference = new ArrayList<>();
    private final ArrayList<Zone> zones = new ArrayList<>();
    private int lap = -1;
    private int car = -1;
    /**
     * MAX_VALUE means no reference yet, so any positive lap time beats it.
     */
    private int bestMs = Integer.MAX_VALUE;
    /**
     * Index of the reference segment matched most recently in this lap. It only moves forward
     * within a lap.
     */
    private int cursor = 0;
    /**
     * Index of the next zone still to be judged in this lap.
     */
    private int zone = 0;
    /**
     * Set at the first lap change after reset. Samples taken before that cover only part of a lap
     * and are never recorded.
     */
    private boolean full = false;
    private boolean valid = false;
    private boolean wasDriving = false;
    /**
     * True only if the car was matched at the front of the current zone, so that entryDelta is a
     * usable baseline.
     */
    private boolean entryValid = false;
    private boolean zoneValid = true;
    private float previousX;
    private float previousY;
    private float previousZ;
    private float lastFuel;
    private long previousNow = -1L;
    /**
     * Starts far in the past so that the first prompt passes the 8000 ms gap check.
     */
    private long lastCall = -100000L;
    private double elapsed = 0.0;
    private double distance = 0.0;
    private double entryDelta = 0.0;

    public double lossThreshold = .30;
    public boolean enabled = true;

    /**
     * Leaves lossThreshold and enabled as they are, so user settings survive a restart of
     * learning.
     */
    public void reset() {
        recording.clear();
        reference.clear();
        zones.clear();
        car = -1;
        lap = -1;
        bestMs = Integer.MAX_VALUE;
        entryValid = false;
        wasDriving = false;
        valid = false;
        full = false;
        previousNow = -1;
        distance = elapsed = 0;
        zone = 0;
        cursor = 0;
        lastCall = -100000;
    }

    public boolean ready() { return !zones.isEmpty(); }

    /**
     * Checks run in order of progress: a ready reference wins over any learning state.
     */
    public String state() {
        if (ready()) return "Reference ready • " + zones.size() + " corner sections";
        if (!full) return "Cross the line, then complete a reference lap";
        if (!valid) return "Lap interrupted — learning again next lap";
        return "Learning reference lap " + lap;
    }

    private static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Returns a spoken prompt or null. Every call either resets, seeds the previous values, or
     * advances tracking, and then stores this sample as the new previous one.
     */
    public String update(int newLap, int carId, int flags, float x, float y, float z,
                         float speed, float fuel, int previousLapMs, long now) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || newLap < 1) {
            reset();
            return null;
        }
        // A different car, or a lap counter that goes backwards, starts learning again. The car id
        // is kept so the next sample does not reset again.
        if (carId != car || newLap < lap) {
            reset();
            car = carId;
        }
        // Only sample while bit 0 is set and bits 1 and 2 are clear
        boolean driving = (flags & 1) != 0;
        // Mask 6 tests bits 1 and 2.
        boolean interrupted = (flags & 6) != 0;
        if (!driving || interrupted) {
            wasDriving = false;
            previousNow = now;
            // Bit 1 alone only pauses tracking and keeps all state. Clearing wasDriving makes the
            // next dt zero, so the pause adds no time.
            if (!driving || (flags & 4) != 0) {
                reset();
                car = carId;
            }
            return null;
        }
        // The first driving sample after a reset only seeds the previous values. Recording waits
        // until the lap number changes.
        if (lap < 0) {
            lap = newLap;
            lastFuel = fuel;
            previousX = x;
            previousY = y;
            previousZ = z;
            previousNow = now;
            wasDriving = true;
            return null;
        }

        long dt = wasDriving && previousNow >= 0 ? now - previousNow : 0;
        // A gap over 750 ms, or a clock that runs backwards, spoils both the lap and the current
        // zone, and that time is not counted.
        if (dt < 0 || dt > 750) {
            valid = false;
            zoneValid = false;
            dt = 0;
        }
        elapsed += dt;
        double motion = length(x - previousX, y - previousY, z - previousZ);
        // A jump far beyond what the speed allows means a teleport or reset
        double maxMotion = Math.max(15, speed * dt / 1000.0 * 3.0 + 8.0);
        if (motion > maxMotion) {
            valid = false;
            zoneValid = false;
        }
        // Fuel going up means a refuel or restart
        if (fuel > lastFuel + 0.5f) {
            valid = false;
            zoneValid = false;
        }

        String prompt = null;
        if (newLap != lap) {
            // A new reference needs exactly one lap of advance, a recording that began at a line
            // crossing, no faults, and more than 60 points.
            if (newLap == lap + 1 && full && valid && previousLapMs > 0 &&
                    recording.size() > 60 && elapsed > 0) {
                Point start = recording.get(0);
                // The car must end within 30 units of where the recording started, and the lap
                // must beat the current reference.
                if (length(x - start.x, y - start.y, z - start.z) < 30 &&
                        previousLapMs < bestMs) {
                    recording.add(new Point(x, y, z, elapsed, distance + motion));
                    // Rescale the recorded times to the official lap time
                    double scale = previousLapMs / elapsed;
                    ArrayList<Point> scaled = new ArrayList<>();
                    for (Point p : recording) scaled.add(new Point(p.x, p.y, p.z, p.t * scale, p.s));
                    ArrayList<Zone> candidate = detect(scaled);
                    // If no corners are found, the previous reference is kept.
                    if (!candidate.isEmpty()) {
                        reference = scaled;
                        zones.clear();
                        zones.addAll(candidate);
                        bestMs = previousLapMs;
                    }
                }
            }
            // Reached only when the lap number jumps ahead by more than one, since a lower number
            // already caused a reset.
            boolean incompleteLap = newLap != lap + 1;
            if (incompleteLap) {
                reference.clear();
                zones.clear();
                bestMs = Integer.MAX_VALUE;
            }
            // Every new lap starts a fresh recording at time and distance zero, whether or not the
            // last lap was accepted.
            lap = newLap;
            full = true;
            valid = true;
            distance = elapsed = 0;
            recording.clear();
            zone = 0;
            cursor = 0;
            entryValid = false;
            zoneValid = true;
            recording.add(new Point(x, y, z, 0, 0));
        } else if (full) {
            distance += motion;
            // The recording is capped at 20 000 points. A longer lap is marked invalid and cannot
            // become the reference.
            if (recording.size() < 20000) {
                Point last = recording.get(recording.size() - 1);
                // A point is added every 100 ms or every 5 distance units, whichever comes first.
                if (elapsed - last.t >= 100 || distance - last.s >= 5) {
                    recording.add(new Point(x, y, z, elapsed, distance));
                }
            } else {
                valid = false;
            }
            if (ready()) prompt = compare(x, y, z, now);
        }
        previousNow = now;
        wasDriving = true;
        previousX = x;
        previousY = y;
        previousZ = z;
        lastFuel = fuel;
        // With coaching disabled, tracking still runs and only the prompt is held back.
        return enabled ? prompt : null;
    }

    /**
     * For each inner point, takes neighbours at least 15 units behind and ahead and measures the
     * heading change in the x–z plane. Above 0.22 rad the point counts as part of a curve.
     */
    private static ArrayList<Zone> detect(ArrayList<Point> points) {
        ArrayList<Zone> result = new ArrayList<>();
        int first = -1;
        int last = -1;
        for (int i = 1; i < points.size() - 1; i++) {
            Point center = points.get(i);
            int a = i - 1;
            while (a > 0 && center.s - points.get(a).s < 15) a--;
            int b = i + 1;
            while (b < points.size() - 1 && points.get(b).s - center.s < 15) b++;
            Point before = points.get(a);
            Point after = points.get(b);
            double inX = center.x - before.x;
            double inZ = center.z - before.z;
            double outX = after.x - center.x;
            double outZ = after.z - center.z;
            double inLength = Math.hypot(inX, inZ);
            double outLength = Math.hypot(outX, outZ);
            // Heading change in the horizontal plane marks a curve
            boolean curve = false;
            // Both legs must be longer than 8 units, so very short legs never count as a curve.
            if (inLength > 8 && outLength > 8) {
                double dot = (inX * outX + inZ * outZ) / (inLength * outLength);
                // Rounding can push the ratio just outside [-1, 1], where acos would return NaN.
                double angle = Math.acos(Math.max(-1, Math.min(1, dot)));
                curve = angle > 0.22;
            }
            if (curve) {
                if (first < 0) first = i;
                last = i;
            }
            // A run of curve points closes once the path is more than 30 units past the last curve
            // point, or at the last inner point.
            if (first >= 0 && ((!curve && center.s - points.get(last).s > 30) || i == points.size() - 2)) {
                int entry = first;
                while (entry > 0 && points.get(first).s - points.get(entry).s < 35) entry--;
                int exit = last;
                while (exit < points.size() - 1 && points.get(exit).s - points.get(last).s < 25) exit++;
                // Zones whose 35-unit lead-in or 25-unit run-out reaches the first or last point
                // are dropped.
                if (entry > 0 && exit < points.size() - 1) {
                    // Merge with the previous zone when they overlap
                    if (!result.isEmpty() && entry <= result.get(result.size() - 1).end) {
                        // The merged zone keeps the earlier start and takes the new exit.
                        entry = result.remove(result.size() - 1).start;
                    }
                    result.add(new Zone(entry, exit));
                }
                first = last = -1;
            }
        }
        return result;
    }

    /**
     * For example, 0.34 rounds to 3 tenths and gives "Lost three tenths.", while 1.26 gives "Lost
     * 1.3 seconds." Locale.US keeps the decimal point a dot.
     */
    private static String lossMessage(double delta) {
        int tenths = (int) Math.round(delta * 10);
        if (tenths > 0 && tenths < 10) {
            String[] words = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
            return "Lost " + words[tenths] + (tenths == 1 ? " tenth." : " tenths.");
        }
        return String.format(Locale.US, "Lost %.1f seconds.", delta);
    }

    /**
     * Finds the nearest point on the reference path ahead of the cursor, reads the reference time
     * there, and uses the gap from elapsed to judge each zone the car has passed.
     */
    private String compare(float x, float y, float z, long now) {
        int best = -1;
        // A match must lie within 12 units of a segment.
        double bestDistanceSquared = 144.0;
        double predictedTime = 0.0;
        // Project the position onto nearby reference segments ahead of the cursor
        for (int i = Math.max(0, cursor - 2); i < Math.min(reference.size() - 1, cursor + 45); i++) {
            Point a = reference.get(i);
            Point b = reference.get(i + 1);
            if (a.s - reference.get(cursor).s > 160) break;
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double dz = b.z - a.z;
            double lengthSquared = dx * dx + dy * dy + dz * dz;
            // Segments of near-zero length would divide by almost zero.
            if (lengthSquared < 0.01) continue;
            // Clamped to [0, 1] so that the nearest point stays on the segment.
            double projection = Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy + (z - a.z) * dz) / lengthSquared));
            double px = x - a.x - dx * projection;
            double py = y - a.y - dy * projection;
            double pz = z - a.z - dz * projection;
            double distanceSquared = px * px + py * py + pz * pz;
            if (distanceSquared < bestDistanceSquared) {
                best = i;
                bestDistanceSquared = distanceSquared;
                // For example, a.t of 1000, b.t of 1200 and a projection of 0.25 give a predicted
                // time of 1050.
                predictedTime = a.t + (b.t - a.t) * projection;
            }
        }
        // Off the reference line, the current zone can no longer be judged fairly.
        if (best < 0) {
            zoneValid = false;
            return null;
        }
        // A match more than one segment behind the cursor is ignored and changes nothing.
        if (best < cursor - 1) return null;
        int previous = cursor;
        cursor = Math.max(cursor, best);
        // A positive delta means the car is behind the reference.
        double delta = elapsed - predictedTime;
        String prompt = null;
        while (zone < zones.size()) {
            Zone occupiedZone = zones.get(zone);
            if (!entryValid && cursor >= occupiedZone.start) {
                // The entry counts only if the cursor crossed the zone start from before it and
                // landed at most 3 segments past it.
                entryValid = previous < occupiedZone.start && cursor <= occupiedZone.start + 3;
                entryDelta = delta;
            }
            if (cursor < occupiedZone.end) break;
            // For example, a delta of 200 ms at entry and 650 ms at exit give a loss of 0.45 s.
            double loss = (delta - entryDelta) / 1000.0;
            boolean speak = entryValid && zoneValid && valid &&
                    loss + 0.000001 >= lossThreshold && now - lastCall >= 8000;
            zone++;
            entryValid = false;
            zoneValid = true;
            if (speak) {
                prompt = lossMessage(loss);
                lastCall = now;
                // Stops after one prompt. Any further zones already passed are handled on later
                // calls.
                break;
            }
        }
        return prompt;
    }
}
