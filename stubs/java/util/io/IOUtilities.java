// Stand-in for TV-Browser's plug-in API (util.io.IOUtilities), written from its callers.
package util.io;

import java.util.Calendar;

public class IOUtilities {
  private IOUtilities() {
  }

  /** The minutes since local midnight now, e.g. 1215 at 20:15. */
  public static int getMinutesAfterMidnight() {
    Calendar cal = Calendar.getInstance();
    return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
  }
}
