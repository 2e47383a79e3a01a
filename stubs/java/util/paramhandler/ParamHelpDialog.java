// Stand-in for TV-Browser's plug-in API (util.paramhandler.ParamHelpDialog), written from its callers.
package util.paramhandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import util.ui.Localizer;

/**
 * Lists what {@link ParamParser} understands.
 */
public class ParamHelpDialog extends JDialog {
  /**
   * A fixed help text for this stub's few variables and functions, while TV-Browser's own dialog
   * lists a much larger set.
   */
  private static final String HELP =
      "Text outside {...} is copied. Inside {...}: \"text\", a variable or a function.\n\n"
      + "Variables\n"
      + "  title            the program's title\n"
      + "  channel_name     the channel's name\n"
      + "  episode          the episode title (empty here)\n"
      + "  episode_number   the episode number (empty here)\n"
      + "  start_year       the year of the program's date\n"
      + "  start_month      the month (1-12)\n"
      + "  start_day        the day of month\n\n"
      + "Functions\n"
      + "  concat(a, b, ...)       a, b ... joined\n"
      + "  testparam(a, b, c)      b when a is not empty, else c (or empty)\n"
      + "  leadingZero(a, \"n\")     a padded with zeros to n characters\n"
      + "  maxlength(a, \"n\")       a cut to n characters\n"
      + "  clean(a)                every character but A-Z, a-z, 0-9, _ and - becomes _\n"
      + "  cleanLess(a)            every character but letters, digits, _ - . ( ) becomes _\n";

  public ParamHelpDialog(Window parent) {
    super(parent, "Help for available inputs", ModalityType.APPLICATION_MODAL);
    JTextArea text = new JTextArea(HELP);
    text.setEditable(false);
    text.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));

    JButton close = new JButton(Localizer.getLocalization("i18n_close"));
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(close);

    JPanel content = new JPanel(new BorderLayout(5, 5));
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    content.add(new JScrollPane(text), BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    pack();
    setLocationRelativeTo(parent);
  }
}
