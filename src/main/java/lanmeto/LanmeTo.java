/*
 * Schedules recordings in an external recording application for programs of the host program
 * guide, through a connector object that turns command lists into tasks and returns an exit value
 * and output text. Context menu actions and the two receive targets feed the scheduling methods,
 * most of which run on their own threads and end in scheduleRecording; that method merges
 * overlapping tasks, builds the command list and, on success, adds a ScheduledProgram to
 * mProgramList. Programs whose duration is not yet known become delayed programs, which
 * handleTvDataUpdateFinished retries. Programs sent for automatic scheduling are gathered as
 * pending schedulings, which a watcher thread schedules after a quiet period. Blocked programs,
 * the blocking filter name, programs on unavailable channels and the remote settings go through a
 * versioned stream in writeData and readData, and updateTree rebuilds the plugin tree from these
 * lists after changes.
 */
package lanmeto;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import devplugin.ActionMenu;
import devplugin.Channel;
import devplugin.ContextMenuAction;
import devplugin.ContextMenuSeparatorAction;
import devplugin.Date;
import devplugin.NodeFormatter;
import devplugin.Plugin;
import devplugin.PluginInfo;
import devplugin.PluginTreeNode;
import devplugin.PluginsProgramFilter;
import devplugin.Program;
import devplugin.ProgramFilter;
import devplugin.ProgramInfoHelper;
import devplugin.ProgramItem;
import devplugin.ProgramReceiveTarget;
import devplugin.SettingsTab;
import devplugin.Version;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import util.browserlauncher.Launch;
import util.io.IOUtilities;
import util.misc.OperatingSystem;
import util.paramhandler.ParamParser;
import util.ui.Localizer;
import util.ui.ProgramList;
import util.ui.UiUtilities;

import lanmeto.settings.RemoteSettings;
import lanmeto.settings.SchedulingProfile;
import lanmeto.settings.WtvcgChannel;
import lanmeto.settings.WtvcgScheduler2Settings;
import lanmeto.settings.WtvcgScheduler2SettingsTab;
import lanmeto.utils.ProgramDurationException;
import lanmeto.utils.WtvcgScheduler2BlockedProgram;
import lanmeto.utils.WtvcgScheduler2BlockedProgramsList;
import lanmeto.utils.WtvcgScheduler2ProgramTableDialog;
import lanmeto.utils.WtvcgScheduler2TimePanel;
import lanmeto.utils.WtvcgSchedulerDelayedProgram;
import lanmeto.utils.WtvcgSchedulerDelayedProgramList;

/**
 * The constructor stores each new instance in the static mInstance, so the static name helpers and
 * getInstance always refer to the most recently constructed plugin and need one to exist before
 * they run.
 */
public class LanmeTo extends Plugin {
  public static final Localizer mLocalizer = Localizer.getLocalizerFor(LanmeTo.class);
  public static final Logger mLog = Logger.getLogger(LanmeTo.class.getName());
  
  /**
   * The four version constants are combined only in getVersion, which reports them as one Version
   * value, here 0.97.0 marked as stable.
   */
  private static final short MAJOR_VERSION = 0;
  private static final short MINOR_VERSION = 97;
  private static final short SUB_MINOR_VERSION = 0;
  private static final boolean STABLE_VERSION = true;
  
  /**
   * Scheduled tasks known to the plugin. The connector's data file replaces the whole list in
   * readProgramsFromDataFile, a successful scheduleRecording appends an entry, and deleteProgram
   * removes one.
   */
  private ArrayList<ScheduledProgram> mProgramList;
  /**
   * Created once on first use and then handed to the connector each time the data file is read, so
   * the connector fills this same list rather than a fresh one.
   */
  private ArrayList<ScheduledProgram> mInvalidButNotOutdatedProgramsList;
  /**
   * Programs the user excluded from automatic scheduling. readData adds only entries that are not
   * outdated, and setBlockedPrograms can swap in a different list object.
   */
  private WtvcgScheduler2BlockedProgramsList mBlockedProgramList = new WtvcgScheduler2BlockedProgramsList();
  /**
   * Set by the constructor and read by getInstance and by the static helpers that need the
   * connector.
   */
  private static LanmeTo mInstance;
  private Thread mTasklistThread;
  /**
   * Stays false until handleTvBrowserStartFinished runs. Until then a data update only sets
   * mHasToDoPendingUpdate, and that pending update is replayed once start-up has finished.
   */
  private boolean mIsAllowedToUpdateData;
  private boolean mHasToDoPendingUpdate;
  
  /**
   * mShowInfoMsg comes from the settings' availability check, mShowInfoMsg2 is set when channels
   * had to be loaded again, and mWaitForShowingInfoMsg holds back the start-up dialog thread until
   * it is cleared.
   */
  private boolean mIsNeededWinTVCap_GUIVersion, mShowInfoMsg, mShowInfoMsg2, mWaitForShowingInfoMsg;
  /**
   * Created in onActivation. Besides holding the programs waiting for a known duration, it serves
   * as the lock for reading and retrying them.
   */
  private WtvcgSchedulerDelayedProgramList mDelayedPrograms;
  
  private Icon mMarkIcon, mContinuedMarkIcon, mTimeScheduleIcon, mBlockIcon, mQuickScheduleIcon;
  
  /**
   * The two plugin targets are built on first request. The host reminder target is looked up once
   * in onActivation and receives programs on unavailable channels when the settings allow it.
   */
  private ProgramReceiveTarget mScheduleTarget, mReminderTarget, mTvbReminderTarget;
  
  private Thread mSettingsLoadingThread;
  /**
   * Runs the live TV and instant recording question dialogs for the reminder target, so each batch
   * is handled off the caller's thread.
   */
  private ThreadPoolExecutor mReminderExecuter;
  
  /**
   * Programs whose channel position is "-5" when they come in for automatic scheduling. They are
   * stored by unique ID, dropped on load if expired or no longer found, and shown under the Not
   * available tree node.
   */
  private ArrayList<Program> mNotAvailableChannelPrograms = new ArrayList<Program>(0);
  private long mStartTime;
  
  /**
   * The filter is found by name in handleTvBrowserStartFinished. Only the name is written to the
   * stream, and an unmatched name leaves the filter unset, so no program is blocked by filter.
   */
  private ProgramFilter mBlockedProgramsFilter;  
  private String mBlockedProgramsFilterName;
  
  private PluginInfo mInfo;
  
  /**
   * State shared between receivePrograms, checkAndAddPendingScheduling and the pending thread. The
   * timeout counts milliseconds of quiet time still to wait, and the flags and the two thread
   * fields make the pending thread wait for dialogs, updates and deletions.
   */
  private ArrayList<PendingScheduling> mPendingSchedulings;
  private int mPendingTimeout;
  private Thread mPendingThread;
  private Thread mUpdateHandleThread;
  private Thread mDeleteThread;
  private boolean mBlockPendingScheduling;
  private boolean mIsDeleteDialogShown;
  private boolean mHasToShowDonationInfo;
  
  
  /**
   * Chosen by loadConnector from the operating system and the remote flag. Every task command,
   * data file read and live TV start goes through this object.
   */
  private WinTVCapGUIConnector mConnector;
  private RemoteSettings mRemoteSettings;
  
  /**
   * Create the lanmeto plugin
   */
  public LanmeTo() {
    // The instance is published first, so that getInstance already works for code that runs while
    // the plugin is still being built.
    mInstance = this;
    mIsDeleteDialogShown = false;
    mBlockPendingScheduling = false;
    // The default remote settings make loadConnector pick the local connector on Windows and
    // Linux. readData later replaces them with the stored settings and loads the connector again.
    mRemoteSettings = new RemoteSettings();
    mConnector = null;
    
    loadConnector();
    
    mProgramList = new ArrayList<ScheduledProgram>(0);
    mIsAllowedToUpdateData = false;
    mHasToDoPendingUpdate = false;
    mShowInfoMsg = false;
    mWaitForShowingInfoMsg = false;
    
    // Twice the processor count sets the pool's core size, for example 4 processors give 8 core
    // threads and a maximum of max(8, 10) = 10. Because the LinkedBlockingQueue has no bound,
    // extra reminder jobs wait in the queue rather than starting threads above the core size.
    int cores = Runtime.getRuntime().availableProcessors() * 2;
    
    mReminderExecuter = new ThreadPoolExecutor(cores,Math.max(cores, 10), 100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    mBlockedProgramsFilterName = "";
    
    // When the connector finds no settings file, the settings are read here with an empty import
    // list. Otherwise the same step happens at the end of readData.
    if(!mConnector.settingsFileExists()) {
      readSettings(new ArrayList<Program>(0));
    }
    
  }
  
  @Override
  public void onActivation() {
    // The start time is kept so that writeData can add this session's usage time to the settings.
    // The host reminder plugin's first receive target is taken as the place to forward programs on
    // unavailable channels.
    mHasToShowDonationInfo = WtvcgScheduler2Settings.getInstance().hasToShowDonationInfo();
    
    mStartTime = System.currentTimeMillis();
    mTvbReminderTarget = getPluginManager().getReceiceIfForId("reminderplugin.ReminderPlugin").getProgramReceiveTargets()[0];
    mDelayedPrograms = new WtvcgSchedulerDelayedProgramList();
  }
  
  
  /**
   * Gets the version of this plugin.
   * 
   * @return The version of this plugin.
   */
  public static Version getVersion() {
    return new Version(MAJOR_VERSION, MINOR_VERSION, SUB_MINOR_VERSION, STABLE_VERSION);
  }


  /**
   * Gets the information about this plugin.
   * 
   * @return Information about this plugin.
   */
  public PluginInfo getInfo() {
    // Built lazily and cached, so every later call returns the same PluginInfo.
    if(mInfo == null) {
      mInfo = new PluginInfo(LanmeTo.class, getPluginName(), mLocalizer.msg("pluginInfo",
              "Scheduler for WinTVCap_GUI/SimplePVR"), "Alex Sample", "GPL");
    }
    
    return mInfo;
  }
  
  /**
   * Windows, or any remote connector, reports the first application name; other systems report the
   * second. Both this method and getPluginName need getInstance to be non-null.
   */
  public static String getRecordingAppName() {
    if (OperatingSystem.isWindows() || getInstance().mConnector.isRemoteConnector()) {
      return "WinTVCap_GUI";
    }
    
    return "SimplePVR";
  }
  
  public static String getPluginName() {
    if (OperatingSystem.isWindows() || getInstance().mConnector.isRemoteConnector()) {
      return mLocalizer.msg("windows.name", "WinTVCap_GUI Scheduler2");
    }
    
    return mLocalizer.msg("linux.name", "SimplePVR Scheduler");
  }

  
  public static LanmeTo getInstance() {
    return mInstance;
  }

  
  /**
   * Runs once the host has finished starting. It allows data updates, shows the setup and channel
   * messages when needed, replays a deferred data update, finds the blocking filter by its stored
   * name and may show the donation prompt.
   */
  public void handleTvBrowserStartFinished() {
    mIsAllowedToUpdateData = true;
    
    // Dialogs are needed when a channel message is pending, the needed application version is
    // missing, or the connector has no properties loaded. Otherwise nothing is scheduled on the
    // event thread.
    if(mShowInfoMsg || mShowInfoMsg2 || !mIsNeededWinTVCap_GUIVersion || !mConnector.isPropertiesLoaded()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // The dialogs run on a separate thread started from the event queue, so the wait loop
          // below can sleep without blocking the user interface while another dialog is pending.
          new Thread("LanmeTo wait for info showing") {
            public void run() {
              // Polls every 200 ms until resetWaitForShowingInfoMsg or
              // setWaitForShowingInfoMsg(false) clears the flag.
              while(mWaitForShowingInfoMsg) {
                try {sleep(200);}catch(Exception e) {/*ignore*/}                
              }
              
              // The setup warning is skipped in remote scheduling mode, because then the local
              // application is not needed.
              if((!mIsNeededWinTVCap_GUIVersion || !mConnector.isPropertiesLoaded()) && !mRemoteSettings.isRemoteScheduling()) {
                // With the right version but no loaded properties the text asks to set up the
                // application. Otherwise it asks to install the newest version.
                JOptionPane pane = new JOptionPane(mIsNeededWinTVCap_GUIVersion ? 
                    mLocalizer.msg("noWinTVCapGUISetup", "Please setup {0} first!", getRecordingAppName()) :
                    mLocalizer.msg("falseWinTVCapGUIVersion", "Please install and setup the newest {0} version first!", getRecordingAppName()),JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
                
                String[] options = {mLocalizer.msg("remote.cancelOption","Cancel"),mLocalizer.msg("remote.activateOption","Activate Remote-Scheduling")};
                pane.setOptions(options);
                
                JDialog d = pane.createDialog(UiUtilities.getLastModalChildOf(getParentFrame()), getPluginName());
                d.setModal(true);
                d.setVisible(true);
                
                // getValue is null when the dialog is closed through its window, which counts as
                // cancel. Only the second option, which activates remote scheduling, opens the
                // plugin settings.
                if(pane.getValue() != null && pane.getValue().equals(options[1])) {
                  getPluginManager().showSettings(getInstance());
                }
              }
              
              // When both flags are set, the text for mShowInfoMsg wins. The after-update text is
              // used only when channels were reloaded without the first flag.
              if(mShowInfoMsg || mShowInfoMsg2) {
                JOptionPane pane = new JOptionPane();
                pane.setMessage(mShowInfoMsg ?
                    mLocalizer.msg("channelGuess",
                            "It was tried to associate the TV-Browser channels with the {0} channels.\nThis didn't work always correct, so please open the {1} settings\nand check the assigned channels.",
                            getRecordingAppName(), getPluginName()) :
                    mLocalizer.msg("channelGuessAfterUpdate",
                            "Channels were changed so the channels were load again.\n\nIt was tried to associate the TV-Browser channels with the {0} channels.\nThis didn't work always correct, so please open the {1} settings\nand check the assigned channels.",
                            getRecordingAppName(), getPluginName()));
                pane.setOptionType(JOptionPane.YES_NO_OPTION);
                pane.setMessageType(JOptionPane.QUESTION_MESSAGE);
                
                String okMsg = mLocalizer.msg("openChannelSettingsNow","Open channel settings now");
                pane.setOptions(new String[]{okMsg,Localizer.getLocalization("i18n_close")});
  
                JDialog d = pane.createDialog(UiUtilities.getLastModalChildOf(getParentFrame()), getInfo().getName());
                d.setModal(true);
                d.setVisible(true);
                
                if(pane.getValue() != null && pane.getValue().equals(okMsg)) {
                  // Preselects settings tab index 2, the same tab the Setup channels menu action
                  // opens, before the settings dialog is shown.
                  WtvcgScheduler2SettingsTab.mSelectedIndex = 2;
                  getPluginManager().showSettings(getInstance());
                }
              }
            }
          }.start();
        }
      });
    }

    // A data update that arrived before start-up finished is handled now, with
    // mIsAllowedToUpdateData already true so it is not deferred again.
    if(mHasToDoPendingUpdate) {
      handleTvDataUpdateFinished();
    }
    
    // initialize filter
    ProgramFilter[] filters = getPluginManager().getFilterManager().getAvailableFilters();
    
    // The first available filter whose name equals the stored name becomes the blocking filter. If
    // none matches, the field keeps its current value.
    for (ProgramFilter filter : filters) {
      if(filter.getName().equals(mBlockedProgramsFilterName)) {
        mBlockedProgramsFilter = filter;
        break;
      }
    }
    
    // Shown only when the settings ask for it. Yes opens the donation web page in the system
    // browser.
    if(mHasToShowDonationInfo) {
      JEditorPane link = UiUtilities.createHtmlHelpTextArea(
          mLocalizer.msg("donateText", "<p>If you like WinTVCap_GUI/SimplePVR and the plugin for TV-Browser,<br>" +
          "please support the development with a donation.</p>" +
          "<p>To donate please look at the donation page of TV-Browser: " +
          "<a href=\"http://www.tvbrowser.org/index.php?id=donations\">TV-Browser Donations</a></p>" +
          "<p>Do you want to open the donation site now?</p>"));
      
      if(JOptionPane.showConfirmDialog(UiUtilities.getLastModalChildOf(getParentFrame()), link, "WinTVCap_GUI/SimplePVR Scheduler", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
        Launch.openURL("http://www.tvbrowser.org/index.php?id=donations");
      }
    }
    
  }
  

  /**
   * Reads the stream written by writeData: the version, the delayed-program count and entries,
   * then the blocked programs (version 2 and up), the filter name (3 and up), the
   * unavailable-channel program IDs (6 and up) and the remote settings (5 and up), in the same
   * order writeData uses. Any exception ends reading; the values read so far are kept and
   * readSettings still runs.
   */
  @SuppressWarnings("unchecked")
  public void readData(ObjectInputStream inputStream) throws IOException,ClassNotFoundException {
    ArrayList<Program> importDelayedPrograms = null;
    
    try {
      int version = inputStream.readInt();

      int n = inputStream.readInt();
      mLog.info("LanmeTo: Number of delayed programs: " + n);

      // Up to version 3, delayed programs were stored as title, ID and date. Only programs that
      // are found again with the same title are kept and marked, and readSettings' thread turns
      // them into delayed programs.
      if (version <= 3) {
        if (n > 0) {
          importDelayedPrograms = new ArrayList<Program>(n);
        }

        for (int i = 0; i < n; i++) {
          String title = inputStream.readUTF();
          String id = inputStream.readUTF();
          Date date = Date.readData(inputStream);
          Program p = getPluginManager().getProgram(date, id);

          if (p != null && p.getTitle().equals(title)) {
            mLog.info("LanmeTo: Store delayed program in list: "+ p);
            synchronized (mDelayedPrograms) {
              importDelayedPrograms.add(p);
            }
            mLog.info("LanmeTo: Mark delayed program: " + p);
            p.mark(this);
          }
        }
      } else {
        // From version 4 on, each delayed program reads its own serialized form from the stream.
        for (int i = 0; i < n; i++) {
          mDelayedPrograms.add(new WtvcgSchedulerDelayedProgram(inputStream));
        }
      }

      if (version >= 2) {
        n = inputStream.readInt();

        for (int i = 0; i < n; i++) {
          WtvcgScheduler2BlockedProgram blockedProgram = new WtvcgScheduler2BlockedProgram(
              inputStream);

          // Outdated blocks are dropped while loading, so the list only ever holds current
          // entries.
          if (!blockedProgram.isOutdated()) {
            mBlockedProgramList.add(blockedProgram);
          }
        }
      }

      if (version >= 3) {
        mBlockedProgramsFilterName = inputStream.readUTF();
      }
      
      // Version 6 entries come before the version 5 remote settings, because writeData writes them
      // in that order. A stream's version therefore decides both which blocks exist and where they
      // sit.
      if(version >= 6) {
        n = inputStream.readInt();
        
        for(int i = 0; i < n; i++) {
          String id = inputStream.readUTF();
          Program prog = getPluginManager().getProgram(id);
          
          // IDs that no longer resolve to a program, or that resolve to an expired one, are
          // skipped.
          if(prog != null && !prog.isExpired()) {
            mNotAvailableChannelPrograms.add(prog);
          }
        }
      }

      if (version >= 5) {
        mRemoteSettings = new RemoteSettings(inputStream, version);
      } else {
        mRemoteSettings = new RemoteSettings();
      }

      // Systems other than Windows and Linux always schedule remotely, whatever the stored flag
      // says.
      if (!OperatingSystem.isWindows() && !OperatingSystem.isLinux()) {
        mRemoteSettings.setIsRemoteScheduling(true);
      }

      // The connector is rebuilt because the remote settings just read may change which mode it
      // uses.
      loadConnector();
    } catch (Exception e) {
      // ignore
    }

    mLog.info("LanmeTo: Read settings");
    // importDelayedPrograms is null unless an old-format stream had at least one entry, and in
    // that case the loading thread skips the import step.
    readSettings(importDelayedPrograms);
  }

  
  /**
   * Replaces mConnector with a new connector: Windows or Linux mode unless remote scheduling is
   * on. Called from the constructor, from readData and from reloadConnector.
   */
  private void loadConnector() {
    WtvcgScheduler2Settings.reset(); // reset the settings so the correct file for reading is choosen
    
    // Local Windows and Linux use their own connector unless remote scheduling is on. Other systems
    // are always switched to remote.
    if (OperatingSystem.isWindows()) {
      mConnector = new WinTVCapGUIConnector(mRemoteSettings.isRemoteScheduling() ? WinTVCapGUIConnector.REMOTE : WinTVCapGUIConnector.WINDOWS);
    } else if (OperatingSystem.isLinux()) {
      mConnector = new WinTVCapGUIConnector(mRemoteSettings.isRemoteScheduling() ? WinTVCapGUIConnector.REMOTE : WinTVCapGUIConnector.LINUX);
    } else {
      mRemoteSettings.setIsRemoteScheduling(true);
      mConnector = new WinTVCapGUIConnector(WinTVCapGUIConnector.REMOTE);
    }
  }
  
  /**
   * Always writes the version 6 layout, so readData accepts this plugin's own output, and the old
   * title, ID and date form of delayed programs is never written.
   */
  public void writeData(ObjectOutputStream outputStream) throws IOException {
    // The time since onActivation is added to the usage time before the data is written, so each
    // save counts the whole session up to that moment.
    WtvcgScheduler2Settings.getInstance().addUsageTime(System.currentTimeMillis()-mStartTime);
    outputStream.writeInt(6); // version
    
    outputStream.writeInt(mDelayedPrograms.size()); // delayed programs
    
    for(WtvcgSchedulerDelayedProgram p : mDelayedPrograms) {
      p.writeData(outputStream);
    }
    
    outputStream.writeInt(mBlockedProgramList.size());
    
    for(WtvcgScheduler2BlockedProgram prog : mBlockedProgramList) {
      prog.writeData(outputStream);
    }
    
    outputStream.writeUTF(mBlockedProgramsFilterName);
    
    outputStream.writeInt(mNotAvailableChannelPrograms.size());
    
    for(Program p : mNotAvailableChannelPrograms) {
      outputStream.writeUTF(p.getUniqueID());
    }
    
    mRemoteSettings.store(outputStream);
  }
  
  /**
   * First works out whether the required application version and its properties are present, and
   * whether the recorder's channel list must be read again. Then a low-priority thread loads the
   * task list, converts imported delayed programs and rebuilds the tree.
   */
  private void readSettings(final ArrayList<Program> importDelayedPrograms) {
    mLog.info(getPluginName() + ": Settings of " + getRecordingAppName() + " loaded: " + mConnector.isPropertiesLoaded());
    
    mIsNeededWinTVCap_GUIVersion = mConnector.isNeededWinTVCapGUIVersion();
    
    mLog.info(getPluginName() + ": Needed " + getRecordingAppName() + " version: " + mIsNeededWinTVCap_GUIVersion);
    
    // The settings return whether the channel guessing message must be shown. When it must, the
    // channel check below is skipped.
    mShowInfoMsg = WtvcgScheduler2Settings.getInstance().setWinTVCapGUIAvailableState(mIsNeededWinTVCap_GUIVersion && mConnector.isPropertiesLoaded(),mConnector);
    
    try {
      // The channel check runs only when no message is pending and the correct application version
      // is installed.
      if(!mShowInfoMsg && mIsNeededWinTVCap_GUIVersion) {
        long lastModifedIni = mConnector.getLastModifiedDateOfWinTVCapIni();

        mLog.info(getInfo().getName() + ": Last modified WinTVCap.ini at: " + lastModifedIni);

        // The settings compare the channel file's modification time with what they remember. If it
        // changed, the channels are loaded again straight away and mShowInfoMsg2 is set.
        boolean lastModifiedOk = WtvcgScheduler2Settings.getInstance().hasCurrentWinTvCapIniChannels(lastModifedIni);

        mLog.info(getInfo().getName() + ": Last modified WinTVCap.ini ok: " + lastModifiedOk);

        if (lastModifiedOk) {
          Channel[] currChannels = getPluginManager().getSubscribedChannels();
          
          // The first subscribed channel without a usable position, null or "-1", triggers a
          // single reload, and the loop stops there.
          for (Channel ch : currChannels) {
            String position = WtvcgScheduler2Settings.getInstance().getWinTVCapGUIChannelPositionAsStringFor(ch, false);
            
            if (position == null || position.equals("-1")) {
              mLog.info(getPluginName() + ": Test for channel '" + ch + "' was not successful, load " + getRecordingAppName() + " channels again");
              WtvcgScheduler2Settings.getInstance().loadWinTVCapGUIChannels(true, true, mConnector); // read channels
              
              mShowInfoMsg2 = true;
              
              break;
            }
          }
        } else {
          WtvcgScheduler2Settings.getInstance().loadWinTVCapGUIChannels(true, true, mConnector); // read channels

          mShowInfoMsg2 = true;
        }
      }
    }catch(Exception e) {
      e.printStackTrace();
      
      mShowInfoMsg2 = false;
    }
    
    // Runs at minimum priority. handleTvDataUpdateFinished waits for this thread to end, so data
    // updates always see the list read from the data file.
    mSettingsLoadingThread = new Thread("LanmeTo-Setting-Loading") {
      public void run() {
        setPriority(Thread.MIN_PRIORITY);
        
        readProgramsFromDataFile();
        
        if (importDelayedPrograms != null) {
          for (Program p : importDelayedPrograms) {
            // Each imported program uses its first scheduling profile. For example, a start at
            // 20:15 with 5 minutes pre-start, 90 minutes length and 10 minutes after the end gives
            // a window from 20:10 to 22:00.
            SchedulingProfile profile = WtvcgScheduler2Settings.getInstance().getSchedulingProfilesForProgram(p)[0];
            
            // calculateStartTime returns 0 when the program date cannot be parsed, and the window
            // is then computed from that value.
            long startTime = calculateStartTime(p);
            
            WtvcgSchedulerDelayedProgram delayedProgram = new WtvcgSchedulerDelayedProgram(
                WtvcgScheduler2Settings.getInstance().getWinTVCapGUIChannelPositionAsStringFor(p.getChannel(), 
                    ProgramInfoHelper.bitSet(p.getInfo(), 524288)), p, 
                    startTime - profile.getPreStartTime()  * 60 * 1000, 
                    startTime + (p.getLength() + profile.getAdditionalEndTime()) * 60 * 1000,
                    profile.getQuality(), profile.getAdditionalCli(), profile.getPriority(),
                    new java.util.Date(startTime),
                    null);

            mDelayedPrograms.add(delayedProgram);
          }
        }

        // The tree is rebuilt only after the task list and the imported delayed programs are in
        // place.
        updateTree();
      }
    };
    
    mSettingsLoadingThread.start();
  }

  
  /**
   * The connector returns the new task list and puts the still-relevant invalid entries into the
   * shared list passed to it.
   */
  private void readProgramsFromDataFile() {
    if(mInvalidButNotOutdatedProgramsList == null) {
      mInvalidButNotOutdatedProgramsList = new ArrayList<ScheduledProgram>();
    }
    
    mProgramList = mConnector.readProgramsFromDataFile(mInvalidButNotOutdatedProgramsList);    
  }

  /**
   * Stops waiting for showing the info message.
   */
  public void resetWaitForShowingInfoMsg() {
    mWaitForShowingInfoMsg = false;
  }
  
  /**
   * With no connector there is no button. Without loaded properties the button only shows a setup
   * warning. Otherwise it opens the recorder's task list.
   */
  public ActionMenu getButtonAction() {
    if(mConnector == null) {
      return null;
    }
    
    if (!mConnector.isPropertiesLoaded()) {
        ContextMenuAction warning = new ContextMenuAction(getPluginName(), createImageIcon("apps", "xine", 16)) {
          public void actionPerformed(ActionEvent e) {
            // The warning is suppressed until start-up has finished, which stops it from appearing
            // during the host's start-up.
            if (mIsAllowedToUpdateData) {
              JOptionPane.showMessageDialog(UiUtilities.getLastModalChildOf(getParentFrame()), "<html>" + (mIsNeededWinTVCap_GUIVersion ? 
                mLocalizer.msg("noWinTVCapGUISetup", "<b>Please setup WinTVCap_GUI first!</b>") :
                mLocalizer.msg("falseWinTVCapGUIVersion", "<b>Please install and configure the newest WinTVCap_GUI version first!</b>")) + "</html>");
            }
          }
        };
      
        warning.putValue("BigIcon", createImageIcon("apps", "mplayer", 22));
        return new ActionMenu(warning);
    }
    
    
    ContextMenuAction buttonAction = new ContextMenuAction(getRecordingAppName() + " - Tasklist", createImageIcon("apps", "xine", 16)) {
      public void actionPerformed(ActionEvent e) {
        // The task list is opened only when mTasklistThread is unset or no longer running.
        if(mTasklistThread == null || !mTasklistThread.isAlive()) {
          mConnector.openTaskList();
        }
      }
    };
    
    buttonAction.putValue("BigIcon", createImageIcon("apps", "mplayer", 22));
    
    return new ActionMenu(buttonAction);
  }
  
  /**
   * Deletes on a new thread and returns that thread, so scheduleRecording can join it. A null task
   * means the program was only delayed, so it is taken out of the delayed list instead. block adds
   * a blocking entry for the program afterwards.
   */
  private Thread deleteProgram(final ScheduledProgram prog, final Program p, final boolean block) {
    Thread t = new Thread("WtvcgScheduler2DeletingThread") {
      public void run() {
        
        if(prog != null) {
          deleteProgram(prog, true);
        } else {
          mDelayedPrograms.remove(p);
          updateTree();
        }
        
        if(block) {
          mBlockedProgramList.add(new WtvcgScheduler2BlockedProgram(p));
        }
      }
    };
    
    t.start();
    
    return t;
  }
  
  private ActionMenu[] createLiveActions(final String channel, final Program p) {
    ContextMenuAction liveTvAction = null;
    
    // LiveTV is offered only when the connector can do more than schedule.
    if(!mConnector.isOnlySchedule()) {
      liveTvAction = new ContextMenuAction("LiveTV") {
        public void actionPerformed(ActionEvent e) {
          mConnector.startRecordingOrLiveTV(channel, true, p, -1);
        }
      };
    }

    ContextMenuAction instantRecordingAction = new ContextMenuAction(
        mLocalizer.msg("instantRecording", "Instant recording")) {
      public void actionPerformed(ActionEvent e) {
        // Works in minutes after midnight: program start plus length plus the profile's extra end
        // time, minus the current time, times 60 gives seconds. For example, a start at 1200 with
        // 60 minutes length and 5 extra, at 1230 now, gives (1265 - 1230) * 60 = 2100 seconds.
        int duration = p.getStartTime() + p.getLength() + 
            WtvcgScheduler2Settings.getInstance().getSchedulingProfilesForProgram(p)[0].getAdditionalEndTime();
        
        duration = (duration - IOUtilities.getMinutesAfterMidnight()) * 60;
        
        mConnector.startRecordingOrLiveTV(channel, false, p, duration);
      }
    };
    
    ContextMenuAction instantTimeRecordingAction = new ContextMenuAction(
        mLocalizer.msg("instantTimeRecording", "Instant recording with time entering")) {
      public void actionPerformed(ActionEvent e) {
        instantTimeRecording(p, channel, WtvcgScheduler2Settings.getInstance().getSchedulingProfilesForProgram(p)[0]);
      }
    };
    
    ContextMenuAction instantProgramRecordingAction = new ContextMenuAction(
        mLocalizer.msg("instantProgramRecording","Instant recording with further program selection")) {
      public void actionPerformed(ActionEvent e) {
        instantProgramRecording(p, WtvcgScheduler2Settings.getInstance().getSchedulingProfilesForProgram(p)[0]);
      }
    };
    
    // Without LiveTV, a Linux connector gets three instant recording variants and the others get
    // plain instant recording only. With LiveTV, the menu holds LiveTV and instant recording.
    if(liveTvAction == null) {
      if(mConnector.isLinuxConnector()) {
        return new ActionMenu[]{new ActionMenu(instantRecordingAction), new ActionMenu(instantTimeRecordingAction), new ActionMenu(instantProgramRecordingAction)};
      }
      return new ActionMenu[]{new ActionMenu(instantRecordingAction)};
    }
    
    return new ActionMenu[]{new ActionMenu(liveTvAction), new ActionMenu(instantRecordingAction)};
  }
  
  
  /**
   * Builds quick, plain, timed and program-selection scheduling actions. The last three get
   * quality and extra profile entries as submenus. Callers must pass at least one quality, because
   * the array sizes assume a quality row exists.
   */
  private ActionMenu[] createScheduleAction(final String channel,final Program p, final SchedulingProfile[] profiles, final String[] qualities) {
    
    
    if(mQuickScheduleIcon == null) {
      mQuickScheduleIcon = createImageIcon("apps", "tasklist", 16);
    }
    
    ContextMenuAction quickSchedule = new ContextMenuAction(mLocalizer.msg("quickScheduling","Quick scheduling"),mQuickScheduleIcon) {
      public void actionPerformed(ActionEvent e) {
        new Thread("WtvcgScheduler2QuickScheduling") {
          public void run() {
            quickScheduling(channel,p,profiles[0],true);
          }
        }.start();
      }
    };

    if(mMarkIcon == null) {
      mMarkIcon = createImageIcon("apps", "xine", 16);
    }
    
    ContextMenuAction noTimeSchedule = new ContextMenuAction(mLocalizer.msg("noTimeScheduling","Scheduling without time entering"),
        mMarkIcon) {
      public void actionPerformed(ActionEvent e) {
        noTimeScheduling(channel, p,profiles[0], null, false, true);
      }
    };

    if(mTimeScheduleIcon == null) {
      mTimeScheduleIcon = createImageIcon("apps", "xine-time", 16);
    }
    
    ContextMenuAction timeSchedule = new ContextMenuAction(mLocalizer.msg("timeScheduling","Scheduling with time entering"),mTimeScheduleIcon) {
      public void actionPerformed(ActionEvent e) {
        timeScheduling(channel, p,profiles[0], null, false, true);
      }
    };

    if(mContinuedMarkIcon == null) {
      mContinuedMarkIcon = createImageIcon("apps", "xine-continued", 16);
    }
    
    ContextMenuAction programSchedule = new ContextMenuAction(mLocalizer.msg("programScheduling","Schedule with further program selection"),
        mContinuedMarkIcon) {
      public void actionPerformed(ActionEvent e) {
        programScheduling(channel, p,profiles[0], null, false, true);
      }
    };
    
    // Array length: one entry per quality, one separator when there are qualities and more than
    // one profile, plus one entry per profile beyond the first. For example, 3 qualities and 2
    // profiles give 3 + 1 + 1 = 5 entries.
    int size = qualities.length;

    if(size>0&&profiles.length != 1)
      size++;

    size += profiles.length-1;
    
    Action[] noTimeActions = new Action[size];
    Action[] timeActions = new Action[size];
    Action[] programScheduleActions = new Action[size];
    
    // Each quality entry schedules with the first profile but overrides its quality. value
    // captures i so each action keeps its own index.
    for (int i = 0; i < qualities.length; i++) {
      final int value = i;
      
      noTimeActions[i] = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          noTimeScheduling(channel, p,profiles[0], qualities[value], false, true);
        }
      };
      
      noTimeActions[i].putValue(Action.NAME,qualities[i]);

      timeActions[i] = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          timeScheduling(channel, p,profiles[0], qualities[value], false, true);
        }
      };
      
      timeActions[i].putValue(Action.NAME,qualities[i]);

      programScheduleActions[i] = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          programScheduling(channel, p, profiles[0],qualities[value], false, true);
        }
      };
      
      programScheduleActions[i].putValue(Action.NAME,qualities[i]);
    }
    
    // The separator is looked up by reflection, and the same instance fills the separator slot of
    // all three arrays. If that fails, each array gets an inert action labelled with dashes.
    if(size>0 && profiles.length != 1) {
      try {
  	    Class<?> contextMenuAction = Class.forName("devplugin.ContextMenuSeparatorAction");
  	    
  	    Method m;
  	    
  	    m = contextMenuAction.getMethod("getInstance");
  	    Object instance = m.invoke(contextMenuAction);
  	    programScheduleActions[qualities.length] = noTimeActions[qualities.length] = timeActions[qualities.length] = (Action)instance;
  	  }catch(Throwable t) {
  	    timeActions[qualities.length] = new AbstractAction() {
  		  public void actionPerformed(ActionEvent e) {}
  	    };

      timeActions[qualities.length].putValue(Action.NAME,"----------------");

  	    noTimeActions[qualities.length] = new AbstractAction() {
  	      public void actionPerformed(ActionEvent e) {}
  	    };

      noTimeActions[qualities.length].putValue(Action.NAME,"----------------");

  	    programScheduleActions[qualities.length] = new AbstractAction() {
  	      public void actionPerformed(ActionEvent e) {}
  	    };

      programScheduleActions[qualities.length].putValue(Action.NAME,"----------------");
  	  }
  	  
	  }
	  
	  // Entries after the separator are filled for profile indices 0 to length - 2, each named
	  // after its profile's filter and scheduling with that profile and its own quality.
	  for(int i = 0; i < profiles.length - 1; i++) {
	    final int value = i;
	    
	    noTimeActions[qualities.length + 1 + i] = new AbstractAction() {
              public void actionPerformed(ActionEvent e) {
                noTimeScheduling(channel, p,profiles[value], null, false, true);
              }
	    };
	    
	    noTimeActions[qualities.length + 1 + i].putValue(Action.NAME,profiles[i].getFilter().getName());
	    
	    timeActions[qualities.length + 1 + i] = new AbstractAction() {
              public void actionPerformed(ActionEvent e) {
        	        timeScheduling(channel, p,profiles[value], null, false, true);
              }
	    };
	    
	    timeActions[qualities.length + 1 + i].putValue(Action.NAME,profiles[i].getFilter().getName());
	    
	    programScheduleActions[qualities.length + 1 + i] = new AbstractAction() {
              public void actionPerformed(ActionEvent e) {
                programScheduling(channel, p,profiles[value], null, false, true);
              }
	    };
	    
	    programScheduleActions[qualities.length+1+i].putValue(Action.NAME,profiles[i].getFilter().getName());
	  }
	  
	  ActionMenu quick = new ActionMenu(quickSchedule);
	  ActionMenu noTime = new ActionMenu(noTimeSchedule);
	  ActionMenu time = new ActionMenu(timeSchedule);
	  ActionMenu program = new ActionMenu(programSchedule);
	  
	  // Submenus are used only when there are at least two entries. With a single quality and
	  // profile, the plain actions use the profile's own quality.
	  if(size>1) {
	    noTime = new ActionMenu((String)noTimeSchedule.getValue(Action.NAME),(Icon)noTimeSchedule.getValue(Action.SMALL_ICON),noTimeActions);
	    time = new ActionMenu((String)timeSchedule.getValue(Action.NAME),(Icon)timeSchedule.getValue(Action.SMALL_ICON),timeActions);
	    program = new ActionMenu((String)programSchedule.getValue(Action.NAME),(Icon)programSchedule.getValue(Action.SMALL_ICON),programScheduleActions);
	  }

	  // Programs with a length of 0 or 1 minute get only quick and timed scheduling, since the
	  // other two entries derive the end from the program length.
	  if(p.getLength()>1)
	    return new ActionMenu[]{quick,noTime,time,program};
	  
	  return new ActionMenu[]{quick,time}; 
	}
	
	/**
	 * Chooses one Schedule menu for the program: a dummy entry for the example program; live and
	 * instant actions for an on-air program; channel setup; delete for scheduled or delayed
	 * programs; unblock for blocked ones; quality setup; or the full scheduling menu. Any
	 * exception gives no menu.
	 */
	public ActionMenu getContextMenuActions(final Program p) {
	  try {
      if(p != null && p.equals(getPluginManager().getExampleProgram())) {
        return new ActionMenu(new ContextMenuAction(mLocalizer.msg("baseMenu","Schedule"), createImageIcon("apps", "xine", 16)));
      }
	    
	    // Past the example program, nothing is offered until the application version and its
	    // properties are known to be right.
	    if(!mConnector.isPropertiesLoaded() || !mIsNeededWinTVCap_GUIVersion) {
	      return null;
	    }
	    
	    if(p == null || p.isExpired()) {
        return null;
      }

      // Bit 524288 of the program info is tested and passed on as HD_sign. The channel position
      // lookup and the HD preference both use it.
      boolean HD_sign = ProgramInfoHelper.bitSet(p.getInfo(), 524288);
      // HD_TYPE_PREFER_HD always prefers HD. HD_TYPE_HD_SIGN prefers HD only when the program
      // carries the info bit read into HD_sign.
      boolean preferHD = WtvcgScheduler2Settings.getInstance().getPreferHdType() == WtvcgScheduler2Settings.HD_TYPE_PREFER_HD || (WtvcgScheduler2Settings.getInstance().getPreferHdType() == WtvcgScheduler2Settings.HD_TYPE_HD_SIGN && HD_sign);
      final String channel = WtvcgScheduler2Settings.getInstance().getWinTVCapGUIChannelPositionAsStringFor(p.getChannel(), HD_sign);

	    // A position is usable when it is non-blank and neither "-1" nor "-5". Only then does an
	    // on-air program get the live and instant recording actions.
	    if(p.isOnAir() && (channel != null && channel.trim().length() > 0 && !channel.equals("-1") && !channel.equals("-5"))) {
        // live tv together with instant recording
        WtvcgChannel wtvcgChannel = WtvcgScheduler2Settings.getInstance().getWtvcgChannelForChannel(p.getChannel());
        
        ActionMenu[] live = createLiveActions(channel,p);
        
        // When both the HD and the SD channel of the mapped channel have a position, one more
        // submenu records on the other variant: SD when HD is preferred, HD otherwise.
        if(preferHD) {
          if(wtvcgChannel.getHdChannel() != null && wtvcgChannel.getHdChannel().getPosition() >= 0 && wtvcgChannel.getSdChannel() != null && wtvcgChannel.getSdChannel().getPosition() >= 0) {
            ActionMenu[] temp = new ActionMenu[live.length+1];
            temp[temp.length-1] = new ActionMenu(mLocalizer.msg("sdRecording","SD recording"),createLiveActions(String.valueOf(wtvcgChannel.getSdChannel().getPosition()),p));
            
            System.arraycopy(live, 0, temp, 0, live.length);
            live = temp;
          }
        } else if(wtvcgChannel.getSdChannel() != null && wtvcgChannel.getSdChannel().getPosition() >= 0 && wtvcgChannel.getHdChannel() != null && wtvcgChannel.getHdChannel().getPosition() >= 0) {
          ActionMenu[] temp = new ActionMenu[live.length+1];
          temp[temp.length-1] = new ActionMenu(mLocalizer.msg("hdRecording","HD recording"),createLiveActions(String.valueOf(wtvcgChannel.getHdChannel().getPosition()),p));
          
          System.arraycopy(live, 0, temp, 0, live.length);
          live = temp;
        }
        
        
	      return new ActionMenu(mLocalizer.msg("baseMenu","Schedule"),createImageIcon("apps", "xine", 16),live);
	    }else {
        // "-5" suppresses the menu altogether. A null, blank or "-1" position offers only a
        // shortcut to the channel settings tab.
        if (channel == null || !(channel.trim().length() > 0 && !channel.equals("-1") && !channel.equals("-5"))) {
          if("-5".equals(channel)) {
            return null;
          }
          
          // setup channels
          ContextMenuAction setup = new ContextMenuAction(mLocalizer.msg("setupChannels","Setup channels"),
              createImageIcon("categories", "preferences-desktop", 16)) {
                public void actionPerformed(ActionEvent e) {
                  new Thread("WtvcgScheduler2SetupThread") {
                    public void run() {
                      WtvcgScheduler2SettingsTab.mSelectedIndex = 2;
                      getPluginManager().showSettings(getInstance());
                    }
                  }.start();
                }
          };

          return new ActionMenu(mLocalizer.msg("baseMenu","Schedule"),createImageIcon("apps", "xine", 16), new Action[]{setup});
	      }else {
          // A program counts as scheduled when a task contains it directly or as a continued
          // program. Delayed programs get the same delete entries, and deleteProgram drops them
          // from the delayed list.
          final ScheduledProgram prog = getScheduledProgramFor(p);
          
          if (prog != null || (mDelayedPrograms != null && mDelayedPrograms.contains(p))) {
            ContextMenuAction deleteMenu = new ContextMenuAction(Localizer.getLocalization("i18n_delete"), createImageIcon("actions", "edit-delete", 16)) {
              public void actionPerformed(ActionEvent e) {
                deleteProgram(prog, p, false);
              }
            };

            ContextMenuAction deleteAndBlockMenu = new ContextMenuAction(
                mLocalizer.msg("deleteAndBlockMenu","Delete and block"), createImageIcon("actions", "edit-delete", 16)) {
              public void actionPerformed(ActionEvent e) {
                deleteProgram(prog, p, true);
              }
            };

            return new ActionMenu(mLocalizer.msg("baseMenu","Schedule"), createImageIcon("apps", "xine", 16), new Action[] { deleteMenu,
                deleteAndBlockMenu });
          }
	
          if (mBlockedProgramList.contains(p)) {
            ContextMenuAction unBlock = new ContextMenuAction(mLocalizer.msg("unblock", "Unblock program")) {
              public void actionPerformed(ActionEvent e) {
                // Walking backwards lets entries be removed by index without skipping the one that
                // moves into the freed slot, so every block matching the program is lifted.
                for(int i = mBlockedProgramList.size()-1; i >= 0; i--) {
                  if(mBlockedProgramList.get(i).isBlockedProgram(p)) {
                    mBlockedProgramList.remove(i);
                  }
                }
              }
            };
            
            return new ActionMenu(mLocalizer.msg("baseMenu","Schedule"), createImageIcon("apps", "xine", 16), new Action[]{unBlock});
          }
	      
          String[] qualities = WtvcgScheduler2Settings.getInstance().getQualities();	      
          final SchedulingProfile[] profiles = WtvcgScheduler2Settings.getInstance().getSchedulingProfilesForProgram(p);
          
          // An empty quality list, or a blank first quality, leaves only a shortcut to the quality
          // settings, tab index 1. This also ensures createScheduleAction always gets at least one
          // quality.
          if (qualities.length < 1 || qualities[0].trim().length() < 1) {
	          // setup quality
	          ContextMenuAction setup = new ContextMenuAction(mLocalizer.msg("setupQualities","Setup qualities"),
	              createImageIcon("categories", "preferences-desktop", 16)) {
	            public void actionPerformed(ActionEvent e) {
	              new Thread("WtvcgScheduler2SetupThread") {
	                public void run() {
	                   WtvcgScheduler2SettingsTab.mSelectedIndex = 1;
	                  getPluginManager().showSettings(getInstance());
	                }
	              }.start();
	            }
	          };
	
	          return new ActionMenu(mLocalizer.msg("baseMenu","Schedule"), createImageIcon("apps", "xine", 16),
		              new Action[] { setup });
	        }else {
	          // create schedule menu
	          ActionMenu[] schedule = createScheduleAction(channel,p, profiles, qualities);	    
	          
	          // create block menu
	          if(mBlockIcon == null) {
	            mBlockIcon = createImageIcon("apps", "xine-block", 16);
	          }
	          
	          ContextMenuAction block = new ContextMenuAction(mLocalizer.msg("blockProgram","Block program from scheduling"), mBlockIcon) {
	            public void actionPerformed(ActionEvent e) {
	              mBlockedProgramList.add(new WtvcgScheduler2BlockedProgram(p));
	            }
	          };
	          
	          ArrayList<ActionMenu> scheduleMenuList = new ArrayList<ActionMenu>();
	          scheduleMenuList.addAll(Arrays.asList(schedule));

            WtvcgChannel wtvcgChannel = WtvcgScheduler2Settings.getInstance().getWtvcgChannelForChannel(p.getChannel());

	          // The extra SD or HD submenu reuses the same profiles and qualities with the other
	          // variant's position, under the same rule as the live menu above.
	          if(preferHD) {
              if(wtvcgChannel.getHdChannel() != null && wtvcgChannel.getHdChannel().getPosition() >= 0 && wtvcgChannel.getSdChannel() != null && wtvcgChannel.getSdChannel().getPosition() >= 0) {
      	        scheduleMenuList.add(new ActionMenu(mLocalizer.msg("sdRecording","SD recording"),createScheduleAction(String.valueOf(wtvcgChannel.getSdChannel().getPosition()), p, profiles, qualities)));
      	      }
      	    } else if(wtvcgChannel.getSdChannel() != null && wtvcgChannel.getSdChannel().getPosition() >= 0 && wtvcgChannel.getHdChannel() != null && wtvcgChannel.getHdChannel().getPosition() >= 0) {
              scheduleMenuList.add(new ActionMenu(mLocalizer.msg("hdRecording","HD recording"),createScheduleAction(String.valueOf(wtvcgChannel.getHdChannel().getPosition()), p, profiles, qualities)));
            }
	
	          scheduleMenuList.add(new ActionMenu(ContextMenuSeparatorAction.getInstance())); // add a separator between scheduling and blocking
	          scheduleMenuList.add(new ActionMenu(block));
	          
	          return new ActionMenu(mLocalizer.msg("baseMenu","Schedule"), createImageIcon("apps", "xine", 16),
	              scheduleMenuList.toArray(new ActionMenu[scheduleMenuList.size()]));
	        }	      
      }
	    }
	  }catch(Throwable e) {
	    e.printStackTrace();
	    return null;
	  }
	}
	
	/**
	 * Before start-up has finished, the update is only remembered. Afterwards a thread waits for
	 * settings loading, retries the delayed programs, checks the scheduled tasks against the new
	 * data and offers to delete those that no longer fit.
	 */
	public void handleTvDataUpdateFinished() {
    if(!mIsAllowedToUpdateData) {
      mHasToDoPendingUpdate = true;
    }else {
      mUpdateHandleThread = new Thread("handleTvDataUpdateFinishedThread") {
        public void run() {
          // Polls every 100 ms so the retry and validation see the task list read by readSettings'
          // thread.
          while(mSettingsLoadingThread != null && mSettingsLoadingThread.isAlive()) {
            try { sleep(100); } catch (InterruptedException e1) {}
          }
          
          boolean warn = false;
          
          if(mDelayedPrograms != null) {
            synchronized (mDelayedPrograms) {
              // Snapshot and clear while holding the lock. Programs still delayed are put back,
              // successful ones drop out, and any conflict triggers a single warning afterwards.
              WtvcgSchedulerDelayedProgram[] delayedPrograms = mDelayedPrograms.toArray(new WtvcgSchedulerDelayedProgram[mDelayedPrograms.size()]);
              mDelayedPrograms.clear();
              
              for(WtvcgSchedulerDelayedProgram p : delayedPrograms) {
                ScheduleResult result = p.tryScheduling();
                
                if(result != null && result.wasDelayed()) {
                  mDelayedPrograms.add(p);
                } else if(result != null && result.hadConflicts()) {
                  warn = true;
                }
              }
            }
          }
          
          if(warn) {
            JOptionPane.showMessageDialog(UiUtilities.getLastModalChildOf(getParentFrame()), 
                mLocalizer.msg("multiTaskConflict", 
                    "The automatically scheduled tasks conflicts with other scheduled tasks.\nPlease check the scheduled task in the {0} Tasklist.", getRecordingAppName()), 
                mLocalizer.msg("title.warning","Warning"),
                JOptionPane.WARNING_MESSAGE);
          }
          
          if(mProgramList != null) {
            final ArrayList<ScheduledProgram> deletedProgram = new ArrayList<ScheduledProgram>();
            
            for (ScheduledProgram p : mProgramList) {
              // Tasks whose validation returns true are collected and shown in a dialog as removed
              // by the update.
              if (p.validateProgramsAfterDataUpdate()) {
                deletedProgram.add(p);
              }
            }

            if (!deletedProgram.isEmpty()) {
              final WtvcgScheduler2ProgramTableDialog dialog = WtvcgScheduler2ProgramTableDialog.showChannelTableDialog(
                  getParentFrame(), deletedProgram.toArray(new ScheduledProgram[deletedProgram.size()]),
                  mLocalizer.msg("removedPrograms", "The following programs were removed on data update:"), false, true);

              // While the dialog is open, mIsDeleteDialogShown keeps the pending thread waiting.
              // If the user confirms, a delete thread removes the tasks without per-task warnings,
              // and the pending thread waits for that thread too.
              dialog.addWindowListener(new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                  mIsDeleteDialogShown = true;
                }

                public void windowClosed(WindowEvent e) {
                  if (dialog.isToDeletePrograms()) {
                    mDeleteThread = new Thread("delete removed programs thread") {
                      public void run() {
                        for (ScheduledProgram p : deletedProgram) {
                          if (p != null) {
                            deleteProgram(p, false, false);
                            p.clearDeletedPrograms();
                          }
                        }

                        updateTree();
                      }
                    };

                    mDeleteThread.start();
                  }
                  mIsDeleteDialogShown = false;
                }
              });
            }

          }
          
          updateTree();
        }
      };

      mUpdateHandleThread.start();
    }
	}
	
	
	/**
	 * Holds the task name, file name and covered programs computed for one scheduling window. It
	 * is built only through createPropertiesFor, and a ProgramDurationException from it tells
	 * scheduleRecording to delay the program.
	 */
	public static class ScheduleProperties {
	  private ArrayList<Program> mPrograms;
	  private String mFileName;
	  private String mTaskName;
	  
	  private ScheduleProperties(Program p, long startTime, long endTime, boolean ignoreProgramDuration) throws ProgramDurationException {
	    ParamParser parser = new ParamParser();
	    mPrograms = new ArrayList<Program>();
	    
	    // The task name pattern from the settings is filled in with the program's values, and
	    // umlauts are then replaced by their two-letter forms.
	    mTaskName = deUmlaut(parser.analyse(WtvcgScheduler2Settings.getInstance().getTaskName(), p));
	    mFileName = getFileNameForTimeRange(p, startTime, endTime, parser, ignoreProgramDuration, mPrograms);
    }
	  
	  public static ScheduleProperties createPropertiesFor(Program p, long startTime, long endTime, boolean ignoreProgramDuration) throws ProgramDurationException {
	    return new ScheduleProperties(p, startTime, endTime, ignoreProgramDuration);
	  }
	  
	  /**
	   * Turns the window into minutes on the program's day, then walks the channel's programs. The
	   * given program comes first, and every later program lying fully inside the window is added
	   * to programList and to the name. A program without length in the window throws.
	   */
	  public static String getFileNameForTimeRange(final Program p, long startTime, long endTime, final ParamParser parser, final boolean ignoreProgramDuration, final ArrayList<Program> programList) throws ProgramDurationException {
      // A program without positive length throws unless the caller accepts that, as timed
      // scheduling does for such programs.
      if(p.getLength()<=0 && !ignoreProgramDuration) {
        throw new ProgramDurationException();
      }
      
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(startTime);
      
      long startMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
      
      int day = cal.get(Calendar.DATE);
      
      // A start on the day before the program gives negative minutes. For example, a program at
      // 00:05 with 10 minutes pre-start starts at 23:55 the day before: 1435 - 1440 = -5.
      if(cal.get(Calendar.DATE) != p.getDate().getDayOfMonth()) {
        // start was on day before program
        startMinutes -= 24*60;
      }
      
      cal.setTimeInMillis(endTime);
      
      long endMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
      
      // An end on a later calendar day adds a full day when the start minutes are above 0. For
      // example, 23:00 to 01:00 gives start 1380 and end 60 + 1440 = 1500.
      if(cal.get(Calendar.DATE) != day && startMinutes > 0) { // end was on next day and start is after midnight
        endMinutes += 24*60;
      }
      
      startTime = startMinutes;
      endTime = endMinutes;
      Date programDate = p.getDate();
      final Channel programChannel = p.getChannel();
      Iterator<Program> channelDayProgram = getPluginManager().getChannelDayProgram(programDate,programChannel);
        boolean found = false;
        StringBuffer baseName = new StringBuffer(parser.analyse(WtvcgScheduler2Settings.getInstance().getFileName(), p)); 
  
        // The title and channel parts are first looked for in their less cleaned form, then in the
        // fully cleaned one, and dropped if the base name contains neither. Kept parts are cut out
        // of each following program's name, so they are not repeated.
        String titlePart = parser.analyse("{cleanLess(title)}", p);
         
         if(!baseName.toString().contains(titlePart)) {
           titlePart = parser.analyse("{clean(title)}", p);
         }
         
         if(!baseName.toString().contains(titlePart)) {
           titlePart = null;
        }

         String channelPart = parser.analyse("{cleanLess(channel_name)}", p);
         
         if(!baseName.toString().contains(channelPart)) {
           channelPart = parser.analyse("{clean(channel_name)}", p);
         }

         if(!baseName.toString().contains(channelPart)) {
           channelPart = null;
         }
         
        while(channelDayProgram != null && channelDayProgram.hasNext()) {
          Program prog = channelDayProgram.next();
          
          // The given program is added first, and continue keeps it out of the range test. Only
          // programs after it are checked.
          if(prog.equals(p)) {
            programList.add(prog);
            found = true;
            continue;
          }
          
          // The first program after the given one that is not fully inside the window stops the
          // walk, so only an unbroken run of programs is joined.
          if(found && prog.getStartTime() >= startTime &&
              (prog.getStartTime() + prog.getLength()) <= endTime) {
            if(prog.getLength()>0) {
              String name = parser.analyse(WtvcgScheduler2Settings.getInstance().getFileName(), prog);
              programList.add(prog);
              
              if(titlePart != null) {
                name = name.replace(titlePart, "");
              }
              
              if(channelPart != null) {
                name = name.replace(channelPart, "");
              }
              
              baseName.append("_").append(name);
            }else {
              throw new ProgramDurationException();
            }
          }else if(found) {
            break;
          }
        }
        
        // When the end lies past midnight and the window started on the program's day, the next
        // day's programs are walked too, with the end shifted back by 1440 minutes. For example,
        // 1500 becomes 60, which covers programs ending by 01:00.
        if(endTime > (24*60) && programDate.getDayOfMonth() == day) {
          programDate = programDate.addDays(1);

          channelDayProgram = getPluginManager().getChannelDayProgram(programDate,programChannel);

          endTime -= (24*60);

          while (channelDayProgram != null && channelDayProgram.hasNext()) {
            Program prog = channelDayProgram.next();

            if (prog.getStartTime() + prog.getLength() <= endTime) {
              if (prog.getLength() > 0) {
                String name = parser.analyse(WtvcgScheduler2Settings.getInstance().getFileName(), prog);
                programList.add(prog);

                if (titlePart != null) {
                  name = name.replace(titlePart, "");
                }

                if (channelPart != null) {
                  name = name.replace(channelPart, "");
                }

                baseName.append("_").append(name);
              } else {
                throw new ProgramDurationException();
              }
            }else {
              break;
            }
          }
        }
        
        // The name is cut to the configured maximum length after all parts have been appended.
        if(baseName.length() > WtvcgScheduler2Settings.getInstance().getMaxFileNameLength()) {
          baseName.delete(WtvcgScheduler2Settings.getInstance().getMaxFileNameLength(), baseName.length());
        }
        
        return baseName.toString();
      }
	  
	  public String getTaskName() {
	    return mTaskName;
	  }
	  
	  public String getFileName() {
	    return mFileName;
	  }
	  
	  
	  public Program[] getPrograms() {
	    return mPrograms.toArray(new Program[mPrograms.size()]);
	  }
	}
	
	/**
	 * Schedules one task and returns its result, which is null for a rejected channel position or
	 * an exception. Overlapping tasks are merged in first, duration problems lead to a delayed
	 * entry, and on success the task is recorded. update also forwards the result and rebuilds the
	 * tree.
	 */
	public ScheduleResult scheduleRecording(String channel, Program p, long startTime,
	    long endTime, String quality, String cli, short prio, java.util.Date tvbDate, boolean update, Program lastProgram, boolean ignoreProgramDuration) {
    ScheduleResult result = null;
    
    // Existing tasks on the same channel in the window are absorbed. The window grows to cover
    // them, an earlier task's program and date become the main ones, and each old task is deleted
    // and waited for before the new one is created.
    final ScheduledProgram[] sPrograms = getScheduledProgramsFor(p.getChannel(),startTime, endTime);
    
    // For example, a new window of 20:00–21:00 and an existing task of 19:30–20:30 give
    // 19:30–21:00, with the older task's program as the main program.
    for(int i = sPrograms.length-1; i>=0;i--) {
      if(sPrograms[i].getUnixStartTime() < startTime) {
        startTime = sPrograms[i].getUnixStartTime();
        
        tvbDate = new java.util.Date(startTime);
        p = sPrograms[i].getProgram();
      }
      
      if(sPrograms[i].getUnixEndTime() > endTime) {
        endTime = sPrograms[i].getUnixEndTime();
      }
      
      final Thread t = deleteProgram(sPrograms[i],sPrograms[i].getProgram(),false);
      
      try {t.join();} catch (InterruptedException e) {}
    }
    
    // A negative program length adds one minute to the end.
    if(p.getLength() < 0) {
      endTime += 60000;
    }
    
	  try {
	    if (!(channel == null || channel.equals("-1") || channel.equals("-5"))) {

  	    int processExitValue = ScheduleResult.ERROR;
  
  	    String outputText = "";
  	    
  	    ScheduleProperties props = null;
        
        try {
          // If the window has a program without duration, the request is stored as a delayed
          // program with all its arguments and reported as DELAYED. Nothing is sent to the
          // recorder.
          props = ScheduleProperties.createPropertiesFor(p, startTime, endTime, ignoreProgramDuration);
        } catch (ProgramDurationException pde) {
          mDelayedPrograms.add(new WtvcgSchedulerDelayedProgram(channel, p,startTime, endTime, quality, cli, prio,tvbDate,lastProgram));

          return new ScheduleResult(null, ScheduleResult.DELAYED);
        }
        
        // A start more than 10 seconds in the past is moved to 60.001 seconds from now, and the
        // duration below is measured from that new start.
        if(startTime + 10000 < System.currentTimeMillis()) {
          startTime = System.currentTimeMillis() + 60001;
        }
        
        SimpleDateFormat dates = new SimpleDateFormat(mConnector.getDatePattern());
        SimpleDateFormat times = new SimpleDateFormat("HH:mm");
  
        ArrayList<String> cmdList = new ArrayList<String>();
        
        // Every argument is the connector's command keyword for a field, followed by its value.
        // The application and quality pairs are sent only when the connector defines those keys.
        cmdList.add(mConnector.getCmdValueForKey("create"));
        
        final String app = mConnector.getCmdValueForKey("application");
        
        if(app != null) {
          cmdList.add(app);
          cmdList.add("AUTO_TUNER");
        }
        
        cmdList.add(mConnector.getCmdValueForKey("taskname"));
        cmdList.add(props.getTaskName());
        
        cmdList.add(mConnector.getCmdValueForKey("channel"));
        cmdList.add(channel);
        
        cmdList.add(mConnector.getCmdValueForKey("filename"));
        cmdList.add(props.getFileName());
        
        final String qualityKey = mConnector.getCmdValueForKey("quality");
        
        if(qualityKey != null) {
          cmdList.add(qualityKey);
          cmdList.add(quality);
        }
        
        cmdList.add(mConnector.getCmdValueForKey("duration"));
        // The duration is sent in seconds. For example, 20:10 to 22:00 gives 6600.
        cmdList.add(String.valueOf((endTime - startTime) / 1000));
        
        cmdList.add(mConnector.getCmdValueForKey("starttime"));
        cmdList.add(times.format(new java.util.Date(startTime)));
        
        cmdList.add(mConnector.getCmdValueForKey("startdate"));
        cmdList.add(dates.format(new java.util.Date(startTime)));
        
        if (cli != null && cli.trim().length() > 0) {
          // The extra command line is split on runs of whitespace, so each option is sent as a
          // separate argument.
          String[] cliArr = cli.trim().split("\\s+");
  
          for (String cliString : cliArr) {
            cmdList.add(cliString);
          }
        }
        
        cmdList.add(mConnector.getCmdValueForKey("priority"));
        cmdList.add(String.valueOf(prio));
        
        cmdList.add(mConnector.getCmdValueForKey("tvbid"));
        cmdList.add(p.getID());
  
          cmdList.add(mConnector.getCmdValueForKey("tvbdate"));
          cmdList.add(dates.format(tvbDate));
  
        cmdList.add(mConnector.getCmdValueForKey("tvbtitle"));
        // The title is URL-encoded as UTF-8, so spaces and special characters travel inside one
        // argument.
        cmdList.add(URLEncoder.encode(p.getTitle(), "UTF-8"));
        
        Object[] returnValues = mConnector.schedule(cmdList);
        
        // Without a reply the exit value stays ERROR and the output stays empty.
        if(returnValues != null) {
          processExitValue = (Integer) returnValues[0];
          outputText = (String) returnValues[1];
        }
  	    
        // The result holds the programs covered by the window and the exit value. The ERROR
        // default applies when the connector gives no reply.
        result = new ScheduleResult(props.getPrograms(),processExitValue);
        
  	    if(result.wasSuccessful()) {
          String job = outputText;
          
          // The job name is taken from the output. After "Adding job" it is the text from the
          // first quote up to the first period, with line breaks and eight-space runs removed.
          // After "Adding task:" it is the quoted text. Otherwise the whole output is used.
          int index = outputText.indexOf("Adding job");
          
          if(index != -1) {
            job = job.substring(job.indexOf("'", job.indexOf("Adding job")) + 1,
                job.indexOf(".", job.indexOf("Adding job"))).replaceAll("\r\n|\n", "").replace("        ","");
          } else if(outputText.contains("Adding task:")) {
            int index1 = outputText.indexOf("Adding task:");
            index1 = outputText.indexOf("'", index1) + 1;
            int index2 = outputText.indexOf("'", index1);
            job = outputText.substring(index1, index2);
          }
  
          // Only the low ten bits of the exit value are stored as the task's short code. For
          // example, 1027 & 0x3ff gives 3.
          mProgramList.add(new ScheduledProgram((short)(processExitValue & 0x3ff), job, p,
                  startTime, endTime, result.getProgramsScheduled()));
          
          // Only interactive scheduling forwards the result and warns about conflicts here.
          // Pending schedulings pass update as false and collect conflicts themselves.
          if(update) {
            result.sendToOtherPlugins();

            if(result.hadConflicts()) {
              JOptionPane.showMessageDialog(UiUtilities.getLastModalChildOf(getParentFrame()), 
                  mLocalizer.msg("taskConflict", 
                      "The scheduled program {0} has conflicts with other scheduled tasks.\nPlease check the scheduled task in the {1} Tasklist.", p.getTitle(), getRecordingAppName()),
                  mLocalizer.msg("title.warning","Warning"),
                  JOptionPane.WARNING_MESSAGE);
            }
          }
        }else if(!result.wasCanceled()){
          // A failure that was not a cancel tries to delete any job named in the output before
          // showing the output as an error.
          int index = outputText.indexOf("Adding job");
          
          cmdList.clear();
          
          cmdList.add(mConnector.getCmdValueForKey("delete"));
          cmdList.add(mConnector.getCmdValueForKey("taskname"));
          
          String job = null;
          
          if(index != -1) {
            // This branch starts 12 characters past the start of the marker and stops before the
            // ".job" ending.
            job = outputText.substring(index + 12, outputText.indexOf(".job", index + 13));
          } else if(outputText.contains("Adding task:")) {
            int index1 = outputText.indexOf("Adding task:");
            index1 = outputText.indexOf("'", index1) + 1;
            int index2 = outputText.indexOf("'", index1);
            job = outputText.substring(index1, index2);
          }
          
          if(job != null) {
            cmdList.add(job);
            
            mConnector.schedule(cmdList);
          }
          
          showErrorMessage(mLocalizer.msg("taskCouldNotCreated", "Task could not be created."),outputText,0,"");
        }
	    }
	  }catch(Exception e){
	    e.printStackTrace();
	  }
	  
	  if(update) {
	    updateTree();
	  }
    
    return result;
  }

  /**
   * Builds a local date and time string from the program's date and its start minutes, then parses
   * it. For example, 1215 minutes gives hour 20 and minute 15. A parse failure returns 0.
   */
  static long calculateStartTime(Program p) {
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

      return format.parse(
          p.getDate().getYear() + "-" + p.getDate().getMonth() + "-" +
              p.getDate().getDayOfMonth() + " " +
              (p.getStartTime() / 60) + ":" + (p.getStartTime() % 60)).getTime();
    }catch(Exception e) {
      return 0;
    }
  }

  /**
   * A delayed program shows its delayed icon. A program that continues a scheduled task shows the
   * continued icon. Every other program shows the standard mark icon, and the icons are created on
   * first use.
   */
  public Icon[] getMarkIconsForProgram(Program p) {
        if (mDelayedPrograms != null){
          Icon icon = mDelayedPrograms.getIconForProgram(p);
          if (icon != null) return new Icon[]{icon};
           
    }
    
    for(ScheduledProgram prog : mProgramList) {
      if(prog.containsContinuedProgram(p)) {
        if(mContinuedMarkIcon == null) {
          mContinuedMarkIcon = createImageIcon("apps", "xine-continued", 16);
        }
        
        return new Icon[]{mContinuedMarkIcon};
      }
    }
    
    if(mMarkIcon == null) {
      mMarkIcon = createImageIcon("apps", "xine", 16);
    }

    return new Icon[]{mMarkIcon};
  }
  
	/**
	 * The window is the program's own time plus the profile's extra end time, and the pre-start is
	 * applied after the program date has been taken. For example, 20:15 for 45 minutes with 5
	 * pre-start and 10 extra gives 20:10 to 21:10.
	 */
	private ScheduleResult quickScheduling(String channel, Program p, SchedulingProfile profile, boolean update) {
    long startTime = calculateStartTime(p);
    long endTime = startTime + p.getLength() * 60000
        + profile.getAdditionalEndTime() * 60000;
    java.util.Date tvbDate = new java.util.Date(startTime);
    
    startTime -= profile.getPreStartTime() * 60000;
    
    StringBuilder addCli = new StringBuilder(profile.getAdditionalCli().trim());
    
    // Quick scheduling always adds the no-GUI keyword when the connector defines one, followed by
    // the type and once keywords.
    final String noGUI = mConnector.getCmdValueForKey("nogui"); 
    if(noGUI != null) {
      addCli.append(" ").append(noGUI);
    }
    addCli.append(" ").append(mConnector.getCmdValueForKey("type"));
    addCli.append(" ").append(mConnector.getCmdValueForKey("once"));
    

    return scheduleRecording(channel,p, startTime,  
        endTime,
        profile.getQuality(),
        addCli.toString(),
        profile.getPriority(),
        tvbDate,update,null,false);
	}
	
	/**
	 * Runs on its own thread with the same window as quick scheduling. A non-null quality replaces
	 * the profile's quality.
	 */
	private void noTimeScheduling(final String channel, final Program p, final SchedulingProfile profile, final String quality, final boolean noGui, final boolean update) {
    new Thread("WtvcgScheduler2noTimeScheduling") {
      public void run() {
        long startTime = calculateStartTime(p);
        long endTime = startTime + p.getLength() * 60000
            + profile.getAdditionalEndTime() * 60000;
        java.util.Date tvbDate = new java.util.Date(startTime);
        
        startTime -= profile.getPreStartTime() * 60000;
        
        StringBuilder addCli = new StringBuilder(profile.getAdditionalCli().trim());
        
        if(noGui && mConnector.getCmdValueForKey("nogui") != null) {
          addCli.append(" ").append("nogui");
        }

        scheduleRecording(channel,p, startTime,  
            endTime,
            quality == null ? profile.getQuality() : quality,
            addCli.toString(),
            profile.getPriority(),
            tvbDate,update,null,false);
      }
    }.start();
	}
	
	/**
	 * Asks only for an end time, starting from the program's end plus the profile's extra end
	 * time. The recording starts now and lasts from now until the chosen end, in seconds.
	 */
	private void instantTimeRecording(Program p, String channel, SchedulingProfile profile) {
    long endTime = calculateStartTime(p) + p.getLength() * 60000 + profile.getAdditionalEndTime() * 60000;

    JSpinner endTimeSpinner = new JSpinner();

    WtvcgScheduler2TimePanel end = new WtvcgScheduler2TimePanel(endTimeSpinner,null,null, new java.util.Date(endTime));
    
    JPanel content = new JPanel();
    content.setLayout(new FormLayout("0dlu:grow,default,0dlu:grow","default,default"));
    
    CellConstraints cc = new CellConstraints();
    
    content.add(new JLabel(mLocalizer.msg("endTime", "End time") + ":"), cc.xy(2, 1));
    content.add(end,cc.xy(2, 2));
    
    String[] options = new String[]{mLocalizer.msg("instantRecording","Instant recording"),Localizer.getLocalization("i18n_cancel")};
    
    if(JOptionPane.showOptionDialog(UiUtilities.getLastModalChildOf(getParentFrame()), content, mLocalizer.msg("instantTimeRecording", "Instant recording with time entering"), JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE, null, options, options[0]) == 0) {
      java.util.Date endDate = (java.util.Date)endTimeSpinner.getValue();
      
      int duration = (int)((endDate.getTime() - Calendar.getInstance().getTimeInMillis()) / 1000);
      
      mConnector.startRecordingOrLiveTV(channel, false, p, duration);
    }
  }
  
  /**
   * Records from now until the end of the last program selected in the list, plus the profile's
   * extra end time. Choice 0 is the instant recording button; any other answer does nothing.
   */
  private void instantProgramRecording(Program p, SchedulingProfile profile) {
    final Object[] answer = getDurationFromProgramSelection(p, true, profile);
    int option = (Integer)answer[0];
    
    Program lastProgram = (Program)answer[1];
    
    if(option  == 0) {
      String channel = WtvcgScheduler2Settings.getInstance().getWinTVCapGUIChannelPositionAsStringFor(p.getChannel(), 
          ProgramInfoHelper.bitSet(p.getInfo(), 524288));
      
      long startTime = calculateStartTime(lastProgram);
      long endTime = startTime + lastProgram.getLength() * 60000
          + profile.getAdditionalEndTime() * 60000;

      // The start is reset to now after the end has been computed, so the duration counts only the
      // time still left.
      startTime = System.currentTimeMillis();
      
      mConnector.startRecordingOrLiveTV(channel, false, p, (int) ((endTime - startTime) / 1000));
    }
  }
  
	
  /**
   * Opens a dialog with start and end spinners preset to the profile window, with the start
   * spinner linked to the end spinner. Choice 0 is quick scheduling and choice 1 is OK; both take
   * the edited times.
   */
  private void timeScheduling(final String channel, final Program p, final SchedulingProfile profile, final String quality, final boolean noGui, final boolean update) {
    new Thread("WtvcgScheduler2TimeScheduling") {
      public void run() {
        long startTime = calculateStartTime(p);
        long endTime = startTime + p.getLength() * 60000
            + profile.getAdditionalEndTime() * 60000;
        java.util.Date tvbDate = new java.util.Date(startTime);
        
        startTime -= profile.getPreStartTime() * 60000;
        
        JSpinner startSpinner = new JSpinner();
        JSpinner endSpinner = new JSpinner();
        
        WtvcgScheduler2TimePanel start = new WtvcgScheduler2TimePanel(startSpinner,null,null, new java.util.Date(startTime));
        WtvcgScheduler2TimePanel end = new WtvcgScheduler2TimePanel(endSpinner,startSpinner,null, new java.util.Date(endTime));
        
        start.setNext(endSpinner);
        
        CellConstraints cc = new CellConstraints();
        FormLayout layout = new FormLayout("default:grow,5dlu,default:grow","pref");
        PanelBuilder pb = new PanelBuilder(layout);
        
        start.setBorder(BorderFactory.createTitledBorder(mLocalizer.msg("startTime", "Start time")));
        end.setBorder(BorderFactory.createTitledBorder(mLocalizer.msg("endTime", "End time")));
        
        pb.add(start, cc.xy(1, 1));
        pb.add(end,cc.xy(3, 1));
        
        // For a program without length, two rows are inserted above the time row, so the warning
        // label spans row 1 and the time panels move to row 3.
        if(p.getLength()<1) {
          layout.insertRow(1, RowSpec.decode("pref"));
          layout.insertRow(2, RowSpec.decode("5dlu"));
          
          final JLabel label = pb.addLabel(mLocalizer.msg("noDuration", "ATTENTION: This program has no duration."), cc.xyw(1, 1, 3));
          
          label.setForeground(new Color(180,0,0));
          label.setHorizontalAlignment(JLabel.CENTER);
          label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        
        int choice = JOptionPane.showOptionDialog(getParentFrame(), pb.getPanel(), mLocalizer.msg("timeSelectionTitle", "Time setting"),
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, new String[]{mLocalizer.msg("quickScheduling","Quick Scheduling"),Localizer.getLocalization("i18n_ok"),Localizer.getLocalization("i18n_cancel")},Localizer.getLocalization("i18n_ok"));

        if(choice == 0 || choice == 1) {
          startTime = ((java.util.Date)startSpinner.getValue()).getTime();
          endTime = ((java.util.Date)endSpinner.getValue()).getTime();
          
          // OK keeps an overriding quality and adds the no-GUI keyword only when noGui is set.
          // Quick scheduling uses the profile's quality, always adds no-GUI, type and once, and
          // takes the higher of the default and profile priorities.
          if(choice == 1) {
            StringBuilder addCli = new StringBuilder(profile.getAdditionalCli().trim());
            final String noGUI = mConnector.getCmdValueForKey("nogui");
            if(noGui && noGUI != null) {
              addCli.append(" ").append(noGUI);
            }

            scheduleRecording(channel,p, startTime,  
                endTime,
                quality == null ? profile.getQuality() : quality,
                addCli.toString(),
                profile.getPriority(),
                tvbDate,update,null,p.getLength()<=0);
          }else {
            StringBuilder addCli = new StringBuilder(profile.getAdditionalCli().trim());
            final String noGUI = mConnector.getCmdValueForKey("nogui");
            if(noGUI != null) {
              addCli.append(" ").append(noGUI);
            }

            addCli.append(" ").append(mConnector.getCmdValueForKey("type"));
            addCli.append(" ").append(mConnector.getCmdValueForKey("once"));
            

            scheduleRecording(channel,p, startTime,  
                endTime,
                profile.getQuality(),
                addCli.toString(),
                (short)Math.max(WtvcgScheduler2Settings.getInstance().getDefaultProfile().getPriority(), profile.getPriority()),
                tvbDate,update,null,p.getLength()<=0);
          }
        }
      }
    }.start();
  }
  
  /**
   * Lets the user extend the recording over following programs, then schedules from this program's
   * start to the end of the last selected one. Choice 0 is quick scheduling, choice 1 is OK, and
   * anything else cancels.
   */
  private void programScheduling(final String channel, final Program p, final SchedulingProfile profile, final String quality, final boolean noGui, final boolean update) {
    new Thread("WtvcgScheduler2ProgramScheduling") {
      public void run() {
        final Object[] answer = getDurationFromProgramSelection(p, false, profile);
        int choice = (Integer)answer[0];
          
        int size = (Integer)answer[2];
        
        if(choice == 0 || choice == 1) {
          Program lastProgram = (Program)answer[1];

          long startTime = calculateStartTime(p);
          
          java.util.Date tvbDate = new java.util.Date(startTime);
          
          int firstStart = p.getStartTime();
          int lastStart = lastProgram.getStartTime();
          
          // The offset is counted in minutes from this program's start. A last program on another
          // date adds 1440. For example, 1200 to 1290 with 45 minutes length gives 135 minutes,
          // and the larger extra end time of the two profiles is added to that.
          if(!lastProgram.getDate().equals(p.getDate())) {
            lastStart += 1440;
          }
          
          SchedulingProfile lastProfile = profile;
          
          // The last program's own first profile is consulted only when it differs from this
          // program.
          if(!lastProgram.equals(p)) {
            lastProfile = WtvcgScheduler2Settings.getInstance().getSchedulingProfilesForProgram(lastProgram)[0];
          }
          
          // The last program is passed on as lastProgram only when it has no length and the list
          // held more than one program.
          long endTime = startTime +(lastStart - firstStart + lastProgram.getLength()) * 60000
              + Math.max(lastProfile.getAdditionalEndTime(),profile.getAdditionalEndTime()) * 60000;
          
          startTime -= profile.getPreStartTime() * 60000;
          
          if(choice == 1) {
            StringBuilder addCli = new StringBuilder(profile.getAdditionalCli().trim());
            final String noGUI = mConnector.getCmdValueForKey("nogui");
            if(noGui && noGUI != null) {
              addCli.append(" ").append(noGUI);
            }

            scheduleRecording(channel,p, startTime,  
                endTime,
                quality == null ? profile.getQuality() : quality,
                addCli.toString(),
                profile.getPriority(),
                tvbDate,update,lastProgram.getLength()<=0 && size>1 ? lastProgram : null,false);
          }else {
            StringBuilder addCli = new StringBuilder(profile.getAdditionalCli().trim());
            final String noGUI = mConnector.getCmdValueForKey("nogui");
            if(noGUI != null) {
              addCli.append(" ").append(noGUI);
            }

            addCli.append(" ").append(mConnector.getCmdValueForKey("type"));
            addCli.append(" ").append(mConnector.getCmdValueForKey("once"));
            

            scheduleRecording(channel,p, startTime,  
                endTime,
                profile.getQuality(),
                addCli.toString(),
                (short)Math.max(WtvcgScheduler2Settings.getInstance().getDefaultProfile().getPriority(),profile.getPriority()),
                tvbDate,update,lastProgram.getLength()<=0 && size>1 ? lastProgram : null,false);
          }
        }
      }
    }.start();
  }
  
  /**
   * Lists the program and the programs after it on its channel, waits for the user's choice and
   * returns it together with the last selected program and the list size.
   */
  private Object[] getDurationFromProgramSelection(Program p, boolean instantRecording, SchedulingProfile profile) {
    final DefaultListSelectionModel selectionModel = new DefaultListSelectionModel() {
      // Every selection is widened to start at row 0, so clicking row 3 selects rows 0 to 3 and
      // the list always forms one run from the given program.
      public void setSelectionInterval(int index0, int index1) {
        super.clearSelection();

        super.setSelectionInterval(0, index1);
      }

      // Deselecting never drops row 0, and it also removes everything up to the current last
      // selected row.
      public void removeSelectionInterval(int index0, int index1) {
        super.removeSelectionInterval(Math.max(1, index0), Math
            .max(1, getMaxSelectionIndex()));
      }

      public void addSelectionInterval(int index0, int index1) {
        super.setSelectionInterval(0, index1);
      }
    };

    DefaultListModel model = new DefaultListModel();

    final ProgramList programList = new ProgramList(model);
    programList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    programList.setSelectionModel(selectionModel);
    
    Date programDate = p.getDate();
    final Channel programChannel = p.getChannel();
    Iterator<Program> channelDayProgram = getPluginManager().getChannelDayProgram(
        programDate,programChannel);
      
      
    Program prog;
    
    short additionalProgramCount = WtvcgScheduler2Settings.getInstance().getAdditionalProgramCount();
    
    // Collects the program and up to getAdditionalProgramCount following ones; a count of 3 gives
    // at most 4 rows. Instant recording skips programs without length on this day.
    while(channelDayProgram.hasNext() && model.size() <= additionalProgramCount) {
      prog = channelDayProgram.next();
      
      if((prog.equals(p) || (!model.isEmpty() && model.size() <= additionalProgramCount)) && (!instantRecording || prog.getLength() > 0)) {
        model.addElement(prog);
      }
    }

    // When the day runs out before count + 1 rows, programs of the next day are added up to that
    // count.
    if(model.size() <= additionalProgramCount) {
      programDate = programDate.addDays(1);
      
      channelDayProgram = getPluginManager().getChannelDayProgram(
          programDate,programChannel);
      
        if (channelDayProgram != null) {
        while(channelDayProgram.hasNext() && model.size() <= additionalProgramCount) {
          prog = channelDayProgram.next();

          if(model.size() <= additionalProgramCount) {
            model.addElement(prog);
          }
        }
      }
    }
    
    // Starting with row 0 selected means that leaving the selection alone schedules only the given
    // program.
    programList.setSelectedIndex(0);
    
    CellConstraints cc = new CellConstraints();
    
    // create panel to assemble additional programs to scheduled program
    PanelBuilder pb = new PanelBuilder(new FormLayout("5dlu,default:grow,3dlu", "3dlu,pref,5dlu,pref,5dlu,pref"));
    
    JScrollPane scrollPane = new JScrollPane(programList);
    scrollPane.setPreferredSize(new Dimension(450,350));
    
    pb.addSeparator(mLocalizer.msg("programSelectionSectionName", "Additonal program selection"), cc.xyw(1, 2, 3));    
    pb.add(scrollPane,cc.xy(2, 4));
    pb.addSeparator("",cc.xyw(1, 6, 3));

    String[] options = new String[instantRecording ? 2 : 3];
    
    if(instantRecording) {
      options[0] = mLocalizer.msg("instantRecording","Instant recording");
      options[1] = Localizer.getLocalization("i18n_cancel");
    }else {
      options[0] = mLocalizer.msg("quickScheduling","Quick Scheduling");
      options[1] = Localizer.getLocalization("i18n_ok");
      options[2] = Localizer.getLocalization("i18n_cancel");
    }
    
    int choice = JOptionPane.showOptionDialog(getParentFrame(), pb.getPanel(), 
        instantRecording ? mLocalizer.msg("instantProgramRecording", "Instant recording with further program selection") : mLocalizer.msg("programSelectionTitle", "Program selection"),
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,options,options[0]);
    
    // The returned array holds the option index (-1 when the dialog was closed by its window), the
    // program at the highest selected row, and the row count.
    return new Object[]{choice,model.getElementAt(selectionModel.getMaxSelectionIndex()),model.size()};
  }
  
  /**
   * An optionType of 0 shows a plain error message and returns OK_OPTION. Any other value shows a
   * yes/no dialog with optionType as the message type and returns the answer; deleteProgram passes
   * DEFAULT_OPTION, which equals PLAIN_MESSAGE.
   */
  private int showErrorMessage(String error, String msg, int optionType, String additionalText) {
    JTextArea area = new JTextArea(msg);
    area.setEditable(false);
    JScrollPane pane = new JScrollPane(area);
    pane.setPreferredSize(new Dimension(500,150));
    
    Object[] message = new Object[3];
    message[0] = new JLabel("<html><b style=\"font-family:Verdana,Helvetica,sans-serif;\">" + error + "</b></html>");
    message[1] = pane;
    message[2] = new JLabel(additionalText);
  
    if(optionType == 0) {
      JOptionPane.showMessageDialog(getParentFrame(), message, error, JOptionPane.ERROR_MESSAGE);
      
      optionType = JOptionPane.OK_OPTION;
    } else {
      optionType = JOptionPane.showConfirmDialog(getParentFrame(), message, error, JOptionPane.YES_NO_OPTION, optionType);
    }
    
    return optionType;
  }

	private synchronized void deleteProgram(ScheduledProgram p, boolean update) {
	  deleteProgram(p, update, true);
	}
	
	/**
	 * Synchronized, so only one delete command runs at a time. Exit value 0 removes the task from
	 * the list and unmarks its programs. Any other exit value removes it, and also deletes it from
	 * the task file, when warnings are off or when the user agrees.
	 */
	private synchronized void deleteProgram(ScheduledProgram p, boolean update, boolean warn) {
	  try {
	    
	    int exitValue = 0;
	    String outputText = "";
	    
	    ArrayList<String> cmdList = new ArrayList<String>(3);
	    
	    cmdList.add(mConnector.getCmdValueForKey("delete"));
	    cmdList.add(mConnector.getCmdValueForKey("taskname"));
	    cmdList.add(p.getTaskName());
	    
	    // Without a reply the exit value stays 0, so the task is treated as deleted.
	    Object[] returnValues = mConnector.schedule(cmdList);
      
      if(returnValues != null) {
        exitValue = (Integer) returnValues[0];
        outputText = (String) returnValues[1];
      }
      
      if(exitValue == 0) {
        p.unmarkAllPrograms();
        mProgramList.remove(p);
      } else if(!warn || showErrorMessage(mLocalizer.msg("deleteError", "Could not delete task."), 
          outputText, 
          JOptionPane.DEFAULT_OPTION,"<html><b style=\"color:#CC0000; font-family:Verdana,Helvetica,sans-serif;\">" + 
          mLocalizer.msg("deleteSecureQuestion", "Should the task be deleted from the list?")) == JOptionPane.YES_OPTION) {
        p.unmarkAllPrograms();
        mProgramList.remove(p);
        mConnector.deleteTaskFromTaskFile(p.getTaskName());
      }
    }catch(Exception e) {
    }
	  
	  if(update) {
	    updateTree();
	  }
  }

	/**
	 * Every program gets the one mark priority set in the settings.
	 */
	public int getMarkPriorityForProgram(Program p) {
    return WtvcgScheduler2Settings.getInstance().getMarkPriority();
  }
	
	public SettingsTab getSettingsTab() {
    return new WtvcgScheduler2SettingsTab();
  }
	
	public void validateMarking() {
    for(ScheduledProgram p : mProgramList) {
      p.validateMarking();
    }
  }
	
	public Frame getSuperFrame() {
    return getParentFrame();
  }
	
	/**
	 * Gets the ScheduledProgram for the passed Program.
	 * 
	 * @param prog The Program to search the ScheduledProgram for.
	 * @return The ScheduledProgram for the passed Program. Null if no ScheduledProgram was 
	 * found for the Program.
	 */
	public ScheduledProgram getScheduledProgramFor(Program prog) {
    // Returns the first task in list order that contains the program, either directly or as a
    // continued program.
    for(ScheduledProgram p : mProgramList) {
      if (p.contains(prog) || p.containsContinuedProgram(prog)) {
        return p;
      }
    }
    
    return null;
  }
  
	/**
	 * Gets all ScheduledPrograms for a Channel within a given time range.
	 * 
	 * @param ch The Channel.
	 * @param startTime The start time of the time range (unix time).
	 * @param endTime The end time of the time range (unix time).
	 * @return An array with all ScheduledPrograms for the Channel within the time range.
	 */
	public ScheduledProgram[] getScheduledProgramsFor(Channel ch, long startTime, long endTime) {
    ArrayList<ScheduledProgram> scheduledPrograms = new ArrayList<ScheduledProgram>();
    
    for(ScheduledProgram p : mProgramList) {
      // Only tasks on the same channel count, and isInTimeRange decides the time overlap.
      if(p.getChannel().equals(ch) && p.isInTimeRange(startTime, endTime)) {
        scheduledPrograms.add(p);
      }
    }
    
    return scheduledPrograms.toArray(new ScheduledProgram[scheduledPrograms.size()]);
  }
  
  /**
   * Several programs of one task resolve to the same task, so the list keeps each task once,
   * deletes them one by one with warnings, and rebuilds the tree only at the end.
   */
  private void deleteAll(final Program[] programs) {
    new Thread("WtvcgScheduler2DeletingThread") {
      public void run() {
        ArrayList<ScheduledProgram> toDelete = new ArrayList<ScheduledProgram>();
        
        for(Program p : programs) {
          ScheduledProgram prog = getScheduledProgramFor(p);
          
          if(!toDelete.contains(prog)) {
            toDelete.add(prog);
          }
        }
        
        for(ScheduledProgram prog : toDelete) {
          deleteProgram(prog, false);
        }
        
        updateTree();
      }
    }.start();
  }

  public boolean canReceiveProgramsWithTarget() {
    if(mIsNeededWinTVCap_GUIVersion && mConnector.isPropertiesLoaded()) {
      return true;
    }
    
    return false;
  }
  
  /**
   * The reminder target asks about each program on a pool thread and then starts LiveTV or an
   * instant recording. The quick scheduling target queues programs for the pending thread. Both
   * return true, and any other target returns false.
   */
  public boolean receivePrograms(final Program[] programArr, final ProgramReceiveTarget receiveTarget) {
    if (receiveTarget != null) {
      /*
       * Live TV or instant recoding starting
       */
      if (receiveTarget.isReceiveTargetWithIdOfProgramReceiveIf(this,
          LanmeTo.class.getName() + "_REMIND")) {

        mReminderExecuter.execute(new Runnable() {
          public void run() {
            boolean liveTv = !mConnector.isOnlySchedule();

            for (Program p : programArr) {
              final String channel =  WtvcgScheduler2Settings.getInstance().getWinTVCapGUIChannelPositionAsStringFor(
                  p.getChannel(),ProgramInfoHelper.bitSet(p.getInfo(), 524288));

              // Asks only about programs that are on air, not scheduled already, and on a channel
              // whose position is neither null, "-1" nor "-5".
              if (getScheduledProgramFor(p) == null && p.isOnAir()
                  && (channel != null && !channel.equals("-1")) && !channel.equals("-5")) {
                JOptionPane pane = new JOptionPane(mLocalizer.msg("q.1",
                        "Should the broadcasting:") + "\n" + p.getTitle() + "\n" +
                        mLocalizer.msg("q.2", "be shown now?"), JOptionPane.INFORMATION_MESSAGE, mConnector.isOnlySchedule() ? JOptionPane.YES_NO_OPTION : JOptionPane.YES_NO_CANCEL_OPTION, p.getChannel().getIcon());

                String cancel = Localizer.getLocalization("i18n_cancel");
                String instant = mLocalizer.msg("instant.tv", "Instant recording");
                String[] label = new String[mConnector.isOnlySchedule() ? 2 : 3];
                
                // With LiveTV available the buttons are LiveTV, instant recording and cancel;
                // otherwise they are instant recording and cancel.
                if(label.length==3) {
                  label[0] = "LiveTV";
                  label[1] = instant;
                  label[2] = cancel;
                }else {
                  label[0] = instant;
                  label[1] = cancel;
                }
                
                pane.setOptions(label);

                JDialog dialog = pane.createDialog(getParentFrame(), mLocalizer
                    .msg("time.question", "Question"));

                dialog.setAlwaysOnTop(true);

                dialog.setVisible(true);

                // With the instant label the program is recorded. The only other non-cancel label
                // is LiveTV, which exists only when the connector does more than schedule. A
                // dialog closed by its window has no value and counts as cancel.
                if (pane.getValue() != null && !pane.getValue().toString().equals(cancel)) {
                  if(pane.getValue().toString().equals(instant)) {
                    // The same minute-based duration as the instant recording menu action: the end
                    // in minutes after midnight, minus now, times 60.
                    int duration = p.getStartTime() + p.getLength() +
                        WtvcgScheduler2Settings.getInstance().getSchedulingProfilesForProgram(p)[0].getAdditionalEndTime();
                    
                    duration = (duration - IOUtilities.getMinutesAfterMidnight()) * 60;
                    
                    mConnector.startRecordingOrLiveTV(channel, false, p, duration);
                  }else {
                    mConnector.startRecordingOrLiveTV(channel, liveTv, p, -1);
                  }
                }
              }
            }
          }
        });
        return true;
      } else if (receiveTarget.isReceiveTargetWithIdOfProgramReceiveIf(this,
          LanmeTo.class.getName() + "_QUICK_SCHEDULING")) {
        /*
         * Automatically scheduling on mark or select.
         */
        mBlockPendingScheduling = true;
        usePendingThread(); // start pending schedulings thread control

        // The block flag stays set for the whole loop, so the pending thread does not count down
        // its timeout while programs are still being added. It is cleared once the loop ends.
        boolean isToUpdate = false;
        boolean isGoingToBeUpdated = false;

        // Programs blocked in the list or accepted by the blocking filter are ignored. A usable
        // channel queues future programs that are not yet scheduled, and "-5" lists the program as
        // not available once.
        for (Program p : programArr) {
          if(!mBlockedProgramList.contains(p) && (mBlockedProgramsFilter == null || !mBlockedProgramsFilter.accept(p))) {
            final String channel = WtvcgScheduler2Settings.getInstance().getWinTVCapGUIChannelPositionAsStringFor(
                p.getChannel(), ProgramInfoHelper.bitSet(p.getInfo(), 524288));
            
            if (channel != null && (!channel.equals("-1") && !channel.equals("-5"))) {
              if (getScheduledProgramFor(p) == null && !p.isExpired() && !p.isOnAir()) {
                checkAndAddPendingScheduling(p); // add program to pending scheduling;
                isGoingToBeUpdated = true;
              }
            }else if("-5".equals(channel)) {
              isToUpdate = true;

              synchronized (mNotAvailableChannelPrograms) {
                if(!mNotAvailableChannelPrograms.contains(p)) {
                  mNotAvailableChannelPrograms.add(p);
                  
                  // A newly unavailable program is also sent to the host reminder when the setting
                  // for that is on.
                  if(mTvbReminderTarget != null && WtvcgScheduler2Settings.getInstance().isSendNotAvailableProgramToTvbReminder()) {
                    mTvbReminderTarget.receivePrograms(new Program[]{p});
                  }
                }
              }
            }
          }
        }
        
        // When only the not-available list changed, the tree is rebuilt on the event thread. A
        // queued scheduling rebuilds it later anyway.
        if(isToUpdate && !isGoingToBeUpdated) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              updateTree();
            }
          });
        }
        
        mBlockPendingScheduling = false;

        return true;
      }
    }

    return false;
  }

  /**
   * Adds the program to a pending scheduling that matches it, or starts a new one with its first
   * profile, or the default profile if it has none. The timeout gains the call's elapsed
   * milliseconds in every case; the temporary 100 keeps it from running out while the call is in
   * progress.
   */
  private synchronized void checkAndAddPendingScheduling(Program p) {
    long start = System.currentTimeMillis();
    mPendingTimeout += 100;

    mLog.info("LanmeTo: Try to add '" + p + "' to pending schedulings");
    
    if (mPendingSchedulings == null) {
      mPendingSchedulings = new ArrayList<PendingScheduling>();
    }

    synchronized(mPendingSchedulings) {
      if (!mBlockedProgramList.contains(p) && (mBlockedProgramsFilter == null || !mBlockedProgramsFilter.accept(p))) {
          final SchedulingProfile[] profiles = WtvcgScheduler2Settings.getInstance()
                .getSchedulingProfilesForProgram(p);

        final SchedulingProfile profile = profiles.length > 0 ? profiles[0] : 
            WtvcgScheduler2Settings.getInstance().getDefaultProfile();

        // testAndAddIfMatching adds the program to the existing entry when it fits there, so one
        // task can cover several programs.
        for (PendingScheduling pScheduling : mPendingSchedulings) {
          if (pScheduling.testAndAddIfMatching(p, profile)) {
            mLog.info("LanmeTo: Adding '" + p + "' to existing pending scheduling.");
            mPendingTimeout += (int)(System.currentTimeMillis() - start) - 100;
            return;
          }
        }

        mPendingSchedulings.add(new PendingScheduling(p, profile));
        
        mLog.info("LanmeTo: Adding '" + p + "' to new pending scheduling.");        
      }
    }
    
    // For example, a call taking 30 ms that creates a new entry adds 100 + 30 - 100 = 30 to the
    // timeout.
    mPendingTimeout += (int)(System.currentTimeMillis() - start);
    
    mPendingTimeout -= 100;
    
    mLog.info("LanmeTo: Current pending scheduling timeout: " + mPendingTimeout);
  }
  
  /**
   * A running pending thread only gets 10 more milliseconds. Otherwise the timeout is set to 2000
   * and a new thread starts.
   */
  private synchronized void usePendingThread() {
    if(mPendingThread != null && mPendingThread.isAlive()) {
      mPendingTimeout += 10;
    }else {
      mPendingTimeout = 2000;
      mPendingThread = new Thread("pending scheudlings thread") {
        public void run() {
          mLog.info("LanmeTo: Pending thread was started.");
          
          // Every 100 ms the timeout drops by 100 unless programs are being added. Starting at
          // 2000 with no additions, the wait lasts about 21 rounds. The thread also keeps waiting
          // while the delete dialog is open or the update or delete thread is running.
          while(mPendingTimeout >= 0 || mIsDeleteDialogShown || (mUpdateHandleThread != null && mUpdateHandleThread.isAlive())
                || (mDeleteThread != null && mDeleteThread.isAlive())) {
            try {
              mLog.info("LanmeTo: Pending thread status: " + "mPendingTimeout: " + mPendingSchedulings + " mIsDeleteDialogShown: " + mIsDeleteDialogShown + 
                         " mUpdateHandleThead: " + mUpdateHandleThread + (mUpdateHandleThread != null ? (" " + mUpdateHandleThread.isAlive()) : " ") +
                         " mDeleteThread " + mDeleteThread + (mDeleteThread != null ? (" " + mDeleteThread.isAlive()) : ""));
              
              
              Thread.sleep(100);
            } catch (InterruptedException e) {/*ignore*/}
            
            if (mPendingTimeout < 0) {
              mPendingTimeout = 99; // so the next decrement ends the waiting
            }
            
            if(!mBlockPendingScheduling) {
              mPendingTimeout -= 100;
            }
          }
          
          mLog.info("LanmeTo: Waiting for pending scheduling timeout ended.");
          
          // After the quiet period the thread waits again for the block flag, the update thread
          // and the delete thread, so scheduling never overlaps them.
          while(mBlockPendingScheduling) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {/*ignore*/}
          }

          mLog.info("LanmeTo: Waiting for blocked pending scheduling ended.");
          
          if(mUpdateHandleThread != null) {
            while(mUpdateHandleThread.isAlive()) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {/*ignore*/}
            }
          }
          
          mLog.info("LanmeTo: Waiting for update handled thread ended.");
          
          if (mDeleteThread != null) {
            while (mDeleteThread.isAlive()) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {/*ignore*/}
            }
          }
          
          mLog.info("LanmeTo: Waiting for delete changed programs thread ended.");
          
          PendingScheduling[] scheduleArr = null;

          
          // The entries are copied and cleared under the lock, so programs arriving during
          // scheduling start a new batch.
          if(mPendingSchedulings != null) {
            synchronized(mPendingSchedulings) {
              scheduleArr = mPendingSchedulings.toArray(new PendingScheduling[mPendingSchedulings.size()]);
              mPendingSchedulings.clear();
            }
            
            schedulePendings(scheduleArr);
            
            // New entries, remaining time or a set block flag start another round with a 1000 ms
            // timeout, and run calls itself on the same thread.
            if (!mPendingSchedulings.isEmpty() || mPendingTimeout > 0 || mBlockPendingScheduling) {
              mPendingTimeout = 1000;
              mLog.info("WtvgScheduler2: Rerun pending thread recursive.");
              run(); // if schedulings were added while the old ones wero scheduled, then restart the
                     // thread
            }
          }
          
        }
      };
      
      mPendingThread.start();
    }
  }
  
  /**
   * Schedules each pending entry with its first program and a quick-scheduling style command line.
   * It passes update as false, then forwards the scheduled programs to the configured targets,
   * rebuilds the tree once, warns once about conflicts and saves.
   */
  private void schedulePendings(PendingScheduling[] scheduleList) {
    ArrayList<Program> successProgramList = new ArrayList<Program>();
    boolean warn = false;
    
    if(scheduleList != null) {
      mLog.info("WtcvgScheduler2: Number of pending schedulings: " + scheduleList.length);
    }
    
    for (PendingScheduling pScheduling : scheduleList) {
      mLog.info("LanmeTo: Schedule pending scheduling: '" + pScheduling.getSchedulingPrograms()[0] + "'.");
      
      String channel = WtvcgScheduler2Settings.getInstance().getWinTVCapGUIChannelPositionAsStringFor(
              pScheduling.getSchedulingPrograms()[0].getChannel(),pScheduling.hasHDSign());
      
      // Entries whose channel has no position, or position "-1", are skipped.
      if(channel != null && !channel.equals("-1")) {
        final SchedulingProfile[] profiles = WtvcgScheduler2Settings.getInstance().getSchedulingProfilesForProgram(
                pScheduling.getSchedulingPrograms()[0]);

        final SchedulingProfile profile = 
                profiles.length > 0 ? profiles[0] : WtvcgScheduler2Settings.getInstance().getDefaultProfile();

        java.util.Date tvbDate = new java.util.Date(pScheduling.getStartTime());
        
        StringBuilder addCli = new StringBuilder(profile.getAdditionalCli().trim());
        final String noGUI = mConnector.getCmdValueForKey("nogui");
        
        if(noGUI != null) {
          addCli.append(" ").append(noGUI);
        }
        addCli.append(" ").append(mConnector.getCmdValueForKey("type"));
        addCli.append(" ").append(mConnector.getCmdValueForKey("once"));
        

        final ScheduleResult result = scheduleRecording(channel, 
            pScheduling.getSchedulingPrograms()[0], 
            pScheduling.getStartTime(),  
            pScheduling.getEndTime(),
            profile.getQuality(),
            addCli.toString(),
            profile.getPriority(),
            tvbDate,false,null,false);
        
        if(result != null && result.wasSuccessful()) {
          for(Program prog : result.getProgramsScheduled()) {
            successProgramList.add(prog);
          }
        }
        
        warn = warn || (result != null && result.hadConflicts());
      }
    }

    Program[] successPrograms = successProgramList.toArray(new Program[successProgramList.size()]);
    
    if (successPrograms.length > 0) {
      mLog.info("LanmeTo: Number of successful scheduled programs: " + successPrograms.length);
      
      // Every receive target configured in the settings gets the whole list of successfully
      // scheduled programs in one call.
      ProgramReceiveTarget[] receiveTargets = WtvcgScheduler2Settings.getInstance().getReceiveTargets();
      
      for (ProgramReceiveTarget target : receiveTargets) {
        target.getReceifeIfForIdOfTarget().receivePrograms(successPrograms, target);
      }
    }

    updateTree();
    
    if(warn) {
      JOptionPane.showMessageDialog(UiUtilities.getLastModalChildOf(getParentFrame()), 
          mLocalizer.msg("multiTaskConflict", 
              "The automatically scheduled tasks conflicts with other scheduled tasks.\nPlease check the scheduled task in the {0} Tasklist.", getRecordingAppName()), 
          mLocalizer.msg("title.warning","Warning"),
          JOptionPane.WARNING_MESSAGE);
    }
    
    saveMeInternal();
  }

  /**
   * Synchronized, so saves from several pending rounds do not overlap.
   */
  private synchronized void saveMeInternal() {
    saveMe();
  }

  /**
   * The ID suffix _QUICK_SCHEDULING is what receivePrograms checks to route programs to automatic
   * scheduling.
   */
  private ProgramReceiveTarget getScheduleTarget() {
    if(mScheduleTarget == null) {
      mScheduleTarget = new ProgramReceiveTarget(this,mLocalizer.msg("quickScheduling","Quick scheduling"),
          LanmeTo.class.getName() + "_QUICK_SCHEDULING");
    }
    
    return mScheduleTarget;
  }
  
  /**
   * The ID suffix _REMIND routes programs to the live TV and instant recording question.
   */
  private ProgramReceiveTarget getReminderTarget() {
    if(mReminderTarget == null) {
      mReminderTarget = new ProgramReceiveTarget(this,mLocalizer.msg("reminding","Reminding"),
          LanmeTo.class.getName() + "_REMIND");
    }
    
    return mReminderTarget;
  }
  
  public ProgramReceiveTarget[] getProgramReceiveTargets() {
    return new ProgramReceiveTarget[]{getScheduleTarget(), getReminderTarget()};
  }


  public boolean canUseProgramTree() {    
    return true;
  }
  
  /**
   * Rebuilds the whole tree from scratch: programs grouped by title, all programs by day, a
   * Pending node when delayed programs exist, numbered Block recordings folders, and the Not
   * available node. Synchronized, so rebuilds from different threads do not interleave.
   */
  public synchronized void updateTree() {
    PluginTreeNode node = getRootNode();
    
    node.getMutableTreeNode().setShowLeafCountEnabled(false);
    node.removeAllActions();
    node.removeAllChildren();
    
    final PluginTreeNode pNode = node.addNode(Localizer.getLocalization("i18n_programs"));
    final PluginTreeNode dNode = node.addNode(mLocalizer.msg("tree.2","Days"));
    
    // The Pending node's delete action unmarks every delayed program before clearing the list, and
    // then rebuilds the tree.
    if(mDelayedPrograms != null && !mDelayedPrograms.isEmpty()) {
      final PluginTreeNode delayedNode = node.addNode(mLocalizer.msg("tree.pending","Pending"));
      
      delayedNode.addAction(new ContextMenuAction(mLocalizer.msg("tree.action", "Delete all"),
          createImageIcon("apps", "xine", 16)) {
        public void actionPerformed(ActionEvent e) {
          for(WtvcgSchedulerDelayedProgram p : mDelayedPrograms) {
            p.unmark();
          }
          
          mDelayedPrograms.clear();
          updateTree();
        }
      });

      for (WtvcgSchedulerDelayedProgram p : mDelayedPrograms) {
        p.addProgramsToTreeNode(delayedNode);
      }
    }

    ContextMenuAction deleteAll = new ContextMenuAction() {
      public void actionPerformed(ActionEvent e) {
        deleteAll(dNode.getPrograms());
      }
    };
    
    
    dNode.addAction(deleteAll);
    deleteAll.setSmallIcon(createImageIcon("apps", "xine", 16));
    deleteAll.setText(mLocalizer.msg("tree.action", "Delete all"));

    pNode.setGroupingByDateEnabled(false);
    
    // A Hashtable groups by title, so title nodes appear in the table's key order, which is not
    // sorted. Expired programs are left out.
    Hashtable<String, LinkedList<Program>> programsByTitle = new Hashtable<String, LinkedList<Program>>();
    
    ScheduledProgram[] scheduledPrograms = mProgramList.toArray(new ScheduledProgram[mProgramList.size()]);
    
    Hashtable<Program,ScheduledProgram> continuedProgramsTable = new Hashtable<Program, ScheduledProgram>(0);
    
    for (ScheduledProgram p : scheduledPrograms) {
      Program[] allPrograms = p.getAllPrograms();
      
      // Tasks that report isBlockedProgram are indexed by their first program for the Block
      // recordings folders.
      if (allPrograms.length > 0 && p.isBlockedProgram()) {
        continuedProgramsTable.put(allPrograms[0], p);
      }
      
      for (Program prog : allPrograms) {
        if (prog != null && !prog.isExpired()) {
          if (!programsByTitle.containsKey(prog.getTitle())) {
            LinkedList<Program> list = new LinkedList<Program>();
            programsByTitle.put(prog.getTitle(), list);
            list.addFirst(prog);
          } else {
            LinkedList<Program> list = programsByTitle.get(prog.getTitle());

            list.addLast(prog);
          }
        }
      }
    }

    NodeFormatter programFormat = new NodeFormatter() {
      public String format(ProgramItem pitem) {
        Program p = pitem.getProgram();
        Date d = p.getDate();
        String progdate;

        if (d.equals(Date.getCurrentDate()))
          progdate = Localizer.getLocalization("i18n_today");
        else if (d.equals(Date.getCurrentDate().addDays(1)))
          progdate = Localizer.getLocalization("i18n_tomorrow");
        else
          progdate = p.getDateString();

        return progdate + "  " + p.getTimeString() + "  " + p.getChannel();
      }

    };
    
    Enumeration<String> en = programsByTitle.keys();
    
    while (en.hasMoreElements()) {
      String name = en.nextElement();

      LinkedList<Program> list = programsByTitle.get(name);
      final PluginTreeNode curNode = pNode.addNode(name);
      deleteAll = new ContextMenuAction() {
        public void actionPerformed(ActionEvent e) {
          deleteAll(curNode.getPrograms());
        }
      };
      
      
      deleteAll.setSmallIcon(createImageIcon("apps", "xine", 16));
      deleteAll.setText(mLocalizer.msg("tree.action", "Delete all"));
      
      curNode.addAction(deleteAll);
      
      curNode.setGroupingByDateEnabled(false);

      Iterator<Program> it = list.iterator();
      
      while (it.hasNext()) {
        Program p = it.next();
        
        curNode.addProgram(p).setNodeFormatter(programFormat);
        dNode.addProgram(p);
      }
    }
    
    if(!continuedProgramsTable.isEmpty()) {
      PluginTreeNode blockNode = node.addNode(mLocalizer.msg("tree.block","Block recordings"));
      
      blockNode.removeAllActions();
      blockNode.setGroupingByDateEnabled(false);
      
      Program[] keys = continuedProgramsTable.keySet().toArray(new Program[continuedProgramsTable.size()]);
      
      // Sorts the block recordings by date, then by start time, so the folder numbers follow
      // airing order.
      Arrays.sort(keys, new Comparator<Program>() {

        public int compare(Program p1, Program p2) {
          int value = p1.getDate().compareTo(p2.getDate());
          
          if(value < 0) {
            return -1;
          }else if(value > 0) {
            return 1;
          }else {
            if(p1.getStartTime() < p2.getStartTime()) {
              return -1;
            }
          }
          
          return 1;
        }
      });
      
      int index = 1;
      
      NodeFormatter continuedFormat = new NodeFormatter() {
        public String format(ProgramItem item) {
          Program p = item.getProgram();
          
          return p.getTimeString() + " " + p.getTitle();
        }
      };
      
      for (Program key : keys) {
        ScheduledProgram scheduledProgram = continuedProgramsTable.get(key);
        
        Program[] firstPrograms = scheduledProgram.getAllPrograms();
        Program[] continuedPrograms = scheduledProgram.getContinuedPrograms();
        
        String dateString = key.getDateString();
        
        if(key.getDate().equals(Date.getCurrentDate())) {
          dateString = Localizer.getLocalization("i18n_today");
        } else if(key.getDate().equals(Date.getCurrentDate().addDays(1))) {
          dateString = Localizer.getLocalization("i18n_tomorrow");
        }
        
        // With 10 or more folders, indices below 10 get a leading zero, so for example 12 entries
        // are named 01 to 12 and sort correctly as text.
        PluginTreeNode programFolder = blockNode.addNode((continuedProgramsTable.size() >= 10 && index < 10 ? "0" : "") + index + ". " + dateString + " - " + key.getChannel());
        
        programFolder.setGroupingByDateEnabled(false);
        
        for(Program prog : firstPrograms) {
          programFolder.addProgram(prog).setNodeFormatter(continuedFormat);
        }
        
        for(Program prog : continuedPrograms) {
          programFolder.addProgram(prog).setNodeFormatter(continuedFormat);
        }
        
        index++;
      }
    }
    
    // The Not available node is always added, grouped by week. Its action clears the list and
    // rebuilds the tree.
    PluginTreeNode naNode = node.addNode(mLocalizer.msg("notAvailableChannel","Not available"));

    naNode.setGroupingByDateEnabled(false);
    naNode.setGroupingByWeekEnabled(true);
    
    ContextMenuAction removeAll = new ContextMenuAction() {
      public void actionPerformed(ActionEvent e) {
        mNotAvailableChannelPrograms.clear();
       
        updateTree();
      }
    };
    
    naNode.addAction(removeAll);
    removeAll.setSmallIcon(createImageIcon("apps", "xine", 16));
    removeAll.setText(mLocalizer.msg("tree.action", "Delete all"));
    
    for(Program p : mNotAvailableChannelPrograms) {
      naNode.addProgram(p);
    }
    
    node.update();
  }
  
  // implementing class for filter "Scheduled programs"
  public PluginsProgramFilter[] getAvailableFilter() {
    // Accepts a program when any scheduled task contains it directly or as a continued program,
    // the same test getScheduledProgramFor uses.
    PluginsProgramFilter myPrograms = new PluginsProgramFilter(this) {
      
      public boolean accept(Program prog) {
        for(ScheduledProgram program : mProgramList) {
          if(program.contains(prog) || program.containsContinuedProgram(prog)) {
            return true;
          }
        }
        
        return false;
      }
      
      public String getSubName() {
        return mLocalizer.msg("filter.scheduledPrograms", "Scheduled programs");
      }
    };
    
    return new PluginsProgramFilter[]{myPrograms};
  }

  public WtvcgScheduler2BlockedProgram[] getBlockedPrograms() {
    return mBlockedProgramList.toArray(new WtvcgScheduler2BlockedProgram[mBlockedProgramList.size()]);
  }
  
  /**
   * A null argument leaves the current list in place. Otherwise the old list is emptied and the
   * given one takes its place.
   */
  public void setBlockedPrograms(WtvcgScheduler2BlockedProgramsList blockedProgramsList) {
    if(blockedProgramsList != null) {
      mBlockedProgramList.clear();
      mBlockedProgramList = blockedProgramsList;
    }
  }
  
  public String getBlockedProgramsFilterName() {
    return mBlockedProgramsFilterName;
  }
  
  /**
   * A null filter or the manager's all-programs filter turns filter blocking off and stores an
   * empty name. Any other filter is used and its name is kept for writeData.
   */
  public void setBlockedProgramsFilter(ProgramFilter filter) {
    if(filter != null && !getPluginManager().getFilterManager().getAllFilter().equals(filter)) {
      mBlockedProgramsFilter = filter;
      mBlockedProgramsFilterName = filter.getName();
    }else {
      mBlockedProgramsFilter = null;
      mBlockedProgramsFilterName = "";
    }
  }
  
  public boolean isBlockedProgramsFilterActive() {
    if(mBlockedProgramsFilter != null) {
      return true;
    }
    
    return false;
  }
  
  public String getPluginCategory() {
    return "remote_soft";
  }
  
  /**
   * Package-level hook that turns the start-up dialog thread's wait loop on or off.
   */
  void setWaitForShowingInfoMsg(boolean value) {
    mWaitForShowingInfoMsg = value;
  }
  
  boolean getIsAllowedToUpdateData() {
    return mIsAllowedToUpdateData;
  }

  public WinTVCapGUIConnector getWinTVCapGUIConnector() {
    return mConnector;
  }
  
  public boolean isNeededWinTVCapGUIVersion() {
    return mIsNeededWinTVCap_GUIVersion;
  }
  
  public RemoteSettings getRemoteSettings() {
    return mRemoteSettings;
  }
  
  /**
   * Clears both message flags and unmarks all tasks and delayed programs before the connector is
   * swapped. readSettings then reloads the task list through the new connector, and the settings
   * singleton is reloaded last.
   */
  public void reloadConnector() {
    mShowInfoMsg = false;
    mShowInfoMsg2 = false;
    
    for(ScheduledProgram p : mProgramList) {
      p.unmarkAllPrograms();
    }
    
    for(WtvcgSchedulerDelayedProgram p : mDelayedPrograms) {
      p.unmark();
    }
    
    loadConnector();
    readSettings(new ArrayList<Program>(0));
    
    WtvcgScheduler2Settings.reload();
  }
  
  
  /**
   * Replaces German umlauts and the sharp s with two-letter ASCII forms, for example turning Größe
   * into Groesse.
   */
  private static String deUmlaut(String parameter) {
    parameter = parameter.replace("Ä", "Ae");
    parameter = parameter.replace("Ü", "Ue");
    parameter = parameter.replace("Ö", "Oe");
    parameter = parameter.replace("ä", "ae");
    parameter = parameter.replace("ü", "ue");
    parameter = parameter.replace("ö", "oe");
    parameter = parameter.replace("ß", "ss");
    
    return parameter;
  }
}
