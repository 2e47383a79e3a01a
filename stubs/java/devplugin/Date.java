// Stand-in for TV-Browser's plug-in API (devplugin.Date), written from its callers.
package devplugin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Calendar;

/**
 * A day: year, month (1-12) and day of month. {@code new Date(0, 0, 0)} means "no date"; it can be
 * compared and written, but not moved by days.
 */
public class Date implements Comparable<Date> {
  private final int mYear;
  private final int mMonth;
  private final int mDay;

  public Date(int year, int month, int day) {
    mYear = year;
    mMonth = month;
    mDay = day;
  }

  private Date(LocalDate d) {
    this(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
  }

  public static Date getCurrentDate() {
    return new Date(LocalDate.now());
  }

  /** Reads the plain binary form written by {@link #writeData}: int year, int month, int day. */
  public static Date readData(DataInput in) throws IOException {
    int year = in.readInt();
    int month = in.readInt();
    int day = in.readInt();
    return new Date(year, month, day);
  }

  public void writeData(DataOutput out) throws IOException {
    out.writeInt(mYear);
    out.writeInt(mMonth);
    out.writeInt(mDay);
  }

  public int getYear() {
    return mYear;
  }

  public int getMonth() {
    return mMonth;
  }

  public int getDayOfMonth() {
    return mDay;
  }

  public Date addDays(int days) {
    return new Date(LocalDate.of(mYear, mMonth, mDay).plusDays(days));
  }

  /** A calendar set to midnight of this day in the default time zone. */
  public Calendar getCalendar() {
    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.set(mYear, mMonth - 1, mDay);
    return cal;
  }

  public int compareTo(Date other) {
    if (mYear != other.mYear) {
      return Integer.compare(mYear, other.mYear);
    }
    if (mMonth != other.mMonth) {
      return Integer.compare(mMonth, other.mMonth);
    }
    return Integer.compare(mDay, other.mDay);
  }

  public boolean equals(Object o) {
    return o instanceof Date && compareTo((Date) o) == 0;
  }

  public int hashCode() {
    return (mYear * 13 + mMonth) * 32 + mDay;
  }

  /** yyyy-MM-dd */
  public String toString() {
    return String.format("%04d-%02d-%02d", mYear, mMonth, mDay);
  }
}
