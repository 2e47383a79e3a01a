// Stand-in for TV-Browser's plug-in API (devplugin.FilterManager), written from its callers.
package devplugin;

public interface FilterManager {
  ProgramFilter[] getAvailableFilters();

  /** The filter that accepts every program. */
  ProgramFilter getAllFilter();
}
