/*
 * Tests of what happens when a data update removes a program that a scheduled task holds: a dialog
 * lists the task, with a delete box that is checked by default. Both tests share one Harness that
 * is set up once, and both go through scheduleAndRemove. JUnit runs them in method-name order, so
 * the deleting test runs first. It leaves no tasks, and the other test relies on that when it
 * waits for exactly one task.
 */
package lanmeto;

import static lanmeto.Harness.isMarked;
import static lanmeto.Harness.tasks;
import static lanmeto.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import devplugin.Program;

/** After a data update the tasks of removed programs are listed and deleted on confirm. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class UpdateTest {
  /**
   * Shared by both tests, so whatever tasks and marks one test leaves are what the next test
   * starts with.
   */
  private static Harness h;

  @BeforeAll
  static void start() throws Exception {
    h = new Harness().setUp();
  }

  @Test
  void deletesTheTasksOfRemovedProgramsOnConfirm() throws Exception {
    // Both programs go into one task, but only Tagesschau is taken out of the listing.
    Program[] sent = {h.program("Tagesschau"), h.program("Tatort")};
    JDialog dialog = scheduleAndRemove(sent);
    // Column 1 of the first row holds the title of the removed program.
    assertEquals("Tagesschau", Harness.all(dialog, JTable.class).get(0).getValueAt(0, 1));
    assertTrue(Harness.button(dialog, "Delete these tasks").isSelected());
    Harness.click(dialog, "OK");

    // Deleting the one task that held both programs also clears the mark on Tatort, although
    // Tatort is still in the listing.
    waitFor(() -> tasks().isEmpty() && !isMarked(sent[1]));
  }

  /** The pending schedulings waited for ever once the dialog was closed with the box unchecked. */
  @Test
  void schedulingGoesOnAfterTheDialogClosedWithoutDeleting() throws Exception {
    JDialog dialog = scheduleAndRemove(h.program("Krimi"));
    // This click unchecks the box, so OK keeps Krimi's task.
    Harness.click(dialog, "Delete these tasks");
    Harness.click(dialog, "OK");

    h.mPlugin.getProgramReceiveTargets()[0].receivePrograms(new Program[] {h.program("Der Spielfilm")});
    // The new scheduling is added after the kept task, so there are two tasks and Krimi's comes
    // first.
    waitFor(() -> tasks().size() == 2);
    assertEquals("Krimi", tasks().get(0).mTitle);
  }

  /**
   * Sends the programs to the quick-scheduling target (one task), removes the first from the
   * listing and runs the host's data update.
   */
  private static JDialog scheduleAndRemove(Program... sent) throws Exception {
    h.mPlugin.getProgramReceiveTargets()[0].receivePrograms(sent);
    // Waits until the single task exists and every sent program is marked, so the data update
    // below acts on a finished scheduling.
    waitFor(() -> tasks().size() == 1 && Arrays.stream(sent).allMatch(Harness::isMarked));
    ArrayList<String> lines = new ArrayList<String>(Arrays.asList(Harness.LISTING));
    // Matches the title only between semicolons; for example, a line holding ";Tagesschau;" is
    // dropped, while a title that merely contains that word is kept.
    lines.removeIf(line -> line.contains(";" + sent[0].getTitle() + ";"));
    // The host's data update runs on the shortened listing, which is what makes the plug-in show
    // the dialog.
    h.updateData(lines);
    JDialog dialog = Harness.dialogWith("Delete these tasks");
    SwingUtilities.invokeAndWait(() -> { }); // lets the dialog's opening be handled first
    return dialog;
  }
}
