/*
 * Pairs an SD and an HD channel of the recording application for one TV-Browser channel and saves
 * them to the settings file as two channel records, SD first. Reading and writing always handle
 * both records, so a side that is not set is written as a (-1, "") channel and comes back as that
 * channel rather than null.
 */
package lanmeto.settings;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The SD and the HD channel of the recording application that belong to one TV-Browser channel.
 */
public class WtvcgChannel {
  private WinTVCapGUIChannel mSdChannel;
  private WinTVCapGUIChannel mHdChannel;

  /**
   * Creates an entry with neither side set.
   */
  public WtvcgChannel() {
    // Both sides null; saveData still writes two records for such an entry.
    this(null, null);
  }

  /**
   * @param sd the SD channel
   * @param hd the HD channel
   */
  public WtvcgChannel(final WinTVCapGUIChannel sd, final WinTVCapGUIChannel hd) {
    mSdChannel = sd;
    mHdChannel = hd;
  }

  /**
   * Reads the SD and then the HD channel.
   * @param in the settings file
   * @param version the version of the settings file
   */
  protected WtvcgChannel(final RandomAccessFile in, final int version) throws IOException {
    // The SD record comes first, matching saveData; swapping the reads would swap the two sides.
    mSdChannel = new WinTVCapGUIChannel(in, version);
    mHdChannel = new WinTVCapGUIChannel(in, version);
  }

  /**
   * Writes the SD and then the HD channel; a side not set is written as a (-1, "") channel.
   * @param out the settings file
   */
  protected void saveData(final RandomAccessFile out) throws IOException {
    (mSdChannel != null ? mSdChannel : new WinTVCapGUIChannel(-1, "")).saveData(out);
    (mHdChannel != null ? mHdChannel : new WinTVCapGUIChannel(-1, "")).saveData(out);
  }

  public WinTVCapGUIChannel getSdChannel() {
    return mSdChannel;
  }

  public void setSdChannel(final WinTVCapGUIChannel sdChannel) {
    mSdChannel = sdChannel;
  }

  public WinTVCapGUIChannel getHdChannel() {
    return mHdChannel;
  }

  public void setHdChannel(final WinTVCapGUIChannel hdChannel) {
    mHdChannel = hdChannel;
  }
}
