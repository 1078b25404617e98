package console;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Stand-in for the racing console, which is a device and is not rebuilt. It listens for the app's
 * heartbeat on UDP port 33739 of a loopback address and sends its caller's frames, encrypted as
 * telemetry datagrams, to the heartbeat's sender at port 33740.
 */
public final class Console implements AutoCloseable {
  /** One telemetry frame; each field goes to the offset the app's decoder reads it from. */
  public static final class Frame {
    public float x, y, z, rpm, fuel = 50, capacity = 60, speed;
    public int gear, lap = 1, flags = 1, totalLaps, lastLapMs, bestLapMs, shiftRpm, limitRpm, car = 1,
        throttle, brake;
  }

  private final DatagramSocket socket;
  private volatile InetAddress client;

  public Console(String loopback) throws Exception {
    socket = new DatagramSocket(new InetSocketAddress(loopback, 33739));
    Thread heartbeats = new Thread(() -> {
      byte[] buffer = new byte[16];
      try {
        while (true) {
          DatagramPacket heartbeat = new DatagramPacket(buffer, buffer.length);
          socket.receive(heartbeat);
          client = heartbeat.getAddress();
        }
      } catch (Exception closed) {
        // close() ends the loop.
      }
    }, "console-heartbeats");
    heartbeats.setDaemon(true);
    heartbeats.start();
  }

  /** Encrypts a frame into a datagram of the given length under the given nonce mask. */
  public static byte[] encode(Frame f, int length, int mask) {
    ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(0, 0x47375330).putFloat(0x04, f.x).putFloat(0x08, f.y).putFloat(0x0c, f.z)
        .putFloat(0x3c, f.rpm).putFloat(0x44, f.fuel).putFloat(0x48, f.capacity).putFloat(0x4c, f.speed)
        .putShort(0x74, (short) f.lap).putShort(0x76, (short) f.totalLaps).putInt(0x78, f.bestLapMs)
        .putInt(0x7c, f.lastLapMs).putShort(0x88, (short) f.shiftRpm).putShort(0x8a, (short) f.limitRpm)
        .putShort(0x8e, (short) f.flags).put(0x90, (byte) f.gear).put(0x91, (byte) f.throttle)
        .put(0x92, (byte) f.brake).putInt(0x124, f.car);
    int iv = ThreadLocalRandom.current().nextInt();
    byte[] nonce = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(iv ^ mask).putInt(iv).array();
    byte[] key = "Simulator Interface Packet GT7 ver 0.0".substring(0, 32).getBytes(StandardCharsets.US_ASCII);
    Salsa20Engine salsa = new Salsa20Engine();
    salsa.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
    byte[] out = new byte[length];
    salsa.processBytes(b.array(), 0, length, out, 0);
    ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(64, iv);
    return out;
  }

  /** Sends a frame the way the console does: 296 bytes under its mask. */
  public void send(Frame f) throws Exception {
    send(encode(f, 296, 0xdeadbeaf));
  }

  /** Sends any datagram, such as one that does not decode, once a heartbeat has arrived. */
  public void send(byte[] datagram) throws Exception {
    for (int i = 0; client == null && i < 300; i++) Thread.sleep(10);
    socket.send(new DatagramPacket(datagram, datagram.length, client, 33740));
  }

  @Override public void close() {
    socket.close();
  }
}
