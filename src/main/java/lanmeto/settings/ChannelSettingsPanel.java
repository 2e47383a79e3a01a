/*
 * Builds the settings panel that maps each subscribed TV-Browser channel to an SD and an HD
 * channel of the recording application, shown as a three-column table. The constructor fills the
 * table model from the stored channel table and gives both external columns a combo box editor
 * over mAvailableChannels. The load button replaces mAvailableChannels from the recording
 * application and runs guessChannels, which rewrites the external columns by comparing names.
 * saveSettings reads the model back into the channel table and stores mAvailableChannels, so the
 * model and that array are the state these steps pass between them.
 */
package lanmeto.settings;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import devplugin.Channel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import util.ui.ChannelLabel;
import util.ui.Localizer;
import util.ui.UiUtilities;

import lanmeto.LanmeTo;
import lanmeto.utils.WtvcgScheduler2TableComboBoxEditor;

/**
 * Class which represents the channel settings panel in the settings dialog
 */
public class ChannelSettingsPanel extends JPanel {
  private static final Localizer mLocalizer = Localizer.getLocalizerFor(ChannelSettingsPanel.class);
  /**
   * One row per subscribed channel: column 0 holds a Channel and columns 1 and 2 hold
   * WinTVCapGUIChannel values, and guessChannels and saveSettings cast the cells to these types.
   */
  private DefaultTableModel mModel;
  
  /**
   * The channels offered by the recording application
   */
  private WinTVCapGUIChannel[] mAvailableChannels;
  private JTable mTable;
  
  /**
   * Constructor. Create the table wit all data
   */
  protected ChannelSettingsPanel() {
    Hashtable<String, WtvcgChannel> channelTable = WtvcgScheduler2Settings.getInstance().getChannelTable();
    Channel[] channels = LanmeTo.getPluginManager().getSubscribedChannels();
    String[] title = {
        mLocalizer.msg( "channelInternal", "TV-Browser channel" ),
        mLocalizer.msg( "channelExternalSD", "{0} SD channel", LanmeTo.getRecordingAppName()),
        mLocalizer.msg( "channelExternalHD", "{0} HD channel", LanmeTo.getRecordingAppName())};
    Object[][] tableValues = new Object[channels.length][3];

    for (int i = 0; i < channels.length; i++) {
      // Stored entries are looked up by the channel's key; a channel without an entry shows
      // NOT_AVAILABLE_CHANNEL in both external columns.
      WtvcgChannel wtvcgChannel = channelTable.get(WtvcgScheduler2Settings.getKeyForChannel(channels[i]));

      if (wtvcgChannel == null) {
        wtvcgChannel = new WtvcgChannel(WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL, WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL);
      }
      
      tableValues[i][0] = channels[i];
      tableValues[i][1] = wtvcgChannel.getSdChannel();
      tableValues[i][2] = wtvcgChannel.getHdChannel();
    }
    
    mModel = new DefaultTableModel(tableValues, title) ;
    // Column 0 is read-only so the TV-Browser channel of a row can't change; only the SD and HD
    // columns can be edited.
    mTable = new JTable( mModel ) {
      public boolean isCellEditable(int row, int column) {
        if( column != 0 ) {
          return true;
        }else {
          return false;
        }
      }
    };
    mAvailableChannels = WtvcgScheduler2Settings.getInstance().getAvailableWinTVCapGUIChannels();
    
    DefaultTableCellRenderer externalRenderer = new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table,
          Object value, boolean isSelected,
          boolean hasFocus, int row, int column) {

        // The label is transparent and the panel carries the selection or table background, so the
        // highlight fills the whole cell; the value's toString adds " (m3u)" for m3u channels, and
        // a null cell shows no text.
        JPanel background = new JPanel(new FormLayout("default:grow", "fill:default:grow"));
        JLabel label = new JLabel(value != null ? value.toString() : null);
        label.setOpaque(false);
        
        if (isSelected) {
          background.setBackground(table.getSelectionBackground());
          label.setForeground(table.getSelectionForeground());
        } else {
          background.setBackground(table.getBackground());
        }
        
        background.add(label, new CellConstraints().xy(1, 1));
        return background;
      }
    };
    
    mTable.getColumnModel().getColumn(0).setCellRenderer(new ChannelTableRenderer());
    mTable.getColumnModel().getColumn(1).setCellRenderer(externalRenderer);
    mTable.getColumnModel().getColumn(2).setCellRenderer(externalRenderer);

    // One editor instance serves both external columns; it is built from the current array, so it
    // has to be replaced whenever that array changes.
    WtvcgScheduler2TableComboBoxEditor editor = new WtvcgScheduler2TableComboBoxEditor(mAvailableChannels);
    mTable.getColumnModel().getColumn(1).setCellEditor(editor);
    mTable.getColumnModel().getColumn(2).setCellEditor(editor);
    
    mTable.setRowHeight(28);
    
    JScrollPane scrollPane = new JScrollPane( mTable );
    // The table spans all three columns, the button sits in the right column of row 3, and the
    // help text spans row 5.
    setLayout( new FormLayout( "default:grow,2dlu,default", "fill:default:grow,3dlu,default,5dlu,pref" ) );
    setBorder(Borders.DIALOG_BORDER);
    CellConstraints cc = new CellConstraints();
    
    add(scrollPane, cc.xyw(1, 1, 3));
    
    JButton findNew = new JButton(mLocalizer.msg( "buttonTxt", "Load {0} channels (delets allocations)", LanmeTo.getRecordingAppName()));
    findNew.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The new array replaces the field that guessChannels and saveSettings read. New editors
        // are created because the old ones still list the previous channels. guessChannels then
        // overwrites both external cells of every row, which is why the button text says
        // allocations are deleted.
        mAvailableChannels = WtvcgScheduler2Settings.getInstance().loadWinTVCapGUIChannels(false, false, LanmeTo.getInstance().getWinTVCapGUIConnector());
        mTable.getColumnModel().getColumn(1).setCellEditor(new WtvcgScheduler2TableComboBoxEditor(mAvailableChannels));
        mTable.getColumnModel().getColumn(2).setCellEditor(new WtvcgScheduler2TableComboBoxEditor(mAvailableChannels));
        
        guessChannels();
      }
      
    });
    add(findNew, cc.xy(3, 3));
    
    JEditorPane helpLabel = UiUtilities.createHtmlHelpTextArea(
        mLocalizer.msg("channelSettingsHelp", "If you press on 'Load {0} channels (delets allocations)' the channel will be loaded from {0}. It is tried to assign the channels, but that didn't work always correct. If you habe to change a value double click on the cell you want to change.", LanmeTo.getRecordingAppName()));
    add(helpLabel, cc.xyw(1, 5, 3));
  }
  
  /**
   * Tries to assign the available channels to the TV-Browser channels by comparing their names.
   */
  private void guessChannels() {
    for (int i = 0; i < mModel.getRowCount(); i++) {
      Channel ch = (Channel) mModel.getValueAt(i, 0);
      
      boolean equalsSD = false;
      boolean equalsHD  = false;
      
      boolean partlySD = false;
      boolean partlyHD  = false;
      
      int currLengthSD = 0;
      int currLengthHD = 0;
      
      WtvcgChannel wtvcgChannel = new WtvcgChannel();
      
      // Normalizes the TV-Browser name by dropping punctuation and whitespace and lowercasing,
      // e.g. "ZDF neo" becomes "zdfneo".
      String tChannel = ch.getName().replaceAll("\\p{Punct}|\\s+", "").toLowerCase();
            
      // Element 0 is never compared; it is used below as the value for cells with no match, so
      // this step expects the array to have at least one element. Each candidate has "HD"
      // (case-sensitive) and "fernsehen" removed and is then normalized the same way. A name
      // containing "HD" fills the HD column, any other name fills the SD column.
      for(int j = 1; j < mAvailableChannels.length; j++) {
        String wTestChannelShort = mAvailableChannels[j].getChannelName().replace("HD", "").toLowerCase().replace("fernsehen", "").replaceAll("\\p{Punct}|\\s+", "").trim();
                
        boolean isHd = mAvailableChannels[j].getChannelName().contains("HD");
        int column = isHd ? 2 : 1;
        
        // An exact match sets the equals flag, which blocks any later partial match for that
        // column. Example: "ZDFneo HD" normalizes to "zdfneo" and fills the HD cell of the row
        // "ZDF neo".
        if (tChannel.equals(wTestChannelShort)) {
          if (isHd) {
            wtvcgChannel.setHdChannel(mAvailableChannels[j]);
            
            equalsHD = true;
          }else {
            wtvcgChannel.setSdChannel(mAvailableChannels[j]);
            
            equalsSD= true;
          }

          mModel.setValueAt(mAvailableChannels[j], i, column);
        }else if (((isHd && !equalsHD && currLengthHD < wTestChannelShort.length()) 
            || (!isHd && !equalsSD && currLengthSD < wTestChannelShort.length())) 
          && tChannel.indexOf(wTestChannelShort) != -1) {
          // Partial match where the candidate is contained in the TV-Browser name; a longer
          // candidate replaces a shorter one. Example: the SD candidate "ZDF" gives "zdf", which
          // is found in "zdfneo", so it is taken and currLengthSD becomes 3.
          mModel.setValueAt(mAvailableChannels[j], i, column);
          
          if (isHd) {
            wtvcgChannel.setHdChannel(mAvailableChannels[j]);
            
            partlyHD = true;
            currLengthHD = wTestChannelShort.length();
          }else {
            wtvcgChannel.setSdChannel(mAvailableChannels[j]);
            partlySD = true;
            
            currLengthSD = wTestChannelShort.length();
          }
        }else if (((isHd && !equalsHD && currLengthHD < tChannel.length()) 
            || (!isHd && !equalsSD  && currLengthSD < tChannel.length())) 
            && wTestChannelShort.indexOf(tChannel) != -1) {
          // Partial match where the TV-Browser name is contained in the candidate. The current
          // length becomes the TV-Browser name's length, so afterwards neither partial branch can
          // win for that column again and only an exact match can replace it.
          mModel.setValueAt(mAvailableChannels[j], i, column);
          if (isHd) {
            currLengthHD = tChannel.length();
            wtvcgChannel.setHdChannel(mAvailableChannels[j]);
            partlyHD = true;
          }else {
            currLengthSD = tChannel.length();
            wtvcgChannel.setSdChannel(mAvailableChannels[j]);
            partlySD = true;
          }
        }
        
        // Stops early once both columns have exact matches; otherwise every candidate is checked.
        if (equalsHD && equalsSD) {
          break;
        }
      }
      
      // If no SD candidate matched, the SD cell gets the matched HD channel if there is one, else
      // element 0. An unmatched HD cell always gets element 0, so both external cells of every row
      // end up overwritten.
      if (!equalsSD && !partlySD) {
        if (!equalsHD && !partlyHD) {
          mModel.setValueAt(mAvailableChannels[0], i, 1);
        }else {
          mModel.setValueAt(wtvcgChannel.getHdChannel(), i ,1);
        }
      }
      
      if (!equalsHD && !partlyHD) {
        mModel.setValueAt(mAvailableChannels[0], i, 2);
      }
    }
  }
  
  /**
   * Saves all new settings to the data layer.
   */
  protected void saveSettings() {
    // Commits a cell that is still being edited, so its combo box value reaches the model before
    // the model is read.
    if (mTable.isEditing()) {
      mTable.getCellEditor().stopCellEditing();
    }
    
    Hashtable<String, WtvcgChannel> channelTable = WtvcgScheduler2Settings.getInstance().getChannelTable();
    
    for (int i = 0; i < mModel.getRowCount(); i++) {
      boolean found = false;
      // Each row starts with NOT_AVAILABLE_CHANNEL on both sides. A cell is copied over only when
      // it is non-null and its position is not -1; any other cell is saved as
      // NOT_AVAILABLE_CHANNEL. Every row is written to the table returned by getChannelTable,
      // replacing any earlier entry under the same key.
      WtvcgChannel wtvcgChannel = new WtvcgChannel(WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL, WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL);
      
      if (mModel.getValueAt(i, 1) != null && ((WinTVCapGUIChannel)mModel.getValueAt(i, 1)).getPosition() != -1) {
        wtvcgChannel.setSdChannel((WinTVCapGUIChannel)mModel.getValueAt(i, 1));
        
        channelTable.put(WtvcgScheduler2Settings.getKeyForChannel((Channel)mModel.getValueAt(i, 0)), wtvcgChannel);        
        
        found = true;
      }
      
      if (mModel.getValueAt(i, 2) != null && ((WinTVCapGUIChannel)mModel.getValueAt(i, 2)).getPosition() != -1) {
        wtvcgChannel.setHdChannel((WinTVCapGUIChannel)mModel.getValueAt(i, 2));
        
        channelTable.put(WtvcgScheduler2Settings.getKeyForChannel((Channel)mModel.getValueAt(i, 0)), wtvcgChannel);        
        
        found = true;
      }
      
      if (!found) {
        channelTable.put(WtvcgScheduler2Settings.getKeyForChannel((Channel)mModel.getValueAt(i, 0)), wtvcgChannel);        
      }
    }
    
    // Store the available channels
    WtvcgScheduler2Settings.getInstance().setAvailableWinTVCapGUIChannels(mAvailableChannels);
  }
  
  /**
   * Class to render the channel column
   */
  private class ChannelTableRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
      
      // The default component is kept as the fallback for values that aren't a Channel, or when
      // building the ChannelLabel throws; the exception is only printed.
      Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      try {
        if (value instanceof Channel) {
          ChannelLabel label = new ChannelLabel((Channel) value);
          label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0)) ;
          label.setOpaque(false);
          
          if (isSelected) {
            label.setForeground(table.getSelectionForeground());
          }
          
          tableCellRendererComponent = label;
        }

      }catch(Exception e){
        e.printStackTrace();
      }

      // Wrapped in a panel painted with the selection or table background, because the
      // ChannelLabel is transparent.
      JPanel background = new JPanel(new FormLayout("default:grow", "fill:default:grow"));
      if (isSelected) {
        background.setBackground(table.getSelectionBackground());
      }else {
        background.setBackground(table.getBackground());
      }
      
      background.add(tableCellRendererComponent, new CellConstraints().xy(1, 1));
      return background;
    }
  }
}
