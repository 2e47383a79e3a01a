// Stand-in for TV-Browser's plug-in API (devplugin.ActionMenu), written from its callers.
package devplugin;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * A menu entry: either one action, or a title and icon with sub-menus.
 */
public class ActionMenu {
  private final Action mAction;
  private final ActionMenu[] mSubItems;

  public ActionMenu(Action action) {
    mAction = action;
    mSubItems = null;
  }

  public ActionMenu(String title, Icon icon, ActionMenu[] subItems) {
    mAction = new ContextMenuAction(title, icon);
    mSubItems = subItems;
  }

  public ActionMenu(String title, ActionMenu[] subItems) {
    this(title, null, subItems);
  }

  public ActionMenu(String title, Icon icon, Action[] subActions) {
    this(title, icon, wrap(subActions));
  }

  private static ActionMenu[] wrap(Action[] actions) {
    ActionMenu[] menus = new ActionMenu[actions.length];
    for (int i = 0; i < actions.length; i++) {
      menus[i] = new ActionMenu(actions[i]);
    }
    return menus;
  }

  /** The action, or for a sub-menu the action that holds its title and icon. */
  public Action getAction() {
    return mAction;
  }

  public String getTitle() {
    return (String) mAction.getValue(Action.NAME);
  }

  public boolean hasSubItems() {
    return mSubItems != null;
  }

  public ActionMenu[] getSubItems() {
    return mSubItems;
  }
}
