/*
 * Builds TV-Browser's settings page for the plugin as six tabs: remote server, basic settings,
 * channels, scheduling profiles, blocked programs and mark priority. Every panel is filled from
 * the current settings when createSettingsPanel runs, and edits stay in the widgets and list
 * models until saveSettings copies them back into WtvcgScheduler2Settings, RemoteSettings and the
 * plugin's blocked list and saves. saveSettings therefore needs createSettingsPanel to have run
 * first and does nothing otherwise. Profiles are edited one at a time: selecting another profile
 * writes the fields into the previous one before the next is loaded.
 */
package lanmeto.settings;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import devplugin.ProgramFilter;
import devplugin.SettingsTab;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import util.ui.Localizer;

import lanmeto.LanmeTo;
import lanmeto.utils.WtvcgScheduler2BlockedProgram;
import lanmeto.utils.WtvcgScheduler2BlockedProgramsList;

/**
 * The settings tab of the plugin. Tab 1 is the basic settings panel and tab 2 the channel
 * settings panel, the callers open those by index.
 */
public class WtvcgScheduler2SettingsTab implements SettingsTab {
  private static final Localizer mLocalizer = Localizer.getLocalizerFor(WtvcgScheduler2SettingsTab.class);

  /** The tab shown when the panel is created next, reset to 0 afterwards. */
  public static int mSelectedIndex = 0;

  /**
   * Set only by createSettingsPanel; a null mBasicPanel tells saveSettings that the page was never
   * built.
   */
  private BasicSettingsPanel mBasicPanel;
  private ChannelSettingsPanel mChannelPanel;

  private JCheckBox mRemoteScheduling, mWakeUp;
  private JTextField mServerName, mMacAddress;
  private JSpinner mPort;

  /**
   * The profiles being edited, written back as a whole on save in list order.
   */
  private DefaultListModel<SchedulingProfile> mProfiles;
  private JList<SchedulingProfile> mProfileList;
  /**
   * The profile shown in the fields, null when none is selected; storeProfile writes only into
   * this one.
   */
  private SchedulingProfile mCurrentProfile;
  private JComboBox<ProgramFilter> mProfileFilter;
  private JSpinner mProfilePreStart, mProfileAfterEnd, mProfilePriority;
  private JComboBox<String> mProfileQuality;
  private JTextField mProfileCli;

  private DefaultListModel<WtvcgScheduler2BlockedProgram> mBlocked;
  /**
   * Holds the no-filter text as well as ProgramFilter objects, hence Object as its element type.
   */
  private JComboBox<Object> mBlockedFilter;

  private JComboBox<String> mMarkPriority;

  public JPanel createSettingsPanel() {
    JTabbedPane tabs = new JTabbedPane();

    tabs.addTab(mLocalizer.msg("remote", "Remote scheduling"), createRemotePanel());
    tabs.addTab(mLocalizer.msg("basic", "Basic settings"), mBasicPanel = new BasicSettingsPanel());
    tabs.addTab(mLocalizer.msg("channels", "Channels"), mChannelPanel = new ChannelSettingsPanel());
    tabs.addTab(mLocalizer.msg("profiles", "Scheduling profiles"), createProfilesPanel());
    tabs.addTab(mLocalizer.msg("blocked", "Blocked programs"), createBlockedPanel());
    tabs.addTab(mLocalizer.msg("markPriority", "Mark priority"), createMarkPriorityPanel());

    // An index outside the tabs is ignored and the first tab is shown.
    if (mSelectedIndex >= 0 && mSelectedIndex < tabs.getTabCount()) {
      tabs.setSelectedIndex(mSelectedIndex);
    }

    // Reset so that a later opening without a request starts at the first tab again.
    mSelectedIndex = 0;

    JPanel panel = new JPanel(new FormLayout("fill:default:grow", "fill:default:grow"));
    panel.add(tabs, new CellConstraints().xy(1, 1));

    return panel;
  }

  private JPanel createRemotePanel() {
    RemoteSettings remote = LanmeTo.getInstance().getRemoteSettings();
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(new FormLayout("5dlu,default,5dlu,default:grow,5dlu",
        "pref,5dlu,pref,2dlu,pref,2dlu,pref,5dlu,pref"));
    pb.setDefaultDialogBorder();

    pb.add(mRemoteScheduling = new JCheckBox(mLocalizer.msg("remoteScheduling", "Remote scheduling"),
        remote.isRemoteScheduling()), cc.xyw(1, 1, 5));
    pb.addLabel(mLocalizer.msg("serverName", "Server name"), cc.xy(2, 3));
    pb.add(mServerName = new JTextField(remote.getServerName()), cc.xy(4, 3));
    pb.addLabel(mLocalizer.msg("port", "Port"), cc.xy(2, 5));
    // SpinnerNumberModel rejects a start value outside its bounds, so the stored port is clamped
    // first: 0 shows as 1 and 70000 as 65535.
    pb.add(mPort = new JSpinner(new SpinnerNumberModel(Math.min(Math.max(remote.getNetworkPort(), 1), 65535), 1, 65535, 1)), cc.xy(4, 5));
    // The # pattern keeps the editor from showing a grouping separator, as in 9,999.
    mPort.setEditor(new JSpinner.NumberEditor(mPort, "#"));
    pb.addLabel(mLocalizer.msg("macAddress", "MAC address"), cc.xy(2, 7));
    pb.add(mMacAddress = new JTextField(remote.getMacAddress()), cc.xy(4, 7));
    pb.add(mWakeUp = new JCheckBox(mLocalizer.msg("wakeUp", "Wake up if not available"),
        remote.wakeUpIfNotAvailable()), cc.xyw(2, 9, 3));

    return pb.getPanel();
  }

  private JPanel createProfilesPanel() {
    final WtvcgScheduler2Settings settings = WtvcgScheduler2Settings.getInstance();
    final ProgramFilter[] filters = LanmeTo.getPluginManager().getFilterManager().getAvailableFilters();
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(new FormLayout("5dlu,default,5dlu,default:grow,5dlu",
        "fill:60dlu:grow,3dlu,pref,10dlu,pref,2dlu,pref,2dlu,pref,2dlu,pref,2dlu,pref,2dlu,pref"));
    pb.setDefaultDialogBorder();

    // The list edits copies, so a cancelled dialog leaves the stored profiles unchanged. A profile
    // whose filter was not found is kept itself, a copy would lose the filter's name.
    mProfiles = new DefaultListModel<SchedulingProfile>();

    for (SchedulingProfile p : settings.getSchedulingProfiles()) {
      mProfiles.addElement(p.getFilter() == null ? p : new SchedulingProfile(p.getFilter(), p.getPreStartTime(),
          p.getAdditionalEndTime(), p.getQuality(), p.getAdditionalCli(), p.getPriority()));
    }

    mProfileList = new JList<SchedulingProfile>(mProfiles);
    mProfileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mProfileList.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList<?> list, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {
        SchedulingProfile p = (SchedulingProfile) value;
        // A profile whose filter is null shows as No filter, the same text the default profile
        // gets.
        String name = p.getFilter() != null ? p.getFilter().getName() : mLocalizer.msg("noFilter", "No filter");

        return super.getListCellRendererComponent(list, name + " (" + p.getQuality() + ")", index, isSelected, cellHasFocus);
      }
    });
    pb.add(new JScrollPane(mProfileList), cc.xyw(2, 1, 3));

    JButton add = new JButton(mLocalizer.msg("add", "Add"));
    add.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A new profile takes the default profile's times, command line and priority, the first
        // filter and the first quality, or null and an empty quality when there are none.
        SchedulingProfile def = settings.getDefaultProfile();
        String[] qualities = settings.getQualities();

        mProfiles.addElement(new SchedulingProfile(filters.length > 0 ? filters[0] : null, def.getPreStartTime(),
            def.getAdditionalEndTime(), qualities.length > 0 ? qualities[0] : "", def.getAdditionalCli(), def.getPriority()));
        // Selecting it fires the selection listener, which stores the profile shown before and
        // loads the new one.
        mProfileList.setSelectedIndex(mProfiles.size() - 1);
      }
    });

    final JButton remove = new JButton(mLocalizer.msg("remove", "Remove"));
    remove.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int index = mProfileList.getSelectedIndex();

        if (index >= 0) {
          // Cleared first so the selection change does not store into the removed profile.
          mCurrentProfile = null;
          mProfiles.remove(index);
        }
      }
    });

    JPanel buttons = new JPanel(new FormLayout("default,3dlu,default", "pref"));
    buttons.add(add, cc.xy(1, 1));
    buttons.add(remove, cc.xy(3, 1));
    pb.add(buttons, cc.xyw(2, 3, 3));

    pb.addLabel(mLocalizer.msg("filter", "Filter"), cc.xy(2, 5));
    // The box lists only real filters, so a profile cannot be set to no filter here.
    pb.add(mProfileFilter = new JComboBox<ProgramFilter>(filters), cc.xy(4, 5));
    pb.addLabel(mLocalizer.msg("preTime", "How many minutes to start earlier?"), cc.xy(2, 7));
    // Minutes range 0 to 60 and priority 0 to 10; loadProfile clamps stored values into these
    // ranges.
    pb.add(mProfilePreStart = new JSpinner(new SpinnerNumberModel(0, 0, 60, 1)), cc.xy(4, 7));
    pb.addLabel(mLocalizer.msg("additionalTime", "How many minutes to stop later?"), cc.xy(2, 9));
    pb.add(mProfileAfterEnd = new JSpinner(new SpinnerNumberModel(0, 0, 60, 1)), cc.xy(4, 9));
    pb.addLabel(mLocalizer.msg("quality", "Quality"), cc.xy(2, 11));
    pb.add(mProfileQuality = new JComboBox<String>(settings.getQualities()), cc.xy(4, 11));
    pb.addLabel(mLocalizer.msg("additionalCLI", "Addtional command line parameter"), cc.xy(2, 13));
    pb.add(mProfileCli = new JTextField(), cc.xy(4, 13));
    pb.addLabel(mLocalizer.msg("priority", "Priority"), cc.xy(2, 15));
    pb.add(mProfilePriority = new JSpinner(new SpinnerNumberModel(5, 0, 10, 1)), cc.xy(4, 15));

    mProfileList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Acts once per finished selection change; storing must come before loading, or the edits
        // of the profile shown before would be lost.
        if (!e.getValueIsAdjusting()) {
          storeProfile();
          loadProfile(mProfileList.getSelectedValue());
          // Remove is enabled only while a profile is shown.
          remove.setEnabled(mCurrentProfile != null);
        }
      }
    });

    // Starts with nothing selected and the fields disabled.
    loadProfile(null);
    remove.setEnabled(false);

    return pb.getPanel();
  }

  /**
   * Shows the given profile in the fields, or disables them for null.
   */
  private void loadProfile(SchedulingProfile profile) {
    mCurrentProfile = profile;

    mProfileFilter.setEnabled(profile != null);
    mProfilePreStart.setEnabled(profile != null);
    mProfileAfterEnd.setEnabled(profile != null);
    mProfileQuality.setEnabled(profile != null);
    mProfileCli.setEnabled(profile != null);
    mProfilePriority.setEnabled(profile != null);

    if (profile != null) {
      // Filters are matched by name, the filter manager may hand out new objects.
      mProfileFilter.setSelectedIndex(-1);

      for (int i = 0; i < mProfileFilter.getItemCount(); i++) {
        if (profile.getFilter() != null && mProfileFilter.getItemAt(i).getName().equals(profile.getFilter().getName())) {
          mProfileFilter.setSelectedIndex(i);
          break;
        }
      }

      // Clamped to the spinner ranges: a stored 90 shows as 60 and -5 as 0, and is saved that way
      // if the profile is stored.
      mProfilePreStart.setValue(Math.min(Math.max((int) profile.getPreStartTime(), 0), 60));
      mProfileAfterEnd.setValue(Math.min(Math.max((int) profile.getAdditionalEndTime(), 0), 60));
      mProfileQuality.setSelectedItem(profile.getQuality());
      mProfileCli.setText(profile.getAdditionalCli());
      mProfilePriority.setValue(Math.min(Math.max((int) profile.getPriority(), 0), 10));
    }
  }

  /**
   * Writes the fields back into the shown profile.
   */
  private void storeProfile() {
    if (mCurrentProfile != null) {
      // An empty selection leaves the profile's filter unchanged, keeping a filter that is not in
      // the box.
      if (mProfileFilter.getSelectedItem() != null) {
        mCurrentProfile.setFilter((ProgramFilter) mProfileFilter.getSelectedItem());
      }

      mCurrentProfile.setPreStartTime(((Integer) mProfilePreStart.getValue()).shortValue());
      mCurrentProfile.setAdditionalEndTime(((Integer) mProfileAfterEnd.getValue()).shortValue());

      // The box is empty when no quality exists; the stored quality is kept then.
      if (mProfileQuality.getSelectedItem() != null) {
        mCurrentProfile.setQuality((String) mProfileQuality.getSelectedItem());
      }

      mCurrentProfile.setAdditionalCli(mProfileCli.getText());
      mCurrentProfile.setPriority(((Integer) mProfilePriority.getValue()).shortValue());
      // Repainted so the list text, built from filter and quality, shows the change.
      mProfileList.repaint();
    }
  }

  private JPanel createBlockedPanel() {
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(new FormLayout("5dlu,default,5dlu,default:grow,5dlu",
        "fill:60dlu:grow,3dlu,pref,10dlu,pref"));
    pb.setDefaultDialogBorder();

    mBlocked = new DefaultListModel<WtvcgScheduler2BlockedProgram>();

    // Removals change only this model; the plugin's list is replaced from it in saveSettings.
    for (WtvcgScheduler2BlockedProgram p : LanmeTo.getInstance().getBlockedPrograms()) {
      mBlocked.addElement(p);
    }

    final JList<WtvcgScheduler2BlockedProgram> list = new JList<WtvcgScheduler2BlockedProgram>(mBlocked);
    pb.add(new JScrollPane(list), cc.xyw(2, 1, 3));

    JButton remove = new JButton(mLocalizer.msg("remove", "Remove"));
    remove.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int[] indices = list.getSelectedIndices();

        // Backwards, so removing does not shift the indices still to remove.
        for (int i = indices.length - 1; i >= 0; i--) {
          mBlocked.remove(indices[i]);
        }
      }
    });
    pb.add(remove, cc.xy(2, 3));

    // The first entry is the plain "no filter" text, the others are the filters.
    mBlockedFilter = new JComboBox<Object>();
    // Being added first, the no-filter text stays selected unless a filter's name equals the
    // stored blocked-programs filter name.
    mBlockedFilter.addItem(mLocalizer.msg("noFilter", "No filter"));

    for (ProgramFilter filter : LanmeTo.getPluginManager().getFilterManager().getAvailableFilters()) {
      mBlockedFilter.addItem(filter);

      if (filter.getName().equals(LanmeTo.getInstance().getBlockedProgramsFilterName())) {
        mBlockedFilter.setSelectedItem(filter);
      }
    }

    pb.addLabel(mLocalizer.msg("blockedFilter", "Block programs of filter"), cc.xy(2, 5));
    pb.add(mBlockedFilter, cc.xy(4, 5));

    return pb.getPanel();
  }

  private JPanel createMarkPriorityPanel() {
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(new FormLayout("5dlu,default,5dlu,default:grow,5dlu", "pref"));
    pb.setDefaultDialogBorder();

    // Index i stands for the host's mark priority i - 1, from -1 (no mark) to 4 (highest).
    mMarkPriority = new JComboBox<String>(new String[] {
        mLocalizer.msg("markPriority.none", "None"),
        mLocalizer.msg("markPriority.min", "Minimum"),
        mLocalizer.msg("markPriority.lowerMedium", "Lower medium"),
        mLocalizer.msg("markPriority.medium", "Medium"),
        mLocalizer.msg("markPriority.higherMedium", "Higher medium"),
        mLocalizer.msg("markPriority.max", "Maximum")});
    // Clamped so an out-of-range stored value still selects an entry: 2 selects index 3, Medium,
    // and 9 selects Maximum.
    mMarkPriority.setSelectedIndex(Math.min(Math.max(WtvcgScheduler2Settings.getInstance().getMarkPriority() + 1, 0), 5));

    pb.addLabel(mLocalizer.msg("markPriorityLabel", "Mark priority"), cc.xy(2, 1));
    pb.add(mMarkPriority, cc.xy(4, 1));

    return pb.getPanel();
  }

  public void saveSettings() {
    // Nothing was shown, so nothing is taken over.
    if (mBasicPanel == null) {
      return;
    }

    WtvcgScheduler2Settings settings = WtvcgScheduler2Settings.getInstance();

    mBasicPanel.saveSettings();
    mChannelPanel.saveSettings();

    // setQualities drops all profiles when no quality is left, so they are not set again then.
    storeProfile();

    if (settings.getQualities().length > 0) {
      SchedulingProfile[] profiles = new SchedulingProfile[mProfiles.size()];
      // copyInto fills the array in list order, so the order shown becomes the stored order.
      mProfiles.copyInto(profiles);
      settings.setSchedulingProfiles(profiles);
    }

    // A fresh list replaces the plugin's one, so entries removed in the tab are dropped.
    WtvcgScheduler2BlockedProgramsList blocked = new WtvcgScheduler2BlockedProgramsList();

    for (int i = 0; i < mBlocked.size(); i++) {
      blocked.add(mBlocked.get(i));
    }

    LanmeTo.getInstance().setBlockedPrograms(blocked);
    // Choosing the no-filter text stores null as the blocked-programs filter.
    LanmeTo.getInstance().setBlockedProgramsFilter(mBlockedFilter.getSelectedItem() instanceof ProgramFilter ?
        (ProgramFilter) mBlockedFilter.getSelectedItem() : null);

    // Turns the index back into a mark priority: None gives -1 and Maximum gives 4.
    settings.setMarkPriority(mMarkPriority.getSelectedIndex() - 1);
    settings.saveSettings();

    // The connector reads the settings file of its mode, so it is switched only after the file
    // was written.
    RemoteSettings remote = LanmeTo.getInstance().getRemoteSettings();
    // Surrounding blanks are trimmed, so " host " and "host" compare equal and cause no reload.
    String serverName = mServerName.getText().trim();
    int port = ((Integer) mPort.getValue()).intValue();
    // Only mode, server and port count as changes; a new MAC address or wake-up flag is taken over
    // without reloading the connector.
    boolean changed = remote.isRemoteScheduling() != mRemoteScheduling.isSelected()
        || !serverName.equals(remote.getServerName()) || port != remote.getNetworkPort();

    remote.setIsRemoteScheduling(mRemoteScheduling.isSelected());
    remote.setServerName(serverName);
    remote.setNetworkPort(port);
    remote.setMacAddress(mMacAddress.getText().trim());
    remote.setWakeUpIfNotAvailable(mWakeUp.isSelected());

    if (changed) {
      LanmeTo.getInstance().reloadConnector();
    }
  }

  public Icon getIcon() {
    return LanmeTo.getInstance().createImageIcon("apps", "xine", 16);
  }

  public String getTitle() {
    return LanmeTo.getPluginName();
  }
}
