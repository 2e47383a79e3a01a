// Stand-in for TV-Browser's plug-in API (util.ui.UiUtilities), written from its callers.
package util.ui;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import util.browserlauncher.Launch;

public class UiUtilities {
  private UiUtilities() {
  }

  /**
   * The last visible modal dialog owned by the window or by one of its dialogs, else the window
   * itself; good as a parent for a new dialog.
   */
  public static Window getLastModalChildOf(Window window) {
    if (window == null) {
      return null;
    }
    Window last = window;
    for (Window child : window.getOwnedWindows()) {
      if (child instanceof Dialog && child.isVisible() && ((Dialog) child).isModal()) {
        last = getLastModalChildOf(child);
      }
    }
    return last;
  }

  /** A read-only HTML text whose links go to {@link Launch#openURL}. */
  public static JEditorPane createHtmlHelpTextArea(String html) {
    JEditorPane pane = new JEditorPane("text/html", "<html>" + html + "</html>");
    pane.setEditable(false);
    pane.setOpaque(false);
    pane.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          Launch.openURL(e.getDescription());
        }
      }
    });
    return pane;
  }
}
