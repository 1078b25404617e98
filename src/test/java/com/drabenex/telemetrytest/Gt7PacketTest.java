/*
 * Round-trips one fixed frame through Console.encode and Gt7Packet.decode and compares the decoded
 * fields with the values that went in. The first test crosses four packet lengths with three masks
 * and expects every pairing to decode to the same values. The second expects null for a length
 * outside those four, for a mask not among them, or for a non-finite rpm, fuel, capacity or speed.
 */
package com.drabenex.telemetrytest;

import static org.junit.Assert.*;

import console.Console;
import org.junit.Test;

public class Gt7PacketTest {
  private static Console.Frame frame() {
    Console.Frame f = new Console.Frame();
    f.x = 1.5f;
    f.y = -2.5f;
    f.z = 3.5f;
    f.rpm = 6543;
    f.fuel = 41.5f;
    f.capacity = 60;
    f.speed = 44.7f;
    // 0x35 holds 5 in its low nibble and 3 in the high one, so a decoded gear of 5 shows that the
    // high bits are dropped.
    f.gear = 0x35;
    f.lap = 3;
    f.flags = 0x8021;
    f.totalLaps = 12;
    f.lastLapMs = 65400;
    f.bestLapMs = 65000;
    // 40000 and 45000 are above 32767, so a signed 16-bit read could not give them back.
    f.shiftRpm = 40000;
    f.limitRpm = 45000;
    f.car = 3412;
    f.throttle = 255;
    f.brake = 128;
    return f;
  }

  @Test public void eachLengthDecodesUnderItsOwnMaskAndUnderTheOthers() {
    for (int length : new int[] {296, 316, 344, 368}) {
      for (int mask : new int[] {0xdeadbeaf, 0xdeadbeef, 0x55fabb4f}) {
        Gt7Packet p = Gt7Packet.decode(Console.encode(frame(), length, mask));
        assertEquals(1.5f, p.positionX, 0);
        assertEquals(-2.5f, p.positionY, 0);
        assertEquals(3.5f, p.positionZ, 0);
        assertEquals(6543f, p.rpm, 0);
        assertEquals(41.5f, p.fuel, 0);
        assertEquals(60f, p.capacity, 0);
        assertEquals(44.7f, p.speedMps, 0);
        assertEquals(3, p.lap);
        assertEquals(12, p.totalLaps);
        assertEquals(65400, p.lastLapMs);
        assertEquals(65000, p.bestLapMs);
        assertEquals(3412, p.carId);
        assertEquals(255, p.throttle);
        assertEquals(128, p.brake);
        // The gear is the low nibble; flags and the rpm alerts are unsigned.
        assertEquals(5, p.gear);
        assertEquals(0x8021, p.flags);
        assertEquals(40000, p.rpmShiftStart);
        assertEquals(45000, p.rpmLimit);
      }
    }
  }

  @Test public void wrongLengthsUnknownMasksAndNonFiniteValuesGiveNull() {
    assertNull(Gt7Packet.decode(Console.encode(frame(), 300, 0xdeadbeaf)));
    assertNull(Gt7Packet.decode(Console.encode(frame(), 296, 0x12345678)));
    // Each pass spoils exactly one field and leaves the rest valid, so the null can only come from
    // that field.
    for (int field = 0; field < 4; field++) {
      Console.Frame f = frame();
      if (field == 0) f.rpm = Float.NaN;
      if (field == 1) f.fuel = Float.POSITIVE_INFINITY;
      if (field == 2) f.capacity = Float.NEGATIVE_INFINITY;
      if (field == 3) f.speed = Float.NaN;
      assertNull(Gt7Packet.decode(Console.encode(f, 296, 0xdeadbeaf)));
    }
  }
}
