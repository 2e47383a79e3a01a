// Stand-in for TV-Browser's plug-in API (util.program.ProgramUtilities), written from its callers.
package util.program;

import java.util.Comparator;

import devplugin.Program;

public class ProgramUtilities {
  private ProgramUtilities() {
  }

  /** Orders programs by date, then start time, then channel name. */
  public static Comparator<Program> getProgramComparator() {
    return new Comparator<Program>() {
      public int compare(Program p1, Program p2) {
        int value = p1.getDate().compareTo(p2.getDate());
        if (value == 0) {
          value = Integer.compare(p1.getStartTime(), p2.getStartTime());
        }
        if (value == 0) {
          value = p1.getChannel().getName().compareTo(p2.getChannel().getName());
        }
        return value;
      }
    };
  }
}
