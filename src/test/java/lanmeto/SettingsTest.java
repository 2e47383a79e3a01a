/*
 * Checks that the settings dialog, the plug-in's saved data and the time-entering dialog keep what
 * the user set. Changes are made across all settings tabs in one event-thread step, confirmed with
 * OK, then verified once directly and again after a restart, to show that they are stored and not
 * just held in memory. The saved data is also written by hand in an older layout to check that it
 * still loads. The helpers at the end read the plug-in's tree, wait for the application's task and
 * pick combo-box items by their text.
 */
package lanmeto;

import static lanmeto.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import devplugin.Date;
import devplugin.PluginTreeNode;
import devplugin.Program;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

import lanmeto.settings.RemoteSettings;
import lanmeto.utils.WtvcgScheduler2BlockedProgram;
import lanmeto.utils.WtvcgScheduler2BlockedProgramsList;
import standin.recorder.RecordingApp;

/** The settings dialog, the plug-in's data, and the rules they rest on. */
class SettingsTest {
  @Test
  void settingsDialogChangesAreKeptAfterOkAndAfterRestart() throws Exception {
    Harness h = new Harness();
    h.start();
    // Closes the hint shown at the first start.
    answer("Close");
    // HD is preferred and no channel has one yet: "Setup channels" opens the channel tab
    waitFor(() -> h.menuTitles(h.program("Kinder")).contains("Setup channels"));
    h.choose(h.program("Kinder"), "Setup channels");
    JDialog d = dialogWith("Load again");
    // "Setup channels" opens the dialog on its third tab, and "Setup qualities" below opens it on
    // the second.
    assertEquals(2, all(d, JTabbedPane.class).get(0).getSelectedIndex());
    click(d, "OK");
    waitFor(() -> h.menuTitles(h.program("Tatort")).contains("Setup qualities"));
    h.choose(h.program("Tatort"), "Setup qualities");
    d = dialogWith("Load again");
    assertEquals(1, all(d, JTabbedPane.class).get(0).getSelectedIndex());
    // the application's qualities changed since the start: "Load again" reads them anew
    Files.writeString(new File(APP_HOME, "settings.properties").toPath(), "version=1.2\nqualities=DVD;HQ;LQ;UHD\n");
    click(d, "Load again");
    click(d, "OK");
    h.choose(h.program("Tagesschau"), "Block program from scheduling");
    h.choose(h.program("Tagesthemen"), "Block program from scheduling");
    waitFor(() -> h.mPlugin.getBlockedPrograms().length == 2);

    JDialog s = h.settings("Load again");
    JTabbedPane tabs = all(s, JTabbedPane.class).get(0);
    // All edits happen in one event-thread step, before OK is pressed.
    SwingUtilities.invokeAndWait(() -> {
      Container remote = (Container) tabs.getComponentAt(0);
      List<JTextField> fields = all(remote, JTextField.class); // server, port's editor, MAC
      fields.get(0).setText("recorder");
      fields.get(2).setText("00:11:22:33:44:55");
      all(remote, JSpinner.class).get(0).setValue(9000);
      // The second check box sets wake-up; assertKept expects it true and remote scheduling still
      // false.
      all(remote, JCheckBox.class).get(1).setSelected(true);
      JTable table = all(s, JTable.class).get(0);
      table.editCellAt(3, 1); // KiKA's SD channel
      select((JComboBox<?>) table.getEditorComponent(), "3sat");
      // A profile for Movies in HQ with 7 and 13 minutes. For Tatort, 20:15 to 21:45, that gives
      // 20:08 to 21:58.
      Container profiles = (Container) tabs.getComponentAt(3);
      button(profiles, "Add").doClick();
      select(all(profiles, JComboBox.class).get(0), "Movies");
      select(all(profiles, JComboBox.class).get(1), "HQ");
      all(profiles, JSpinner.class).get(0).setValue(7);
      all(profiles, JSpinner.class).get(1).setValue(13);
      Container blocked = (Container) tabs.getComponentAt(4);
      // Unblocks Tagesschau and makes News the filter that blocks programs.
      all(blocked, JList.class).get(0).setSelectedIndex(0); // Tagesschau
      button(blocked, "Remove").doClick();
      select(all(blocked, JComboBox.class).get(0), "News");
      // The mark priority chosen here is expected back as 3.
      select(all((Container) tabs.getComponentAt(5), JComboBox.class).get(0), "Higher medium");
    });
    click(s, "OK");
    assertKept(h);

    // The same checks after a restart show that the values were stored, not just kept in memory.
    h.restart();
    assertKept(h);
    // the profile's times and quality reach the application's task
    h.choose(h.program("Tatort"), "Quick scheduling");
    RecordingApp.Task task = task();
    assertEquals(tomorrow(20, 8), task.mStart);
    assertEquals(tomorrow(21, 58), task.mEnd);
    assertTrue(log().contains("quality 'HQ'"));
  }

  private static void assertKept(Harness h) throws Exception {
    // Kinder's new SD channel makes it schedulable; the wait covers the menus being rebuilt.
    waitFor(() -> h.menuTitles(h.program("Kinder")).contains("Quick scheduling"));
    assertTrue(h.menuTitles(h.program("Tatort")).contains("Movies"), "profile submenu entry");
    assertTrue(h.menuTitles(h.program("Tatort")).contains("UHD"), "quality loaded again");
    assertTrue(h.menuTitles(h.program("Tagesschau")).contains("Quick scheduling"));
    assertTrue(h.menuTitles(h.program("Tagesthemen")).contains("Unblock program"));
    assertEquals("News", h.mPlugin.getBlockedProgramsFilterName());
    assertTrue(h.mPlugin.isBlockedProgramsFilterActive());
    assertEquals(3, h.mPlugin.getMarkPriorityForProgram(h.program("Tatort")));
    RemoteSettings r = h.mPlugin.getRemoteSettings();
    // Joined into one string, so a failure shows all five values at once.
    assertEquals("false recorder 9000 00:11:22:33:44:55 true", r.isRemoteScheduling() + " " + r.getServerName() + " "
        + r.getNetworkPort() + " " + r.getMacAddress() + " " + r.wakeUpIfNotAvailable());
  }

  @Test
  void pluginDataIsRestoredAtTheNextStart() throws Exception {
    Harness h = setUp();
    // KiKA is not in the application (NOT AVAILABLE): a program sent to quick scheduling is listed
    h.mPlugin.receivePrograms(new Program[] {h.program("Kinder")}, h.mPlugin.getProgramReceiveTargets()[0]);
    h.choose(h.program("Spaetfilm"), "Quick scheduling"); // no length: Pending
    waitFor(() -> h.menuTitles(h.program("Spaetfilm")).contains("Delete"));
    h.choose(h.program("Krimi"), "Block program from scheduling");
    waitFor(() -> h.mPlugin.getBlockedPrograms().length == 1);
    // yesterday's airing is outdated: dropped on load
    Program krimi = h.program("Krimi");
    WtvcgScheduler2BlockedProgramsList blocked = new WtvcgScheduler2BlockedProgramsList();
    blocked.addAll(Arrays.asList(h.mPlugin.getBlockedPrograms()));
    // A copy of Krimi dated yesterday is added, so after the restart only today's block may
    // remain.
    blocked.add(new WtvcgScheduler2BlockedProgram(new Program(krimi.getChannel(), Date.getCurrentDate().addDays(-1),
        krimi.getStartTime(), 90, "Krimi", 0)));
    h.mPlugin.setBlockedPrograms(blocked);

    h.restart();
    waitFor(() -> folder(h, "Pending").contains("Spaetfilm"));
    assertEquals(List.of("Kinder"), folder(h, "Not available"));
    assertEquals(1, h.mPlugin.getBlockedPrograms().length);
    assertTrue(h.menuTitles(h.program("Krimi")).contains("Unblock program"));
    // None of these steps may have reached the application.
    assertTrue(tasks().isEmpty());
  }

  /** Data of version 4 whose one delayed program (record version 2) has left the listing. */
  @Test
  void olderDataIsReadPastADelayedProgramThatLeftTheListing() throws Exception {
    Harness h = setUp();
    // Written field by field in the layout of data version 4. The delayed program is dated
    // yesterday, so it is no longer in the listing. The blocked list after it must still be read,
    // which the Unblock entry then shows.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
        new File(USER_HOME, ".tvbrowser/" + LanmeTo.class.getName() + ".dat")))) {
      out.writeInt(4);
      out.writeInt(1);
      out.writeShort(2);
      out.writeInt(1);
      Date.getCurrentDate().addDays(-1).writeData(out);
      out.writeUTF("tvb_main_de_ard_22:15");
      out.writeLong(0);
      out.writeLong(0);
      out.writeUTF("DVD");
      out.writeUTF("");
      out.writeShort(5);
      out.writeLong(0);
      out.writeBoolean(false);
      out.writeInt(1); // blocked programs
      new WtvcgScheduler2BlockedProgram(h.program("Krimi")).writeData(out);
      out.writeUTF("");
    }
    h.start();
    assertTrue(h.menuTitles(h.program("Krimi")).contains("Unblock program"));
    // After the restart the data, now saved by the plug-in itself, must load again.
    h.restart();
    assertTrue(h.menuTitles(h.program("Krimi")).contains("Unblock program"));
  }

  @Test
  void timeEnteringKeepsTheEndAfterTheStart() throws Exception {
    Harness h = setUp();
    h.choose(h.program("Tatort"), "Scheduling with time entering", "DVD");
    List<JSpinner> spinners = all(optionPane(), JSpinner.class);
    JSpinner start = spinners.get(0), end = spinners.get(1);
    // The end starts at Tatort's end, 21:45.
    assertEquals(tomorrow(21, 45), time(end));
    SwingUtilities.invokeAndWait(() -> start.setValue(new java.util.Date(tomorrow(22, 0))));
    // Moving the start to 22:00 pushes the end from 21:45 to 22:00.
    assertEquals(tomorrow(22, 0), time(end), "pushed along by the start");
    SwingUtilities.invokeAndWait(() -> end.setValue(new java.util.Date(tomorrow(21, 0))));
    // An end of 21:00 before the start is not taken; the end stays at 22:00.
    assertEquals(tomorrow(22, 0), time(end), "not before the start");
    SwingUtilities.invokeAndWait(() -> end.setValue(new java.util.Date(tomorrow(22, 30))));
    answer("OK");
    RecordingApp.Task task = task();
    assertEquals(tomorrow(22, 0), task.mStart);
    // The task takes the entered times, 22:00 to 22:30.
    assertEquals(tomorrow(22, 30), task.mEnd);
  }

  /**
   * Harness.setUp with the settings opened by the host: an answer given before the question's
   * shown event is handled is reset by JOptionPane, so the settings may not open from there.
   */
  private static Harness setUp() throws Exception {
    Harness h = new Harness();
    h.start();
    answer("Close");
    JDialog d = h.settings("Load again");
    click(d, "Load again");
    click(d, "OK");
    return h;
  }

  private static long time(JSpinner s) {
    return ((java.util.Date) s.getValue()).getTime();
  }

  /** The task, once the application logged it (after writing its task file). */
  private static RecordingApp.Task task() throws Exception {
    // Waiting for the log entry ensures the task file exists before it is read.
    waitFor(() -> log().contains("Adding task"));
    return tasks().get(0);
  }

  /** The titles of the programs below the plug-in tree's top folder of that name. */
  private static List<String> folder(Harness h, String name) {
    List<String> titles = new ArrayList<String>();
    PluginTreeNode root = h.mPlugin.getRootNode();
    synchronized (root) {
      root.getTreeModel();
      for (Object o : Collections.list(root.getMutableTreeNode().preorderEnumeration())) {
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) o;
        Object item = n.getUserObject();
        // Only nodes below a top folder are taken. Folder labels carry a count such as "Pending
        // (1)", hence startsWith.
        if (n.getLevel() > 1 && n.getPath()[1].toString().startsWith(name) && item instanceof PluginTreeNode
            && ((PluginTreeNode) item).getProgram() != null) {
          titles.add(((PluginTreeNode) item).getProgram().getTitle());
        }
      }
    }
    return titles;
  }

  private static void select(JComboBox<?> box, String text) {
    // There is no break, so the last matching item wins; with no match the selection stays as it
    // was.
    for (int i = 0; i < box.getItemCount(); i++) {
      if (String.valueOf(box.getItemAt(i)).equals(text)) {
        box.setSelectedIndex(i);
      }
    }
  }
}
