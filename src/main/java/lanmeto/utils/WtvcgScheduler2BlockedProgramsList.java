/*
 * Blocked-program list that checks a program against each entry, stopping at the first match.
 */
package lanmeto.utils;

import devplugin.Program;

import java.util.ArrayList;

/**
 * The list of blocked programs.
 */
public class WtvcgScheduler2BlockedProgramsList extends ArrayList<WtvcgScheduler2BlockedProgram> {
  /**
   * @param p the program to test
   * @return true if an entry blocks the given program
   */
  public boolean contains(final Program p) {
    // Overload resolution picks this method only for a Program-typed argument; an Object argument
    // reaches ArrayList.contains.
    for (WtvcgScheduler2BlockedProgram blocked : this) {
      if (blocked.isBlockedProgram(p)) {
        return true;
      }
    }

    return false;
  }
}
