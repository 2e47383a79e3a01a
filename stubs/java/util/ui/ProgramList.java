// Stand-in for TV-Browser's plug-in API (util.ui.ProgramList), written from its callers.
package util.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListModel;

import devplugin.Program;

/**
 * A list of programs showing date, time, length and title.
 */
public class ProgramList extends JList<Object> {
  @SuppressWarnings("unchecked")
  public ProgramList(ListModel<?> model) {
    super((ListModel<Object>) model);
    setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof Program) {
          Program p = (Program) value;
          value = p.getDateString() + "  " + p.getTimeString() + "  "
              + (p.getLength() > 0 ? p.getLength() + " min" : "? min") + "  " + p.getTitle();
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      }
    });
  }
}
