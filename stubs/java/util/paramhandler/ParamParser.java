// Stand-in for TV-Browser's plug-in API (util.paramhandler.ParamParser), written from its callers.
package util.paramhandler;

import java.util.ArrayList;
import java.util.List;

import devplugin.Program;

/**
 * Fills a format with the values of a program. Plain text is copied; each {@code {...}} block is
 * an expression: a string literal in double quotes, a variable, or a function of expressions, e.g.
 * {@code {leadingZero(start_month,"2")}}. {@link ParamHelpDialog} lists the variables and
 * functions.
 */
public class ParamParser {
  private String mText;
  private int mPos;
  private Program mProgram;

  /** The filled format, or null (with the reason on stderr) when it has an error. */
  public String analyse(String format, Program program) {
    mText = format;
    mPos = 0;
    mProgram = program;
    StringBuilder result = new StringBuilder();

    try {
      while (mPos < mText.length()) {
        char c = mText.charAt(mPos++);
        if (c == '{') {
          result.append(expression());
          skipSpaces();
          expect('}');
        } else {
          result.append(c);
        }
      }
      return result.toString();
    } catch (IllegalArgumentException e) {
      System.err.println("ParamParser: " + e.getMessage() + " in '" + format + "'");
      return null;
    }
  }

  private String expression() {
    skipSpaces();
    if (mPos < mText.length() && mText.charAt(mPos) == '"') {
      return literal();
    }
    int start = mPos;
    while (mPos < mText.length() && (Character.isLetterOrDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '_')) {
      mPos++;
    }
    String name = mText.substring(start, mPos);
    if (name.isEmpty()) {
      throw new IllegalArgumentException("name expected at " + mPos);
    }
    skipSpaces();
    if (mPos < mText.length() && mText.charAt(mPos) == '(') {
      mPos++;
      List<String> args = new ArrayList<String>();
      skipSpaces();
      if (mPos < mText.length() && mText.charAt(mPos) == ')') {
        mPos++;
      } else {
        do {
          args.add(expression());
          skipSpaces();
        } while (mPos < mText.length() && mText.charAt(mPos++) == ',');
        if (mText.charAt(mPos - 1) != ')') {
          throw new IllegalArgumentException("')' expected at " + mPos);
        }
      }
      return function(name, args);
    }
    return variable(name);
  }

  private String literal() {
    StringBuilder value = new StringBuilder();
    mPos++;
    while (mPos < mText.length() && mText.charAt(mPos) != '"') {
      if (mText.charAt(mPos) == '\\' && mPos + 1 < mText.length()) {
        mPos++;
      }
      value.append(mText.charAt(mPos++));
    }
    expect('"');
    return value.toString();
  }

  private String variable(String name) {
    // Only these variable names are known here, while TV-Browser's own parser also knows many
    // others, such as start_hour and start_minute.
    switch (name) {
      case "title":
        return mProgram.getTitle();
      case "channel_name":
        return mProgram.getChannel().getName();
      case "episode":
      case "episode_number":
        // The stand-in's programs carry no episode data.
        return "";
      case "start_year":
        return String.valueOf(mProgram.getDate().getYear());
      case "start_month":
        return String.valueOf(mProgram.getDate().getMonth());
      case "start_day":
        return String.valueOf(mProgram.getDate().getDayOfMonth());
      default:
        throw new IllegalArgumentException("unknown variable '" + name + "'");
    }
  }

  private String function(String name, List<String> args) {
    // TV-Browser's own parser offers further functions as well, while here any name outside this
    // switch ends the analysis with an error.
    switch (name) {
      case "concat":
        return String.join("", args);
      case "testparam":
        count(name, args, 2, 3);
        return !args.get(0).isEmpty() ? args.get(1) : (args.size() > 2 ? args.get(2) : "");
      case "leadingZero": {
        count(name, args, 2, 2);
        StringBuilder value = new StringBuilder(args.get(0));
        while (value.length() < number(args.get(1))) {
          value.insert(0, '0');
        }
        return value.toString();
      }
      case "maxlength": {
        count(name, args, 2, 2);
        int max = number(args.get(1));
        return args.get(0).length() > max ? args.get(0).substring(0, max) : args.get(0);
      }
      case "clean":
        count(name, args, 1, 1);
        return args.get(0).replaceAll("[^A-Za-z0-9_-]", "_");
      case "cleanLess":
        count(name, args, 1, 1);
        return args.get(0).replaceAll("[^\\p{L}\\p{N}_.()-]", "_");
      default:
        throw new IllegalArgumentException("unknown function '" + name + "'");
    }
  }

  private static void count(String name, List<String> args, int min, int max) {
    if (args.size() < min || args.size() > max) {
      throw new IllegalArgumentException(name + " takes " + min + (max > min ? " to " + max : "") + " arguments");
    }
  }

  private static int number(String value) {
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("number expected: '" + value + "'");
    }
  }

  private void skipSpaces() {
    while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
      mPos++;
    }
  }

  private void expect(char c) {
    if (mPos >= mText.length() || mText.charAt(mPos) != c) {
      throw new IllegalArgumentException("'" + c + "' expected at " + mPos);
    }
    mPos++;
  }
}
