/*
 * Test fixture that gives every test a fresh user home, starts the plug-in in a host fed by a text
 * listing of programs, and drives it as a user would. The static block redirects user.home before
 * anything reads it and installs the recording application's sample home. Each Harness then clears
 * stored data, tasks, the log and open windows, and writes the listing. Actions are queued on the
 * event thread, so checks poll with waitFor, while answer, dialogWith and click find dialogs and
 * buttons by their visible text.
 */
package lanmeto;

import static org.junit.jupiter.api.Assertions.fail;

import devplugin.ActionMenu;
import devplugin.Plugin;
import devplugin.Program;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import standin.host.HostPluginManager;
import standin.host.TvBrowserStandIn;
import standin.recorder.RecordingApp;

/**
 * Runs the plug-in in TV-Browser's stand-in on a fresh user home (each test class runs in a JVM of
 * its own) with the recording application's sample home installed, and drives it as a user does.
 */
public class Harness {
  public static final File USER_HOME;
  public static final File APP_HOME;

  static {
    try {
      // Set at class load, so user.home points at the temporary directory before the host or the
      // plug-in reads it.
      USER_HOME = Files.createTempDirectory("lanmeto").toFile();
      System.setProperty("user.home", USER_HOME.getPath());
      APP_HOME = new File(USER_HOME, "SimplePVR");
      // Copies the sample home from stubs/home into the temporary home for the recording
      // application.
      RecordingApp.install(new File("stubs/home"), APP_HOME);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** Tomorrow's programs, and one on air now on ZDF. */
  public static String[] LISTING = {
      "channel;tvb;main;de;ard;Das Erste",
      "today+1;20:00;15;Tagesschau;0",
      "today+1;20:15;90;Tatort;0",
      "today+1;21:45;30;Tagesthemen;0",
      "today+1;22:15;0;Spaetfilm;0",
      "channel;tvb;main;de;zdf;ZDF",
      onAir(),
      "today+1;20:15;90;Krimi;0",
      "channel;tvb;main;de;arte;arte HD",
      "today+1;20:15;95;Der Spielfilm;524288",
      "channel;tvb;main;de;kika;KiKA",
      "today+1;10:00;30;Kinder;0"};

  /**
   * Rewritten on each construction and by updateData; the host reads its programs from this file.
   */
  public final File mListing = new File(USER_HOME, "listing.txt");
  public HostPluginManager mManager;
  public LanmeTo mPlugin;

  /** A first start on a clean home and screen (the tests of a JVM share them). */
  public Harness() throws Exception {
    // Closes windows left open by an earlier test in the same JVM.
    SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    File[] stored = new File(USER_HOME, ".tvbrowser").listFiles();
    // Only the files directly in the stored-data directory are deleted; a missing directory gives
    // null and is skipped.
    for (File f : stored != null ? stored : new File[0]) {
      f.delete();
    }
    new File(APP_HOME, "tasks.dat").delete();
    new File(APP_HOME, "recordings.log").delete();
    Files.write(mListing.toPath(), Arrays.asList(LISTING));
  }

  /** A program that started ten minutes ago and runs for an hour. */
  private static String onAir() {
    LocalDateTime start = LocalDateTime.now().minusMinutes(10);
    // Built once, at class load, so "ten minutes ago" is relative to that moment. Hour and minute
    // are unpadded, so 9:05 gives "9:5". Taking the date from the start keeps a start before
    // midnight on the previous day.
    return start.toLocalDate() + ";" + start.getHour() + ":" + start.getMinute() + ";60;Live;0";
  }

  /** Starts the host with the plug-in, as TV-Browser's stand-in does. */
  public LanmeTo start() throws Exception {
    mManager = new HostPluginManager(mListing);
    mPlugin = (LanmeTo) TvBrowserStandIn.load(mManager);
    // Tells the plug-in that the host's start is done.
    mPlugin.handleTvBrowserStartFinished();
    return mPlugin;
  }

  /**
   * The first start as a user does it: the channel guess question is answered by opening the
   * channel settings, the qualities are loaded on the basic tab, and OK saves.
   */
  public Harness setUp() throws Exception {
    start();
    answer("Open channel settings now");
    JDialog settings = dialogWith("Load again");
    click(settings, "Load again");
    click(settings, "OK");
    // Waits for Tatort's Quick scheduling entry as the sign that setup is done.
    waitFor(() -> menuTitles(program("Tatort")).contains("Quick scheduling"));
    return this;
  }

  /** The host's data update to the listing's programs, as the plug-in gets it. */
  public void updateData(List<String> listing) throws Exception {
    // Order matters: the file is written before the manager reloads it, and the plug-in is told
    // last, once the new programs are in place.
    Files.write(mListing.toPath(), listing);
    mManager.updateData();
    mPlugin.handleTvDataUpdateFinished();
  }

  /** Closes the host, which stores the plug-in's data, and starts it again. */
  public LanmeTo restart() throws Exception {
    // Saving before start lets the new plug-in instance read back what this one stored.
    mPlugin.saveMe();
    return start();
  }

  public Program program(String title) {
    for (Program p : mManager.getAllPrograms()) {
      // Returns the first program with the exact title; the titles in LISTING are unique.
      if (p.getTitle().equals(title)) {
        return p;
      }
    }
    throw new AssertionError("no program " + title);
  }

  /** The titles of the plug-in's menu for the program, submenus flattened. */
  public List<String> menuTitles(Program p) {
    ArrayList<String> titles = new ArrayList<String>();
    ActionMenu menu = mPlugin.getContextMenuActions(p);
    if (menu != null) {
      collect(menu, titles);
    }
    return titles;
  }

  private static void collect(ActionMenu menu, List<String> titles) {
    // Pre-order: a menu's own title comes before those of its sub-items, so the root "Schedule"
    // comes first.
    titles.add(menu.getTitle());
    for (ActionMenu sub : menu.hasSubItems() ? menu.getSubItems() : new ActionMenu[0]) {
      collect(sub, titles);
    }
  }

  /** Runs the menu entry found by its path of titles below the plug-in's "Schedule" menu. */
  public void choose(Program p, String... path) {
    ActionMenu menu = mPlugin.getContextMenuActions(p);
    // Each title is looked up among the current menu's sub-items; with duplicate titles the last
    // one wins.
    for (String title : path) {
      ActionMenu found = null;
      for (ActionMenu sub : menu.getSubItems()) {
        if (title.equals(sub.getTitle())) {
          found = sub;
        }
      }
      if (found == null) {
        fail("no menu entry " + Arrays.asList(path) + " in " + menuTitles(p));
      }
      menu = found;
    }
    final Action action = menu.getAction();
    // Queued on the event thread and not awaited, so dialogs the action opens don't block the
    // test; callers wait for the effect.
    SwingUtilities.invokeLater(() -> action.actionPerformed(null));
  }

  /** Opens the host's settings dialog of the plug-in; the dialog once it shows the button. */
  public JDialog settings(String buttonText) throws InterruptedException {
    // Runs on a thread of its own so this method can go on to wait for the dialog.
    new Thread(() -> mManager.showSettings(mPlugin)).start();
    return dialogWith(buttonText);
  }

  /** The description of the plug-in's first mark icon for the program. */
  public String markIcon(Program p) {
    // Takes the first icon only, which must be an ImageIcon.
    return ((ImageIcon) mPlugin.getMarkIconsForProgram(p)[0]).getDescription();
  }

  public static List<RecordingApp.Task> tasks() {
    return tasks(APP_HOME);
  }

  /** The tasks in the recording application's tasks.dat in the home. */
  public static List<RecordingApp.Task> tasks(File home) {
    try {
      return RecordingApp.readTasks(home);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** A task created in the recording application (before the plug-in starts). */
  public static void createTask(String channel, String id, String date, String time, int seconds, String title) throws Exception {
    // The tvbid prefix "tvb_main_de_" mirrors the first three fields of the channel lines in
    // LISTING, and the duration is given in seconds.
    RecordingApp.run(APP_HOME, new String[] {"--create", "--taskname", title, "--channel", channel, "--tvbid",
        "tvb_main_de_" + id, "--tvbdate", date, "--tvbtitle", title, "--startdate", date, "--starttime", time,
        "--duration", "" + seconds, "--filename", title, "--quality", "DVD"}, System.out);
  }

  /** The recording application's log, ~/SimplePVR/recordings.log; "" while there is none. */
  public static String log() {
    File f = new File(APP_HOME, "recordings.log");
    try {
      // A missing log reads as empty, so callers can check its content before the first recording.
      return f.isFile() ? Files.readString(f.toPath()) : "";
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static long millis(LocalDateTime time) {
    return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /** Tomorrow at the time, in milliseconds. */
  public static long tomorrow(int hour, int minute) {
    return millis(LocalDate.now().plusDays(1).atTime(hour, minute));
  }

  /** Runs the code on the event thread and waits for it. */
  public static void onEventThread(Runnable code) {
    try {
      SwingUtilities.invokeAndWait(code);
    } catch (Exception e) {
      // Any exception from invokeAndWait is rethrown unchecked, so lambdas in tests can call this.
      throw new RuntimeException(e);
    }
  }

  public static boolean isMarked(Program p) {
    return Arrays.asList(p.getMarkerArr()).contains((Plugin) LanmeTo.getInstance());
  }

  /** Waits up to 20 seconds for the value to be there (non-null and not false). */
  public static <T> T waitFor(Supplier<T> value) throws InterruptedException {
    // 200 tries, 100 ms apart, give the 20 seconds.
    for (int i = 0; i < 200; i++) {
      T v = value.get();
      // Boolean.FALSE counts as absent, so both a boolean condition and a value-producing lookup
      // work; the value is returned for use.
      if (v != null && !Boolean.FALSE.equals(v)) {
        return v;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("waited in vain");
  }

  /** The option pane of the shown dialog. */
  public static JOptionPane optionPane() throws InterruptedException {
    return waitFor(() -> {
      for (Window w : Window.getWindows()) {
        // Takes the first showing dialog whose content pane starts with an option pane.
        if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
          return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
        }
      }
      return null;
    });
  }

  /** Answers the shown option dialog with the option of that text, or OK for a message. */
  public static JOptionPane answer(String option) throws Exception {
    JOptionPane pane = optionPane();
    // With no option text the answer is OK_OPTION, since no option's text equals null. With text,
    // a matching option replaces it, and the last match wins.
    Object value = option == null ? JOptionPane.OK_OPTION : null;
    for (Object o : pane.getOptions() != null ? pane.getOptions() : new Object[0]) {
      if (o.toString().equals(option)) {
        value = o;
      }
    }
    if (value == null) {
      fail("no option " + option + " in " + Arrays.asList(pane.getOptions()));
    }
    // The pane resets its value on its dialog's shown event, which the showing thread queues
    // before it releases the tree lock; the answer is given after that event, until it closes.
    final Object chosen = value;
    Window dialog = SwingUtilities.getWindowAncestor(pane);
    // The empty block waits until the showing thread releases the tree lock.
    synchronized (dialog.getTreeLock()) { }
    // The value is set again every 100 ms, for up to about five seconds, until the dialog stops
    // showing, so a set made before the reset is repeated.
    for (int i = 0; i < 50 && dialog.isShowing(); i++) {
      SwingUtilities.invokeAndWait(() -> pane.setValue(chosen));
      Thread.sleep(100);
    }
    return pane;
  }

  /** The shown dialog that holds a button with the text. */
  public static JDialog dialogWith(String buttonText) throws InterruptedException {
    return waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && w instanceof JDialog && button(w, buttonText) != null) {
          return (JDialog) w;
        }
      }
      return null;
    });
  }

  public static void click(Container c, String buttonText) throws Exception {
    AbstractButton b = button(c, buttonText);
    // Clicks on the event thread and waits, so the click's direct effects are done on return.
    SwingUtilities.invokeAndWait(b::doClick);
  }

  public static AbstractButton button(Container c, String text) {
    return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
  }

  /** The components of the type in the container's tree, depth first. */
  public static <T> List<T> all(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Container) {
        // Descends into every container, so buttons nested in panels are found.
        found.addAll(all((Container) child, type));
      }
    }
    return found;
  }
}
