/*
 * A background thread resolves the console host and binds a local UDP socket. It then loops until
 * close, sending a one-byte heartbeat once a second and decoding each datagram with
 * Gt7Packet.decode. Decoded frames go to the listener at most once per 100 ms. Listener callbacks
 * run on that thread. close clears running and closes the socket, which ends a pending receive,
 * and the thread then closes the socket again in finally.
 */
package com.drabenex.telemetrytest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Sends a one-byte heartbeat to the console on UDP port 33739 and receives
 * its GT7 datagrams on port 33740 using a timeout-bounded, cancellable socket read.
 */
public final class TelemetryReceiver implements AutoCloseable {
  public interface Listener {
    void frame(Gt7Packet packet, long received, long undecodable);
    void status(String message);
  }

  private final Listener listener;
  private volatile DatagramSocket socket;
  private volatile boolean running = true;

  public TelemetryReceiver(String host, Listener listener) {
    this.listener = listener;
    new Thread(() -> receive(host), "sgc-telemetry").start();
  }

  private void receive(String host) {
    try {
      InetAddress console = InetAddress.getByName(host);
      socket = new DatagramSocket(null);
      // This catches a close() that ran before the socket was assigned and so found nothing to
      // close.
      if (!running) { socket.close(); return; }
      socket.bind(new InetSocketAddress(33740));
      // The 250 ms timeout lets the loop re-check running and keep the heartbeat and loss timer
      // going while no data arrives.
      socket.setSoTimeout(250);
      listener.status("Waiting for GT7 — enter a driving session");

      byte[] buffer = new byte[2048];
      long lastHeartbeat = 0;
      long lastUiFrame = 0;
      long lastValid = 0;
      long received = 0;
      long bad = 0;
      while (running) {
        // Monotonic time in milliseconds, so wall-clock changes do not affect the heartbeat or
        // loss timing.
        long now = System.nanoTime() / 1_000_000L;
        if (now - lastHeartbeat >= 1000) {
          socket.send(new DatagramPacket(new byte[] { 'A' }, 1, console, 33739));
          lastHeartbeat = now;
        }
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        try {
          socket.receive(datagram);
        } catch (SocketTimeoutException ignored) {
          if (lastValid > 0 && now - lastValid > 5000) {
            listener.status("Telemetry lost — waiting for GT7");
            // Report the loss only once until telemetry resumes; counters are kept.
            lastValid = 0;
          }
          continue;
        }
        // Datagrams from any other host are dropped and are not counted as bad.
        if (!datagram.getAddress().equals(console)) continue;
        Gt7Packet packet = Gt7Packet.decode(
            Arrays.copyOf(datagram.getData(), datagram.getLength()));
        if (packet == null) {
          bad++;
          // Reports the first failure and then every hundredth, such as 1, 100 and 200.
          if (bad == 1 || bad % 100 == 0) listener.status("Receiving packets, but cannot decode (" + bad + ")");
          continue;
        }
        received++;
        lastValid = System.nanoTime() / 1_000_000L;
        // Frames arriving between UI updates are counted but not forwarded, so about ten per
        // second reach the listener.
        if (lastValid - lastUiFrame >= 100) {
          listener.frame(packet, received, bad);
          lastUiFrame = lastValid;
        }
      }
    } catch (Exception e) {
      // When close() closes the socket, the resulting exception is not reported, because running
      // is already false.
      if (running) listener.status("Connection error: " + e.getMessage());
    } finally {
      DatagramSocket s = socket;
      if (s != null) s.close();
    }
  }

  @Override public void close() {
    running = false;
    DatagramSocket s = socket;
    if (s != null) s.close();
  }
}
