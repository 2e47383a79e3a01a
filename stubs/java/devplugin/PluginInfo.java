// Stand-in for TV-Browser's plug-in API (devplugin.PluginInfo), written from its callers.
package devplugin;

public class PluginInfo {
  private final String mName;

  /**
   * This stub keeps only the name; TV-Browser's PluginInfo also keeps the description, author and
   * license.
   */
  public PluginInfo(Class<?> pluginClass, String name, String description, String author, String license) {
    mName = name;
  }

  public String getName() {
    return mName;
  }
}
