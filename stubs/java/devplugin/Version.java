// Stand-in for TV-Browser's plug-in API (devplugin.Version), written from its callers.
package devplugin;

public class Version {
  private final int mMajor;
  private final int mMinor;
  private final int mSubMinor;
  private final boolean mStable;

  public Version(int major, int minor, int subMinor, boolean stable) {
    mMajor = major;
    mMinor = minor;
    mSubMinor = subMinor;
    mStable = stable;
  }

  public String toString() {
    return mMajor + "." + mMinor + "." + mSubMinor + (mStable ? "" : " beta");
  }
}
