/*
 * Schedules tasks through each menu entry and checks the tasks the recording application writes,
 * the log, the marks and the plug-in's tree. Every test begins with start(), which sets up a fresh
 * harness and a default profile of 5 minutes before and 10 after. The expected times in assertTask
 * are therefore counted in minutes from the program's start. The last two tests need no harness:
 * they check, on their own, how exit values are read and how pending programs are merged.
 */
package lanmeto;

import static lanmeto.Harness.all;
import static lanmeto.Harness.log;
import static lanmeto.Harness.tasks;
import static lanmeto.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import devplugin.Channel;
import devplugin.Date;
import devplugin.Program;
import devplugin.ProgramFilter;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

import lanmeto.settings.SchedulingProfile;
import lanmeto.settings.WtvcgScheduler2Settings;
import standin.recorder.RecordingApp;

/** Scheduling a task in the recording application, and the rules it rests on. */
class SchedulingTest {
  /**
   * Milliseconds in a minute.
   */
  private static final long MIN = 60000;
  /**
   * Assigned by start(); tree() reads it.
   */
  private Harness h;

  /** Quick scheduling. */
  @Test
  void quickSchedulingCreatesMarksListsAndSendsTheTask() throws Exception {
    start();
    JDialog settings = h.settings("Choose Plugins");
    // invokeLater, because the click opens a modal chooser that the test thread must go on to
    // answer.
    SwingUtilities.invokeLater(() -> Harness.button(settings, "Choose Plugins").doClick());
    JDialog chooser = Harness.dialogWith("Reminder: Remind");
    Harness.click(chooser, "Reminder: Remind");
    Harness.click(chooser, "OK");
    Harness.click(settings, "OK");

    PrintStream out = System.out;
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    // Captures what the Reminder prints; restored in finally.
    System.setOut(new PrintStream(got, true));
    try {
      Program tatort = h.program("Tatort");
      h.choose(tatort, "Quick scheduling");
      waitFor(() -> got.toString().contains("Reminder received 1 program(s)"));
      assertTrue(got.toString().contains(": Tatort"));
      // Tatort runs 90 minutes: the task goes from 5 minutes before it to 90 + 10 = 100 minutes
      // after its start.
      assertTask(tatort, -5, 100);
      // 5 + 90 + 10 = 105 minutes, that is 6300 seconds.
      assertTrue(log().contains("on channel 1 at") && log().contains("for 6300 seconds"), log());
      waitFor(() -> Harness.isMarked(tatort));
      waitFor(() -> tree().contains("Tatort (1)"));
      // The task shows up in three folders of the tree, each with a count of one.
      assertTrue(tree().contains("Programs (1)") && tree().contains("Days (1)"), tree());
    } finally {
      System.setOut(out);
    }
  }

  /** Scheduling without time entering: quality submenu, and a profile entry where the profile's filter matches. */
  @Test
  void schedulingWithoutTimeTakesQualityOrProfile() throws Exception {
    start();
    JDialog settings = h.settings("Choose Plugins");
    Harness.click(settings, "Add");
    JComboBox<?> filter = all(settings, JComboBox.class).stream()
        .filter(c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof ProgramFilter).findFirst().get();
    SwingUtilities.invokeAndWait(() -> filter.setSelectedIndex(2)); // the host's "Movies"
    Harness.click(settings, "OK");

    // The profile entry appears only for programs matching the profile's filter: Tatort does,
    // Tagesschau does not.
    assertTrue(h.menuTitles(h.program("Tatort")).contains("Movies"));
    assertFalse(h.menuTitles(h.program("Tagesschau")).contains("Movies"));
    h.choose(h.program("Tatort"), "Scheduling without time entering", "HQ");
    waitFor(() -> log().contains("on channel 1"));
    assertTrue(log().contains("in quality 'HQ'"), log());
    h.choose(h.program("Krimi"), "Scheduling without time entering", "Movies");
    waitFor(() -> log().contains("on channel 2"));
    // (?s) lets .* cross lines, while [^\n]* keeps the quality on channel 2's own log line.
    assertTrue(log().matches("(?s).*on channel 2 [^\n]* in quality 'DVD'.*"), log());
  }

  /** Scheduling with time entering: the dialog shows the profile's times, OK takes the entered ones; warning without length. */
  @Test
  void schedulingWithTimeEnteringTakesTheEnteredTimes() throws Exception {
    start();
    Program tatort = h.program("Tatort");
    long start = LanmeTo.calculateStartTime(tatort);
    h.choose(tatort, "Scheduling with time entering", "DVD");
    JOptionPane pane = Harness.optionPane();
    List<JSpinner> times = all((Container) pane.getMessage(), JSpinner.class);
    // The spinners start at the profile's times: 5 before the start and 90 + 10 after it.
    assertEquals(new java.util.Date(start - 5 * MIN), times.get(0).getValue());
    assertEquals(new java.util.Date(start + 100 * MIN), times.get(1).getValue());
    assertFalse(warned(pane));
    // Moving the end to 105 minutes must reach the task unchanged.
    SwingUtilities.invokeAndWait(() -> times.get(1).setValue(new java.util.Date(start + 105 * MIN)));
    Harness.answer("OK");
    assertTask(tatort, -5, 105);

    Program late = h.program("Spaetfilm");
    h.choose(late, "Scheduling with time entering", "DVD");
    // Spaetfilm's length is 0 in the listing, which brings up the warning.
    assertTrue(warned(Harness.optionPane()));
    Harness.answer("OK");
    waitFor(() -> tasks().size() == 2);
    // With no length, the end is the start plus the profile's 10 minutes.
    assertEquals(LanmeTo.calculateStartTime(late) + 10 * MIN, tasks().get(1).mEnd);
  }

  /** Further program selection: one task over the selected programs; the later one becomes a continued program. */
  @Test
  void programSelectionSchedulesOneTaskOverSeveralPrograms() throws Exception {
    start();
    Program first = h.program("Tagesschau"), tatort = h.program("Tatort");
    h.choose(first, "Schedule with further program selection", "DVD");
    JOptionPane pane = Harness.optionPane();
    JList<?> list = all((Container) pane.getMessage(), JList.class).get(0);
    // Tatort is added to the selection beside Tagesschau.
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
    Harness.answer("OK");
    // Tagesschau's 15 minutes plus Tatort's 90, plus 10, give one task ending 115 minutes after
    // Tagesschau starts.
    assertTask(first, -5, 15 + 90 + 10);
    waitFor(() -> tree().contains("Block recordings (2)"));
    assertEquals("apps/xine-continued", h.markIcon(tatort));
    // The first program keeps the plain icon; the later one gets the continued icon.
    assertEquals("apps/xine", h.markIcon(first));
  }

  /** A new task that overlaps one on the same channel is merged with it. */
  @Test
  void overlappingTaskOnTheSameChannelIsMerged() throws Exception {
    start();
    Program first = h.program("Tagesschau"), tatort = h.program("Tatort");
    h.choose(first, "Quick scheduling");
    // Waiting for Delete makes sure the first task exists before the second is scheduled.
    waitFor(() -> h.menuTitles(first).contains("Delete"));
    h.choose(tatort, "Quick scheduling");
    // Two "Adding task" lines split the log into three parts. assertTask then demands that a
    // single task remains.
    waitFor(() -> log().split("Adding task").length == 3);
    assertTask(first, -5, 15 + 90 + 10);
  }

  /** A program without length is delayed until a data update gives it one. */
  @Test
  void programWithoutLengthIsDelayedUntilADataUpdateGivesIt() throws Exception {
    start();
    Program late = h.program("Spaetfilm");
    h.choose(late, "Quick scheduling");
    waitFor(() -> tree().contains("Pending (1)"));
    assertEquals("apps/xine-delayed", h.markIcon(late));
    assertTrue(tasks().isEmpty());

    List<String> listing = new ArrayList<String>(Arrays.asList(Harness.LISTING));
    // The update gives Spaetfilm 100 minutes, so the task lasts 5 + 100 + 10 = 115 minutes, that
    // is 6900 seconds.
    listing.replaceAll(line -> line.replace(";22:15;0;Spaetfilm", ";22:15;100;Spaetfilm"));
    h.updateData(listing);
    waitFor(() -> log().contains("for 6900 seconds")); // logged after the task file is written
    assertEquals(1, tasks().size());
    // Once scheduled, the program leaves the Pending folder.
    waitFor(() -> !tree().contains("Pending"));
    assertTrue(Harness.isMarked(h.program("Spaetfilm")));
  }

  /** A delayed program that left the listing stays pending, and the data update goes on to the tasks. */
  @Test
  void delayedProgramThatLeftTheListingStaysPending() throws Exception {
    start();
    Program late = h.program("Spaetfilm");
    h.choose(late, "Quick scheduling");
    waitFor(() -> tree().contains("Pending (1)"));
    h.choose(h.program("Krimi"), "Quick scheduling");
    waitFor(() -> h.menuTitles(h.program("Krimi")).contains("Delete"));

    List<String> listing = new ArrayList<String>(Arrays.asList(Harness.LISTING));
    // Krimi's removal brings up the question about its task, which proves the update went on past
    // the missing delayed program.
    listing.removeIf(line -> line.contains(";Spaetfilm;") || line.contains(";Krimi;"));
    h.updateData(listing);
    Harness.dialogWith("Delete these tasks");
    assertEquals("apps/xine-delayed", h.markIcon(late));
  }

  /** Success, conflicts, delayed, error and cancel from the application's exit value. */
  @Test
  void scheduleResultDecodesTheExitValue() {
    Program[] programs = new Program[0];
    // Built from bare exit values. A count shifted left by 10 beside 128 means success with
    // conflicts; 1 << 10 alone counts as none of success, error or cancel.
    ScheduleResult ok = new ScheduleResult(programs, 128), conflicts = new ScheduleResult(programs, (5 << 10) | 128),
        delayed = new ScheduleResult(programs, 4), error = new ScheduleResult(programs, 1),
        canceled = new ScheduleResult(programs, 3), failed = new ScheduleResult(programs, 1 << 10);
    assertTrue(ok.wasSuccessful() && !ok.hadConflicts());
    assertSame(programs, ok.getProgramsScheduled());
    assertTrue(conflicts.wasSuccessful() && conflicts.hadConflicts());
    assertTrue(delayed.wasDelayed() && !delayed.wasSuccessful());
    // A delayed result reports no scheduled programs.
    assertNull(delayed.getProgramsScheduled());
    assertTrue(error.hadErrors() && !error.wasSuccessful() && !error.wasCanceled());
    assertTrue(canceled.wasCanceled() && !canceled.wasSuccessful() && !canceled.hadErrors());
    assertFalse(failed.wasSuccessful() || failed.hadErrors() || failed.wasCanceled());
  }

  /** Programs on one channel touching within a minute are merged, others not. */
  @Test
  void pendingSchedulingMergesWithinAMinute() {
    Channel ard = new Channel("tvb", "main", "de", "ard", "Das Erste");
    Date day = Date.getCurrentDate().addDays(1);
    SchedulingProfile profile = new SchedulingProfile(null, (short) 0, (short) 0, "", "", (short) 5);
    // Start times are minutes after midnight. A runs from 20:00 to 20:15 and B starts one minute
    // later, at 20:16.
    Program a = new Program(ard, day, 1200, 15, "A", 0), b = new Program(ard, day, 1216, 30, "B", 0),
        before = new Program(ard, day, 1140, 59, "C", 0);
    PendingScheduling pending = new PendingScheduling(a, profile);
    assertTrue(pending.testAndAddIfMatching(b, profile));
    // The merged span ends at 20:46, and 20:48 is two minutes after that: too far.
    assertFalse(pending.testAndAddIfMatching(new Program(ard, day, 1248, 10, "apart", 0), profile));
    // 19:01 plus 57 minutes ends at 19:58, two minutes before 20:00: too far.
    assertFalse(pending.testAndAddIfMatching(new Program(ard, day, 1141, 57, "apart", 0), profile));
    assertFalse(pending.testAndAddIfMatching(new Program(new Channel("tvb", "main", "de", "zdf", "ZDF"), day, 1210, 30, "other", 0), profile));
    // 19:00 plus 59 minutes ends at 19:59, within a minute of A, so it is added in front.
    assertTrue(pending.testAndAddIfMatching(before, profile));
    assertEquals(LanmeTo.calculateStartTime(before), pending.getStartTime());
    assertEquals(LanmeTo.calculateStartTime(b) + 30 * MIN, pending.getEndTime());
    // The programs come back in time order, whatever order they were added in.
    assertEquals(Arrays.asList(before, a, b), Arrays.asList(pending.getSchedulingPrograms()));
  }

  /** A first start (Harness empties the home this JVM's tests share); profile times 5 and 10. */
  private void start() throws Exception {
    h = new Harness().setUp();
    SchedulingProfile profile = WtvcgScheduler2Settings.getInstance().getDefaultProfile();
    // These 5 and 10 minutes are the ones every expected time in this class is built from.
    profile.setPreStartTime((short) 5);
    profile.setAdditionalEndTime((short) 10);
  }

  /** Waits for the one task; start and end in minutes from the program's start. */
  private void assertTask(Program p, int start, int end) throws Exception {
    // Requires exactly one task, so it is called only after a test's first scheduling.
    waitFor(() -> tasks().size() == 1);
    RecordingApp.Task task = tasks().get(0);
    assertEquals(p.getTitle(), task.mTitle);
    assertEquals(LanmeTo.calculateStartTime(p) + start * MIN, task.mStart);
    assertEquals(LanmeTo.calculateStartTime(p) + end * MIN, task.mEnd);
  }

  /** The plug-in's tree, one node a line. */
  private String tree() {
    StringBuilder text = new StringBuilder();
    Harness.onEventThread(() -> {
      // Walked on the event thread, because the tree nodes are Swing objects.
      for (Enumeration<TreeNode> e = h.mPlugin.getRootNode().getMutableTreeNode().preorderEnumeration(); e.hasMoreElements();) {
        text.append(e.nextElement()).append('\n');
      }
    });
    return text.toString();
  }

  private static boolean warned(JOptionPane pane) {
    // Only this exact label text counts as the warning.
    return all((Container) pane.getMessage(), JLabel.class).stream()
        .anyMatch(l -> l.getText().equals("ATTENTION: This program has no duration."));
  }
}
