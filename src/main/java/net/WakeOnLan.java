/*
 * Builds a wake-on-LAN magic packet from a textual MAC address and broadcasts it once over UDP,
 * reporting success as a boolean instead of throwing.
 */
package net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wakes a machine by sending it a wake-on-LAN magic packet.
 */
public class WakeOnLan {
  private static final int PORT = 9;

  /**
   * Sends the magic packet (6 x 0xFF, then 16 x the MAC address) by UDP to the broadcast address.
   * @param broadcast the broadcast address of the target's network
   * @param mac the MAC address as six hex pairs separated by ':' or '-'
   * @return true if the packet was sent, false on a bad MAC address or a send failure
   */
  public static boolean Wake(final InetAddress broadcast, final String mac) {
    // A null MAC gives no parts and fails the count check below.
    String[] hex = mac == null ? new String[0] : mac.trim().split("[:\\-]");

    if (hex.length != 6) {
      return false;
    }

    byte[] macBytes = new byte[6];
    for (int i = 0; i < 6; i++) {
      // Each part must be exactly two hex digits, so a single-digit part is rejected.
      if (!hex[i].matches("[0-9a-fA-F]{2}")) {
        return false;
      }
      // Values from 128 to 255 wrap to negative bytes with the same bits; for example, "ff" gives
      // -1.
      macBytes[i] = (byte) Integer.parseInt(hex[i], 16);
    }

    // 6 + 16 * 6 = 102 bytes.
    byte[] packet = new byte[6 + 16 * macBytes.length];
    for (int i = 0; i < 6; i++) {
      packet[i] = (byte) 0xff;
    }
    for (int i = 6; i < packet.length; i += macBytes.length) {
      System.arraycopy(macBytes, 0, packet, i, macBytes.length);
    }

    try (DatagramSocket socket = new DatagramSocket()) {
      // Broadcast permission is needed to send to a broadcast address.
      socket.setBroadcast(true);
      socket.send(new DatagramPacket(packet, packet.length, broadcast, PORT));
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
