// Stand-in for TV-Browser's plug-in API (devplugin.ContextMenuSeparatorAction), written from its callers.
package devplugin;

/**
 * The one action that stands for a separator in a menu.
 */
public class ContextMenuSeparatorAction extends ContextMenuAction {
  private static final ContextMenuSeparatorAction INSTANCE = new ContextMenuSeparatorAction();

  private ContextMenuSeparatorAction() {
    super("-");
  }

  public static ContextMenuSeparatorAction getInstance() {
    return INSTANCE;
  }
}
