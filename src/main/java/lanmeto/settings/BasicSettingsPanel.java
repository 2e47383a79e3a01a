/*
 * Builds a scrollable Swing form for the scheduler settings and writes the edited values back in
 * saveSettings. The constructor reads each starting value from the WtvcgScheduler2Settings
 * singleton and its default profile, then places widgets with a JGoodies PanelBuilder. A row
 * counter must land only on the odd "pref" rows of the FormLayout, because the even rows are
 * spacing gaps. Listeners enable each "default" button only while its field differs from the
 * default, and enable the include-duration spinner only while its checkbox is ticked. The chosen
 * receive targets are kept in a field that the plugin chooser replaces and handlePluginSelection
 * shows in a label.
 */
package lanmeto.settings;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import devplugin.ProgramReceiveIf;
import devplugin.ProgramReceiveTarget;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import util.browserlauncher.Launch;
import util.paramhandler.ParamHelpDialog;
import util.ui.Localizer;
import util.ui.PluginChooserDlg;
import util.ui.UiUtilities;

import lanmeto.LanmeTo;

/**
 * The basic settings panel.
 */
public class BasicSettingsPanel extends JPanel {

  /** Localizer */
  private static final Localizer mLocalizer = Localizer.getLocalizerFor(BasicSettingsPanel.class);

  /**
   * Minutes to start early and to stop late; the spinners accept only 0 to 60 in steps of 1.
   */
  private JSpinner mPreStartTime, mAdditionalEndTime;
  private JTextField mTaskName;
  private JTextField mFileName;
  private JSpinner mMaxFileNameLength;
  private JTextField mQualities;
  private JTextField mAdditionCli;
  /**
   * Number of additional programs offered for selection, limited to 3 to 12.
   */
  private JSpinner mAdditionalProgramCount;
  /**
   * Holds the include-duration minutes (0 to 5); the setting stores -1 when the checkbox below is
   * off.
   */
  private JSpinner mIncludeDuration;
  private JCheckBox mIncludeDurationActivated;

  private JCheckBox mSendNotAvailableToReminder;

  /**
   * The three buttons share one ButtonGroup, and saveSettings tests them in this order.
   */
  private JRadioButton mHDPreferSD, mHDPreferHD, mHDPreferHDsign;
  
  /**
   * Current plugin targets, replaced only when the chooser returns a non-null result; may be null
   * if the settings hold none.
   */
  private ProgramReceiveTarget[] mReceiveTargets;
  
  /**
   * Columns are margin, label, gap, field, gap, default button, margin, so xyw(4, row, 3) spans
   * the field and button columns. The 43 row specs end in "pref", and every widget lands on an odd
   * row. For example, the donate button is on 1, the first separator on 3, the time spinners on 5
   * and 7, and the receive panel on 43.
   */
  protected BasicSettingsPanel() {
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(new FormLayout("5dlu,default:grow,5dlu,default:grow,3dlu,default,5dlu",
        "pref,5dlu,pref,5dlu,pref,2dlu,pref,10dlu,pref,5dlu,pref,2dlu,pref,2dlu,pref,5dlu,pref,10dlu,pref,5dlu,pref,2dlu,pref,2dlu,pref,10dlu,pref,5dlu,pref,2dlu,pref,2dlu,pref,2dlu,pref,2dlu,pref,2dlu,pref,10dlu,pref,5dlu,pref"), new ScrollablePanel());
    pb.setDefaultDialogBorder();
    short row = 1;
    
    JButton donate = new JButton(mLocalizer.msg("donate","Open website with possible ways to donate."));
    donate.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Launch.openURL("http://www.tvbrowser.org/index.php?id=donations");
      }
    });

    pb.add(donate, cc.xyw(1,row++,7));
    row++;
    
    pb.addSeparator(mLocalizer.msg("timeSettings", "Time setting"), cc.xyw(1, row++, 7));
    pb.addLabel(mLocalizer.msg("preTime", "How many minutes to start earlier?"), cc.xy(2, ++row));
    // The stored value is clamped into 0..60 first, because SpinnerNumberModel throws
    // IllegalArgumentException when the initial value lies outside its bounds. For example, a
    // stored 90 becomes 60 and -5 becomes 0.
    pb.add(mPreStartTime = new JSpinner(new SpinnerNumberModel(Math.min(Math.max(
        WtvcgScheduler2Settings.getInstance().getDefaultProfile().getPreStartTime(), 0), 60), 0, 60, 1)), cc.xyw(4, row++, 3));

    pb.addLabel(mLocalizer.msg("additionalTime", "How many minutes to stop later?"), cc.xy(2, ++row));
    pb.add(mAdditionalEndTime = new JSpinner(new SpinnerNumberModel(Math.min(Math.max(
        WtvcgScheduler2Settings.getInstance().getDefaultProfile().getAdditionalEndTime(), 0), 60), 0, 60, 1)), cc.xyw(4, row++, 3));

    pb.addSeparator(mLocalizer.msg("nameFormat", "Name formating"), cc.xyw(1, ++row, 7));
    row += 2;

    pb.addLabel(mLocalizer.msg("taskName", "Task name"), cc.xy(2, row));
    pb.add(mTaskName = new JTextField(WtvcgScheduler2Settings.getInstance().getTaskName()), cc.xy(4, row++));
    pb.addLabel(mLocalizer.msg("fileName", "File name"), cc.xy(2, ++row));
    pb.add(mFileName = new JTextField(WtvcgScheduler2Settings.getInstance().getFileName()), cc.xy(4, row++));

    final JButton defaultTaskName = new JButton(Localizer.getLocalization("i18n_default"));
    // The button is enabled only while the task name differs from the default format, so it is
    // disabled when the field already holds the default.
    defaultTaskName.setEnabled(!mTaskName.getText().equals(WtvcgScheduler2Settings.DEFAULT_TASK_NAME_FORMAT));
    defaultTaskName.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mTaskName.setText(WtvcgScheduler2Settings.DEFAULT_TASK_NAME_FORMAT);
      }
    });

    // Moving the caret to position 0 on focus shows the start of a long format string rather than
    // its end.
    mTaskName.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        mTaskName.setCaretPosition(0);
      }

      public void focusLost(FocusEvent e) {
      }
    });

    // Caret updates follow every edit, including the default button's setText, so the button's
    // enabled state stays in step with the text.
    mTaskName.addCaretListener(new CaretListener() {
      public void caretUpdate(CaretEvent e) {
        defaultTaskName.setEnabled(!mTaskName.getText().equals(WtvcgScheduler2Settings.DEFAULT_TASK_NAME_FORMAT));
      }
    });

    // After the file-name row, row is 14, so row - 3 is 11 (the task-name row) and row - 1 below
    // is 13 (the file-name row).
    pb.add(defaultTaskName, cc.xy(6, row - 3));
    
    final JButton defaultFileName = new JButton(Localizer.getLocalization("i18n_default"));
    defaultFileName.setEnabled(!mFileName.getText().equals(WtvcgScheduler2Settings.DEFAULT_FILE_NAME_FORMAT));
    defaultFileName.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mFileName.setText(WtvcgScheduler2Settings.DEFAULT_FILE_NAME_FORMAT);
      }
    });

    mFileName.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        mFileName.setCaretPosition(0);
      }

      public void focusLost(FocusEvent e) {
      }
    });

    mFileName.addCaretListener(new CaretListener() {
      public void caretUpdate(CaretEvent e) {
        defaultFileName.setEnabled(!mFileName.getText().equals(WtvcgScheduler2Settings.DEFAULT_FILE_NAME_FORMAT));
      }
    });

    pb.add(defaultFileName, cc.xy(6, row - 1));

    pb.addLabel(mLocalizer.msg("maxFileNameLength", "Maximum length of file name"), cc.xy(2, ++row));
    // Clamped to 20..240 with step 5 for the same reason as the time spinners. For example, a
    // stored 10 opens as 20.
    pb.add(mMaxFileNameLength = new JSpinner(new SpinnerNumberModel(Math.min(Math.max(
        WtvcgScheduler2Settings.getInstance().getMaxFileNameLength(), 20), 240), 20, 240, 5)), cc.xyw(4, row, 3));
    row += 2;

    JButton help = new JButton(mLocalizer.msg("formatHelp", "Help for available inputs"));
    help.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The help dialog gets the last modal child of the main frame as its parent, so it appears
        // above any modal dialog that is open.
        Window w = UiUtilities.getLastModalChildOf(LanmeTo.getInstance().getSuperFrame());
        ParamHelpDialog programHelp = new ParamHelpDialog(w);
        programHelp.setVisible(true);
      }
    });
    
    pb.add(help, cc.xyw(4, row++, 3));
    
    pb.addSeparator(mLocalizer.msg("hdSettings", "HD settings for scheduling"), cc.xyw(1, ++row, 7));

    // Each radio button starts selected only if the stored HD type equals its constant. If the
    // stored type matches none of them, none is selected, and saveSettings then falls through to
    // HD_TYPE_HD_SIGN.
    mHDPreferSD = new JRadioButton(mLocalizer.msg("HDpreferSD", "Prefer SD channels"), WtvcgScheduler2Settings.getInstance().getPreferHdType() == WtvcgScheduler2Settings.HD_TYPE_PREFER_SD);
    mHDPreferHD = new JRadioButton(mLocalizer.msg("HDpreferHD", "Prefer HD channels"), WtvcgScheduler2Settings.getInstance().getPreferHdType() == WtvcgScheduler2Settings.HD_TYPE_PREFER_HD);
    mHDPreferHDsign = new JRadioButton(mLocalizer.msg("HDpreferHDsign", "Only prefer HD channel if program marked as HD"), WtvcgScheduler2Settings.getInstance().getPreferHdType() == WtvcgScheduler2Settings.HD_TYPE_HD_SIGN);

    ButtonGroup hd = new ButtonGroup();
    hd.add(mHDPreferSD);
    hd.add(mHDPreferHD);
    hd.add(mHDPreferHDsign);
    
    row += 2;
    pb.add(mHDPreferSD,cc.xyw(2,row++,6));
    pb.add(mHDPreferHD,cc.xyw(2,++row,6));
    row += 2;
    pb.add(mHDPreferHDsign,cc.xyw(2,row++,6));
    
    pb.addSeparator(mLocalizer.msg("misc", "Miscancellous settings"), cc.xyw(1, ++row, 7));
    row += 2;
    mSendNotAvailableToReminder = new JCheckBox(mLocalizer.msg("sendNotAvailableProgramsToReminder", "Send received programs on not available channels to Reminder of TV-Browser"),
        WtvcgScheduler2Settings.getInstance().isSendNotAvailableProgramToTvbReminder());
    
    pb.add(mSendNotAvailableToReminder,cc.xyw(2,row++,6));
    row++;
    
    // A value of -1 means the feature is off; the checkbox below is ticked for any other value.
    short includeDuration = WtvcgScheduler2Settings.getInstance().getIncludeDuration();
    
    mIncludeDurationActivated = new JCheckBox(mLocalizer.msg("includeDurationEnabledText", "Use additonal time of delayed program, if they end in the entered time range"),
        includeDuration != -1);
    
    pb.add(mIncludeDurationActivated,cc.xyw(2,row++,6));
    
    final JLabel includeDurationLabel = pb.addLabel(mLocalizer.msg("includeDurationLabel", "Time range to use (in minutes)"), cc.xy(2, ++row));
    // Since -1 cannot be a value of the 0..5 model, the spinner shows 0 when the feature is off.
    pb.add(mIncludeDuration = new JSpinner(new SpinnerNumberModel(includeDuration != -1 ? includeDuration : 0, 0, 5, 1)), cc.xyw(4, row, 3));
    
    // The listener reacts only to state changes, so the two lines after it set the initial enabled
    // state by hand.
    mIncludeDurationActivated.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        mIncludeDuration.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        includeDurationLabel.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
      }
    });
    
    mIncludeDuration.setEnabled(mIncludeDurationActivated.isSelected());
    includeDurationLabel.setEnabled(mIncludeDurationActivated.isSelected());
    
    row += 2;
    pb.addLabel(mLocalizer.msg("programSchedulingCount", "Number of additonal programs for selection"), cc.xy(2, row));
    // Clamped into 3..12 before the model is built, again to keep the initial value inside the
    // bounds.
    pb.add(mAdditionalProgramCount = new JSpinner(new SpinnerNumberModel(Math.min(Math.max(
        WtvcgScheduler2Settings.getInstance().getAdditionalProgramCount(), 3), 12), 3, 12, 1)), cc.xyw(4, row++, 3));
    pb.addLabel(mLocalizer.msg("qualities", "Qualities"), cc.xy(2, ++row)).setToolTipText(
        mLocalizer.msg("qualitiesHelp", "More than one quality have to be separated by a semicolon."));
    pb.add(mQualities = new JTextField(), cc.xy(4, row));

    JButton loadQualities = new JButton(mLocalizer.msg("loadQuality", "Load again"));
    // Reloads the quality list through the connector and joins it with ';'. The trailing separator
    // is removed, so ["HD","SD"] becomes "HD;SD" and an empty list becomes an empty field.
    loadQualities.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String[] qualities = WtvcgScheduler2Settings.loadQualities(LanmeTo.getInstance().getWinTVCapGUIConnector());

        StringBuffer qualityValue = new StringBuffer();

        for (String quality : qualities) {
          qualityValue.append(quality).append(";");
        }

        if (qualityValue.length() > 0) {
          qualityValue.delete(qualityValue.length() - 1, qualityValue.length());
        }

        mQualities.setText(qualityValue.toString());
        mQualities.setCaretPosition(0);
      }
    });

    pb.add(loadQualities, cc.xy(6, row));
    
    row += 2;

    pb.addLabel(mLocalizer.msg("additionalCLI", "Addtional command line parameter"), cc.xy(2, row)).setToolTipText(
        mLocalizer.msg("additionalCLIHelp", "<html>You can use the additional parameters<br>to change the values for the scheduling.<br><br><b>Examples:</b><br>/hiberate = hiberate is preselected<br>/reboot = reboot will automatically be set for the recording.<br><br>You also can add more than one parameter, simly separate them with a white space.</html>"));
    pb.add(mAdditionCli = new JTextField(WtvcgScheduler2Settings.getInstance().getDefaultProfile().getAdditionalCli()), cc.xy(4, row));
    mAdditionCli.setToolTipText(
        mLocalizer.msg("additionalCLIHelp", "<html>You can use the additional parameters<br>to change the values for the scheduling.<br><br><b>Examples:</b><br>/hiberate = hiberate is preselected<br>/reboot = reboot will automatically be set for the recording.<br><br>You also can add more than one parameter, simly separate them with a white space.</html>"));

    final JButton defaultAddCliName = new JButton(Localizer.getLocalization("i18n_default"));

    // The CLI default is an empty string, so its button is enabled only when the trimmed text is
    // not empty.
    defaultAddCliName.setEnabled(mAdditionCli.getText().trim().length() > 0);
    defaultAddCliName.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mAdditionCli.setText("");
      }
    });

    mAdditionCli.addCaretListener(new CaretListener() {
      public void caretUpdate(CaretEvent e) {
        defaultAddCliName.setEnabled(mAdditionCli.getText().trim().length() > 0);
      }
    });

    pb.add(defaultAddCliName, cc.xy(6, row));

    // The stored qualities are joined the same way as in the reload button. saveSettings splits on
    // ';', so "HD;SD" turns back into the two entries.
    String[] qualities = WtvcgScheduler2Settings.getInstance().getQualities();

    StringBuffer qual = new StringBuffer();

    for (String quality : qualities) {
      qual.append(quality).append(";");
    }

    if (qual.length() > 0) {
      qual.delete(qual.length() - 1, qual.length());
    }

    mQualities.setText(qual.toString());
    mQualities
        .setToolTipText(mLocalizer.msg("qualitiesHelp", "More than one quality have to be separated by a semicolon."));
    
    row += 2;
    
    pb.addSeparator(mLocalizer.msg("sendToTile","Send scheduled programs to:"), cc.xyw(1, row++, 7));
    
    // The targets must be loaded before handlePluginSelection below, which reads this field to
    // fill the label.
    mReceiveTargets = WtvcgScheduler2Settings.getInstance().getReceiveTargets();
    
    JPanel receivePanel = new JPanel(new FormLayout("default:grow,5dlu,pref","default"));
    
    final JLabel receiveLabel = new JLabel();
    handlePluginSelection(receiveLabel);
    
    JButton selectReceiveTargets = new JButton(mLocalizer.msg("choosePlugins", "Choose Plugins"));
    // The chooser is modal, so the code after setVisible runs once it closes. A null result leaves
    // the previous targets in place, and the label is refreshed either way. Exceptions are printed
    // and the panel stays as it was.
    selectReceiveTargets.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Open the dialog
        try {
          Window w = UiUtilities.getLastModalChildOf(LanmeTo.getInstance().getSuperFrame());
          PluginChooserDlg chooser = new PluginChooserDlg(w, mReceiveTargets, null, LanmeTo.getInstance());
          chooser.setLocationRelativeTo(w);
          chooser.setVisible(true);

          if (chooser.getReceiveTargets() != null) {
            mReceiveTargets = chooser.getReceiveTargets();
          }
          
          handlePluginSelection(receiveLabel);
        }catch (Exception ee) {
          ee.printStackTrace();
        }
      }
    });
    
    receivePanel.add(receiveLabel,cc.xy(1,1));
    receivePanel.add(selectReceiveTargets,cc.xy(3,1));
    
    pb.add(receivePanel, cc.xyw(2,++row,5));
    
    // The form is wrapped in a scroll pane. ScrollablePanel tracks only the viewport width, so the
    // form scrolls vertically and is never wider than the view.
    JScrollPane base = new JScrollPane(pb.getPanel());
    base.setBorder(null);
    base.getViewport().setBorder(null);
    
    setLayout(new FormLayout("fill:default:grow", "fill:default:grow"));
    add(base, cc.xy(1, 1));
  }  
  
  /**
   * Collects the distinct receive interfaces of the targets, because several targets can belong to
   * one plugin. It lists up to three names, or the first two plus a count once there are more than
   * three. For example, five plugins give "A, B (3 others...)" and three give "A, B, C". An empty
   * array shows the disabled "No Plugins choosen" text. A null array leaves the label unchanged.
   */
  private void handlePluginSelection(JLabel label) {
    ArrayList<ProgramReceiveIf> plugins = new ArrayList<ProgramReceiveIf>();
    if (mReceiveTargets != null) {
      for (int i=0; i<mReceiveTargets.length; i++) {
        if (!plugins.contains(mReceiveTargets[i].getReceifeIfForIdOfTarget()))
          plugins.add(mReceiveTargets[i].getReceifeIfForIdOfTarget());
      }
      
      ProgramReceiveIf[] clientPlugins = plugins.toArray(new ProgramReceiveIf[plugins.size()]);
      if (clientPlugins.length > 0) {
        label.setText(clientPlugins[0].toString());
        label.setEnabled(true);
      }else {
        label.setText(mLocalizer.msg("noPlugins", "No Plugins choosen"));
        label.setEnabled(false);
      }
      // The loop stops at index 2 when there are more than three plugins and at the array length
      // otherwise; index 0 is already set above.
      for (int i=1; i<(clientPlugins.length > 3 ? 2 : clientPlugins.length); i++) {
        label.setText(label.getText() + ", " + clientPlugins[i]);
      }

      if (clientPlugins.length > 3)
        label.setText(label.getText() + " (" + (clientPlugins.length - 2) + " " + mLocalizer.msg("otherPlugins", "others...") + ")");
    }
  }
  
  
  /**
   * Scroll steps are derived from the visible height whatever the orientation: a block step is 30%
   * of it and a unit step 10%. For example, a 400-pixel view moves 120 and 40 pixels.
   */
  private class ScrollablePanel extends JPanel implements Scrollable {
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      return (int) (visibleRect.height * 0.3);
    }

    public boolean getScrollableTracksViewportHeight() {
      return false;
    }

    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      return (int) (visibleRect.height * 0.1);
    }
  }
  
  /**
   * Copies every widget value into the settings singleton. Spinner values built with int arguments
   * come back as Integer and are narrowed to short. Nothing is written to the settings until this
   * method is called.
   */
  protected void saveSettings() {
    WtvcgScheduler2Settings.getInstance().setTaskName(mTaskName.getText());
    WtvcgScheduler2Settings.getInstance().setFileName(mFileName.getText());
    WtvcgScheduler2Settings.getInstance().setReceiveTargets(mReceiveTargets);
    WtvcgScheduler2Settings.getInstance().setSendNotAvailableProgramsToTvbReminder(mSendNotAvailableToReminder.isSelected());
   
    WtvcgScheduler2Settings.getInstance().setAdditionalProgramCount(((Integer) mAdditionalProgramCount.getValue()).shortValue());
    WtvcgScheduler2Settings.getInstance().setMaxFileNameLength(((Integer) mMaxFileNameLength.getValue()).shortValue());

    // Whitespace only at the ends is trimmed. Blank text stores an empty array; otherwise the text
    // is split on ';' without trimming each entry. So "HD;SD " gives ["HD","SD"], while "HD; SD"
    // keeps " SD" with its space.
    WtvcgScheduler2Settings.getInstance().setQualities(mQualities.getText().trim().length() > 0 ? mQualities.getText().trim().split(";") : new String[0]);
    
    // The order SD, then HD, then the HD-sign else branch also decides the saved type when no
    // button is selected.
    if (mHDPreferSD.isSelected()) {
      WtvcgScheduler2Settings.getInstance().setPreferHdType(WtvcgScheduler2Settings.HD_TYPE_PREFER_SD);
    }else if (mHDPreferHD.isSelected()) {
      WtvcgScheduler2Settings.getInstance().setPreferHdType(WtvcgScheduler2Settings.HD_TYPE_PREFER_HD);
    }else {
      WtvcgScheduler2Settings.getInstance().setPreferHdType(WtvcgScheduler2Settings.HD_TYPE_HD_SIGN);
    }
    
    // An unticked checkbox stores -1 whatever the spinner shows, which matches how the constructor
    // reads the value.
    if (mIncludeDurationActivated.isSelected()) 
      WtvcgScheduler2Settings.getInstance().setIncludeDuration(((Integer)mIncludeDuration.getValue()).shortValue());
    else
      WtvcgScheduler2Settings.getInstance().setIncludeDuration((short)-1);
   
    // The times and the CLI text belong to the default profile object, which is changed in place
    // instead of through a setter on the settings.
    SchedulingProfile defaultProfile = WtvcgScheduler2Settings.getInstance().getDefaultProfile();
    defaultProfile.setPreStartTime(((Integer) mPreStartTime.getValue()).shortValue());
    defaultProfile.setAdditionalEndTime(((Integer) mAdditionalEndTime.getValue()).shortValue());
    defaultProfile.setAdditionalCli(mAdditionCli.getText());
  }
}
