// Stand-in for TV-Browser's plug-in API (devplugin.ProgramFilter), written from its callers.
package devplugin;

/**
 * A named test on programs. Implementations return the name from toString.
 */
public interface ProgramFilter {
  String getName();

  boolean accept(Program program);
}
