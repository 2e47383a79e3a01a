// Stand-in for TV-Browser's plug-in API (devplugin.ProgramItem), written from its callers.
package devplugin;

/**
 * The program of a tree leaf.
 */
public class ProgramItem {
  private final Program mProgram;

  public ProgramItem(Program program) {
    mProgram = program;
  }

  public Program getProgram() {
    return mProgram;
  }
}
