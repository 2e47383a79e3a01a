// Stand-in for TV-Browser's plug-in API (devplugin.Program), written from its callers.
package devplugin;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One broadcast. Its ID is {@code <service>_<group>_<country>_<channel>_<H>:<M>} (no zero
 * padding), its unique ID {@code <yyyy-MM-dd>_<ID>}; two programs are equal when their unique IDs
 * are.
 */
public class Program {
  public static final int IS_VALID_STATE = 0;
  public static final int WAS_UPDATED_STATE = 1;
  public static final int WAS_DELETED_STATE = 2;

  /** No plug-in marks the program. */
  public static final int NO_MARK_PRIORITY = -1;

  private final Channel mChannel;
  private final Date mDate;
  private final int mStartTime;
  private final int mLength;
  private final String mTitle;
  private final int mInfo;
  private int mState = IS_VALID_STATE;
  private final ArrayList<Plugin> mMarkers = new ArrayList<Plugin>();
  private int mMarkPriority = NO_MARK_PRIORITY;

  /**
   * @param startTime minutes after midnight
   * @param length minutes, 0 or less when not known
   */
  public Program(Channel channel, Date date, int startTime, int length, String title, int info) {
    mChannel = channel;
    mDate = date;
    mStartTime = startTime;
    mLength = length;
    mTitle = title;
    mInfo = info;
  }

  public String getID() {
    return mChannel.getDataServiceProxy().getId() + "_" + mChannel.getGroup().getId() + "_"
        + mChannel.getBaseCountry() + "_" + mChannel.getId() + "_" + (mStartTime / 60) + ":" + (mStartTime % 60);
  }

  public String getUniqueID() {
    return mDate + "_" + getID();
  }

  public String getTitle() {
    return mTitle;
  }

  public Date getDate() {
    return mDate;
  }

  /** Minutes after midnight. */
  public int getStartTime() {
    return mStartTime;
  }

  /** Minutes; 0 or less when not known. */
  public int getLength() {
    return mLength;
  }

  public Channel getChannel() {
    return mChannel;
  }

  public int getInfo() {
    return mInfo;
  }

  private long getStartMillis() {
    Calendar cal = mDate.getCalendar();
    cal.add(Calendar.MINUTE, mStartTime);
    return cal.getTimeInMillis();
  }

  private long getEndMillis() {
    return getStartMillis() + Math.max(mLength, 0) * 60000L;
  }

  /** Now lies between start and start plus length. */
  public boolean isOnAir() {
    long now = System.currentTimeMillis();
    return getStartMillis() <= now && now < getEndMillis();
  }

  /** The end lies before now. */
  public boolean isExpired() {
    return getEndMillis() < System.currentTimeMillis();
  }

  public synchronized void mark(Plugin plugin) {
    if (!mMarkers.contains(plugin)) {
      mMarkers.add(plugin);
    }
    validateMarking();
  }

  public synchronized void unmark(Plugin plugin) {
    mMarkers.remove(plugin);
    validateMarking();
  }

  /** Asks the marking plug-ins for their mark priority again; the highest one counts. */
  public synchronized void validateMarking() {
    mMarkPriority = NO_MARK_PRIORITY;
    for (Plugin plugin : mMarkers) {
      mMarkPriority = Math.max(mMarkPriority, plugin.getMarkPriorityForProgram(this));
    }
  }

  /** The plug-ins that mark this program. */
  public synchronized Plugin[] getMarkerArr() {
    return mMarkers.toArray(new Plugin[mMarkers.size()]);
  }

  public synchronized int getMarkPriority() {
    return mMarkPriority;
  }

  public int getProgramState() {
    return mState;
  }

  /** Used by the host on a data update. */
  public void setProgramState(int state) {
    mState = state;
  }

  /** yyyy-MM-dd */
  public String getDateString() {
    return mDate.toString();
  }

  /** HH:mm */
  public String getTimeString() {
    return String.format("%02d:%02d", mStartTime / 60, mStartTime % 60);
  }

  public boolean equals(Object o) {
    return o instanceof Program && ((Program) o).getUniqueID().equals(getUniqueID());
  }

  public int hashCode() {
    return getUniqueID().hashCode();
  }

  public String toString() {
    return getDateString() + " " + getTimeString() + " " + mChannel + ": " + mTitle;
  }
}
