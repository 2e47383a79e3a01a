// Stand-in for TV-Browser's plug-in API (devplugin.PluginsProgramFilter), written from its callers.
package devplugin;

/**
 * A filter a plug-in offers; its name is the plug-in's name and the sub name.
 */
public abstract class PluginsProgramFilter implements ProgramFilter {
  private final Plugin mPlugin;

  public PluginsProgramFilter(Plugin plugin) {
    mPlugin = plugin;
  }

  public abstract String getSubName();

  public String getName() {
    return mPlugin.getInfo().getName() + " - " + getSubName();
  }

  public String toString() {
    return getName();
  }
}
