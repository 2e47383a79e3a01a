/*
 * Bridges the plugin and the recording application in one of three modes chosen at construction:
 * local Windows, remote or local Linux. In the local modes it reads the application's files below
 * the user's home folder (settings.properties, WinTVCap.ini, tasks.dat) and runs the executable
 * with switches built by getCmdValueForKey; in remote mode each call goes to the ServerClient
 * singleton instead. The application's settings are cached in mProperties after the first read,
 * and loadQualities clears that cache to read them anew. Tasks are read from the task file and
 * written back in the same binary layout, and the UI actions run the application on their own
 * threads so the caller never waits on the process.
 */
package lanmeto;

import devplugin.Plugin;
import devplugin.Program;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import util.misc.OperatingSystem;
import util.paramhandler.ParamParser;
import util.ui.UiUtilities;

import net.ServerClient;

import lanmeto.settings.WinTVCapGUIChannel;
import lanmeto.settings.WtvcgScheduler2Settings;

/**
 * Connects the plugin with the recording application. Mode 0 runs the local Windows application
 * and mode 2 the local Linux application, both as a process with the switches of
 * getCmdValueForKey; mode 1 reaches the application on another machine through the schedule
 * server.
 */
public class WinTVCapGUIConnector {
  /**
   * The mode values; isRemoteConnector, isLinuxConnector and isOnlySchedule compare mMode against
   * them.
   */
  public static final int WINDOWS = 0, REMOTE = 1, LINUX = 2;
  /** The oldest application version that takes all the switches this plugin sends */
  private static final String NEEDED_VERSION = "1.0";

  /**
   * Fixed at construction with no setter, so changing the mode takes a new connector.
   */
  private int mMode;
  /**
   * Cache of the application's settings, null until getProperties first runs and again after
   * loadQualities clears it.
   */
  private Properties mProperties;

  /**
   * @param mode 0 local Windows application, 1 remote through the schedule server, 2 local Linux application
   */
  public WinTVCapGUIConnector(int mode) {
    mMode = mode;
  }

  public boolean isRemoteConnector() {
    return mMode == REMOTE;
  }

  public boolean isLinuxConnector() {
    return mMode == LINUX;
  }

  /**
   * Only the local Windows application offers live TV.
   */
  public boolean isOnlySchedule() {
    return mMode != WINDOWS;
  }

  private File getApplicationHome() {
    // The Linux mode uses the SimplePVR folder and the others WinTVCap_GUI, both directly below
    // the user's home.
    return new File(System.getProperty("user.home"), isLinuxConnector() ? "SimplePVR" : "WinTVCap_GUI");
  }

  private File getApplication() {
    File home = getApplicationHome();
    // The executable carries the folder's name, with .exe added only on Windows, for example
    // ~/SimplePVR/SimplePVR on Linux.
    return new File(home, home.getName() + (OperatingSystem.isWindows() ? ".exe" : ""));
  }

  private File getTaskFile() {
    return new File(getApplicationHome(), "tasks.dat");
  }

  /**
   * The settings of the application; loaded once (loadQualities reads them again), empty when none were found.
   */
  private Properties getProperties() {
    // A missing or unreadable file leaves an empty Properties, which isPropertiesLoaded reports as
    // not loaded; that empty result is cached too, so later calls do not retry until loadQualities
    // resets the cache.
    if (mProperties == null) {
      if (isRemoteConnector()) {
        mProperties = ServerClient.getInstance().loadWinTVCapGUIProperties();
      } else {
        mProperties = new Properties();

        try (FileReader in = new FileReader(new File(getApplicationHome(), "settings.properties"))) {
          mProperties.load(in);
        } catch (IOException e) {
          // not installed or not set up
        }
      }
    }

    return mProperties;
  }

  public boolean isPropertiesLoaded() {
    return !getProperties().isEmpty();
  }

  public boolean isNeededWinTVCapGUIVersion() {
    // The local version comes from the version key, with "0" when the key is missing, so an
    // application that was never set up fails the check.
    String version = isRemoteConnector() ? ServerClient.getInstance().getWinTVCapGUIVersion() : getProperties().getProperty("version", "0");
    String[] have = version.trim().split("\\."), needed = NEEDED_VERSION.split("\\.");

    try {
      // Compares part by part over the needed parts only; a missing part of the installed version
      // counts as 0 and extra parts are ignored. With needed 1.0: 1.2 gives 1 = 1, then 2 > 0,
      // true; 0.9 stops at 0 < 1, false; 1 gives 1 = 1, then 0 = 0, true.
      for (int i = 0; i < needed.length; i++) {
        int value = i < have.length ? Integer.parseInt(have[i]) : 0;

        if (value != Integer.parseInt(needed[i])) {
          return value > Integer.parseInt(needed[i]);
        }
      }
    } catch (NumberFormatException e) {
      // A part that is not a whole number, such as the 0b of 1.0b, makes the version count as too
      // old.
      return false;
    }

    return true;
  }

  public boolean isReachable() {
    // Locally this only checks that the executable file exists, not that it starts.
    return isRemoteConnector() ? ServerClient.getInstance().isReachable() : getApplication().isFile();
  }

  public long getLastModifiedDateOfWinTVCapIni() {
    if (isRemoteConnector()) {
      return ServerClient.getInstance().getLastModifiedDateOfWinTVCapIniRemote();
    }

    File ini = new File(getApplicationHome(), "WinTVCap.ini");

    // Returns NOT_AVAILABLE_INI instead of a time when the channel file is missing.
    return ini.isFile() ? ini.lastModified() : WtvcgScheduler2Settings.NOT_AVAILABLE_INI;
  }

  /**
   * Loads the channels of the application with the placeholder (-1, "") first and
   * NOT_AVAILABLE_CHANNEL last, stores the time of the channel file and guesses the channel
   * assignment if asked.
   *
   * @return The channels or null if the application has none
   */
  public WinTVCapGUIChannel[] loadWinTVCapGUIChannels(boolean guess, WtvcgScheduler2Settings settings) {
    WinTVCapGUIChannel[] channels;

    if (isRemoteConnector()) {
      channels = ServerClient.getInstance().loadWinTVCapGUIChannels();
    } else {
      ArrayList<WinTVCapGUIChannel> channelList = new ArrayList<WinTVCapGUIChannel>();

      try {
        // Only lines of the form number=name become channels; lines without = or with a key that
        // is not all digits are skipped.
        for (String line : Files.readAllLines(new File(getApplicationHome(), "WinTVCap.ini").toPath(), StandardCharsets.UTF_8)) {
          // The limit of 2 keeps an = inside the name: 12=News = Extra gives channel 12 named News
          // = Extra.
          String[] values = line.split("=", 2);

          if (values.length == 2 && values[0].trim().matches("\\d+")) {
            channelList.add(new WinTVCapGUIChannel(Integer.parseInt(values[0].trim()), values[1].trim()));
          }
        }
      } catch (IOException e) {
        // no channel file
      }

      // The placeholder and NOT_AVAILABLE_CHANNEL are added only when real channels were found, so
      // an empty or missing file stays empty and leads to null below.
      if (!channelList.isEmpty()) {
        channelList.add(0, new WinTVCapGUIChannel(-1, ""));
        channelList.add(WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL);
      }

      channels = channelList.toArray(new WinTVCapGUIChannel[channelList.size()]);
    }

    // Returning here leaves the stored file time and the channel assignment untouched when no
    // channels were found.
    if (channels.length == 0) {
      return null;
    }

    settings.setWinTVCapIniLastModified(getLastModifiedDateOfWinTVCapIni());

    if (guess) {
      settings.guessChannels(channels);
    }

    return channels;
  }

  public String[] loadQualities() {
    if (isRemoteConnector()) {
      return ServerClient.getInstance().loadQualities();
    }

    // Clearing the cache makes getProperties read settings.properties again, so qualities changed
    // in the application since the first read are seen.
    mProperties = null;
    String qualities = getProperties().getProperty("qualities", "").trim();

    // Qualities are separated by semicolons: "low;high" gives two entries, while an empty or blank
    // value gives an empty array rather than one empty entry.
    return qualities.length() > 0 ? qualities.split(";") : new String[0];
  }

  /**
   * Reads the tasks of the application. Valid tasks are returned, invalid ones that are not
   * outdated are added to the given list.
   */
  public ArrayList<ScheduledProgram> readProgramsFromDataFile(ArrayList<ScheduledProgram> invalidButNotOutdatedProgramsList) {
    if (isRemoteConnector()) {
      return ServerClient.getInstance().readProgramsRemote(invalidButNotOutdatedProgramsList);
    }

    ArrayList<ScheduledProgram> scheduledPrograms = new ArrayList<ScheduledProgram>();

    // Valid tasks are returned; invalid ones still ahead go to the caller's list, and invalid ones
    // that are outdated or past their end date end up in neither.
    for (ScheduledProgram prog : readTaskFile(false)) {
      if (prog.isValid()) {
        scheduledPrograms.add(prog);
      } else if (!prog.isOutdated() && !prog.hasEndDateReached()) {
        invalidButNotOutdatedProgramsList.add(prog);
      }
    }

    return scheduledPrograms;
  }

  /**
   * The task file holds its format version, the number of tasks and the tasks.
   */
  private ArrayList<ScheduledProgram> readTaskFile(boolean onlyRemove) {
    ArrayList<ScheduledProgram> tasks = new ArrayList<ScheduledProgram>();

    // A missing task file yields an empty list, as does a stored count of zero or less.
    if (getTaskFile().isFile()) {
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(getTaskFile())))) {
        int version = in.readInt();

        // The count read after the format version bounds the loop; each ScheduledProgram reads its
        // own record from the stream and is handed the version and onlyRemove.
        for (int i = in.readInt(); i > 0; i--) {
          tasks.add(new ScheduledProgram(in, version, onlyRemove));
        }
      } catch (IOException e) {
        // The tasks read before the error are still returned, so a damaged file gives a shortened
        // list rather than none.
        e.printStackTrace();
      }
    }

    return tasks;
  }

  /**
   * Removes the task with the given name from the task file of the application.
   */
  public void deleteTaskFromTaskFile(String taskName) {
    if (isRemoteConnector()) {
      ServerClient.getInstance().deleteTaskFromTaskFileRemote(taskName);
      return;
    }

    // The whole file is rewritten from the tasks read; removeIf drops every task with that name,
    // not only the first.
    ArrayList<ScheduledProgram> tasks = readTaskFile(true);
    tasks.removeIf(task -> task.getTaskName().equals(taskName));

    // Mode rw creates the file when it is missing, which then ends up holding zero tasks.
    try (RandomAccessFile out = new RandomAccessFile(getTaskFile(), "rw")) {
      // Truncating first keeps the tail of a longer old file from trailing the shorter new
      // content.
      out.setLength(0);
      // The format version is always written as 2, whatever version was read.
      out.writeInt(2);
      out.writeInt(tasks.size());

      for (ScheduledProgram task : tasks) {
        task.writeData(out);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs the application with the given switches.
   *
   * @return The exit value and the output of the application or null if it could not be run
   */
  public Object[] schedule(ArrayList<String> cmdList) {
    if (isRemoteConnector()) {
      return ServerClient.getInstance().scheduleRemote(cmdList);
    }

    // Copied so the caller's list keeps only the switches; the executable's absolute path goes
    // first as the command itself.
    ArrayList<String> command = new ArrayList<String>(cmdList);
    command.add(0, getApplication().getAbsolutePath());

    try {
      // Merging the error stream into the output lets one read take everything, and reading to the
      // end before waitFor keeps the process from stalling on a full pipe.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      // Decoded with the platform's default charset.
      String output = new String(process.getInputStream().readAllBytes());

      // Element 0 is the boxed exit value and element 1 the output; callers index into the array
      // this way.
      return new Object[] {process.waitFor(), output};
    } catch (IOException | InterruptedException e) {
      e.printStackTrace();
      // null tells callers the application could not be started or the wait was interrupted.
      return null;
    }
  }

  /**
   * @return The switch of the application for the key or null if the application takes no such switch
   */
  public String getCmdValueForKey(String key) {
    // once is passed unchanged in every mode.
    if (key.equals("once")) {
      return "once";
    }

    if (isLinuxConnector()) {
      // The Linux application has neither a GUI nor a tuner choice nor live TV.
      return key.equals("nogui") || key.equals("application") || key.equals("livetv") ? null : "--" + key;
    }

    // The Windows and remote modes take slash switches: record becomes /record, where the Linux
    // branch above gives --record.
    return "/" + key;
  }

  public String getDatePattern() {
    // The Linux application takes dates as year-month-day, the others as day.month.year.
    return isLinuxConnector() ? "yyyy-MM-dd" : "dd.MM.yyyy";
  }

  private File getTvBrowserUserHome() {
    return new File(Plugin.getPluginManager().getTvBrowserSettings().getTvBrowserUserHome());
  }

  /**
   * @return The settings file of this plugin for the local or remote application
   */
  public File getDataFile() {
    // Creates TV-Browser's user folder when missing so the file can be written there.
    getTvBrowserUserHome().mkdirs();

    // The local and remote modes keep separate files, LanmeTo_local.dat and LanmeTo_remote.dat.
    return new File(getTvBrowserUserHome(), "LanmeTo_" + (isRemoteConnector() ? "remote" : "local") + ".dat");
  }

  /**
   * @return True if TV-Browser holds stored data of this plugin and so calls readData
   */
  public boolean settingsFileExists() {
    // Looks for a file named after LanmeTo's fully qualified class name plus .dat, not for the
    // file getDataFile returns.
    return new File(getTvBrowserUserHome(), LanmeTo.class.getName() + ".dat").isFile();
  }

  /**
   * Shows the current tasks of the application.
   */
  public void openTaskList() {
    // Runs on its own thread because schedule blocks until the application exits.
    new Thread("LanmeTo task list") {
      public void run() {
        ArrayList<String> cmdList = new ArrayList<String>();
        cmdList.add(getCmdValueForKey("tasklist"));

        Object[] result = schedule(cmdList);
        // When the application could not be run or gave no output, the dialog shows an empty text
        // area instead of an error.
        JTextArea area = new JTextArea(result != null && result[1] != null ? (String) result[1] : "", 15, 60);
        area.setEditable(false);

        JOptionPane.showMessageDialog(UiUtilities.getLastModalChildOf(LanmeTo.getInstance().getSuperFrame()), new JScrollPane(area),
            LanmeTo.getRecordingAppName() + " - Tasklist", JOptionPane.INFORMATION_MESSAGE);
      }
    }.start();
  }

  /**
   * Starts live TV or an instant recording of the given number of seconds on the channel.
   */
  public void startRecordingOrLiveTV(String channel, boolean liveTv, Program program, int seconds) {
    final ArrayList<String> cmdList = new ArrayList<String>();

    // On Windows a recording becomes /record /channel <channel> /filename <name> /duration
    // <seconds>; live TV ends after the channel.
    cmdList.add(getCmdValueForKey(liveTv ? "livetv" : "record"));
    cmdList.add(getCmdValueForKey("channel"));
    cmdList.add(channel);

    if (!liveTv) {
      cmdList.add(getCmdValueForKey("filename"));
      // The file name setting is expanded by ParamParser with the data of the given program.
      cmdList.add(new ParamParser().analyse(WtvcgScheduler2Settings.getInstance().getFileName(), program));
      cmdList.add(getCmdValueForKey("duration"));
      // The duration goes to the application in seconds as given, for example 5400 for a 90-minute
      // recording.
      cmdList.add(String.valueOf(seconds));
    }

    // Live TV keeps the application open, so it never waits on the caller's thread.
    new Thread("LanmeTo instant recording") {
      public void run() {
        Object[] result = schedule(cmdList);
        // The result only goes to the log; the exit value is not checked here.
        LanmeTo.mLog.info("LanmeTo: " + cmdList + " -> " + (result != null ? result[0] + " " + result[1] : "not run"));
      }
    }.start();
  }
}
