// Stand-in for TV-Browser's plug-in API (devplugin.TvBrowserSettings), written from its callers.
package devplugin;

public interface TvBrowserSettings {
  /** The folder that holds the host's and the plug-ins' data. */
  String getTvBrowserUserHome();
}
