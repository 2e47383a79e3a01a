/*
 * Holds one blocked airing of a program as its date, ID and title, taken from a live program or
 * read back from a stream. The stream constructor reads the fields in the order writeData writes
 * them, so the two must always change together. A program counts as blocked only when both its ID
 * and its date match. isOutdated lets stale entries be dropped, and toString builds a display line
 * from the stored fields alone.
 */
package lanmeto.utils;

import devplugin.Date;
import devplugin.Program;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;

/**
 * A blocked airing of a program: it is kept by its date, its ID and its title.
 */
public class WtvcgScheduler2BlockedProgram {
  private Date mDate;
  private String mId;
  private String mTitle;

  /**
   * Blocks the given program.
   * @param p the program to block
   */
  public WtvcgScheduler2BlockedProgram(final Program p) {
    mDate = p.getDate();
    mId = p.getID();
    mTitle = p.getTitle();
  }

  /**
   * Reads a blocked program in the order writeData writes it: date, ID, title.
   * @param in the stream to read from
   */
  public WtvcgScheduler2BlockedProgram(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    mDate = Date.readData(in);
    mId = in.readUTF();
    mTitle = in.readUTF();
  }

  /**
   * Writes this blocked program.
   * @param out the stream to write to
   */
  public void writeData(final ObjectOutputStream out) throws IOException {
    mDate.writeData(out);
    out.writeUTF(mId);
    out.writeUTF(mTitle);
  }

  /**
   * @return true if the blocked airing lies before today
   */
  public boolean isOutdated() {
    // Today's entries are not outdated: only a date strictly before the current date gives a
    // negative comparison.
    return mDate.compareTo(Date.getCurrentDate()) < 0;
  }

  /**
   * @param p the program to test
   * @return true if the program is this blocked airing (same ID and date)
   */
  public boolean isBlockedProgram(final Program p) {
    return p != null && mId.equals(p.getID()) && mDate.equals(p.getDate());
  }

  /**
   * Date, start time (taken from the ID) and title, e.g. "12.03.2024 20:15 Title".
   */
  public String toString() {
    // The ID ends with "_<H>:<M>", without zero padding.
    String[] time = mId.substring(mId.lastIndexOf('_') + 1).split(":");
    StringBuilder text = new StringBuilder(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mDate.getCalendar().getTime()));

    // A time is shown only when the split gives exactly two parts, each padded to two digits. For
    // example, an ID ending in "_9:5" shows "09:05". An ID without '_' is split whole, since
    // lastIndexOf gives -1 and the substring starts at 0.
    if (time.length == 2) {
      text.append(" ").append(time[0].length() < 2 ? "0" : "").append(time[0]).append(":")
          .append(time[1].length() < 2 ? "0" : "").append(time[1]);
    }

    return text.append(" ").append(mTitle).toString();
  }
}
