// Stand-in for TV-Browser's plug-in API (util.misc.OperatingSystem), written from its callers.
package util.misc;

/**
 * Tells the operating system from the system property os.name.
 */
public class OperatingSystem {
  private OperatingSystem() {
  }

  private static String getName() {
    return System.getProperty("os.name", "").toLowerCase();
  }

  public static boolean isWindows() {
    return getName().startsWith("windows");
  }

  public static boolean isLinux() {
    return getName().startsWith("linux");
  }
}
