/*
 * Checked exception, with a fixed message, for a program without duration.
 */
package lanmeto.utils;

/**
 * Thrown when a program in a time range has no duration, so the range can't be built.
 */
public class ProgramDurationException extends Exception {
  public ProgramDurationException() {
    super("Program has no duration");
  }
}
