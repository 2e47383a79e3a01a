/*
 * Groups programs on one channel whose padded recording windows overlap or nearly touch into one
 * recording window. The constructor opens the window from a first program. It pads the window with
 * the profile's pre-start and additional end minutes. testAndAddIfMatching widens the window to
 * take in each further program that fits. getSchedulingPrograms returns the collected programs in
 * sorted order. The HD flag is OR-ed across every added program.
 */
package lanmeto;

import devplugin.Channel;
import devplugin.Program;
import devplugin.ProgramInfoHelper;

import java.util.ArrayList;
import java.util.Arrays;

import util.program.ProgramUtilities;

import lanmeto.settings.SchedulingProfile;

public class PendingScheduling {
  private Channel mChannel;
  private long mStartTime, mEndTime;
  private ArrayList<Program> mPrograms;
  private boolean mHD_sign;


  public PendingScheduling(Program p, SchedulingProfile profile) {
    mStartTime = LanmeTo.calculateStartTime(p);
    // Minutes are turned into milliseconds; for a 90-minute program with 5 extra end minutes, the
    // end is start plus 5,700,000.
    mEndTime = mStartTime + p.getLength() * 60000 + profile.getAdditionalEndTime() * 60000;
    // The pre-start padding is subtracted only after the end has been computed, so it widens the
    // window without moving the end.
    mStartTime -= profile.getPreStartTime() * 60000;
    mChannel = p.getChannel();
    mPrograms = new ArrayList<Program>(1);
    mPrograms.add(p);
    // 524288 is the HD info bit of the program
    mHD_sign = ProgramInfoHelper.bitSet(p.getInfo(), 524288);
  }


  public boolean testAndAddIfMatching(Program p, SchedulingProfile profile) {
    if(p.getChannel().equals(mChannel)) {
      long startTime = LanmeTo.calculateStartTime(p), endTime =
          startTime + p.getLength() * 60000 + profile.getAdditionalEndTime() * 60000;

      startTime -= profile.getPreStartTime() * 60000;

      // One minute of tolerance on each side lets programs that merely touch the window still join
      // it.
      long startTimeTest = mStartTime - 60000, endTimeTest = mEndTime + 60000;

      // Matches when the new start lies inside the widened window, or when the new program starts
      // before the window and runs into it.
      if((startTime >= startTimeTest && startTime <= endTimeTest) ||
          (startTime <= startTimeTest && endTime >= startTimeTest)) {
        // The window only grows, so each later test compares against the union of all programs
        // added so far.
        mStartTime = Math.min(mStartTime, startTime);
        mEndTime = Math.max(mEndTime, endTime);
        mPrograms.add(p);
        
        mHD_sign = mHD_sign || ProgramInfoHelper.bitSet(p.getInfo(), 524288);

        return true;
      }
    }

    return false;
  }


  public synchronized Program[] getSchedulingPrograms() {
    Program[] result = mPrograms.toArray(new Program[mPrograms.size()]);
    Arrays.sort(result, ProgramUtilities.getProgramComparator());

    return result;
  }


  public long getStartTime() {
    return mStartTime;
  }


  public long getEndTime() {
    return mEndTime;
  }


  public Channel getChannel() {
    return mChannel;
  }
  
  
  public boolean hasHDSign() {
    return mHD_sign;
  }
}
