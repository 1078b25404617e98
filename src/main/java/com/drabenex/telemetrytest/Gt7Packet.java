/*
 * Decrypts one raw telemetry datagram and exposes its fields. decode accepts only four packet
 * lengths, builds a Salsa20 nonce from the four plain bytes at offset 64 combined with one of
 * several masks, and XORs the whole packet with the keystream. It accepts the first mask whose
 * output starts with a fixed marker. The private constructor then reads little-endian fields at
 * fixed offsets. It returns null on a wrong length, when no mask matches, or when a key float
 * value is not finite.
 */
package com.drabenex.telemetrytest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class Gt7Packet {
    public final float positionX;
    public final float positionY;
    public final float positionZ;
    public final float rpm;
    public final float fuel;
    public final float capacity;
    public final float speedMps;
    public final int gear;
    public final int lap;
    public final int flags;
    public final int packetId;
    public final int totalLaps;
    public final int lastLapMs;
    public final int bestLapMs;
    public final int rpmShiftStart;
    public final int rpmLimit;
    public final int carId;
    public final int throttle;
    public final int brake;

    /**
     * Reads only from the decrypted bytes. Lap counts are signed shorts, while flags and rpm
     * limits are masked to unsigned values.
     */
    private Gt7Packet(byte[] p) {
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        positionX = b.getFloat(0x04);
        positionY = b.getFloat(0x08);
        positionZ = b.getFloat(0x0c);
        rpm = b.getFloat(0x3c);
        fuel = b.getFloat(0x44);
        capacity = b.getFloat(0x48);
        speedMps = b.getFloat(0x4c);
        // Only the low four bits of this byte are kept as the gear.
        gear = p[0x90] & 0x0f;
        lap = b.getShort(0x74);
        flags = b.getShort(0x8e) & 0xffff;
        packetId = b.getInt(0x70);
        totalLaps = b.getShort(0x76);
        lastLapMs = b.getInt(0x7c);
        bestLapMs = b.getInt(0x78);
        rpmShiftStart = b.getShort(0x88) & 0xffff;
        rpmLimit = b.getShort(0x8a) & 0xffff;
        carId = b.getInt(0x124);
        throttle = p[0x91] & 0xff;
        brake = p[0x92] & 0xff;
    }

    public static Gt7Packet decode(byte[] p) {
        if (p.length != 296 && p.length != 316 && p.length != 344 && p.length != 368) {
            return null;
        }
        // The length picks which mask is tried first. Lengths 316 and 368 share the last choice.
        int base = p.length == 296 ? 0xdeadbeaf :
                p.length == 344 ? 0x55fabb4f : 0xdeadbeef;
        // The IV sits unencrypted at offset 64; try each known XOR mask for the nonce
        int iv = le(p, 64);
        // The length-based mask is tried first, so it may be tried twice. The first match wins.
        for (int guess : new int[] {base, 0xdeadbeaf, 0xdeadbeef, 0x55fabb4f}) {
            byte[] nonce = new byte[8];
            // The nonce is the masked IV followed by the raw IV, both little-endian.
            put(nonce, 0, guess ^ iv);
            put(nonce, 4, iv);
            byte[] n = salsa(p, nonce);
            if (le(n, 0) == 0x47375330) {
                Gt7Packet pkt = new Gt7Packet(n);
                return Float.isFinite(pkt.rpm) && Float.isFinite(pkt.fuel) &&
                        Float.isFinite(pkt.capacity) && Float.isFinite(pkt.speedMps) ? pkt : null;
            }
        }
        return null;
    }

    /**
     * The top byte needs no mask, because the shift by 24 pushes out any sign-extended bits.
     */
    private static int le(byte[] d, int o) {
        return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8) |
                ((d[o + 2] & 0xff) << 16) | (d[o + 3] << 24);
    }

    private static void put(byte[] d, int o, int v) {
        for (int i = 0; i < 4; i++) {
            d[o + i] = (byte) (v >>> (i * 8));
        }
    }

    // Salsa20/20 keystream XOR
    static byte[] salsa(byte[] cipher, byte[] nonce) {
        // The key is the first 32 ASCII characters of this text.
        byte[] key = "Simulator Interface Packet GT7 ver 0.0"
                .substring(0, 32).getBytes(StandardCharsets.US_ASCII);
        byte[] sig = "expand 32-byte k".getBytes(StandardCharsets.US_ASCII);
        // Constants go in words 0, 5, 10 and 15, the key in words 1–4 and 11–14, and the nonce in
        // words 6–7. Words 8–9 hold the block counter, which starts at zero.
        int[] start = new int[16];
        start[0] = le(sig, 0); start[5] = le(sig, 4);
        start[10] = le(sig, 8); start[15] = le(sig, 12);
        for (int i = 0; i < 4; i++) {
            start[1 + i] = le(key, i * 4);
            start[11 + i] = le(key, 16 + i * 4);
        }
        start[6] = le(nonce, 0); start[7] = le(nonce, 4);
        byte[] out = new byte[cipher.length];
        int counter = 0;
        // Each pass produces one 64-byte keystream block for the next slice of input.
        for (int off = 0; off < cipher.length; off += 64) {
            int[] z = start.clone();
            // Ten double rounds, each a column round and then a row round, give the 20 rounds.
            for (int i = 0; i < 10; i++) {
                z[4] ^= Integer.rotateLeft(z[0] + z[12], 7);
                z[8] ^= Integer.rotateLeft(z[4] + z[0], 9);
                z[12] ^= Integer.rotateLeft(z[8] + z[4], 13);
                z[0] ^= Integer.rotateLeft(z[12] + z[8], 18);
                z[9] ^= Integer.rotateLeft(z[5] + z[1], 7);
                z[13] ^= Integer.rotateLeft(z[9] + z[5], 9);
                z[1] ^= Integer.rotateLeft(z[13] + z[9], 13);
                z[5] ^= Integer.rotateLeft(z[1] + z[13], 18);
                z[14] ^= Integer.rotateLeft(z[10] + z[6], 7);
                z[2] ^= Integer.rotateLeft(z[14] + z[10], 9);
                z[6] ^= Integer.rotateLeft(z[2] + z[14], 13);
                z[10] ^= Integer.rotateLeft(z[6] + z[2], 18);
                z[3] ^= Integer.rotateLeft(z[15] + z[11], 7);
                z[7] ^= Integer.rotateLeft(z[3] + z[15], 9);
                z[11] ^= Integer.rotateLeft(z[7] + z[3], 13);
                z[15] ^= Integer.rotateLeft(z[11] + z[7], 18);
                z[1] ^= Integer.rotateLeft(z[0] + z[3], 7);
                z[2] ^= Integer.rotateLeft(z[1] + z[0], 9);
                z[3] ^= Integer.rotateLeft(z[2] + z[1], 13);
                z[0] ^= Integer.rotateLeft(z[3] + z[2], 18);
                z[6] ^= Integer.rotateLeft(z[5] + z[4], 7);
                z[7] ^= Integer.rotateLeft(z[6] + z[5], 9);
                z[4] ^= Integer.rotateLeft(z[7] + z[6], 13);
                z[5] ^= Integer.rotateLeft(z[4] + z[7], 18);
                z[11] ^= Integer.rotateLeft(z[10] + z[9], 7);
                z[8] ^= Integer.rotateLeft(z[11] + z[10], 9);
                z[9] ^= Integer.rotateLeft(z[8] + z[11], 13);
                z[10] ^= Integer.rotateLeft(z[9] + z[8], 18);
                z[12] ^= Integer.rotateLeft(z[15] + z[14], 7);
                z[13] ^= Integer.rotateLeft(z[12] + z[15], 9);
                z[14] ^= Integer.rotateLeft(z[13] + z[12], 13);
                z[15] ^= Integer.rotateLeft(z[14] + z[13], 18);
            }
            byte[] block = new byte[64];
            for (int i = 0; i < 16; i++) {
                // Adding the input words back to the mixed words completes the block function.
                put(block, i * 4, z[i] + start[i]);
            }
            // The final block is cut short when the packet length is not a multiple of 64.
            for (int i = 0; i < Math.min(64, cipher.length - off); i++) {
                out[off + i] = (byte) (cipher[off + i] ^ block[i]);
            }
            // The 64-bit counter is split over words 8 and 9, and carries into word 9 when word 8
            // wraps to zero.
            counter++;
            start[8] = counter;
            if (start[8] == 0) start[9]++;
        }
        return out;
    }
}
