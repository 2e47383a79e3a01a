// Stand-in for TV-Browser's plug-in API (util.ui.Localizer), written from its callers.
package util.ui;

/**
 * Gives the default (English) texts: there are no translations.
 */
public class Localizer {
  private Localizer() {
  }

  public static Localizer getLocalizerFor(Class<?> c) {
    return new Localizer();
  }

  /** The default text with {0}, {1} ... replaced by the arguments. */
  public String msg(String key, String defaultText, Object... args) {
    // The key is ignored, unlike TV-Browser's Localizer, which looks it up for the user's
    // language.
    String text = defaultText;
    for (int i = 0; i < args.length; i++) {
      text = text.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return text;
  }

  /**
   * A common word by its key: "i18n_cancel" gives "Cancel", "i18n_ok" gives "OK".
   */
  public static String getLocalization(String key) {
    String word = key.startsWith("i18n_") ? key.substring(5) : key;
    if (word.equals("ok")) {
      return "OK";
    }
    return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
  }
}
