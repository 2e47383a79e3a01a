/*
 * Checks the titles of the Schedule context menu the plug-in builds for programs of the test
 * listing. The titles change with the set-up state, the channels' HD and SD sides, and blocking.
 * Each test makes its own harness in h, which menu() and press() read, so h must be assigned
 * first. Menus are compared as flat title lists, with "-" for a separator and each quality list
 * repeated under every scheduling entry. The toolbar button is checked before and after the
 * application is set up.
 */
package lanmeto;

import static lanmeto.Harness.answer;
import static lanmeto.Harness.log;
import static lanmeto.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import devplugin.Program;
import devplugin.ProgramFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Schedule menu, blocking, the toolbar button. */
class MenuTest {
  /**
   * The quality entries, in the order they follow each scheduling entry.
   */
  private static final List<String> Q = List.of("DVD", "HQ", "LQ");
  private Harness h;

  /** The Schedule menu in all its forms. */
  @Test
  void scheduleMenuInItsForms() throws Exception {
    h = new Harness();
    // Started without set-up, so the entries asking for qualities or channels appear.
    h.start();
    // Before the set-up: qualities not loaded; Das Erste's HD side (preferred) is not set up.
    waitFor(() -> menu("Der Spielfilm").equals(List.of("Schedule", "Setup qualities")));
    assertEquals(List.of("Schedule", "Setup channels"), menu("Tatort"));
    answer("Open channel settings now");
    Harness.click(Harness.dialogWith("Load again"), "Load again");
    Harness.click(Harness.dialogWith("Load again"), "OK");
    // The menus change only after the loaded settings are applied, hence the wait.
    waitFor(() -> menu("Tatort").contains("Quick scheduling"));

    List<String> normal = join(List.of("Quick scheduling", "Scheduling without time entering"), Q,
        List.of("Scheduling with time entering"), Q, List.of("Schedule with further program selection"), Q);
    List<String> block = List.of("-", "Block program from scheduling");
    assertEquals(join(List.of("Schedule"), normal, block), menu("Tatort"));
    // Der Spielfilm's channel has an SD side as well, so the whole scheduling block appears a
    // second time under "SD recording".
    assertEquals(join(List.of("Schedule"), normal, List.of("SD recording"), normal, block), menu("Der Spielfilm"));
    // Spaetfilm has no length and gets only quick scheduling and time entering.
    assertEquals(join(List.of("Schedule", "Quick scheduling", "Scheduling with time entering"), Q, block), menu("Spaetfilm"));
    assertEquals(List.of("Schedule", "Instant recording", "Instant recording with time entering",
        "Instant recording with further program selection"), menu("Live")); // on air, mode 2: no LiveTV
    assertEquals(List.of(), menu("Kinder")); // KiKA is not available
    // The host's example program has no sub-items, only the bare "Schedule" title.
    assertFalse(h.mPlugin.getContextMenuActions(h.mManager.getExampleProgram()).hasSubItems());
    assertEquals(List.of("Schedule"), h.menuTitles(h.mManager.getExampleProgram()));

    h.choose(h.program("Der Spielfilm"), "SD recording", "Quick scheduling");
    // Choosing the SD branch must record on channel 3.
    waitFor(() -> log().contains("on channel 3 at")); // arte, not arte HD
  }

  /** A channel new in a data update has no entry in the channel table. */
  @Test
  void programOfANewChannelOffersChannelSetup() throws Exception {
    h = new Harness().setUp();
    List<String> listing = new ArrayList<>(Arrays.asList(Harness.LISTING));
    // Added after set-up, so the new channel has no row in the channel table.
    listing.addAll(List.of("channel;tvb;main;de;neu;Neu TV", "today+1;20:15;45;Neu;0"));
    h.updateData(listing);
    assertEquals(List.of("Schedule", "Setup channels"), menu("Neu"));
  }

  /** Blocked programs and the blocked-programs filter keep programs from quick scheduling. */
  @Test
  void blockedProgramsAreNotScheduled() throws Exception {
    h = new Harness().setUp();
    Program tagesthemen = h.program("Tagesthemen");
    h.choose(tagesthemen, "Block program from scheduling");
    waitFor(() -> menu("Tagesthemen").equals(List.of("Schedule", "Unblock program")));
    // get() fails the test if the host offers no filter named "Movies".
    ProgramFilter movies = Arrays.stream(h.mManager.getAvailableFilters()).filter(f -> f.getName().equals("Movies")).findFirst().get();
    h.mPlugin.setBlockedProgramsFilter(movies);

    // Krimi is kept out by the Movies filter and Tagesthemen by its block, so only Tagesschau may
    // become a task.
    h.mPlugin.receivePrograms(new Program[] {h.program("Krimi"), tagesthemen, h.program("Tagesschau")},
        h.mPlugin.getProgramReceiveTargets()[0]); // quick scheduling
    // The log entry is awaited before the tasks are read.
    waitFor(() -> log().contains("Adding task"));
    assertEquals("Tagesschau", Harness.tasks().get(0).mTitle);
    assertEquals(1, Harness.tasks().size());
    assertEquals(List.of("Schedule", "Unblock program"), menu("Tagesthemen")); // nor kept as delayed

    h.choose(tagesthemen, "Unblock program");
    waitFor(() -> menu("Tagesthemen").contains("Quick scheduling"));
  }

  /** The setup hint before the application is set up, then the task list. */
  @Test
  void buttonGivesSetupHintThenTaskList() throws Exception {
    File settings = new File(Harness.APP_HOME, "settings.properties"), away = new File(Harness.APP_HOME, "away");
    // Moving the application's settings away makes it look not set up. They are renamed back in
    // finally so later tests find them.
    assertTrue(settings.renameTo(away));
    try {
      h = new Harness();
      h.start();
      answer("Cancel"); // the start's hint
      press();
      assertTrue(Harness.optionPane().getMessage().toString().contains("first!"));
      answer(null);
    } finally {
      away.renameTo(settings);
    }
    h = new Harness().setUp();
    // The task is created in the application directly, not through the plug-in, and the button's
    // list must still show it.
    Harness.createTask("1", "ard_20:15", h.program("Tatort").getDate() + "", "20:15", 5400, "Tatort");
    press();
    JScrollPane list = (JScrollPane) Harness.optionPane().getMessage();
    assertTrue(((JTextArea) list.getViewport().getView()).getText().contains("'Tatort' Tatort"));
  }

  private void press() {
    // invokeLater, not invokeAndWait: the action opens a modal dialog, and the test thread must
    // stay free to answer it.
    SwingUtilities.invokeLater(() -> h.mPlugin.getButtonAction().getAction().actionPerformed(null));
  }

  private List<String> menu(String title) {
    return h.menuTitles(h.program(title));
  }

  @SafeVarargs
  private static List<String> join(List<String>... parts) {
    // Concatenates the parts in order and keeps duplicates, as the repeated Q lists need.
    ArrayList<String> all = new ArrayList<String>();
    Arrays.stream(parts).forEach(all::addAll);
    return all;
  }
}
