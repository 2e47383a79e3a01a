// Stand-in for TV-Browser's plug-in API (devplugin.PluginManager), written from its callers.
package devplugin;

import java.util.Iterator;

/**
 * What the host offers its plug-ins.
 */
public interface PluginManager {
  Channel[] getSubscribedChannels();

  /** The program with this ID on this day, or null. */
  Program getProgram(Date date, String id);

  /** The program with this unique ID, or null. */
  Program getProgram(String uniqueId);

  /** The programs of the channel on the day by start time, or null when there is no data for it. */
  Iterator<Program> getChannelDayProgram(Date date, Channel channel);

  FilterManager getFilterManager();

  /** The receiver with this id, or null. */
  ProgramReceiveIf getReceiceIfForId(String id);

  /** Every receiver the host knows, plug-ins included. */
  ProgramReceiveIf[] getReceiveIfs();

  /** Opens the settings dialog of the plug-in and returns when it is closed. */
  void showSettings(Plugin plugin);

  /** A program that is not in the listing, used to show examples. */
  Program getExampleProgram();

  TvBrowserSettings getTvBrowserSettings();
}
