/*
 * Runs instant recordings of a program already on air and checks how long the recording
 * application is told to record. Before the plug-in starts, the listing is rewritten so that
 * "Live" and "Jetzt" begin in the current minute. Each test drives a menu entry or a receive
 * target, then reads the application's log. All tests share one harness and one default profile
 * whose additional end time is AFTER minutes. So every test notes the log's line count first and
 * looks only at recordings logged after that point.
 */
package lanmeto;

import static lanmeto.Harness.all;
import static lanmeto.Harness.isMarked;
import static lanmeto.Harness.log;
import static lanmeto.Harness.millis;
import static lanmeto.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import devplugin.PluginTreeNode;
import devplugin.Program;
import lanmeto.settings.WtvcgScheduler2Settings;
import standin.recorder.RecordingApp;

/** Instant recording of the running program, programs sent from other plug-ins. */
class InstantReceiveTest {
  /** "Live" on ZDF began this minute and runs 60 minutes, "Next" follows for 30; "Jetzt" on Das Erste runs 30. */
  private static final LocalDateTime LIVE = LocalDateTime.now().withSecond(0).withNano(0);
  /**
   * Minutes the default profile adds after a program's end; every expected end below includes
   * them.
   */
  private static final int AFTER = 5;
  /**
   * Shared by every test in the class, so recordings logged by earlier tests stay in the log.
   */
  private static Harness h;

  @BeforeAll
  static void start() throws Exception {
    h = new Harness();
    // The line ending in "Das Erste" is kept and followed by a 30-minute "Jetzt". The line ending
    // in ";Live;0" is replaced by a 60-minute "Live" and, right after it, a 30-minute "Next". All
    // other lines pass through unchanged.
    Files.write(h.mListing.toPath(), Arrays.stream(Harness.LISTING).map(l -> l.endsWith("Das Erste") ? l + "\n" + line(LIVE, 30, "Jetzt")
        : !l.endsWith(";Live;0") ? l : line(LIVE, 60, "Live") + "\n" + line(LIVE.plusMinutes(60), 30, "Next")).collect(Collectors.toList()));
    // Comes after the write, so the programs that are set up are the rewritten ones.
    h.setUp();
    WtvcgScheduler2Settings.getInstance().getDefaultProfile().setAdditionalEndTime((short) AFTER);
  }

  @Test
  void instantRecordingsRunToTheEnd() throws Exception {
    Program live = h.program("Live");
    // Lines already in the log are skipped by assertRecordsUntil, so an earlier recording cannot
    // satisfy the check.
    long n = log().lines().count();
    h.choose(live, "Instant recording");
    // Live starts at LIVE and runs 60 minutes, plus AFTER: the recording must last until LIVE + 65
    // minutes.
    assertRecordsUntil(LIVE.plusMinutes(60 + AFTER), n);

    n = log().lines().count();
    h.choose(live, "Instant recording with time entering");
    // The dialog's only spinner is the end time, preset to the program's end plus AFTER.
    JSpinner end = all(Harness.optionPane(), JSpinner.class).get(0);
    assertEquals(millis(LIVE.plusMinutes(60 + AFTER)), ((Date) end.getValue()).getTime());
    // Set on the event thread; moving the end to LIVE + 100 shows that the entered time, not the
    // computed one, reaches the recording.
    SwingUtilities.invokeAndWait(() -> end.setValue(new Date(millis(LIVE.plusMinutes(100)))));
    Harness.answer("Instant recording");
    assertRecordsUntil(LIVE.plusMinutes(100), n);
  }

  @Test
  void programSelectionRecordsToTheEndOfTheLastSelectedProgram() throws Exception {
    long n = log().lines().count();
    h.choose(h.program("Live"), "Instant recording with further program selection");
    JList<?> list = all(Harness.optionPane(), JList.class).get(0);
    // The assertion below reads the second selected value, so Live stays selected next to Next.
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
    assertEquals(h.program("Next"), list.getSelectedValuesList().get(1));
    Harness.answer("Instant recording");
    // The recording runs to the end of the last selected program: 60 + 30 + AFTER = 95 minutes
    // after LIVE.
    assertRecordsUntil(LIVE.plusMinutes(60 + 30 + AFTER), n);
  }

  @Test
  void quickSchedulingTargetMergesNeighboursAndPassesOnNotAvailable() throws Exception {
    Program[] sent = {h.program("Tagesschau"), h.program("Tatort"), h.program("Kinder")};
    // System.out is captured only around the call and restored in finally, so output after a
    // failure is not lost.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // Target 0 is quick scheduling. Tagesschau and Tatort are neighbours and become one task;
      // Kinder cannot be scheduled and is handed on.
      h.mPlugin.getProgramReceiveTargets()[0].receivePrograms(sent);
    } finally {
      System.setOut(out);
    }
    // Exactly one program, Kinder, must reach the Reminder.
    assertTrue(printed.toString().contains("Reminder received 1 program(s):\n  " + sent[2]), printed.toString());

    // Scheduling finishes asynchronously, so the marks are awaited before the tasks are read.
    waitFor(() -> isMarked(sent[0]) && isMarked(sent[1]));
    List<RecordingApp.Task> tasks = Harness.tasks();
    assertEquals(1, tasks.size());
    // One merged task, ending at Tatort's end of 21:45 plus AFTER, that is 21:50 tomorrow.
    assertEquals(Harness.tomorrow(21, 45 + AFTER), tasks.get(0).mEnd);
    waitFor(() -> notAvailable(sent[2]));
  }

  @Test
  void remindingTargetOffersInstantRecording() throws Exception {
    long n = log().lines().count();
    // Target 1 asks, for each program, whether to show it now.
    h.mPlugin.getProgramReceiveTargets()[1].receivePrograms(new Program[] {h.program("Live")});
    JOptionPane pane = Harness.answer("Instant recording");
    assertTrue(pane.getMessage().toString().contains("Should the broadcasting:\nLive\nbe shown now?"));
    assertRecordsUntil(LIVE.plusMinutes(60 + AFTER), n);
  }

  /** A question closed by its window's close button skips its program, not the ones after it. */
  @Test
  void remindingTargetGoesOnAfterAClosedQuestion() throws Exception {
    // The questions come one after another in array order: closing Jetzt's question must still
    // bring up Live's.
    h.mPlugin.getProgramReceiveTargets()[1].receivePrograms(new Program[] {h.program("Jetzt"), h.program("Live")});
    assertTrue(close(Harness.optionPane()).getMessage().toString().contains("\nJetzt\n"));
    assertTrue(close(Harness.optionPane()).getMessage().toString().contains("\nLive\n"));
  }

  private static JOptionPane close(JOptionPane pane) throws Exception {
    Window w = SwingUtilities.getWindowAncestor(pane);
    // WINDOW_CLOSING is dispatched on the event thread, as a click on the close button would be.
    // The pane is returned so its message can be read afterwards.
    SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    return pane;
  }

  /** The first recording logged after line n lasts from now to the end. */
  private static void assertRecordsUntil(LocalDateTime end, long n) throws Exception {
    // waitFor retries until a "Recording" line appears after the first n lines.
    String line = waitFor(() -> log().lines().skip(n).filter(l -> l.startsWith("Recording")).findFirst().orElse(null));
    Matcher m = Pattern.compile("^Recording channel 2 for (\\d+) seconds").matcher(line);
    assertTrue(m.find(), line);
    // The expected length is measured from now, after the plug-in already computed its own. The
    // 90-second tolerance absorbs that delay and the waiting.
    assertEquals(Duration.between(LocalDateTime.now(), end).getSeconds(), Double.parseDouble(m.group(1)), 90, line);
  }

  /** Whether the plug-in tree's node "Not available" lists the program. */
  private static boolean notAvailable(Program p) {
    // A one-element array, because the event-thread lambda cannot assign a local variable.
    boolean[] listed = {false};
    // Only top-level folders labelled "Not available" are checked. The |= keeps the flag set once
    // any such folder lists p.
    Harness.onEventThread(() -> Collections.list(h.mPlugin.getRootNode().getMutableTreeNode().children()).forEach(
        n -> listed[0] |= n.toString().startsWith("Not available")
            && Arrays.asList(((PluginTreeNode) ((DefaultMutableTreeNode) n).getUserObject()).getPrograms()).contains(p)));
    return listed[0];
  }

  private static String line(LocalDateTime start, int length, String title) {
    // Writes date;hour:minute;length;title;0, with hour and minute not zero-padded, so 9:05
    // becomes "9:5".
    return start.toLocalDate() + ";" + start.getHour() + ":" + start.getMinute() + ";" + length + ";" + title + ";0";
  }
}
