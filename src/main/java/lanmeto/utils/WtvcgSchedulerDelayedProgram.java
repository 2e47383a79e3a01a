/*
 * Tracks a recording that cannot be scheduled yet: a first program plus the following programs on
 * the same channel that fit inside the millisecond range mStartTime..mEndTime. The constructor
 * that takes values collects and marks those programs on a background thread. writeData and the
 * stream constructor save and restore the instance in a versioned layout, re-marking the programs
 * on load. tryScheduling looks up the last collected program again; once its length is known it
 * widens the end time and passes everything to LanmeTo.scheduleRecording. getIconForProgram gives
 * the first, middle and last programs distinct icons.
 */
package lanmeto.utils;

import devplugin.Channel;
import devplugin.PluginTreeNode;
import devplugin.Program;
import devplugin.ProgramInfoHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.swing.Icon;

import lanmeto.ScheduleResult;
import lanmeto.LanmeTo;
import lanmeto.settings.WtvcgScheduler2Settings;

public class WtvcgSchedulerDelayedProgram {
  /**
   * Shared by all instances and created lazily on first use in getIconForProgram.
   */
  private static Icon mDelayedIcon = null;
  private static Icon mDelayedContinuedIcon = null;
  private static Icon mDelayedContinuedLastIcon = null;

  /**
   * Element 0 is the program the recording starts with, and later elements follow in broadcast
   * order. The background thread in findAndMarkContinuedPrograms appends to it after the
   * constructor has returned.
   */
  private ArrayList<Program> mTimeRangePrograms;
  /**
   * Epoch milliseconds, read back through Calendar.setTimeInMillis.
   */
  private long mStartTime;
  private long mEndTime;

  private String mQuality;
  private String mAddCli;
  private short mPriority;
  private Date mTvbDate;
  private Program mLastProgram;
  private String mChannel;

  public WtvcgSchedulerDelayedProgram(final String channel,
                                      final Program firstProgram,
                                      final long startTime,
                                      final long endTime,
                                      final String quality,
                                      final String addCli,
                                      final short priority,
                                      final Date tvbDate,
                                      final Program lastProgram) {
    mChannel = channel;
    mTimeRangePrograms = new ArrayList<Program>(1);
    mTimeRangePrograms.add(firstProgram);
    mEndTime = endTime;
    mQuality = quality;
    mAddCli = addCli;
    mPriority = priority;
    mTvbDate = tvbDate;
    mStartTime = startTime;
    mLastProgram = lastProgram;

    // Runs last because the thread it starts reads mStartTime, mEndTime and the first program.
    findAndMarkContinuedPrograms();
  }

  private void findAndMarkContinuedPrograms() {
    new Thread() {
      public void run() {
        try {
          // Waits 200 ms before marking; an interrupt only cuts the wait short.
          sleep(200);
        }
        catch (InterruptedException e) {
          // Do nothing
        }
        mTimeRangePrograms.get(0).mark(LanmeTo.getInstance());

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mStartTime);
        // Minutes since midnight, e.g. 21:30 gives 1290.
        int startTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTimeInMillis(mEndTime);
        int endTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // Only the day of month is compared, so an end of 00:45 on the next day becomes 45 + 1440
        // = 1485.
        if (cal.get(Calendar.DAY_OF_MONTH) != day) {
          endTime += 24 * 60; //add one day
        }

        devplugin.Date programDate = mTimeRangePrograms.get(0).getDate();
        Channel programChannel = mTimeRangePrograms.get(0).getChannel();
        Iterator<Program> channelDayProgram = LanmeTo.getPluginManager().getChannelDayProgram(programDate, programChannel);
        boolean found = false;
        // Programs before the first one are skipped. After it, each program lying wholly inside
        // startTime..endTime is marked and added, and the first one that does not fit ends the
        // walk. With range 1290..1485, a program at 1380 of length 60 ends at 1440 and is added;
        // one at 1440 of length 60 ends at 1500 and stops the walk.
        while (channelDayProgram.hasNext()) {
          Program prog = channelDayProgram.next();
          if (prog.equals(mTimeRangePrograms.get(0))) {
            found = true;
          } else {
            if (found &&
                prog.getStartTime() >= startTime &&
                (prog.getStartTime() + prog.getLength()) <= endTime) {
              prog.mark(LanmeTo.getInstance());
              mTimeRangePrograms.add(prog);
            } else if (found) {
              break;
            }
          }
        }

        // A range past midnight goes on into the next day's list, with endTime taken back to that
        // day, e.g. 1485 becomes 45. There, programs are taken from the start of the list with no
        // start-time check until one ends after endTime.
        if (endTime > 24 * 60) {
          if (programDate.getDayOfMonth() == day) {
            programDate = programDate.addDays(1);
            channelDayProgram = LanmeTo.getPluginManager().getChannelDayProgram(programDate, programChannel);
            endTime = endTime - 24 * 60;
            while (channelDayProgram != null && channelDayProgram.hasNext()) {
              Program prog = channelDayProgram.next();
              if ((prog.getStartTime() + prog.getLength()) <= endTime) {
                prog.mark(LanmeTo.getInstance());
                mTimeRangePrograms.add(prog);
              } else {
                break;
              }
            }
          }
        }
        // The plugin tree is refreshed only after the list is complete.
        LanmeTo.getInstance().updateTree();
      }
    }.start();
  }

  /**
   * Reads the layout written by writeData. Versions below 2 lack the last program and versions
   * below 3 lack the channel. Programs the plugin manager no longer knows are dropped, so the list
   * can be shorter than n or empty.
   */
  public WtvcgSchedulerDelayedProgram(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    short version = in.readShort();
    int n = in.readInt();
    mTimeRangePrograms = new ArrayList<Program>(n);
    boolean hdSign = false;
    for (int i = 0; i < n; i++) {
      devplugin.Date date = devplugin.Date.readData(in);
      String id = in.readUTF();
      Program p = LanmeTo.getPluginManager().getProgram(date, id);
      if (p != null) {
        LanmeTo.mLog.info("LanmeTo: Store delayed program in list: " + p);
        mTimeRangePrograms.add(p);
        // 524288: HD info bit of the program
        hdSign = hdSign || ProgramInfoHelper.bitSet(p.getInfo(), 524288);
      }
    }
    mStartTime = in.readLong();
    mEndTime = in.readLong();
    mQuality = in.readUTF();
    mAddCli = in.readUTF();
    mPriority = in.readShort();
    mTvbDate = new Date(in.readLong());

    if (version >= 2) {
      if (in.readBoolean()) {
        devplugin.Date programDate = devplugin.Date.readData(in);
        String id = in.readUTF();
        mLastProgram = LanmeTo.getPluginManager().getProgram(programDate, id);
      }
    }

    if (version >= 3) {
      mChannel = in.readUTF();
    } else {
      // Older data carries no channel, so it is rebuilt from the first program's channel and the
      // HD bit of any stored program. Without a stored program left it is "-1", not set.
      mChannel = mTimeRangePrograms.isEmpty() ? "-1" : WtvcgScheduler2Settings.getInstance().getWinTVCapGUIChannelPositionAsStringFor(mTimeRangePrograms.get(0).getChannel(), hdSign);
    }
    // Restored programs are marked again, on a thread, after the same 200 ms wait.
    mark();
  }

  private void mark() {
    new Thread() {
      public void run() {
        try {
          sleep(200);
        }
        catch (InterruptedException e) {
          // Do nothing
        }
        for (Program p : mTimeRangePrograms) {
          LanmeTo.mLog.info("LanmeTo: Mark delayed program: " + p);
          p.mark(LanmeTo.getInstance());
        }
      }
    }.start();
  }

  public void writeData(final ObjectOutputStream out) throws IOException {
    // The version is written as 3, and the field order must stay in step with the stream
    // constructor.
    out.writeShort(3);
    out.writeInt(mTimeRangePrograms.size());
    for (Program p : mTimeRangePrograms) {
      p.getDate().writeData(out);
      out.writeUTF(p.getID());
    }
    out.writeLong(mStartTime);
    out.writeLong(mEndTime);
    out.writeUTF(mQuality);
    out.writeUTF(mAddCli);
    out.writeShort(mPriority);
    out.writeLong(mTvbDate.getTime());
    // The flag tells the reader whether a date and ID follow.
    out.writeBoolean(mLastProgram != null);
    if (mLastProgram != null) {
      mLastProgram.getDate().writeData(out);
      out.writeUTF(mLastProgram.getID());
    }
    out.writeUTF(mChannel);
  }

  /**
   * Returns null for an empty list, a DELAYED result while the end is unknown, and otherwise what
   * scheduleRecording returns.
   */
  public ScheduleResult tryScheduling() {
    ScheduleResult result = null;
    if (!mTimeRangePrograms.isEmpty()) {
      // The last program is fetched again so a length that has been filled in since is seen.
      Program checkProgram = mTimeRangePrograms.get(mTimeRangePrograms.size() - 1);
      Program newProgram = LanmeTo.getPluginManager().getProgram(checkProgram.getDate(), checkProgram.getID());
      // A length of 0 means the end is not known yet, so the recording stays delayed. So it does
      // while the program is missing from the data.
      if (newProgram != null && newProgram.getLength() > 0) {
        int endTime = newProgram.getStartTime() + newProgram.getLength();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mEndTime);
        // Minutes of day with no next-day offset, unlike the range search.
        int endTimeSet = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        short additionalTime = 0;
        String addCli;
        // Adds /nogui only once.
        if (mAddCli.contains("/nogui")) {
          addCli = mAddCli;
        } else {
          addCli = mAddCli + " /nogui";
        }

        Program firstProg = LanmeTo.getPluginManager().getProgram(mTimeRangePrograms.get(0).getDate(), mTimeRangePrograms.get(0).getID());

        // Minutes after the real end within which the set end still counts as covering it.
        short includeDuration = WtvcgScheduler2Settings.getInstance().getIncludeDuration();

        // With a last program, the extra minutes are the first profile's extra end time plus that
        // program's length, minus the gap from its start to the set end. E.g. start 1380, length
        // 90, set end 1440, profile extra 5 gives 5 + 90 - 60 = 35. A missing last program keeps
        // the recording delayed.
        if (mLastProgram != null) {
          Program newLastInstance = LanmeTo.getPluginManager().getProgram(mLastProgram.getDate(), mLastProgram.getID());
          if (newLastInstance == null) {
            return new ScheduleResult(null, ScheduleResult.DELAYED);
          }
          // only the first scheduling profile is used
          additionalTime = WtvcgScheduler2Settings.getInstance().getSchedulingProfilesForProgram(newLastInstance)[0].getAdditionalEndTime();
          additionalTime += newLastInstance.getLength();
          int previousEnd = newLastInstance.getStartTime();
          additionalTime = (short)(additionalTime - (endTimeSet - previousEnd));
        } else if (endTimeSet >= endTime && endTimeSet <= endTime + includeDuration) {
          // only the first scheduling profile is used
          additionalTime = WtvcgScheduler2Settings.getInstance().getSchedulingProfilesForProgram(newProgram)[0].getAdditionalEndTime();
          // E.g. real end 1440, set end 1445, includeDuration 10, profile extra 5 gives 5 - 5 = 0.
          additionalTime = (short)(additionalTime - (endTimeSet - endTime));
        } else if (mTimeRangePrograms.size() == 1) {
          // A lone program whose end matched no other case is extended by its whole length. In any
          // other case additionalTime stays 0.
          additionalTime = (short)firstProg.getLength();
        }

        if (firstProg != null) {
          // additionalTime is in minutes and is turned into milliseconds here.
          result = LanmeTo.getInstance().scheduleRecording(mChannel, firstProg, mStartTime, mEndTime + additionalTime * 60 * 1000, mQuality, addCli, mPriority, mTvbDate, false, mLastProgram, false);
          // Once scheduled, the re-fetched last program is unmarked unless a scheduled recording
          // still claims it, and only a successful result is passed on to other plugins.
          if (result != null && !result.wasDelayed()) {
            if (LanmeTo.getInstance().getScheduledProgramFor(newProgram) == null) {
              newProgram.unmark(LanmeTo.getInstance());
            }
            if (result.wasSuccessful()) {
              result.sendToOtherPlugins();
            }
          }
        }
      } else {
        result = new ScheduleResult(null, ScheduleResult.DELAYED);
      }
    }
    return result;
  }

  /**
   * Matches with Program.equals against every collected program.
   */
  public boolean contains(final Program p) {
    for (Program program : mTimeRangePrograms) {
      if (program.equals(p)) {
        return true;
      }
    }

    return false;
  }

  public void unmark() {
    for (Program program : mTimeRangePrograms) {
      program.unmark(LanmeTo.getInstance());
    }
  }

  public void addProgramsToTreeNode(final PluginTreeNode node) {
    for (Program program : mTimeRangePrograms) {
      node.addProgram(program);
    }
  }

  /**
   * Returns null for programs not in the list. A one-element list always yields the first icon.
   */
  public Icon getIconForProgram(final Program p) {
    synchronized (mTimeRangePrograms) {
      if (!mTimeRangePrograms.isEmpty()) {
        if (mTimeRangePrograms.get(0).equals(p)) {
          if (mDelayedIcon == null) {
            mDelayedIcon = LanmeTo.getInstance().createImageIcon("apps", "xine-delayed", 16);
          }
          return mDelayedIcon;
        } else {
          // Without mLastProgram the bound leaves out the final element, so it falls through to
          // the last icon. With mLastProgram the loop covers it and it gets the continued icon.
          for (int i = 1; i < mTimeRangePrograms.size() - (mLastProgram != null ? 0 : 1); i++) {
            Program program = mTimeRangePrograms.get(i);
            if (program.equals(p)) {
              if (mDelayedContinuedIcon == null) {
                mDelayedContinuedIcon = LanmeTo.getInstance().createImageIcon("apps", "xine-delayed-continued", 16);
              }
              return mDelayedContinuedIcon;
            }
          }
        }
        if (mTimeRangePrograms.get(mTimeRangePrograms.size() - 1).equals(p)) {
          if (mDelayedContinuedLastIcon == null) {
            mDelayedContinuedLastIcon = LanmeTo.getInstance().createImageIcon("apps", "xine-delayed-last", 16);
          }
          return mDelayedContinuedLastIcon;
        }
      }
    }
    return null;
  }
}
