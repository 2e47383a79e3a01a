// Stand-in for TV-Browser's plug-in API (devplugin.ContextMenuAction), written from its callers.
package devplugin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action of a context menu; without an override it does nothing.
 */
public class ContextMenuAction extends AbstractAction {
  public ContextMenuAction() {
  }

  public ContextMenuAction(String text) {
    super(text);
  }

  public ContextMenuAction(String text, Icon icon) {
    super(text, icon);
  }

  public void setText(String text) {
    putValue(Action.NAME, text);
  }

  public void setSmallIcon(Icon icon) {
    putValue(Action.SMALL_ICON, icon);
  }

  public void actionPerformed(ActionEvent e) {
  }
}
