// Stand-in for TV-Browser (the host): its plug-in manager over a listing file, written from the plug-in's calls.
package standin.host;

/*
 * Listing file format (UTF-8, one entry a line; empty lines and lines starting with # are skipped):
 *
 *   channel;<service>;<group>;<country>;<id>;<name>
 *   <date>;<HH:mm>;<length minutes>;<title>;<info bits>
 *
 * A channel line starts a channel; the program lines after it belong to it. <date> is yyyy-MM-dd,
 * "today" or "today+N". A length of 0 means the length is not known. Info bits are an int, e.g.
 * 524288 for HD. The ids must not contain '_' (program IDs are split there). Example:
 *
 *   channel;tvbstandin;main;de;daserste;Das Erste
 *   today;20:15;90;Tatort;0
 *   today+1;20:00;15;Tagesschau;0
 */

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import devplugin.Channel;
import devplugin.Date;
import devplugin.FilterManager;
import devplugin.Plugin;
import devplugin.PluginManager;
import devplugin.PluginsProgramFilter;
import devplugin.Program;
import devplugin.ProgramFilter;
import devplugin.ProgramInfoHelper;
import devplugin.ProgramReceiveIf;
import devplugin.ProgramReceiveTarget;
import devplugin.SettingsTab;
import devplugin.TvBrowserSettings;

/**
 * The host's side for one plug-in: channels and programs from the listing, the filters, the
 * Reminder receive target and the settings dialog.
 */
public class HostPluginManager implements PluginManager, FilterManager, TvBrowserSettings {
  public static final String REMINDER_ID = "reminderplugin.ReminderPlugin";

  private final File mListing;
  private Channel[] mChannels = new Channel[0];
  /** By unique ID, in listing order. */
  private Map<String, Program> mPrograms = new LinkedHashMap<String, Program>();
  private Plugin mPlugin;
  private Frame mFrame;
  private ProgramFilter[] mFilters;
  private ProgramFilter[] mPluginFilters;
  private final ProgramFilter mAllFilter = new Filter("All programs", p -> true);
  private final Reminder mReminder = new Reminder();
  private Program mExampleProgram;

  public HostPluginManager(File listing) throws IOException {
    mListing = listing;
    List<Channel> channels = new ArrayList<Channel>();
    mPrograms = readListing(channels);
    mChannels = channels.toArray(new Channel[channels.size()]);
  }

  public void setPlugin(Plugin plugin) {
    mPlugin = plugin;
  }

  public void setFrame(Frame frame) {
    mFrame = frame;
  }

  private Map<String, Program> readListing(List<Channel> channels) throws IOException {
    Map<String, Program> programs = new LinkedHashMap<String, Program>();
    Channel channel = null;
    int lineNo = 0;

    for (String line : Files.readAllLines(mListing.toPath(), StandardCharsets.UTF_8)) {
      lineNo++;
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String[] f = line.split(";", -1);
      try {
        if (f[0].equals("channel")) {
          channel = new Channel(f[1], f[2], f[3], f[4], f[5]);
          channels.add(channel);
        } else {
          String[] time = f[1].split(":");
          Program p = new Program(channel, parseDate(f[0]), Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]),
              Integer.parseInt(f[2]), f[3], Integer.parseInt(f[4].trim()));
          programs.put(p.getUniqueID(), p);
        }
      } catch (RuntimeException e) {
        throw new IOException(mListing + ":" + lineNo + ": bad line '" + line + "'", e);
      }
    }
    return programs;
  }

  private static Date parseDate(String text) {
    LocalDate d;
    if (text.startsWith("today")) {
      d = LocalDate.now().plusDays(text.length() > 5 ? Integer.parseInt(text.substring(5).replace("+", "")) : 0);
    } else {
      d = LocalDate.parse(text);
    }
    return new Date(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
  }

  /**
   * Reads the listing again: unchanged programs stay, changed ones are replaced by new ones
   * carrying the marks (the old ones get WAS_UPDATED_STATE), vanished ones get WAS_DELETED_STATE.
   */
  public void updateData() throws IOException {
    List<Channel> channels = new ArrayList<Channel>();
    Map<String, Program> fresh = readListing(channels);

    synchronized (this) {
      for (Program old : mPrograms.values()) {
        Program now = fresh.get(old.getUniqueID());
        if (now == null) {
          old.setProgramState(Program.WAS_DELETED_STATE);
        } else if (now.getTitle().equals(old.getTitle()) && now.getLength() == old.getLength() && now.getInfo() == old.getInfo()) {
          fresh.put(old.getUniqueID(), old);
        } else {
          old.setProgramState(Program.WAS_UPDATED_STATE);
          for (Plugin marker : old.getMarkerArr()) {
            now.mark(marker);
          }
        }
      }
      mPrograms = fresh;
      mChannels = channels.toArray(new Channel[channels.size()]);
    }
  }

  /** All programs in listing order. */
  public synchronized Program[] getAllPrograms() {
    return mPrograms.values().toArray(new Program[mPrograms.size()]);
  }

  public synchronized Channel[] getSubscribedChannels() {
    return mChannels.clone();
  }

  public synchronized Program getProgram(Date date, String id) {
    return mPrograms.get(date + "_" + id);
  }

  public synchronized Program getProgram(String uniqueId) {
    return mPrograms.get(uniqueId);
  }

  public synchronized Iterator<Program> getChannelDayProgram(Date date, Channel channel) {
    List<Program> day = new ArrayList<Program>();
    for (Program p : mPrograms.values()) {
      if (p.getDate().equals(date) && p.getChannel().equals(channel)) {
        day.add(p);
      }
    }
    day.sort(Comparator.comparingInt(Program::getStartTime));
    return day.isEmpty() ? null : day.iterator();
  }

  public FilterManager getFilterManager() {
    return this;
  }

  /**
   * All programs, three plain filters and the plug-in's filters, made once the plug-in is there
   * (asked while it is being made, the plug-in's own are missing).
   */
  public synchronized ProgramFilter[] getAvailableFilters() {
    if (mFilters == null) {
      mFilters = new ProgramFilter[] {mAllFilter,
          new Filter("HD programs", p -> ProgramInfoHelper.bitSet(p.getInfo(), 524288)),
          new Filter("Movies", p -> p.getLength() >= 80),
          new Filter("News", p -> p.getTitle().toLowerCase().matches(".*(news|tagesschau|heute).*"))};
    }
    if (mPluginFilters == null && mPlugin != null) {
      PluginsProgramFilter[] own = mPlugin.getAvailableFilter();
      mPluginFilters = own != null ? own : new ProgramFilter[0];
    }
    List<ProgramFilter> filters = new ArrayList<ProgramFilter>(Arrays.asList(mFilters));
    if (mPluginFilters != null) {
      filters.addAll(Arrays.asList(mPluginFilters));
    }
    return filters.toArray(new ProgramFilter[filters.size()]);
  }

  public ProgramFilter getAllFilter() {
    return mAllFilter;
  }

  public ProgramReceiveIf getReceiceIfForId(String id) {
    if (REMINDER_ID.equals(id)) {
      return mReminder;
    }
    if (mPlugin != null && mPlugin.getId().equals(id)) {
      return mPlugin;
    }
    return null;
  }

  public ProgramReceiveIf[] getReceiveIfs() {
    return mPlugin != null ? new ProgramReceiveIf[] {mReminder, mPlugin} : new ProgramReceiveIf[] {mReminder};
  }

  /** The settings dialog around the plug-in's settings tab; OK saves. Returns when it is closed. */
  public void showSettings(final Plugin plugin) {
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(() -> showSettings(plugin));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }

    final SettingsTab tab = plugin.getSettingsTab();
    if (tab == null) {
      JOptionPane.showMessageDialog(mFrame, plugin + " has no settings.");
      return;
    }
    final JDialog dialog = new JDialog(mFrame, "Settings - " + tab.getTitle(), true);
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tab.saveSettings();
        dialog.dispose();
      }
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);

    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    content.add(tab.createSettingsPanel(), BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(content);
    dialog.setSize(850, 650);
    dialog.setLocationRelativeTo(mFrame);
    dialog.setVisible(true);
  }

  /** A program on a channel that is not subscribed, today at 20:15. */
  public synchronized Program getExampleProgram() {
    if (mExampleProgram == null) {
      mExampleProgram = new Program(new Channel("example", "example", "xx", "example", "Example channel"),
          Date.getCurrentDate(), 20 * 60 + 15, 90, "Example program", 0);
    }
    return mExampleProgram;
  }

  public TvBrowserSettings getTvBrowserSettings() {
    return this;
  }

  /** {@code <user.home>/.tvbrowser} */
  public String getTvBrowserUserHome() {
    return new File(System.getProperty("user.home"), ".tvbrowser").getPath();
  }

  /** A filter by name and test. */
  private static class Filter implements ProgramFilter {
    private final String mName;
    private final Predicate<Program> mTest;

    Filter(String name, Predicate<Program> test) {
      mName = name;
      mTest = test;
    }

    public String getName() {
      return mName;
    }

    public boolean accept(Program program) {
      return mTest.test(program);
    }

    public String toString() {
      return mName;
    }
  }

  /** The Reminder plug-in's receive target: it prints what it gets. */
  private static class Reminder implements ProgramReceiveIf {
    private final ProgramReceiveTarget mTarget = new ProgramReceiveTarget(this, "Remind", "REMIND");

    public boolean receivePrograms(Program[] programs, ProgramReceiveTarget target) {
      System.out.println("Reminder received " + programs.length + " program(s):");
      for (Program p : programs) {
        System.out.println("  " + p);
      }
      return true;
    }

    public boolean canReceiveProgramsWithTarget() {
      return true;
    }

    public ProgramReceiveTarget[] getProgramReceiveTargets() {
      return new ProgramReceiveTarget[] {mTarget};
    }

    public String getId() {
      return REMINDER_ID;
    }

    public String toString() {
      return "Reminder";
    }
  }
}
