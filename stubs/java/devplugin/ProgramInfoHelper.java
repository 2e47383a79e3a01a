// Stand-in for TV-Browser's plug-in API (devplugin.ProgramInfoHelper), written from its callers.
package devplugin;

public class ProgramInfoHelper {
  private ProgramInfoHelper() {
  }

  /** True when every bit of {@code bit} is set in {@code info}. */
  public static boolean bitSet(int info, int bit) {
    return (info & bit) == bit;
  }
}
