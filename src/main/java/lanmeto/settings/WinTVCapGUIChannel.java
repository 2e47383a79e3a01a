package lanmeto.settings;

import java.io.IOException;
import java.io.RandomAccessFile;

import lanmeto.LanmeTo;

/**
 * Class which represents a channel
 */
public class WinTVCapGUIChannel {
  /**
   * Shown in the settings dialog if the channel is not supported by the WinTVCapGUI application
   */
  public static final WinTVCapGUIChannel NOT_AVAILABLE_CHANNEL = new WinTVCapGUIChannel(-5, LanmeTo.mLocalizer.msg("notAvailableChannel", "NOT AVAILABLE"));
  
  /**
   * The recording application's position of the channel. NOT_AVAILABLE_CHANNEL uses -5.
   */
  private int mPosition;
  private String mChannelName;
  private boolean mM3uChannel;
  
  /**
   * Creates a new instance of a WinTVCapGUIChannel object with the given position and channel name.
   * @param position the WinTVCapGUI internal position of the channel
   * @param channelName the WinTVCapGUI channel name of the channel
   */
  public WinTVCapGUIChannel(final int position, final String channelName) {
    this(position, channelName, false);
  }

  /**
   * Creates a new instance of a WinTVCapGUIChannel object with the given position and channel name.
   * @param position the WinTVCapGUI internal position of the channel
   * @param channelName the WinTVCapGUI channel name of the channel
   * @param m3u true if the channel is an m3u channel
   */
  public WinTVCapGUIChannel(final int position, final String channelName, boolean m3u) {
    mPosition = position;
    mChannelName = channelName;
    mM3uChannel = m3u;
  }
  
  /**
   * Gets the WinTVcapGUI position of the channel.
   * @return the WinTVcapGUI position of the channel
   */
  public int getPosition() {
    return mPosition;
  }
  
  /**
   * Gets the channel name of the channel.
   * @return the channel name of the channel.
   */
  public String getChannelName() {
    return mChannelName;
  }
  
  /**
   * Creates a new WinTVCapGUIChannel from the given file.
   * @param in the file to read from
   * @param version the version of the file's format
   */
  protected WinTVCapGUIChannel(RandomAccessFile in, int version) throws IOException {
    // Fields are read in the order saveData writes them. Only format version 11 and later contain
    // the m3u flag; older data defaults to false.
    mPosition = in.readInt();
    mChannelName = in.readUTF();
    
    if (version >= 11) {
      mM3uChannel = in.readBoolean();
    }else {
      mM3uChannel = false;
    }
  }
  
  /**
   * Writes the data of this WinTVCapGUIChannel to the given file.
   * @param out the file to write to
   */
  protected void saveData(RandomAccessFile out) throws IOException {
    // The m3u flag is always written, so data saved here has the layout that version 11 or later
    // reads.
    out.writeInt(mPosition);
    out.writeUTF(mChannelName);
    out.writeBoolean(mM3uChannel);
  }
  
  /**
   * Returns the channel name, marked if it is an m3u channel.
   * @return the channel name
   */
  public String toString() {
    // This text is shown in the SD and HD table cells. Example: "Channel A (m3u)".
    return getChannelName() + (mM3uChannel ? " (m3u)" : "");
  }
  
  /**
   * Test if the parameter is equal to this WinTVCapGUIChannel instance
   * @param o the object which will be tested.
   * @return true if the parameter is equal to this WinTVCapGUIChannel instance, else false
   */
  public boolean equals(Object o) {
    if (o instanceof WinTVCapGUIChannel) {
      // Two channels are equal when name and position match. The m3u flag is not compared.
      if (((WinTVCapGUIChannel)o).mChannelName.equals(mChannelName) && ((WinTVCapGUIChannel)o).mPosition == mPosition) {
        return true;
      }else {
        return false;
      }
    }else {
      return false;
    }
  }
}
