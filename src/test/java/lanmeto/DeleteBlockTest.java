package lanmeto;

import static lanmeto.Harness.answer;
import static lanmeto.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import devplugin.Program;
import devplugin.PluginTreeNode;
import devplugin.ProgramFilter;

import java.awt.Window;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

import standin.recorder.RecordingApp;

/** J9 delete, delete and block, delete all, a failed delete; J14 the tree, mark icons, the filter. */
class DeleteBlockTest {
  private Harness h;

  /** J9 with J2's scheduled and delayed menus. */
  @Test
  void deleteAndDeleteAndBlock() throws Exception {
    fresh().setUp();
    Program tatort = h.program("Tatort"), spaet = h.program("Spaetfilm");
    h.choose(tatort, "Quick scheduling");
    h.choose(spaet, "Quick scheduling"); // no length: kept as delayed
    List<String> delete = List.of("Schedule", "Delete", "Delete and block");
    waitFor(() -> h.menuTitles(tatort).equals(delete) && h.menuTitles(spaet).equals(delete));
    assertEquals(1, h.tasks().size());
    PluginTreeNode pending = waitFor(() -> folders(h.mPlugin.getRootNode()).get("Pending")); // J14
    assertEquals("Delete all", pending.getActions()[0].getValue(Action.NAME));
    assertEquals("apps/xine-delayed", icon("Spaetfilm"));

    h.choose(tatort, "Delete and block");
    waitFor(() -> h.menuTitles(tatort).equals(List.of("Schedule", "Unblock program")));
    assertTrue(h.tasks().isEmpty());
    assertFalse(Harness.isMarked(tatort));

    h.choose(spaet, "Delete");
    waitFor(() -> h.menuTitles(spaet).contains("Quick scheduling"));
    assertFalse(Harness.isMarked(spaet));
  }

  /**
   * J14: the tree, icons and filter of a block recording and a task; J9:
   * "Delete all" of Days, where the task being recorded now cannot be deleted.
   */
  @Test
  void treeAndDeleteAllWithATaskBeingRecorded() throws Exception {
    fresh();
    String[] live = Arrays.stream(Harness.LISTING).filter(l -> l.endsWith(";Live;0")).findFirst().get().split(";");
    task("2", "zdf_" + live[1], live[0], live[1], 3600, "Live"); // started ten minutes ago
    task("1", "ard_20:15", LocalDate.now().plusDays(1) + "", "20:15", 7200, "Tatort"); // and Tagesthemen
    h.start(); // set up as Harness.setUp does; Tatort's menu is no sign here
    answer("Open channel settings now");
    Harness.click(Harness.dialogWith("Load again"), "Load again");
    Harness.click(Harness.dialogWith("Load again"), "OK");
    waitFor(() -> h.menuTitles(h.program("Krimi")).contains("Quick scheduling"));
    Map<String, PluginTreeNode> tree = waitFor(() -> folders(h.mPlugin.getRootNode()).size() == 4 ? folders(h.mPlugin.getRootNode()) : null);
    assertEquals(List.of("Programs", "Days", "Block recordings", "Not available"), new ArrayList<>(tree.keySet()));
    Map<String, PluginTreeNode> titles = folders(tree.get("Programs"));
    assertEquals(Set.of("Live", "Tatort"), titles.keySet());
    List<PluginTreeNode> withDeleteAll = new ArrayList<>(titles.values());
    withDeleteAll.addAll(List.of(tree.get("Days"), tree.get("Not available")));
    for (PluginTreeNode node : withDeleteAll) {
      assertEquals("Delete all", node.getActions()[0].getValue(Action.NAME));
    }

    assertEquals("apps/xine", icon("Tatort"));
    assertEquals("apps/xine-continued", icon("Tagesthemen"));
    ProgramFilter scheduled = Arrays.stream(h.mManager.getAvailableFilters())
        .filter(f -> f.getName().endsWith("Scheduled programs")).findFirst().get();
    assertTrue(scheduled.accept(h.program("Tatort")) && scheduled.accept(h.program("Tagesthemen")));
    assertFalse(scheduled.accept(h.program("Krimi")));

    Action deleteAll = tree.get("Days").getActions()[0];
    SwingUtilities.invokeLater(() -> deleteAll.actionPerformed(null));
    JOptionPane pane = Harness.optionPane();
    assertTrue(((JLabel) ((Object[]) pane.getMessage())[2]).getText().contains("Should the task be deleted from the list?"));
    answer(null); // Yes
    waitFor(() -> folders(h.mPlugin.getRootNode()).get("Days").getPrograms().length == 0);
    assertTrue(h.tasks().isEmpty());
    assertFalse(Harness.isMarked(h.program("Live")) || Harness.isMarked(h.program("Tagesthemen")));
  }

  private Harness fresh() throws Exception {
    SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    File[] stored = new File(Harness.USER_HOME, ".tvbrowser").listFiles();
    for (File f : stored != null ? stored : new File[0]) {
      f.delete();
    }
    new File(Harness.APP_HOME, "tasks.dat").delete();
    return h = new Harness();
  }

  /** A task created in the recording application before the plug-in starts. */
  static void task(String channel, String id, String date, String time, int seconds, String title) throws Exception {
    RecordingApp.run(Harness.APP_HOME, new String[] {"--create", "--taskname", title, "--channel", channel, "--tvbid",
        "tvb_main_de_" + id, "--tvbdate", date, "--tvbtitle", title, "--startdate", date, "--starttime", time,
        "--duration", "" + seconds, "--filename", title, "--quality", "DVD"}, System.out);
  }

  private String icon(String title) {
    return ((ImageIcon) h.mPlugin.getMarkIconsForProgram(h.program(title))[0]).getDescription();
  }

  /** The folders below the node by title (the count cut off), as the host shows them. */
  private static Map<String, PluginTreeNode> folders(PluginTreeNode node) {
    LinkedHashMap<String, PluginTreeNode> folders = new LinkedHashMap<String, PluginTreeNode>();
    try {
      SwingUtilities.invokeAndWait(() -> {
        for (int i = 0; i < node.getMutableTreeNode().getChildCount(); i++) {
          DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getMutableTreeNode().getChildAt(i);
          folders.put(child.toString().replaceAll(" \\(\\d+\\)$", ""), (PluginTreeNode) child.getUserObject());
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return folders;
  }
}
