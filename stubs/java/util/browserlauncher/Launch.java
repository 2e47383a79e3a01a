// Stand-in for TV-Browser's plug-in API (util.browserlauncher.Launch), written from its callers.
package util.browserlauncher;

public class Launch {
  private Launch() {
  }

  /** Prints the address instead of opening a browser. */
  public static void openURL(String url) {
    System.out.println("Open URL: " + url);
  }
}
