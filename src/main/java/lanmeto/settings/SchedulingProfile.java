/*
 * Carries the recording times, quality, extra command line and priority that apply to the programs
 * a filter accepts, with a null filter for the default profile. It is kept in the settings file as
 * a fixed run of UTF strings and shorts, and reading looks the filter up again by name among
 * TV-Browser's filters available at that time. The filter's name is stored beside the filter so
 * that writeData can still save a name that was not found.
 */
package lanmeto.settings;

import devplugin.ProgramFilter;

import java.io.IOException;
import java.io.RandomAccessFile;

import lanmeto.LanmeTo;

/**
 * A scheduling profile: the times, quality, command line and priority used for the programs its
 * filter accepts. The default profile has no filter.
 */
public class SchedulingProfile {
  private ProgramFilter mFilter;
  /** The filter's name, kept so a filter not found at reading isn't lost at the next save. */
  private String mFilterName;
  /**
   * Minutes and priority are shorts because the file stores them with writeShort.
   */
  private short mPreStartTime;
  private short mAdditionalEndTime;
  private String mQuality;
  private String mAdditionalCli;
  private short mPriority;

  /**
   * @param filter the filter of the profile, null for none
   * @param preStart minutes to start earlier
   * @param afterEnd minutes to stop later
   * @param quality the recording quality
   * @param cli additional command line parameters
   * @param priority the task priority
   */
  public SchedulingProfile(final ProgramFilter filter, final short preStart, final short afterEnd, final String quality,
                           final String cli, final short priority) {
    // Going through setFilter keeps mFilterName in step with the filter, empty for none.
    setFilter(filter);
    mPreStartTime = preStart;
    mAdditionalEndTime = afterEnd;
    mQuality = quality;
    mAdditionalCli = cli;
    mPriority = priority;
  }

  /**
   * Reads a profile in the order writeData writes it. The layout is the same in every version.
   * @param in the settings file
   * @param version the version of the settings file
   */
  public SchedulingProfile(final RandomAccessFile in, final int version) throws IOException {
    // The six fields are read in writeData's order; changing one side without the other misaligns
    // everything read after the profile.
    mFilterName = in.readUTF();
    mPreStartTime = in.readShort();
    mAdditionalEndTime = in.readShort();
    mQuality = in.readUTF();
    mAdditionalCli = in.readUTF();
    mPriority = in.readShort();

    // The filter is null when no filter of that name exists any more.
    if (mFilterName.length() > 0) {
      // The first available filter with an equal name is used; with none, mFilter stays null while
      // mFilterName keeps the name.
      for (ProgramFilter filter : LanmeTo.getPluginManager().getFilterManager().getAvailableFilters()) {
        if (mFilterName.equals(filter.getName())) {
          mFilter = filter;
          break;
        }
      }
    }
  }

  /**
   * Writes the profile: filter name (empty for none), pre start, after end, quality, command
   * line, priority.
   * @param out the settings file
   */
  public void writeData(final RandomAccessFile out) throws IOException {
    // A null filter writes the kept name, so an unresolved name survives the save, and the default
    // profile writes an empty name.
    out.writeUTF(mFilter != null ? mFilter.getName() : mFilterName);
    out.writeShort(mPreStartTime);
    out.writeShort(mAdditionalEndTime);
    out.writeUTF(mQuality);
    out.writeUTF(mAdditionalCli);
    out.writeShort(mPriority);
  }

  public ProgramFilter getFilter() {
    return mFilter;
  }

  public short getPreStartTime() {
    return mPreStartTime;
  }

  public short getAdditionalEndTime() {
    return mAdditionalEndTime;
  }

  public String getQuality() {
    return mQuality;
  }

  public String getAdditionalCli() {
    return mAdditionalCli;
  }

  public short getPriority() {
    return mPriority;
  }

  public void setFilter(final ProgramFilter filter) {
    mFilter = filter;
    // Clearing the filter clears the kept name too, so an old name is not written back afterwards.
    mFilterName = filter != null ? filter.getName() : "";
  }

  public void setPreStartTime(final short preStartTime) {
    mPreStartTime = preStartTime;
  }

  public void setAdditionalEndTime(final short additionalEndTime) {
    mAdditionalEndTime = additionalEndTime;
  }

  public void setQuality(final String quality) {
    mQuality = quality;
  }

  public void setAdditionalCli(final String cli) {
    mAdditionalCli = cli;
  }

  public void setPriority(final short priority) {
    mPriority = priority;
  }
}
