// Stand-in for the recording application (WinTVCap_GUI on Windows, SimplePVR on Linux), written
// from the plug-in's calls. It drives no TV card: it keeps its tasks in its task file and writes
// the tasks it adds and what it would record or show to recordings.log in its home.
package standin.recorder;

import devplugin.Date;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * Usage: {@code RecordingApp <home> switches...} (the launcher in the home passes the home), or
 * {@code RecordingApp --install <sample home> <home>} to set up a home with its launcher.
 * Switches start with "/" or "--": create, delete, tasklist, record, livetv, and the values
 * taskname, channel, filename, quality, duration, starttime, startdate, priority, tvbid, tvbdate,
 * tvbtitle, type, application. Other switches are taken as flags and ignored.
 */
public class RecordingApp {
  /** Exit value of a created task: result code 0 above bit 10, the task type ONCE below */
  public static final int ONCE = 128;
  public static final int ERROR = 1;
  private static final List<String> VALUE_SWITCHES = Arrays.asList("taskname", "channel", "filename", "quality",
      "duration", "starttime", "startdate", "priority", "tvbid", "tvbdate", "tvbtitle", "type", "application");

  public static void main(String[] args) throws IOException {
    if (args.length == 3 && args[0].equals("--install")) {
      install(new File(args[1]), new File(args[2]));
    } else {
      System.exit(run(new File(args[0]), Arrays.copyOfRange(args, 1, args.length), System.out));
    }
  }

  /**
   * Copies the sample home and writes the launcher named like the home's folder (SimplePVR or
   * WinTVCap_GUI), which runs this class with the home as first argument.
   */
  public static void install(File sampleHome, File home) throws IOException {
    home.mkdirs();

    for (File f : sampleHome.listFiles()) {
      Files.copy(f.toPath(), new File(home, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    File launcher = new File(home, home.getName());
    String classes = new File(RecordingApp.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getAbsolutePath();
    Files.writeString(launcher.toPath(), "#!/bin/sh\nexec \"" + System.getProperty("java.home") + "/bin/java\" -cp \"" + classes
        + "\" " + RecordingApp.class.getName() + " \"$(dirname \"$0\")\" \"$@\"\n");
    launcher.setExecutable(true);
  }

  /**
   * Carries out the switches on the home.
   *
   * @return The exit value
   */
  public static int run(File home, String[] args, PrintStream out) throws IOException {
    HashMap<String, String> options = new HashMap<String, String>();

    for (int i = 0; i < args.length; i++) {
      String name = args[i].replaceFirst("^(/|--)", "");

      if (VALUE_SWITCHES.contains(name) && i + 1 < args.length) {
        options.put(name, args[++i]);
      } else {
        options.put(name, "");
      }
    }

    ArrayList<Task> tasks = readTasks(home);

    if (options.containsKey("tasklist")) {
      out.println(tasks.isEmpty() ? "No tasks." : "Tasks:");

      for (Task task : tasks) {
        out.println("'" + task.mName + "' " + task.mTitle + " " + format(task.mStart) + " - " + format(task.mEnd));
      }

      return 0;
    }

    String channel = options.get("channel");

    if ((options.containsKey("create") || options.containsKey("record") || options.containsKey("livetv"))
        && !readChannels(home).containsKey(channel)) {
      out.println("Unknown channel: " + channel);
      return ERROR;
    }

    if (options.containsKey("livetv")) {
      return log(home, out, "Showing live TV of channel " + channel);
    }

    if (options.containsKey("record")) {
      int seconds = Integer.parseInt(options.getOrDefault("duration", "0"));

      if (seconds <= 0) {
        out.println("Nothing to record: " + seconds + " seconds");
        return ERROR;
      }

      return log(home, out, "Recording channel " + channel + " for " + seconds + " seconds to '" + options.get("filename") + "'");
    }

    if (options.containsKey("delete")) {
      Task task = find(tasks, options.get("taskname"));

      if (task == null || (task.mStart <= System.currentTimeMillis() && System.currentTimeMillis() < task.mEnd)) {
        out.println(task == null ? "No task '" + options.get("taskname") + "'." : "Task '" + task.mName + "' is being recorded.");
        return ERROR;
      }

      tasks.remove(task);
      writeTasks(home, tasks);
      out.println("Deleting task: '" + task.mName + "'");

      return 0;
    }

    if (options.containsKey("create")) {
      if (!options.getOrDefault("type", "once").equals("once")) {
        out.println("Only tasks of the type 'once' are supported.");
        return ERROR;
      }

      try {
        Task task = new Task();
        task.mType = ONCE;
        task.mTitle = URLDecoder.decode(options.get("tvbtitle"), "UTF-8");
        task.mProgramId = options.get("tvbid");
        task.mStart = parse(options.get("startdate") + " " + options.get("starttime"));
        task.mEnd = task.mStart + Long.parseLong(options.get("duration")) * 1000;
        task.mEndDate = new Date(0, 0, 0);

        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(parse(options.get("tvbdate") + " 00:00"));
        task.mStartDate = new Date(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH));

        // Names are kept unique by a number.
        String name = options.get("taskname");
        task.mName = name;

        for (int i = 2; find(tasks, task.mName) != null; i++) {
          task.mName = name + "_" + i;
        }

        tasks.add(task);
        writeTasks(home, tasks);
        log(home, out, "Adding task: '" + task.mName + "' on channel " + channel + " at " + format(task.mStart) + " for "
            + options.get("duration") + " seconds in quality '" + options.get("quality") + "' to '" + options.get("filename") + "'.");

        return ONCE;
      } catch (ParseException | RuntimeException e) {
        out.println("Wrong task values: " + e);
        return ERROR;
      }
    }

    out.println("Nothing to do.");

    return ERROR;
  }

  private static int log(File home, PrintStream out, String line) throws IOException {
    out.println(line);
    Files.writeString(new File(home, "recordings.log").toPath(), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);

    return 0;
  }

  private static long parse(String dateTime) throws ParseException {
    return new SimpleDateFormat(dateTime.contains("-") ? "yyyy-MM-dd HH:mm" : "dd.MM.yyyy HH:mm").parse(dateTime).getTime();
  }

  private static String format(long time) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(time));
  }

  private static Task find(List<Task> tasks, String name) {
    for (Task task : tasks) {
      if (task.mName.equals(name)) {
        return task;
      }
    }

    return null;
  }

  /**
   * @return The names of the channels in WinTVCap.ini (lines position=name) by their positions
   */
  public static LinkedHashMap<String, String> readChannels(File home) throws IOException {
    LinkedHashMap<String, String> channels = new LinkedHashMap<String, String>();

    for (String line : Files.readAllLines(new File(home, "WinTVCap.ini").toPath(), StandardCharsets.UTF_8)) {
      if (line.matches("\\s*\\d+\\s*=.*")) {
        channels.put(line.split("=", 2)[0].trim(), line.split("=", 2)[1].trim());
      }
    }

    return channels;
  }

  public static Properties readSettings(File home) throws IOException {
    Properties settings = new Properties();

    try (FileReader in = new FileReader(new File(home, "settings.properties"))) {
      settings.load(in);
    }

    return settings;
  }

  /**
   * The task file: format version 2, the number of tasks and the tasks.
   */
  public static ArrayList<Task> readTasks(File home) throws IOException {
    ArrayList<Task> tasks = new ArrayList<Task>();
    File file = new File(home, "tasks.dat");

    if (file.isFile()) {
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
        in.readInt();

        for (int n = in.readInt(); n > 0; n--) {
          tasks.add(new Task(in));
        }
      }
    }

    return tasks;
  }

  /** Written beside the task file and moved into its place, so that no reader sees it half written. */
  public static void writeTasks(File home, List<Task> tasks) throws IOException {
    File file = new File(home, "tasks.dat.new");
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.writeInt(2);
      out.writeInt(tasks.size());

      for (Task task : tasks) {
        task.write(out);
      }
    }
    Files.move(file.toPath(), new File(home, "tasks.dat").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * A task in the record layout of the plug-in's scheduled programs.
   */
  public static class Task {
    public short mType;
    public String mTitle, mProgramId, mName;
    public Date mStartDate, mEndDate;
    public boolean mHasEndDate;
    public long mStart, mEnd;

    public Task() {
    }

    Task(DataInput in) throws IOException {
      mType = in.readShort();
      mTitle = in.readUTF();
      mProgramId = in.readUTF();
      mName = in.readUTF();
      mStartDate = Date.readData(in);
      mHasEndDate = in.readBoolean();
      mEndDate = Date.readData(in);
      mStart = in.readLong();
      mEnd = in.readLong();
    }

    void write(DataOutput out) throws IOException {
      out.writeShort(mType);
      out.writeUTF(mTitle);
      out.writeUTF(mProgramId);
      out.writeUTF(mName);
      mStartDate.writeData(out);
      out.writeBoolean(mHasEndDate);
      mEndDate.writeData(out);
      out.writeLong(mStart);
      out.writeLong(mEnd);
    }
  }
}
