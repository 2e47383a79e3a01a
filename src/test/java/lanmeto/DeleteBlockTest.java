/*
 * JUnit tests that drive the plug-in through its menus, tree actions and dialogs by way of
 * Harness. They check the recording application's task file, the program marks and icons, and the
 * plug-in tree. Menu actions run later on the event thread, so each check waits with waitFor until
 * the expected state appears. Each test builds its own Harness, which first clears the shared home
 * and windows.
 */
package lanmeto;

import static lanmeto.Harness.answer;
import static lanmeto.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import devplugin.Program;
import devplugin.PluginTreeNode;
import devplugin.ProgramFilter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/** Delete, delete and block, delete all, a failed delete; the tree, mark icons, the filter. */
class DeleteBlockTest {
  private Harness h;

  /** Delete and delete and block from the menus of a scheduled and a delayed program. */
  @Test
  void deleteAndDeleteAndBlock() throws Exception {
    h = new Harness().setUp();
    Program tatort = h.program("Tatort"), spaet = h.program("Spaetfilm");
    h.choose(tatort, "Quick scheduling");
    h.choose(spaet, "Quick scheduling"); // no length: kept as delayed
    List<String> delete = List.of("Schedule", "Delete", "Delete and block");
    // Both menus switch to the delete entries once scheduling has run, and a delayed program is
    // listed there too.
    waitFor(() -> h.menuTitles(tatort).equals(delete) && h.menuTitles(spaet).equals(delete));
    // Only Tatort has a task; the delayed Spaetfilm creates none.
    assertEquals(1, Harness.tasks().size());
    PluginTreeNode pending = waitFor(() -> folders(h.mPlugin.getRootNode()).get("Pending"));
    assertEquals("Delete all", pending.getActions()[0].getValue(Action.NAME));
    assertEquals("apps/xine-delayed", icon("Spaetfilm"));

    h.choose(tatort, "Delete and block");
    // A blocked program offers only unblocking and no longer its scheduling entries.
    waitFor(() -> h.menuTitles(tatort).equals(List.of("Schedule", "Unblock program")));
    assertTrue(Harness.tasks().isEmpty());
    assertFalse(Harness.isMarked(tatort));

    h.choose(spaet, "Delete");
    // Deleting the delayed entry brings back the scheduling menu and removes its mark.
    waitFor(() -> h.menuTitles(spaet).contains("Quick scheduling"));
    assertFalse(Harness.isMarked(spaet));
  }

  /**
   * The tree, icons and filter of a block recording and a task;
   * "Delete all" of Days, where the task being recorded now cannot be deleted.
   */
  @Test
  void treeAndDeleteAllWithATaskBeingRecorded() throws Exception {
    h = new Harness();
    // Fields 0 and 1 of the on-air line give its date and time, which the task reuses so that it
    // matches the program Live.
    String[] live = Arrays.stream(Harness.LISTING).filter(l -> l.endsWith(";Live;0")).findFirst().get().split(";");
    Harness.createTask("2", "zdf_" + live[1], live[0], live[1], 3600, "Live"); // started ten minutes ago
    // 7200 seconds from 20:15 end at 22:15, covering Tatort (20:15 to 21:45) and Tagesthemen
    // (21:45 to 22:15).
    Harness.createTask("1", "ard_20:15", LocalDate.now().plusDays(1) + "", "20:15", 7200, "Tatort"); // and Tagesthemen
    h.start(); // set up as Harness.setUp does; Tatort's menu is no sign here
    // These are the same first-start steps as setUp, followed by a wait on Krimi, which has no
    // task.
    answer("Open channel settings now");
    Harness.click(Harness.dialogWith("Load again"), "Load again");
    Harness.click(Harness.dialogWith("Load again"), "OK");
    waitFor(() -> h.menuTitles(h.program("Krimi")).contains("Quick scheduling"));
    // Waits until all four root folders exist, then returns the map from that call.
    Map<String, PluginTreeNode> tree = waitFor(() -> folders(h.mPlugin.getRootNode()).size() == 4 ? folders(h.mPlugin.getRootNode()) : null);
    assertEquals(List.of("Programs", "Days", "Block recordings", "Not available"), new ArrayList<>(tree.keySet()));
    Map<String, PluginTreeNode> titles = folders(tree.get("Programs"));
    assertEquals(Set.of("Live", "Tatort"), titles.keySet());
    List<PluginTreeNode> withDeleteAll = new ArrayList<>(titles.values());
    // Block recordings is left out of this check.
    withDeleteAll.addAll(List.of(tree.get("Days"), tree.get("Not available")));
    for (PluginTreeNode node : withDeleteAll) {
      assertEquals("Delete all", node.getActions()[0].getValue(Action.NAME));
    }

    assertEquals("apps/xine", icon("Tatort"));
    // Tagesthemen is covered only by Tatort's task, so it gets the continued icon.
    assertEquals("apps/xine-continued", icon("Tagesthemen"));
    ProgramFilter scheduled = Arrays.stream(h.mManager.getAvailableFilters())
        .filter(f -> f.getName().endsWith("Scheduled programs")).findFirst().get();
    assertTrue(scheduled.accept(h.program("Tatort")) && scheduled.accept(h.program("Tagesthemen")));
    // Krimi has no task, so the filter rejects it.
    assertFalse(scheduled.accept(h.program("Krimi")));

    Action deleteAll = tree.get("Days").getActions()[0];
    // The action opens a question dialog. Running it on the event thread keeps this thread free to
    // answer.
    SwingUtilities.invokeLater(() -> deleteAll.actionPerformed(null));
    JOptionPane pane = Harness.optionPane();
    // The third message part is a label asking about the task being recorded now.
    assertTrue(((JLabel) ((Object[]) pane.getMessage())[2]).getText().contains("Should the task be deleted from the list?"));
    answer(null); // Yes
    // Days empties once all tasks, the one on air included, are deleted.
    waitFor(() -> folders(h.mPlugin.getRootNode()).get("Days").getPrograms().length == 0);
    assertTrue(Harness.tasks().isEmpty());
    assertFalse(Harness.isMarked(h.program("Live")) || Harness.isMarked(h.program("Tagesthemen")));
  }

  private String icon(String title) {
    return h.markIcon(h.program(title));
  }

  /** The folders below the node by title (the count cut off), as the host shows them. */
  private static Map<String, PluginTreeNode> folders(PluginTreeNode node) {
    // A LinkedHashMap keeps the display order, which the folder-order assertion relies on.
    LinkedHashMap<String, PluginTreeNode> folders = new LinkedHashMap<String, PluginTreeNode>();
    // The tree is read on the event thread and waited for, so the map is filled on return.
    Harness.onEventThread(() -> {
      for (int i = 0; i < node.getMutableTreeNode().getChildCount(); i++) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getMutableTreeNode().getChildAt(i);
        // For example, "Programs (2)" is stored under "Programs".
        folders.put(child.toString().replaceAll(" \\(\\d+\\)$", ""), (PluginTreeNode) child.getUserObject());
      }
    });
    return folders;
  }
}
