/*
 * Stores the recording-scheduler settings as a process-wide singleton that is loaded from and
 * written back to one binary data file. The private constructor reads a versioned stream field by
 * field, upgrades older layouts and falls back to built-in defaults when the file is absent or any
 * read fails. saveSettings writes the same fields in the same order, so the constructor and
 * saveSettings must be changed together. Subscribed TV channels are mapped to SD and HD tuner
 * channels through a table keyed by a composite string. guessChannels fills that table by
 * comparing normalized names, and the position lookup picks SD or HD by the configured preference.
 */
package lanmeto.settings;

import devplugin.Channel;
import devplugin.Program;
import devplugin.ProgramReceiveIf;
import devplugin.ProgramReceiveTarget;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import util.ui.Localizer;

import lanmeto.WinTVCapGUIConnector;
import lanmeto.LanmeTo;

public class WtvcgScheduler2Settings {
  
  /**
   * Marks a tuner channel or ini timestamp that is not known yet; it is the position of the
   * placeholder channel at index 0 and the timestamp used when defaults are loaded.
   */
  private static final int NOT_KNOWN_INI = -1;
  /**
   * A timestamp value that hasCurrentWinTvCapIniChannels accepts as current whatever was stored.
   */
  public static final int NOT_AVAILABLE_INI = -2;
  
  protected static final Localizer mLocalizer = Localizer.getLocalizerFor(WtvcgScheduler2Settings.class);
  
  /**
   * The second argument is the template used when the localizer has no text for the key.
   */
  protected static final String DEFAULT_TASK_NAME_FORMAT = mLocalizer.msg("defaultTaskNameFormation","{cleanLess(title)}_since_{start_year}_{leadingZero(start_month, \"2\")}_{leadingZero(start_day, \"2\")}");
  protected static final String DEFAULT_FILE_NAME_FORMAT = mLocalizer.msg("defaultFileNameFormation","{maxlength(cleanLess(concat(concat(channel_name,\"_\",title),testparam(episode,\"-\"),testparam(episode_number,concat(leadingZero(episode_number,\"3\"),\"_\",testparam(episode,episode)),testparam(episode,episode)))),\"190\")}");
  
  /**
   * Values of mHDType, read by getWinTVCapGUIChannelPositionAsStringFor to choose which half of a
   * channel mapping to try first.
   */
  public static final int HD_TYPE_PREFER_SD = 0;
  public static final int HD_TYPE_PREFER_HD = 1;
  public static final int HD_TYPE_HD_SIGN = 2;
  
  /**
   * Static, and assigned again by every constructor run; saveSettings writes to whatever file the
   * last load used.
   */
  private static File DATA_FILE;
  
  private int mMarkPriority;
  private String mTaskName, mFileName;
  private String[] mQualities;
  
  /**
   * Set at the start of the constructor, so each new object replaces the shared instance even if
   * loading later falls back to defaults.
   */
  private static WtvcgScheduler2Settings mInstance;
  private SchedulingProfile mDefaultProfile;
  private SchedulingProfile[] mProfiles;
  /**
   * Maps getKeyForChannel keys of subscribed channels to their SD and HD tuner channels.
   */
  private Hashtable<String, WtvcgChannel> mChannelTable;
  private InternalReceiveTarget[] mReceiveTargets;

  /**
   * Choices offered for each channel; the arrays built in this class put the placeholder
   * NOT_KNOWN_INI channel at index 0, which guessChannels and fillExternalChannelNames use as the
   * fallback.
   */
  private WinTVCapGUIChannel[] mWinTVCapGUIChannelArr;
  private boolean mWinTVCapGUIAvailable;
  private long mWinTvCapIniLastModified;
  private boolean mDefaultSelectDeleteBox;
  private short mAdditionalProgramCount;
  private short mMaxFileNameLength;
  private short mIncludeDuration;
  private boolean mSendNotAvailableProgramsToTvbReminder;
  private int mHDType;
  private boolean mDonationInfoShown;
  private long mUsageTime;
  
  private WtvcgScheduler2Settings() {
    // The table must exist before loading, because both the channel records and the default path
    // put entries into it.
    mChannelTable = new Hashtable<String, WtvcgChannel>();
    mInstance = this;
    DATA_FILE = LanmeTo.getInstance().getWinTVCapGUIConnector().getDataFile();
    try {
      if (DATA_FILE.isFile()) {
        RandomAccessFile in = new RandomAccessFile(DATA_FILE, "r");
        
        // Every later read depends on this version, so new fields may only be appended and gated
        // on a higher number.
        int version = in.readInt();
        
        mMarkPriority = in.readInt();
        mTaskName = in.readUTF();
        mFileName = in.readUTF();
        
        // The quality count is stored as a short, matching writeShort in saveSettings.
        mQualities = new String[in.readShort()];
        for (int i = 0; i < mQualities.length; i++) {
          mQualities[i] = in.readUTF();
        }

        mDefaultProfile = new SchedulingProfile(in, version);
        mProfiles = new SchedulingProfile[in.readInt()];
        
        for (int i = 0; i < mProfiles.length; i++) {
          mProfiles[i] = new SchedulingProfile(in, version);
        }

        int n = in.readInt();
        for (int i=0; i<n; i++) {
          Channel ch = Channel.readData(in, true);
          
          // Before version 2 each record held one position as a UTF string, for example "12" gives
          // an SD channel at position 12 named after the TV channel. An empty string gives the
          // placeholder instead, and the HD half is always the placeholder.
          if (version < 2) {
            String value = in.readUTF();
            // The string has already been read, so a channel that is no longer subscribed is
            // dropped without losing stream alignment.
            if (ch != null) {
              if (value.length() > 0) {
                mChannelTable.put(getKeyForChannel(ch), new WtvcgChannel(new WinTVCapGUIChannel(Integer.parseInt(value), ch.getName()), new WinTVCapGUIChannel(NOT_KNOWN_INI, "")));
              } else {
                mChannelTable.put(getKeyForChannel(ch), new WtvcgChannel(new WinTVCapGUIChannel(NOT_KNOWN_INI, ""), new WinTVCapGUIChannel(NOT_KNOWN_INI, "")));
              }
            }
          } else {
            if (ch != null) {
              // Versions 2 to 8 stored only one tuner channel, which becomes the SD half while the
              // HD half is set to the placeholder.
              if (version < 9) {
                mChannelTable.put(getKeyForChannel(ch), new WtvcgChannel(new WinTVCapGUIChannel(in, version), new WinTVCapGUIChannel(NOT_KNOWN_INI, "")));
              } else {
                mChannelTable.put(getKeyForChannel(ch), new WtvcgChannel(in, version));
              }
            } else {
              // The channel is not subscribed, so its record is read only to move the stream past
              // it and keep later fields aligned. From version 9 it holds the SD and HD channel.
              if (version < 9) {
                new WinTVCapGUIChannel(in, version);
              } else {
                new WtvcgChannel(in, version);
              }
            }
          }
        }
       
        //Convert WtvcgChannels from Version < 2 to new Channels
        if (version < 2) {
          // Old files had no list of available channels, so it is rebuilt from the placeholder
          // plus every SD and HD half found in the table. Then availability is assumed, since no
          // flag was stored.
          ArrayList<WinTVCapGUIChannel> list = new ArrayList<WinTVCapGUIChannel>();
          list.add(new WinTVCapGUIChannel(NOT_KNOWN_INI,""));
          
          for (WtvcgChannel channel: mChannelTable.values()) {
            if (channel.getSdChannel() != null) 
                list.add(channel.getSdChannel());
            
            if (channel.getHdChannel() != null) 
                list.add(channel.getHdChannel());
          }
                    
          mWinTVCapGUIChannelArr = list.toArray(new WinTVCapGUIChannel[list.size()]);
          mWinTVCapGUIAvailable = true;
        } else {
          mWinTVCapGUIChannelArr = new WinTVCapGUIChannel[in.readInt()];
          for (int i = 0; i < mWinTVCapGUIChannelArr.length; i++) {
            mWinTVCapGUIChannelArr[i] = new WinTVCapGUIChannel(in, version);
          }
        }
        
        // With no stored mapping, each subscribed channel gets entry 0 of the array just loaded,
        // so the array must be assigned first.
        if (mChannelTable.isEmpty()) {
          fillExternalChannelNames();
        }
        
        mReceiveTargets = new InternalReceiveTarget[in.readInt()];
        for (int i=0; i < mReceiveTargets.length; i++) {
          mReceiveTargets[i] = new InternalReceiveTarget(in);
        }
          
        // For version 1 the flag stays true from the conversion above.
        if (version >= 2) {
          mWinTVCapGUIAvailable = in.readBoolean();
        }
        
        if (version >= 3) {
          mWinTvCapIniLastModified = in.readLong();
        } else {
          // Files older than version 3 have no stored timestamp, so the current one is taken from
          // the connector, which treats the existing mapping as up to date.
          mWinTvCapIniLastModified = LanmeTo.getInstance().getWinTVCapGUIConnector().getLastModifiedDateOfWinTVCapIni();
        }
        
        if (version >= 4) {
          mDefaultSelectDeleteBox = in.readBoolean();
        } else {
          mDefaultSelectDeleteBox = true;
        }
        
        if (version >= 5) {
          mAdditionalProgramCount = in.readShort();
        } else {
          mAdditionalProgramCount = 3;
        }
        
        if (version >= 6) {
          mMaxFileNameLength = in.readShort();
        } else {
          mMaxFileNameLength = 120;
        }
        
        if (version >= 7) {
          mIncludeDuration = in.readShort();
        } else {
          mIncludeDuration = -1;
        }
        
        if (version >= 8) {
          mSendNotAvailableProgramsToTvbReminder = in.readBoolean();
        } else {
          mSendNotAvailableProgramsToTvbReminder = true;
        }
        
        // Version 9 stored only a boolean for preferring HD. Files below 9 leave mHDType at its
        // field default 0, which is HD_TYPE_PREFER_SD.
        if (version == 9) {
          if (in.readBoolean()) {
            mHDType = HD_TYPE_PREFER_HD;
          } else {
            mHDType = HD_TYPE_PREFER_SD;
          }
        }
        
        // From version 10 the HD type is a full int, followed by the usage counter. Files below 10
        // start with a usage time of 0 and the donation info not shown.
        if (version >= 10) {
          mHDType = in.readInt();
          mUsageTime = in.readLong();
          mDonationInfoShown = in.readBoolean();
        }
        
        in.close();
      } else {
        // A missing file jumps into the catch block so that both cases share one set of defaults.
        throw new Exception();
      }
    } catch (Exception e) {
      // Any exception part-way through the read also lands here and overwrites every field.
      // Channel entries that were already read stay in the table unless fillExternalChannelNames
      // replaces them.
      mMarkPriority = 0;
      mTaskName = DEFAULT_TASK_NAME_FORMAT;
      mFileName = DEFAULT_FILE_NAME_FORMAT;
      mQualities = new String[0];

      mDefaultProfile = new SchedulingProfile(null, (short) 0, (short) 0, "", "", (short) 5);
      mProfiles = new SchedulingProfile[0];
      mReceiveTargets = new InternalReceiveTarget[0];
      // The placeholder array must exist before fillExternalChannelNames, which reads index 0.
      mWinTVCapGUIChannelArr = new WinTVCapGUIChannel[] {new WinTVCapGUIChannel(NOT_KNOWN_INI,"")};
      fillExternalChannelNames();
      mWinTVCapGUIAvailable = false;
      mWinTvCapIniLastModified = NOT_KNOWN_INI;
      mAdditionalProgramCount = 3;
      mMaxFileNameLength = 120;
      mDefaultSelectDeleteBox = true;
      mIncludeDuration = -1;
      mSendNotAvailableProgramsToTvbReminder = true;
      mHDType = HD_TYPE_PREFER_HD;
      mDonationInfoShown = false;
      mUsageTime = 0;
    }
  
  }
  
  /**
   * Does nothing and returns false when the connector is unreachable. Channels are loaded only
   * when going from unavailable to available. The flag is still set if that load returns null, and
   * the settings are saved only while the state is available. The return value is true only when a
   * new channel list was taken.
   */
  public boolean setWinTVCapGUIAvailableState(final boolean state, final WinTVCapGUIConnector connector) {
    boolean returnValue = false;
    
    if (connector.isReachable()) {
      if (state && (!mWinTVCapGUIAvailable)) {
        WinTVCapGUIChannel[] channels = connector.loadWinTVCapGUIChannels(true,this);
        
        if (channels != null) {
          mWinTVCapGUIChannelArr = channels;
          returnValue = true;
        }
      } 
      mWinTVCapGUIAvailable = state;
    
      if (mWinTVCapGUIAvailable) {
        saveSettings();
      }
    }
    
    return returnValue;
  }

  protected static String[] loadQualities(WinTVCapGUIConnector connector) {
    return connector.loadQualities();
  }
  
  /**
   * With save set, the stored array is replaced even by a null result, in which case saveSettings
   * writes a channel count of 0. Guessing runs only on a non-null result.
   */
  public WinTVCapGUIChannel[] loadWinTVCapGUIChannels(final boolean guessChannels, final boolean save, final WinTVCapGUIConnector connector) {
    WinTVCapGUIChannel[] channels = connector.loadWinTVCapGUIChannels(false, this);
    
    if (guessChannels && (channels != null)) {
      guessChannels(channels);
    }

    if (save) {
      mWinTVCapGUIChannelArr = channels;

      saveSettings();
    }
    return channels;
  }
  
  /**
   * Guesses the winTvCap channels
   * @param wChannels Array of WinTvCap channels
   */
  public void guessChannels(WinTVCapGUIChannel[] wChannels) {
    // Each subscribed channel is compared with every tuner channel after removing punctuation and
    // whitespace and lowercasing both names. For example "Das Erste" becomes "daserste".
    Channel[] channels = LanmeTo.getPluginManager().getSubscribedChannels();

    for (Channel ch : channels) {
      boolean found = false;
      int currLength = 0;
      WtvcgChannel wtvcgChannel = new WtvcgChannel();

      String tChannel = ch.getName().replaceAll("\\p{Punct}|\\s+", "").toLowerCase();

      // Index 0 is skipped here and used below as the fallback entry.
      for (int j = 1; j < wChannels.length; j++) {
        WinTVCapGUIChannel wChannel = wChannels[j];

        String wTestChannel = wChannel.getChannelName().replaceAll("\\p{Punct}|\\s+", "").toLowerCase();
        // "HD" is removed before lowercasing, so only the upper-case marker is stripped. For
        // example "ZDF HD" gives "zdf", which matches the TV channel "ZDF" exactly.
        String wTestChannelShort = wChannel.getChannelName().replaceAll("\\p{Punct}|\\s+", "").replace("HD","").toLowerCase();
        
        //perfect Match
        if (tChannel.equals(wTestChannelShort)) {
          found = true;
          // No containment match is longer than the whole name, so none replaces this one.
          currLength = tChannel.length();
          putToChannelTable(ch, wtvcgChannel, wChannels[j]);
          
        //tChannel contains wTestChannel
        } else if ((tChannel.indexOf(wTestChannel) != -1) && (currLength < wTestChannel.length())) {
          currLength = wTestChannel.length();
          putToChannelTable(ch, wtvcgChannel, wChannels[j]);
          found = true;
          
        //wTestChannel contains tChannel
        } else if ((wTestChannel.indexOf(tChannel) != -1) && (currLength < tChannel.length())) {
          currLength = tChannel.length();
          putToChannelTable(ch, wtvcgChannel, wChannels[j]);
          found = true;
        }
      }
      // Without any match, both halves map to entry 0. Otherwise one half of the local object that
      // is still unset gets entry 0, checking HD first.
      if (wChannels.length > 0) {
        if (!found) {
          mChannelTable.put(getKeyForChannel(ch), new WtvcgChannel(wChannels[0], wChannels[0]));
        } else if (wtvcgChannel.getHdChannel() == null) {
          wtvcgChannel.setHdChannel(wChannels[0]);
        } else if (wtvcgChannel.getSdChannel() == null){
          wtvcgChannel.setSdChannel(wChannels[0]);
        }
      }
    }
  }

  /**
   * Reuses an existing table entry so that several matches for one TV channel fill its SD and HD
   * halves in turn. A later match of the same kind overwrites the earlier one.
   */
  private void putToChannelTable(Channel ch, WtvcgChannel wtvcgChannel, WinTVCapGUIChannel wChannel) {
    if (!mChannelTable.containsKey(getKeyForChannel(ch))) {
      mChannelTable.put(getKeyForChannel(ch), wtvcgChannel);
    } else {
      wtvcgChannel = mChannelTable.get(getKeyForChannel(ch));
    }
    
    // The kind is decided only by a case-sensitive "HD" in the tuner channel name.
    if (wChannel.getChannelName().contains("HD")) { //Todo: Check, wether the channel is HD or SD
      wtvcgChannel.setHdChannel(wChannel);
    } else {
      wtvcgChannel.setSdChannel(wChannel);
    }
  }
  
  /**
   * Resets every subscribed channel to the entry at index 0 for both halves, replacing any mapping
   * stored under the same key.
   */
  private void fillExternalChannelNames() {
    Channel[] channels = LanmeTo.getPluginManager().getSubscribedChannels();
    
    for (int i = 0; i < channels.length; i++) {
      mChannelTable.put(getKeyForChannel(channels[i]), new WtvcgChannel(mWinTVCapGUIChannelArr[0], mWinTVCapGUIChannelArr[0]));
    }
  }

  /**
   * Reloads the static instance of the Settings from the data file
   */
  public static synchronized void reload() {
    // The constructor registers itself as the instance, so discarding the reference here is
    // enough.
    new WtvcgScheduler2Settings();
  }

  /**
   * @return The static instance of the Settings
   */
  public static synchronized WtvcgScheduler2Settings getInstance() {
    // Lazily loads on first use; after reset() the next call reads the data file again.
    if (mInstance == null) {
      new WtvcgScheduler2Settings();
    }

    return mInstance;
  }

  /**
   * Reset the static instance of the Settings
   */
  public static void reset() {
    mInstance = null;
  }

  /**
   * @return The default SchedulingProfile
   */
  public SchedulingProfile getDefaultProfile() {
    return mDefaultProfile;
  }

  /**
   * Method to get the SchedulingProfiles.
   * 
   * @return All defined SchedulingProfiles exclude the default
   */
  public SchedulingProfile[] getSchedulingProfiles() {
    return mProfiles;
  }
  
  /**
   * Returns the profiles whose filter accepts the given program
   * 
   * @param p Program to test
   * @return The matching profiles, followed by the default profile
   */
  public SchedulingProfile[] getSchedulingProfilesForProgram(Program p) {
    
    ArrayList<SchedulingProfile> profileList = new ArrayList<SchedulingProfile>();
    
    // Profiles without a filter are never returned here, only through the default profile.
    for (SchedulingProfile profile: mProfiles) {
      if (profile.getFilter() != null && profile.getFilter().accept(p)) {
         profileList.add(profile);
      }
    }
    
    // The default profile is always appended last, so the result is never empty. For example, two
    // matching profiles yield three entries.
    profileList.add(getDefaultProfile());
    
    return profileList.toArray(new SchedulingProfile[profileList.size()]);
  }

  /**
   * @return Tvb's markprority
   */
  public int getMarkPriority() {
    return mMarkPriority;
  }

  /**
   * Getter for the task name.
   * 
   * @return The name of the recording task.
   */
  public String getTaskName() {
    return mTaskName;
  }

  /**
   * Getter for the file name.
   * 
   * @return The name of the recording file.
   */
  public String getFileName() {
    return mFileName;
  }
  
  public short getAdditionalProgramCount() {
    return mAdditionalProgramCount;
  }
  
  public short getMaxFileNameLength() {
    return mMaxFileNameLength;
  }

  /**
   * Returns the Quality list of WinTVCGGUI.
   * 
   * @return All possible value of a quality.
   */
  public String[] getQualities() {
    return mQualities;
  }

  /**
   * Returns the position of the recording channel that is defined by the given
   * channel.
   * 
   * @param ch
   *          The channel.
   * @param HD_sign
   *          Whether the program carries an HD sign.
   * @return The tuner position that could be used by WinTVCapGUI as recording
   *         channel.
   */
  public String getWinTVCapGUIChannelPositionAsStringFor(Channel ch, boolean HD_sign) {
    // Returns null when the channel has no mapping or both halves are null.
    String returnString = null;
    WtvcgChannel wtvcgChannel = mChannelTable.get(getKeyForChannel(ch));

    if (wtvcgChannel != null) {
      // HD is tried first when HD is preferred, or when the HD-sign type is set and the program
      // carries the sign. Otherwise SD is tried first, and in both orders halves equal to
      // NOT_AVAILABLE_CHANNEL are skipped.
      if ((mHDType == HD_TYPE_PREFER_HD) || ((mHDType == HD_TYPE_HD_SIGN) && HD_sign)) {
        if ((wtvcgChannel.getHdChannel() != null) && (!wtvcgChannel.getHdChannel().equals(WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL))) {
          returnString = String.valueOf(wtvcgChannel.getHdChannel().getPosition());
        } else if ((wtvcgChannel.getSdChannel() != null) && (!wtvcgChannel.getSdChannel().equals(WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL))) {
          returnString = String.valueOf(wtvcgChannel.getSdChannel().getPosition());
        }
      } else {
        if ((wtvcgChannel.getSdChannel() != null) && (!wtvcgChannel.getSdChannel().equals(WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL))) {
          returnString = String.valueOf(wtvcgChannel.getSdChannel().getPosition());
        } else if ((wtvcgChannel.getHdChannel() != null) && (!wtvcgChannel.getHdChannel().equals(WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL))) {
          returnString = String.valueOf(wtvcgChannel.getHdChannel().getPosition());
        }
      }
      
      // If every set half was NOT_AVAILABLE_CHANNEL, its position is still returned, SD before HD.
      if (returnString == null) {
        if ((wtvcgChannel.getSdChannel() != null) && (wtvcgChannel.getSdChannel().equals(WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL))) {
          returnString = String.valueOf(wtvcgChannel.getSdChannel().getPosition());
        } else if ((wtvcgChannel.getHdChannel() != null) && (wtvcgChannel.getHdChannel().equals(WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL))) {
          returnString = String.valueOf(wtvcgChannel.getHdChannel().getPosition());
        }
      }
    }
    return returnString;
  }

  public WtvcgChannel getWtvcgChannelForChannel(Channel ch) {
    return mChannelTable.get(getKeyForChannel(ch));
  }
  
  /**
   * @return An array of all available WinTVCapGUI channels. This members are
   *         the possible values of the combo box for each channel.
   */
  public WinTVCapGUIChannel[] getAvailableWinTVCapGUIChannels() {
    return mWinTVCapGUIChannelArr;
  }

  /**
   * Get all receiver targets they are needed for an automatic start of a
   * recording.
   * 
   * @return An array of all available program receiver targets.
   */
  public ProgramReceiveTarget[] getReceiveTargets() {
    // Targets whose receive interface cannot be resolved are left out of the result but stay
    // stored and are written back by saveSettings.
    ArrayList<ProgramReceiveTarget> targetList = new ArrayList<ProgramReceiveTarget>();
    
    for (InternalReceiveTarget internalTarget : mReceiveTargets) {
      ProgramReceiveTarget target = internalTarget.getTarget();
      
      if (target != null) {
        targetList.add(target);
      }
    }
    
    return targetList.toArray(new ProgramReceiveTarget[targetList.size()]);
  }
  
  public boolean hasCurrentWinTvCapIniChannels(long modified) {
    // False only when a real timestamp differs from the stored one. For example, stored 1000 and
    // given 2000 gives false, while given NOT_AVAILABLE_INI (-2) gives true.
    if (modified != NOT_AVAILABLE_INI && mWinTvCapIniLastModified != modified) {
      return false;
    }
    return true;
  }

  /**
   * Setter for the SchedulingProfiles.
   * 
   * @param profiles
   *          The new array of scheduling profile.
   */
  protected void setSchedulingProfiles(SchedulingProfile[] profiles) {
    mProfiles = profiles;
  }

  /**
   * Setter for Tvb's markpriority.
   * 
   * @param priority
   */
  protected void setMarkPriority(int priority) {
    mMarkPriority = priority;
    // The plugin is notified immediately after the priority changes, before any save.
    LanmeTo.getInstance().validateMarking();
  }

  /**
   * Setter of the task name for the recording.
   * 
   * @param name
   *          The new name of the recording task.
   */
  protected void setTaskName(String name) {
    mTaskName = name;
  }
  
  /**
   * Setter of the file name for the recording.
   * 
   * @param name
   *          The new name of the recording file.
   */
  protected void setFileName(String name) {
    mFileName = name;
  }
  
  protected void setAdditionalProgramCount(short additionalProgramCount) {
    mAdditionalProgramCount = additionalProgramCount;
  }
  
  protected void setMaxFileNameLength(short fileNameLength) {
    mMaxFileNameLength = fileNameLength;
  }

  /**
   * Setter for the quality items list.
   * 
   * @param qualities
   *          The new list of available quality items.
   */
  public void setQualities(String[] qualities) {
    mQualities = qualities;
    
    // An empty quality list also discards every scheduling profile.
    if (qualities.length < 1) {
      mProfiles = new SchedulingProfile[0];
    }
  }
  
  protected void saveSettings() {
    try {
      RandomAccessFile out = new RandomAccessFile(DATA_FILE, "rw");
      
      // The reader handles every version of 10 or more the same way, so this number only needs to
      // stay at least 10 while the layout below is unchanged.
      out.writeInt(11); //VERSION
      
      out.writeInt(mMarkPriority);
      out.writeUTF(mTaskName);
      out.writeUTF(mFileName);
      
      out.writeShort(mQualities.length);
      for (String quality: mQualities) {
        out.writeUTF(quality);
      }
      
      mDefaultProfile.writeData(out);
      
      out.writeInt(mProfiles.length);
      for (SchedulingProfile profile: mProfiles) {
        profile.writeData(out);
      }
      
      // Entries for channels that are no longer subscribed are removed first, so the count written
      // next matches the records written after it.
      Enumeration<String> channels = mChannelTable.keys();

      while (channels.hasMoreElements()) {
        String key = channels.nextElement();

        if (getChannelForKey(key) == null) {
          mChannelTable.remove(key);
        }
      }

      out.writeInt(mChannelTable.size());
      channels = mChannelTable.keys();

      // Each record is the channel data followed by its WtvcgChannel data, the order the
      // constructor reads with Channel.readData and then the WtvcgChannel stream constructor.
      while (channels.hasMoreElements()) {
        String key = channels.nextElement();

        WtvcgChannel wtvcgChannel = mChannelTable.get(key);

        Channel channel = getChannelForKey(key);

        if (channel != null) {
          channel.writeToDataFile(out);
        }

        wtvcgChannel.saveData(out);
      }
      
      if (mWinTVCapGUIChannelArr != null) {
        out.writeInt(mWinTVCapGUIChannelArr.length);
        for (WinTVCapGUIChannel channel: mWinTVCapGUIChannelArr) {
          channel.saveData(out);
        }
      } else {
        out.writeInt(0);
      }
      
      out.writeInt(mReceiveTargets.length);
      for (InternalReceiveTarget target : mReceiveTargets) {
        target.writeData(out);
      }
      
      out.writeBoolean(mWinTVCapGUIAvailable);
      out.writeLong(mWinTvCapIniLastModified);
      out.writeBoolean(mDefaultSelectDeleteBox);
      // Cuts off bytes left from a longer earlier file; the writes below extend the file again.
      out.setLength(out.getFilePointer());
      
      out.writeShort(mAdditionalProgramCount);
      out.writeShort(mMaxFileNameLength);
      out.writeShort(mIncludeDuration);
      out.writeBoolean(mSendNotAvailableProgramsToTvbReminder);
      out.writeInt(mHDType);
      out.writeLong(mUsageTime);
      out.writeBoolean(mDonationInfoShown);
      
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  protected Hashtable<String, WtvcgChannel> getChannelTable() {
    return mChannelTable;
  }
  
  
  protected void setAvailableWinTVCapGUIChannels(final WinTVCapGUIChannel[] channels) {
    mWinTVCapGUIChannelArr = channels;
  }

  /**
   * Setter of the receiver targets.
   * 
   * @param targets
   *          Array of new targets
   */
  protected void setReceiveTargets(ProgramReceiveTarget[] targets) {
    // Wraps each target right away. Nothing is persisted until saveSettings runs.
    mReceiveTargets = new InternalReceiveTarget[ targets.length ];
    for (int i = 0; i < targets.length; i++) {
      mReceiveTargets[ i ] = new InternalReceiveTarget(targets[ i ]);
    }
  }
  
  /**
   * Builds the lookup key of a channel from data service, group, country and id.
   * 
   * @param ch The channel
   * @return The key, parts separated by "##"
   */
  protected static String getKeyForChannel(Channel ch) {
    // For example, data service "ds", group "g", country "de" and id "7" give "ds##g##de##7".
    // getChannelForKey relies on exactly four parts in this order.
    return new StringBuffer( ch.getDataServiceProxy().getId() )
    .append( "##" ).append( ch.getGroup().getId() ).append( "##" )
    .append( ch.getBaseCountry() ).append( "##" ).append( ch.getId() )
    .toString();
  }
  
  /**
   * Finds the subscribed channel that belongs to the given key.
   * 
   * @param key A key built by getKeyForChannel
   * @return The channel or null if no subscribed channel matches
   */
  private Channel getChannelForKey(String key) {
    // Scans all subscribed channels and returns the first one whose four parts equal the split
    // key.
    String[] keys = key.split("##");
    
    Channel[] channels = LanmeTo.getPluginManager().getSubscribedChannels();
    
    for (Channel ch: channels) {
      if (ch.getDataServiceProxy().getId().equals(keys[0]) && ch.getGroup().getId().equals(keys[1]) && ch.getBaseCountry().equals(keys[2])
          && ch.getId().equals(keys[3])) {
        return ch;
      }
    }
    
    return null;
  }
  
  public boolean isDefaultDeleteBoxSelected() {
    return mDefaultSelectDeleteBox;
  }
  
  public void setDefaultDeleteBoxSelected(boolean selected) {
    mDefaultSelectDeleteBox = selected;
  }
  
  
  public void setIncludeDuration(short includeDuration) {
    mIncludeDuration = includeDuration;
  }
  
  public short getIncludeDuration() {
    return mIncludeDuration;
  }
  
  /**
   * Keeps a receive target either as a resolved ProgramReceiveTarget or as the three strings read
   * from the file. This lets targets load before the receiving plugins can be looked up.
   */
  private class InternalReceiveTarget {
    
    private String mReceiveIfId;
    private String mName;
    private String mTargetId;
    private ProgramReceiveTarget mTarget;
    
    /**
     * This is no real clone of ProgramReceiveTarget. It adds an additional lazy pattern. So
     * you can load an Object of this type end only need the ProgramReceiveTarget if you want to save
     * this Object.
     * 
     * @param in RandomAccessFile to load the data of a ProgramReceiveTarget from
     * @throws IOException
     */
    protected InternalReceiveTarget(RandomAccessFile in) throws IOException {
      mReceiveIfId = in.readUTF();
      mName = in.readUTF();
      mTargetId = in.readUTF();
    }
    
    protected InternalReceiveTarget(ProgramReceiveTarget target) {
      mTarget = target;
    }
    
    protected ProgramReceiveTarget getTarget() {
      // Resolves at most once. If the interface id is unknown the result stays null, and the next
      // call tries again.
      if (mTarget == null && mReceiveIfId != null) {
        ProgramReceiveIf receiveIf = LanmeTo.getPluginManager().getReceiceIfForId(mReceiveIfId);
        
        if (receiveIf != null) {
          mTarget = new ProgramReceiveTarget(receiveIf, mName, mTargetId);
        }
      }
        
      return mTarget;
    }
    
    protected void writeData(RandomAccessFile out) throws IOException {
      if(mTarget != null) {
        out.writeUTF(mTarget.getReceiveIfId());
        // The name is taken from toString() of the target, which the stream constructor reads back
        // as the name.
        out.writeUTF(mTarget.toString());
        out.writeUTF(mTarget.getTargetId());
      } else if (mReceiveIfId != null && mName != null && mTargetId != null) {
        out.writeUTF(mReceiveIfId);
        out.writeUTF(mName);
        out.writeUTF(mTargetId);
      } else {
        // Writing three values keeps the record size the reader expects even when the data is
        // incomplete.
        out.writeUTF("INVALID");
        out.writeUTF("INVALID");
        out.writeUTF("INVALID");
      }
    }
  }

  public void setWinTVCapIniLastModified(long value) {
    mWinTvCapIniLastModified = value;
  }

  public void setSendNotAvailableProgramsToTvbReminder(boolean value) {
    mSendNotAvailableProgramsToTvbReminder = value;
  }

  public boolean isSendNotAvailableProgramToTvbReminder() {
    return mSendNotAvailableProgramsToTvbReminder;
  }

  public void setPreferHdType(int value) {
    mHDType = value;
  }

  public int getPreferHdType() {
    return mHDType;
  }
  public void addUsageTime(long time) {
    mUsageTime += time;
    // Each call writes the file only until the donation info has been shown.
    if (!mDonationInfoShown) {
      saveSettings();
    }
  }
  public boolean hasToShowDonationInfo() {
    // Returns true exactly once, when the accumulated time exceeds 86400000 (24 hours if counted
    // in milliseconds). The flag is saved at once so the check stays false after a reload.
    if ((!mDonationInfoShown) && (mUsageTime > 86400000)) {
      mDonationInfoShown = true;
      saveSettings();
      return true;
    }
    return false;
  }
}
