/*
 * Holds the connection settings for scheduling through a schedule server: whether it is on, the
 * server's name and port, a MAC address and the wake-up flag. They are kept in the plugin's object
 * stream, so the stream constructor must read exactly the fields store writes, in the same order.
 */
package lanmeto.settings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The settings of remote scheduling through a schedule server.
 */
public class RemoteSettings {
  private boolean mIsRemoteScheduling;
  private String mServerName;
  private int mNetworkPort;
  private String mMacAddress;
  private boolean mWakeUpIfNotAvailable;

  /**
   * Creates the defaults: off, "localhost", port 9999, no MAC address, no wake-up.
   */
  public RemoteSettings() {
    mIsRemoteScheduling = false;
    mServerName = "localhost";
    mNetworkPort = 9999;
    mMacAddress = "";
    mWakeUpIfNotAvailable = false;
  }

  /**
   * Reads the settings in the order store writes them.
   * @param in the plug-in's data stream
   * @param version the version of the plug-in's data
   */
  public RemoteSettings(final ObjectInputStream in, final int version) throws IOException {
    // Field order must match store; a mismatch would shift every value read after it, including
    // any data the stream holds after these settings.
    mIsRemoteScheduling = in.readBoolean();
    mServerName = in.readUTF();
    // The port is not range-checked here; the settings tab clamps it to 1 to 65535 only when it is
    // shown.
    mNetworkPort = in.readInt();
    mMacAddress = in.readUTF();
    mWakeUpIfNotAvailable = in.readBoolean();
  }

  /**
   * Writes remote on/off, server name, port, MAC address and the wake-up flag.
   * @param out the plug-in's data stream
   */
  public void store(final ObjectOutputStream out) throws IOException {
    // Strings go through writeUTF, so a server name or MAC address longer than its 65535-byte
    // limit cannot be written.
    out.writeBoolean(mIsRemoteScheduling);
    out.writeUTF(mServerName);
    out.writeInt(mNetworkPort);
    out.writeUTF(mMacAddress);
    out.writeBoolean(mWakeUpIfNotAvailable);
  }

  public boolean isRemoteScheduling() {
    return mIsRemoteScheduling;
  }

  public void setIsRemoteScheduling(final boolean value) {
    mIsRemoteScheduling = value;
  }

  public String getServerName() {
    return mServerName;
  }

  public void setServerName(final String serverName) {
    mServerName = serverName;
  }

  public int getNetworkPort() {
    return mNetworkPort;
  }

  public void setNetworkPort(final int port) {
    mNetworkPort = port;
  }

  public String getMacAddress() {
    return mMacAddress;
  }

  public void setMacAddress(final String macAddress) {
    mMacAddress = macAddress;
  }

  public boolean wakeUpIfNotAvailable() {
    return mWakeUpIfNotAvailable;
  }

  public void setWakeUpIfNotAvailable(final boolean value) {
    mWakeUpIfNotAvailable = value;
  }
}
