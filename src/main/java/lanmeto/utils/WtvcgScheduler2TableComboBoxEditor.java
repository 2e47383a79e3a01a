/*
 * Table cell editor that lets a cell be picked from the given channels in a combo box.
 */
package lanmeto.utils;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import lanmeto.settings.WinTVCapGUIChannel;

/**
 * Table cell editor that offers the recording application's channels in a combo box.
 */
public class WtvcgScheduler2TableComboBoxEditor extends DefaultCellEditor {
  /**
   * @param channels the channels to offer, may be null
   */
  public WtvcgScheduler2TableComboBoxEditor(final WinTVCapGUIChannel[] channels) {
    // A null array becomes an empty combo box.
    super(new JComboBox<WinTVCapGUIChannel>(channels != null ? channels : new WinTVCapGUIChannel[0]));
  }
}
