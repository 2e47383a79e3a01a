package lanmeto;

import devplugin.Channel;
import devplugin.Date;
import devplugin.Plugin;
import devplugin.Program;

import java.io.DataInput;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import util.io.IOUtilities;

/**
 * This class represents a program, that is scheduled to be recorded
 */
public class ScheduledProgram {
  /**
   * Once task
   */
  public static final short ONCE = 128;
  /**
   * Daily task
   */
  public static final short DAILY = 256;
  /**
   * Weekly task
   */
  public static final short WEEKLY = 512;
  /**
   * Monday
   */
  public static final short MONDAY = 1;
  /**
   * Tuesday
   */
  public static final short TUESDAY = 2;
  /**
   * Wednesday
   */
  public static final short WEDNESDAY = 4;
  /**
   * Thursday
   */
  public static final short THURSDAY = 8;
  /**
   * Friday
   */
  public static final short FRIDAY = 16;
  /**
   * Saturday
   */
  public static final short SATURDAY = 32;
  /**
   * Sunday
   */
  public static final short SUNDAY = 64;

  /**
   * The type of the recording task
   */
  private short mType;
  /**
   * The name of the scheduled task
   */
  private String mTaskName;
  /**
   * The title of the Program that will be recorded
   */
  private String mTitle;
  /**
   * The internal program id, that is used by TV-Browser
   */
  private String mProgramId;
  /**
   * This flag indicates, if a program for this task was found in the current program data
   */
  private boolean mIsValid;
  /**
   * This flag indicates whether an end date was entered for weekly or daily tasks
   */
  private boolean mHasEndDate;
  /**
   * Indicates if the channel of the program is subscribed
   */
  private boolean mChannelSubscribed;
  /**
   * The end date of a weekly or daily task
   */
  private Date mEndDate;
  /**
   * A list of all programs that need to be recorded. This list can contain more than one program,
   * if a daily or weekly task is set.
   */
  private ArrayList<Program> mProgramList;
  /**
   * A list of all programs that are blocked by the recording task. This doesn't include the programs
   * of weekly or daily tasks.
   */
  private ArrayList<Program> mContinuedPrograms;
  /**
   * The start date of the program or the first program of a weekly or daily series
   */
  private Date mStartDate;
  /**
   * The unix-like time when the recording starts
   */
  private long mStartTime;
  /**
   * The unix-like time when the recording ends
   */
  private long mEndTime;

  /**
   * Filled by validateProgramsAfterDataUpdate and kept until clearDeletedPrograms is called.
   */
  private ArrayList<Program> mDeletedPrograms = new ArrayList<Program>(0);


  /**
   * Creates a new scheduled Program from stored task values
   *
   * @param type           The type of the task
   * @param taskName       The name of this scheduled task
   * @param startTime      The unix-like time stamp for the start of the program recording
   * @param endTime        The unix-like time stamp for the end of the program recording
   * @param endDate        The last date of the task
   * @param tvBrowserId    The TV-Browser internal id of the program that will be recorded
   * @param tvBrowserTitle The title of the program that will be recorded
   * @param startDate      The date of the program that will be recorded
   */
  public ScheduledProgram(short type, String taskName, long startTime, long endTime, Date endDate,
      String tvBrowserId, String tvBrowserTitle, Date startDate) {
    this(type, taskName, null, startTime, endTime, null, endDate, tvBrowserId, tvBrowserTitle, startDate);
  }


  /**
   * Creates a new recording task for a program
   *
   * @param type            The type of the task
   * @param taskName        The name of the task
   * @param prog            The first program that will be recorded
   * @param startTime       The unix-like time stamp for the start of the program recording
   * @param endTime         The unix-like time stamp for the end of the program recording
   * @param additionalProgs Programs that are continued by this recording
   */
  protected ScheduledProgram(short type, String taskName, Program prog, long startTime, long endTime,
      Program[] additionalProgs) {
    this(type, taskName, prog, startTime, endTime, additionalProgs, null, null, null, null);
  }


  /**
   * Creates a new recording task
   *
   * @param type            The type of the task
   * @param taskName        The name of the task
   * @param prog            The first program that will be recorded in this series
   * @param startTime       The unix-like time stamp for the start of the program recording
   * @param endTime         The unix-like time stamp for the end of the program recording
   * @param additionalProgs Programs that are continued by this recording
   * @param endDate         The last date of the newly created task
   * @param tvBrowserId     The TV-Browser internal id of the program that will be recorded
   * @param tvBrowserTitle  The title of the program that will be recorded
   * @param startDate       The start date when the task should start
   */
  protected ScheduledProgram(short type, String taskName, Program prog, long startTime, long endTime,
      Program[] additionalProgs, Date endDate, String tvBrowserId, String tvBrowserTitle, Date startDate) {
    mType = type;
    mTaskName = taskName;
    // New tasks count as subscribed. Tasks read from storage start unsubscribed and are set only
    // by loadProgram.
    mChannelSubscribed = true;
    mProgramList = new ArrayList<Program>();
    mContinuedPrograms = new ArrayList<Program>(0);
    mStartTime = startTime;
    mEndTime = endTime;

    // A zero date stands for "no end date"; hasEndDateReached treats it as never reached.
    if (endDate == null) {
      mEndDate = new Date(0, 0, 0);
    }
    else {
      mEndDate = endDate;
    }

    if (prog != null) {
      mProgramList.add(prog);
      mTitle = prog.getTitle();
      mStartDate = prog.getDate();
      mProgramId = prog.getID();

      // Marking runs later on the Swing event thread. Daily and weekly searches start on the day
      // after the first program.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          prog.mark(LanmeTo.getInstance());

          if (isWeeklyTask() || isDailyTask()) {
            findAndMarkOtherFittingPrograms(getProgram().getDate());
          }
        }
      });

      mIsValid = true;

      // Given programs become continued programs, except the first program itself. With none
      // given, the fitting search runs, and it ends by looking for continued programs. For daily
      // and weekly tasks the runnable above has queued it already.
      if (additionalProgs != null && additionalProgs.length != 0) {
        for (Program p : additionalProgs) {
          if (!p.equals(prog)) {
            mContinuedPrograms.add(p);
            p.mark(LanmeTo.getInstance());
          }
        }
      }
      else if (!isWeeklyTask() && !isDailyTask()) {
        findAndMarkOtherFittingPrograms(getProgram().getDate());
      }
    }
    else if (startDate != null && tvBrowserId != null && tvBrowserTitle != null) {
      mTitle = tvBrowserTitle;
      mStartDate = startDate;
      mProgramId = tvBrowserId;

      loadProgram(startDate, tvBrowserId, tvBrowserTitle, false);
    }
    else {
      // With neither a program nor a stored id, title and date, the program list stays empty, so
      // getProgram must not be called.
      mIsValid = false;
    }
  }


  /**
   * Only for internal usage
   */
  protected ScheduledProgram(short type, String taskName, Program prog) {
    this(type, taskName, prog, -1, -1, null, null, null, null, null);
  }


  /**
   * Fields are read in the order writeData writes them. Versions below 2 carry no times, so both
   * stay 0. Any read error is only printed and leaves the task partly filled.
   */
  protected ScheduledProgram(DataInput in, int version, boolean onlyRemove) {
    mChannelSubscribed = false;
    mProgramList = new ArrayList<Program>();
    mContinuedPrograms = new ArrayList<Program>(0);

    try {
      mType = in.readShort();
      mTitle = in.readUTF();
      mProgramId = in.readUTF();
      mTaskName = in.readUTF();
      mStartDate = Date.readData(in);
      mHasEndDate = in.readBoolean();
      mEndDate = Date.readData(in);

      // The times come last in the record but are read before loadProgram, whose search for
      // continued programs may run on the event thread at once and needs them.
      if (version >= 2) {
        mStartTime = in.readLong();
        mEndTime = in.readLong();
      }

      // Start programs from today, if the starting day lies in the past
      if ((isDailyTask() || isWeeklyTask()) && mStartDate.compareTo(Date.getCurrentDate()) < 0 && !(mHasEndDate && mEndDate.compareTo(Date.getCurrentDate()) < 0)) {
        // A repeating task whose start lies in the past and whose end date has not passed is moved
        // forward. Up to 7 dates are tried, until a program is found.
        int count = 0;

        while (mProgramList.isEmpty() && count++ < 7) {
          mStartDate = findFirstFittingDate(count);
          // Counts run from 1 to 7. For daily tasks this tries today up to today plus 6, while
          // weekly tasks ignore the count.
          loadProgram(mStartDate, mProgramId, mTitle, onlyRemove);
        }
      }
      else {
        loadProgram(mStartDate, mProgramId, mTitle, onlyRemove);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Loads a program info, that relates to this recording task
   *
   * @param date        The date of the program (or the first program for a weekly or daily task)
   * @param progID      The program id
   * @param title       The program title
   * @param onlyRemove  Indicates, if the programs should not be marked
   */
  private void loadProgram(Date date, String progID, String title, boolean onlyRemove) {
    // Check if the channel is subscribed
    Channel[] channels = LanmeTo.getPluginManager().getSubscribedChannels();

    for (Channel ch : channels) {
      // A program id begins with the data service id, group id, country and channel id joined by
      // underscores; getChannel splits it the same way.
      if (progID.startsWith(ch.getDataServiceProxy().getId() + "_" + ch.getGroup().getId() + "_" + ch.getBaseCountry() + "_" + ch.getId())) {
        mChannelSubscribed = true;
        break;
      }
    }

    // Load and check the program
    Program prog = LanmeTo.getPluginManager().getProgram(date, progID);

    // A program counts only when the title still matches and, if an end date is set, its date is
    // not after that end date.
    if (prog != null && prog.getTitle().equals(title) && !(mHasEndDate && date.compareTo(mEndDate) > 0)) {
      mProgramList.add(prog);

      // With onlyRemove the program is listed but not marked, and no further programs are
      // searched.
      if (!onlyRemove) {
        prog.mark(LanmeTo.getInstance());

        findAndMarkOtherFittingPrograms(getProgram().getDate());
      }

      mIsValid = true;
    }
    else {
      mIsValid = false;
    }
  }


  /**
   * Indicates if the recording task is valid. This is true, when the database contains a
   * program for this task
   *
   * @return True if the task is still valid
   */
  public boolean isValid() {
    return mIsValid;
  }


  /**
   * Writes the settings of this task to a file. This method is used to save the tasks
   *
   * @param out The file to write to
   */
  protected void writeData(RandomAccessFile out) {
    try {
      out.writeShort(mType);

      // The loaded program's current title, id and date win over the stored values.
      if (mProgramList != null && !mProgramList.isEmpty()) {
        out.writeUTF(getProgram().getTitle());
        out.writeUTF(getProgram().getID());
      }
      else {
        out.writeUTF(mTitle);
        out.writeUTF(mProgramId);
      }

      out.writeUTF(mTaskName);

      if (mProgramList != null && !mProgramList.isEmpty()) {
        getProgram().getDate().writeData(out);
      }
      else {
        mStartDate.writeData(out);
      }

      out.writeBoolean(mHasEndDate);
      mEndDate.writeData(out);

      // Times are always written, which matches reading them for version 2 and above.
      out.writeLong(mStartTime);
      out.writeLong(mEndTime);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Indicates, if the recording task has no future program left for execution
   *
   * @return True the recording dates lies in the past, else false
   */
  public boolean isOutdated() {
    String[] timevalues = getStartTime().split(":");

    // Outdated when there is no start date, the date is past, or it is today and the current
    // minute is after the HH:MM start. For example, 20:15 gives 1215.
    if (mStartDate == null || mStartDate.compareTo(Date.getCurrentDate()) < 0 || (mStartDate.equals(Date.getCurrentDate()) && IOUtilities.getMinutesAfterMidnight() > (Integer.parseInt(timevalues[0]) * 60 + Integer.parseInt(timevalues[1])))) {
      return true;
    }

    return false;
  }


  /**
   * Indicates whether a daily or weekly task has reached its end date
   *
   * @return True if there is a end date and if it has been passed
   */
  public boolean hasEndDateReached() {
    // A null or zero end date means the task never ends.
    if (mEndDate == null || mEndDate.equals(new Date(0, 0, 0)) || mEndDate.compareTo(Date.getCurrentDate()) >= 0) {
      return false;
    }

    return true;
  }


  /**
   * Returns a flag, that indicates, if the channel is subscribed to the current TV-Browser
   *
   * @return True if the channel is subscribed
   */
  public boolean isSubscribedChannel() {
    return mChannelSubscribed;
  }


  /**
   * Returns the first program of this recording task
   *
   * @return The first program
   */
  public Program getProgram() {
    // Throws when the list is empty, so callers check it or isValid first.
    return mProgramList.get(0);
  }


  /**
   * Returns all programs, that are part of this recording task
   *
   * @return The abstract program info objects of all programs
   */
  public Program[] getAllPrograms() {
    return mProgramList.toArray(new Program[mProgramList.size()]);
  }


  /**
   * The name of this scheduled task
   *
   * @return The name
   */
  public String getTaskName() {
    return mTaskName;
  }


  public String getValidProgramTitle() {
    return mTitle;
  }


  /**
   * Indicates if this task is a weekly task
   *
   * @return True, if it is a weekly task
   */
  public boolean isWeeklyTask() {
    // The type combines one of ONCE/DAILY/WEEKLY with weekday bits, so each is tested by mask. For
    // example, WEEKLY|MONDAY|FRIDAY = 529.
    if ((mType & WEEKLY) == WEEKLY) {
      return true;
    }

    return false;
  }


  /**
   * Indicates if this task is a daily task
   *
   * @return True, if it is a daily task
   */
  public boolean isDailyTask() {
    if ((mType & DAILY) == DAILY) {
      return true;
    }

    return false;
  }


  /**
   * Indicates if this task is a once task
   *
   * @return True, if it is a once task
   */
  public boolean isOnceTask() {
    if ((mType & ONCE) == ONCE) {
      return true;
    }

    return false;
  }


  /**
   * Returns all days of the week when this weekly task should be checked
   *
   * @return a list of integers, that are the day numbers as specified by <code>Calendar.get(day-of-week)</code>
   */
  public Integer[] getDaysOfWeeklyTask() {
    // Converts weekday bits to Calendar day numbers, where Sunday is 1 and Saturday is 7.
    ArrayList<Integer> days = new ArrayList<Integer>();

    if ((mType & MONDAY) == MONDAY) {
      days.add(Calendar.MONDAY);
    }

    if ((mType & TUESDAY) == TUESDAY) {
      days.add(Calendar.TUESDAY);
    }

    if ((mType & WEDNESDAY) == WEDNESDAY) {
      days.add(Calendar.WEDNESDAY);
    }

    if ((mType & THURSDAY) == THURSDAY) {
      days.add(Calendar.THURSDAY);
    }

    if ((mType & FRIDAY) == FRIDAY) {
      days.add(Calendar.FRIDAY);
    }

    if ((mType & SATURDAY) == SATURDAY) {
      days.add(Calendar.SATURDAY);
    }

    if ((mType & SUNDAY) == SUNDAY) {
      days.add(Calendar.SUNDAY);
    }

    return days.toArray(new Integer[days.size()]);
  }


  /**
   * Indicates, if this recording task contains the specified program
   *
   * @param prog The program, that is tested
   * @return True, if it is contained
   */
  public boolean contains(Program prog) {
    synchronized (mProgramList) {
      for (Program p : mProgramList) {
        if (p.equals(prog)) {
          return true;
        }
      }
    }

    return false;
  }


  /**
   * Tests, if a continued program is part of this task
   *
   * @param prog The program, that is tested
   * @return True, if it is contained
   */
  public boolean containsContinuedProgram(Program prog) {
    synchronized (mContinuedPrograms) {
      for (Program p : mContinuedPrograms) {
        if (p.equals(prog)) {
          return true;
        }
      }
    }

    return false;
  }


  /**
   * Checks which programs will be continued with the recording of this task
   */
  private void findAndMarkContinuedPrograms() {
    SwingUtilities.invokeLater(new Runnable() {

      public void run() {
        // Load the marked programs
        Program[] markedPrograms = mProgramList.toArray(new Program[mProgramList.size()]);

        // Check, if blocked programs exist
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mStartTime);

        Program p = Plugin.getPluginManager().getProgram(mStartDate, mProgramId);

        int startTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE), day = cal.get(Calendar.DAY_OF_MONTH);

        // If the pre-start moves the recording onto the previous day, the start becomes negative
        // minutes relative to the program's day.
        if (p != null && cal.get(Calendar.DAY_OF_MONTH) != p.getDate().getDayOfMonth()) {
          startTime -= 24 * 60;
        }

        cal.setTimeInMillis(mEndTime);

        int endTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        // An end on a later day is counted past midnight. For example, 23:30 to 00:40 gives 1410
        // to 1480.
        if (cal.get(Calendar.DAY_OF_MONTH) != day && startTime > 0) {
          endTime += 24 * 60;
        }

        for (Program markedProgram : markedPrograms) {
          Date programDate = markedProgram.getDate();
          Channel programChannel = markedProgram.getChannel();

          Iterator<Program> channelDayProgram = LanmeTo.getPluginManager().getChannelDayProgram(programDate, programChannel);

          boolean found = false;

          while (channelDayProgram.hasNext()) {
            Program prog = channelDayProgram.next();

            // Walks the channel's day from the marked program. Each later program that fits fully
            // inside the window is a continued program, and the first one that does not ends the
            // walk.
            if (prog.equals(markedProgram)) {
              found = true;
            }
            else if (found && prog.getStartTime() >= startTime && (prog.getStartTime() + prog.getLength()) <= endTime) {
              prog.mark(LanmeTo.getInstance());
              mContinuedPrograms.add(prog);
            }
            else if (found) {
              break;
            }
          }

          // A window that passes midnight continues into the next day, measured with the end
          // shifted back by 1440 minutes.
          if (endTime > (24 * 60) && programDate.getDayOfMonth() == day) {
            programDate = programDate.addDays(1);
            channelDayProgram = LanmeTo.getPluginManager().getChannelDayProgram(programDate, programChannel);
            endTime -= 24 * 60;

            while (channelDayProgram != null && channelDayProgram.hasNext()) {
              Program prog = channelDayProgram.next();

              if ((prog.getStartTime() + prog.getLength()) <= endTime) {
                prog.mark(LanmeTo.getInstance());
                mContinuedPrograms.add(prog);
              }
              else {
                break;
              }
            }
          }
        }

        LanmeTo.getInstance().updateTree();
      }
    });

  }


  /**
   * Finds and marks all programs that are part of a daily or weekly task
   *
   * @param startDate The date of the last known program; the search starts at the following day
   */
  private void findAndMarkOtherFittingPrograms(final Date startDate) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Program prog = null;

        if (isDailyTask()) {
          Date date = startDate.addDays(1);
          short nullCount = 0;

          // The daily search goes on while programs match and stops after 5 days in a row without
          // a match, or after the end date.
          while ((((prog = LanmeTo.getPluginManager().getProgram(date, getProgram().getID())) != null && prog.getTitle().equals(getProgram().getTitle())) || nullCount < 5) && !(mHasEndDate && (date.compareTo(mEndDate) > 0))) {
            if (prog != null && prog.getTitle().equals(getProgram().getTitle())) {
              nullCount = 0;
              date = date.addDays(1);

              prog.mark(LanmeTo.getInstance());
              mProgramList.add(prog);
            }
            else {
              nullCount++;
              date = date.addDays(1);
            }
          }
        }
        else if (isWeeklyTask()) {
          Date date = startDate.addDays(1);
          Integer[] days = getDaysOfWeeklyTask();
          short nullCount = 0;

          // The weekly search scans 21 days and finds at most one program per day. Returning after
          // more than 5 misses skips the continued-program search.
          for (int i = 0; i < 21; i++) {
            if (!(mHasEndDate && (date.compareTo(mEndDate) > 0))) {
              for (Integer day : days) {
                if (date.getCalendar().get(Calendar.DAY_OF_WEEK) == day) {
                  prog = LanmeTo.getPluginManager().getProgram(date, getProgram().getID());

                  if (prog != null && prog.getTitle().equals(getProgram().getTitle())) {
                    nullCount = 0;
                    prog.mark(LanmeTo.getInstance());
                    mProgramList.add(prog);

                    break;
                  }
                  else if (nullCount > 5) {
                    return;
                  }
                  else {
                    nullCount++;
                  }
                }
              }
            }

            date = date.addDays(1);
          }
        }

        // Runs only after all series programs are listed, because it works on a copy of the list.
        findAndMarkContinuedPrograms();
      }
    });
  }


  /**
   * This method calculates the first date, when the recording task can be applied. This
   * is needed if the recording task was loaded and the start date lies in the past.
   *
   * @param count The number of the current attempt, starting with 1
   * @return The first fitting date
   */
  private Date findFirstFittingDate(int count) {
    if (isWeeklyTask()) {
      Integer[] days = getDaysOfWeeklyTask();

      Calendar cal = Date.getCurrentDate().getCalendar();

      for (int j = 0; j < 7; j++) {
        for (int i = 0; i < days.length; i++) {
          if (cal.get(Calendar.DAY_OF_WEEK) == days[i]) {
            // Calendar months start at zero, so 1 is added for Date.
            Date newDate = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));

            // Returns the first selected weekday within the next 7 days that lies after the stored
            // start date, and today if there is none.
            if (newDate.compareTo(mStartDate) > 0) {
              return newDate;
            }
          }
        }
        cal.add(Calendar.DAY_OF_WEEK, 1);
      }

      return Date.getCurrentDate();
    }
    else {
      // For daily tasks, attempt 1 is today and attempt 2 is tomorrow.
      return Date.getCurrentDate().addDays(count - 1);
    }
  }


  /**
   * Validates the marking of all programs, that are contained in this task.
   */
  protected void validateMarking() {
    for (Program p : mProgramList) {
      p.validateMarking();
    }
  }


  /**
   * Unmarks all programs that are related to this scheduled task. This also includes continued programs
   * of a once task
   */
  protected void unmarkAllPrograms() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        for (Program p : mProgramList) {
          p.unmark(LanmeTo.getInstance());
        }

        for (Program p : mContinuedPrograms) {
          p.unmark(LanmeTo.getInstance());
        }
      }
    });
  }


  /**
   * Validates the entries of a task after a data update. Updated programs are reloaded,
   * deleted programs are collected and further fitting programs are searched.
   *
   * @return True, if a program of the recording task was deleted
   */
  protected boolean validateProgramsAfterDataUpdate() {
    Program[] programs = mProgramList.toArray(new Program[mProgramList.size()]);
    // The list is rebuilt. Past programs are dropped, deleted ones are collected, and updated ones
    // are loaded again by date and id.
    mProgramList.clear();

    boolean deleted = false;

    for (Program p : programs) {
      if (p.getDate().compareTo(Date.getCurrentDate()) >= 0) {
        if (p.getProgramState() == Program.WAS_DELETED_STATE) {
          deleted = true;
          mDeletedPrograms.add(p);
        }
        else if (p.getProgramState() == Program.WAS_UPDATED_STATE) {
          mProgramList.add(LanmeTo.getPluginManager().getProgram(p.getDate(), p.getID()));
        }
        else {
          mProgramList.add(p);
        }
      }
    }

    if (!mProgramList.isEmpty()) {
      // The search for further programs goes on after the last remaining program.
      findAndMarkOtherFittingPrograms(mProgramList.get(mProgramList.size() - 1).getDate());
    }

    return deleted;
  }


  /**
   * Returns the channel, the program is broadcasted on
   *
   * @return the channel object
   */
  public Channel getChannel() {
    if (!mProgramList.isEmpty()) {
      return mProgramList.get(0).getChannel();
    }
    else {
      String[] ids = mProgramId.split("_");
      return Channel.getChannel(ids[0], ids[1], ids[2], ids[3]);
    }
  }


  /**
   * Returns the start time of the recording in string format
   *
   * @return The start time as String
   */
  public String getStartTime() {
    if (!mProgramList.isEmpty()) {
      Program p = mProgramList.get(0);

      // Formats minutes after midnight as HH:MM; for example, 545 gives "09:05".
      return (p.getStartTime() / 60 < 10 ? "0" : "") + (p.getStartTime() / 60) + ":" + (p.getStartTime() % 60 < 10 ? "0" : "") + (p.getStartTime() % 60);
    }
    else {
      String[] ids = mProgramId.split("_");
      // The last underscore segment of the id holds the time as hours:minutes, and each part is
      // padded to two digits.
      String[] time = ids[ids.length - 1].split(":");

      return (time[0].length() < 2 ? "0" : "") + time[0] + ":" + (time[1].length() < 2 ? "0" : "") + time[1];
    }
  }


  /**
   * Returns the date recording should start
   *
   * @return The recording date
   */
  public Date getDate() {
    return mStartDate;
  }


  /**
   * Tests if this task is a blocking task, for example it has blocked programs
   *
   * @return True, if programs are blocked by this task
   */
  public boolean isBlockedProgram() {
    return !mContinuedPrograms.isEmpty();
  }


  /**
   * Gets all programs that are blocked by this recording task.
   *
   * @return The continued programs
   */
  public Program[] getContinuedPrograms() {
    return mContinuedPrograms.toArray(new Program[mContinuedPrograms.size()]);
  }


  /**
   * Tests if the scheduled program is recorded in the time range given by the parameters.
   * The test includes all programs, that are shorter or longer each direction by one minute.
   * A minute is tolerance, because of small overlappings that are accepted by the program
   *
   * @param startTime The start time, that is tested
   * @param endTime   The end time, that is tested
   * @return True, when the recording overlaps with the given time range, else false
   */
  public boolean isInTimeRange(long startTime, long endTime) {
    long startTimeTest = mStartTime - 60000, endTimeTest = mEndTime + 60000;

    // False once the recording starts less than 30 seconds from now. The start was widened by one
    // minute, and 30 seconds of that are added back.
    if (startTimeTest + 30000 < System.currentTimeMillis()) {
      return false;
    }

    // This is the same widened overlap test that PendingScheduling uses to merge recordings.
    if ((startTime >= startTimeTest && startTime <= endTimeTest) ||
        (startTime <= startTimeTest && endTime >= startTimeTest)) {
      return true;
    }

    return false;
  }


  /**
   * Returns the unix time start time of this recording task
   *
   * @return the start time
   */
  public long getUnixStartTime() {
    return mStartTime;
  }


  /**
   * Returns the unix time end time of this recording task
   *
   * @return the end time
   */
  public long getUnixEndTime() {
    return mEndTime;
  }


  Program[] getDeletedPrograms() {
    return mDeletedPrograms.toArray(new Program[mDeletedPrograms.size()]);
  }


  void clearDeletedPrograms() {
    mDeletedPrograms.clear();
  }


  public short getType() {
    return mType;
  }


  public long getStartTimeValue() {
    return mStartTime;
  }


  public long getEndTime() {
    return mEndTime;
  }


  public Date getEndDate() {
    return mEndDate;
  }


  public String getTvBrowserId() {
    return mProgramId;
  }


  public String getTvBrowserTitle() {
    return mTitle;
  }
}
