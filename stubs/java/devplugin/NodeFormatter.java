// Stand-in for TV-Browser's plug-in API (devplugin.NodeFormatter), written from its callers.
package devplugin;

/**
 * Gives the text of a program leaf in the plug-in tree.
 */
public interface NodeFormatter {
  String format(ProgramItem item);
}
