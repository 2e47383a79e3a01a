/*
 * Shows recording tasks as a read-only five-column table under a message, with an OK button and,
 * on request, a delete check box. The box's state is carried from one dialog to the next through
 * the settings. showChannelTableDialog builds the dialog, queues setVisible on the event thread
 * and returns at once. The caller can then add a window listener and, after the dialog closes, ask
 * isToDeletePrograms. Because the dialog may already be open when that listener arrives,
 * processWindowEvent and addWindowListener share the dialog's lock and the mOpened flag, so a late
 * listener still hears of the opening.
 */
package lanmeto.utils;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import devplugin.Channel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DateFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import util.ui.Localizer;

import lanmeto.LanmeTo;
import lanmeto.ScheduledProgram;
import lanmeto.settings.WtvcgScheduler2Settings;

/**
 * Dialog that lists recording tasks in a table, optionally with a box to delete them.
 */
public class WtvcgScheduler2ProgramTableDialog extends JDialog {
  private static final Localizer mLocalizer = Localizer.getLocalizerFor(WtvcgScheduler2ProgramTableDialog.class);

  /**
   * Null unless the delete box was requested; the close listener and isToDeletePrograms rely on
   * that null.
   */
  private JCheckBox mDeleteBox;
  /** Set on the event thread when the opening is handed to the listeners. */
  private boolean mOpened;

  private WtvcgScheduler2ProgramTableDialog(final Frame parent, final ScheduledProgram[] programs, final String message,
                                            final boolean modal, final boolean showDeleteBox) {
    super(parent, LanmeTo.getPluginName(), modal);
    // Disposing on close makes both the OK button and the window's own close button end in
    // windowClosed, where the box's state is saved.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    String[] title = {
        mLocalizer.msg("taskName", "Task name"),
        mLocalizer.msg("title", "Title"),
        mLocalizer.msg("date", "Date"),
        mLocalizer.msg("startTime", "Start time"),
        mLocalizer.msg("channel", "Channel")};
    // One row per program, with the columns in the order of the titles above; an empty array gives
    // an empty table.
    Object[][] values = new Object[programs.length][5];

    for (int i = 0; i < programs.length; i++) {
      Channel ch = programs[i].getChannel();

      values[i][0] = programs[i].getTaskName();
      values[i][1] = programs[i].getTvBrowserTitle();
      // A missing date or channel shows as an empty cell rather than failing.
      values[i][2] = programs[i].getDate() != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(programs[i].getDate().getCalendar().getTime()) : "";
      values[i][3] = programs[i].getStartTime();
      values[i][4] = ch != null ? ch.getName() : "";
    }

    JTable table = new JTable(new DefaultTableModel(values, title) {
      public boolean isCellEditable(int row, int column) {
        return false;
      }
    });
    table.setPreferredScrollableViewportSize(new Dimension(600, 150));

    CellConstraints cc = new CellConstraints();
    // Two columns, the first one growing. Rows 1, 3, 5 and 7 hold the message, the table, the
    // delete box and OK, with 5dlu gaps between them, and only the table row grows in height.
    PanelBuilder pb = new PanelBuilder(new FormLayout("default:grow,default",
        "default,5dlu,fill:default:grow,5dlu,default,5dlu,default"));
    pb.setDefaultDialogBorder();

    pb.addLabel(message, cc.xyw(1, 1, 2));
    pb.add(new JScrollPane(table), cc.xyw(1, 3, 2));

    if (showDeleteBox) {
      mDeleteBox = new JCheckBox(mLocalizer.msg("deleteTasks", "Delete these tasks"),
          WtvcgScheduler2Settings.getInstance().isDefaultDeleteBoxSelected());
      pb.add(mDeleteBox, cc.xyw(1, 5, 2));
    }

    JButton ok = new JButton(Localizer.getLocalization("i18n_ok"));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    // Placed in column 2 only, so OK sits at the right under the full-width rows.
    pb.add(ok, cc.xy(2, 7));

    // The choice becomes the start state of the next dialog.
    addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent e) {
        // Only a shown box is saved, so a dialog without one leaves the stored default as it is.
        if (mDeleteBox != null) {
          WtvcgScheduler2Settings.getInstance().setDefaultDeleteBoxSelected(mDeleteBox.isSelected());
        }
      }
    });

    setContentPane(pb.getPanel());
    getRootPane().setDefaultButton(ok);
    pack();
    setLocationRelativeTo(parent);
  }

  /**
   * Builds the dialog and shows it later on the event thread, so the caller can add its window
   * listener before the dialog opens.
   * @param parent the parent frame
   * @param programs the tasks to list
   * @param message the text above the table
   * @param modal true for a modal dialog
   * @param showDeleteBox true to offer the box to delete the tasks
   * @return the dialog
   */
  public static WtvcgScheduler2ProgramTableDialog showChannelTableDialog(final Frame parent, final ScheduledProgram[] programs,
                                                                        final String message, final boolean modal, final boolean showDeleteBox) {
    final WtvcgScheduler2ProgramTableDialog dialog = new WtvcgScheduler2ProgramTableDialog(parent, programs, message, modal, showDeleteBox);

    // Queued so that even a modal dialog, whose setVisible blocks until the dialog closes, lets
    // this method return the dialog at once.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        dialog.setVisible(true);
      }
    });

    return dialog;
  }

  /**
   * The opening is handed out under the dialog's lock, so a listener added at the same time from
   * another thread either gets it here or from addWindowListener.
   */
  protected void processWindowEvent(WindowEvent e) {
    // Only the opening needs the lock; all other events pass through unlocked.
    if (e.getID() == WindowEvent.WINDOW_OPENED) {
      synchronized (this) {
        // Set before the listeners run, so a listener that gets the lock after this block finds
        // the flag set and gets the replay.
        mOpened = true;
        super.processWindowEvent(e);
      }
    } else {
      super.processWindowEvent(e);
    }
  }

  /**
   * A caller off the event thread adds its listener after showChannelTableDialog returned, when the
   * dialog may be open already: then the listener is told of the opening too, unless it was closed.
   */
  public synchronized void addWindowListener(final WindowListener l) {
    super.addWindowListener(l);

    // A listener added before mOpened is set is already registered when the opening is dispatched,
    // so it needs no replay.
    if (mOpened && l != null && !SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // Checked when the replay runs, since the dialog may have been disposed between queueing
          // and running.
          if (isDisplayable()) {
            l.windowOpened(new WindowEvent(WtvcgScheduler2ProgramTableDialog.this, WindowEvent.WINDOW_OPENED));
          }
        }
      });
    }
  }

  /**
   * @return true if the delete box is shown and selected
   */
  public boolean isToDeletePrograms() {
    // False when no box was shown. Still readable after the dialog is disposed, since the box
    // object is kept.
    return mDeleteBox != null && mDeleteBox.isSelected();
  }
}
