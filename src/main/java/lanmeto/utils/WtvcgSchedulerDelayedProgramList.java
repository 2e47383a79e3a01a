/*
 * Delayed-program list searched by program. Lookups scan a snapshot array, while removal runs
 * under the list's own lock and unmarks the removed entries afterwards.
 */
package lanmeto.utils;

import devplugin.Program;

import java.util.ArrayList;

import javax.swing.Icon;

/**
 * The list of delayed programs (schedulings that wait for a program length).
 * LanmeTo locks this list while it reschedules after a data update; the reading methods below
 * are called on the event thread, so they work on a copy instead of waiting for that lock.
 */
public class WtvcgSchedulerDelayedProgramList extends ArrayList<WtvcgSchedulerDelayedProgram> {
  /**
   * @param p the program to test
   * @return true if an entry holds the given program
   */
  public boolean contains(final Program p) {
    // Null slots in the snapshot are skipped.
    for (WtvcgSchedulerDelayedProgram delayed : toArray(new WtvcgSchedulerDelayedProgram[0])) {
      if (delayed != null && delayed.contains(p)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Removes every entry that holds the given program and unmarks its programs.
   * @param p the program
   * @return true if an entry was removed
   */
  public boolean remove(final Program p) {
    // Removed entries are gathered first, so unmark runs only after the lock is released.
    ArrayList<WtvcgSchedulerDelayedProgram> removed = new ArrayList<WtvcgSchedulerDelayedProgram>();

    synchronized (this) {
      // Walking from the end means remove(i) only shifts entries that were already visited.
      for (int i = size() - 1; i >= 0; i--) {
        if (get(i).contains(p)) {
          // remove(int) is ArrayList's removal by index, not this class's remove(Program).
          removed.add(remove(i));
        }
      }
    }

    for (WtvcgSchedulerDelayedProgram delayed : removed) {
      delayed.unmark();
    }

    return !removed.isEmpty();
  }

  /**
   * @param p the program
   * @return the first icon an entry gives for the program, or null
   */
  public Icon getIconForProgram(final Program p) {
    for (WtvcgSchedulerDelayedProgram delayed : toArray(new WtvcgSchedulerDelayedProgram[0])) {
      // The first non-null icon in list order wins; later entries are not asked.
      Icon icon = delayed != null ? delayed.getIconForProgram(p) : null;

      if (icon != null) {
        return icon;
      }
    }

    return null;
  }
}
