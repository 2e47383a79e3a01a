/*
 * Wraps a spinner in a one-cell panel and turns it into a minute-step date editor that keeps a
 * chain of spinners in order.
 */
package lanmeto.utils;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel with a date and time spinner. A time can't be set before the previous spinner's time,
 * and moving past the next spinner's time moves the next spinner along.
 */
public class WtvcgScheduler2TimePanel extends JPanel {
  private JSpinner mSpinner;
  private JSpinner mPrevious;
  private JSpinner mNext;

  /**
   * @param spinner the spinner to set up and show
   * @param previous the spinner this one can't go before, or null
   * @param next the spinner this one pushes along, or null
   * @param value the start value
   */
  public WtvcgScheduler2TimePanel(final JSpinner spinner, final JSpinner previous, final JSpinner next, final Date value) {
    mSpinner = spinner;
    mPrevious = previous;
    mNext = next;

    // The model has no lower or upper bound, and the arrows step the minute field.
    mSpinner.setModel(new SpinnerDateModel(value, null, null, Calendar.MINUTE));
    mSpinner.setEditor(new JSpinner.DateEditor(mSpinner, "dd.MM.yyyy HH:mm"));

    mSpinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Date date = (Date) mSpinner.getValue();

        // Example: with the previous spinner at 20:00, setting this one to 19:50 snaps it back to
        // 20:00. That set fires this listener again, which then finds no conflict.
        if (mPrevious != null && date.before((Date) mPrevious.getValue())) {
          mSpinner.setValue(mPrevious.getValue());
        } else if (mNext != null && date.after((Date) mNext.getValue())) {
          // Example: with the next spinner at 21:00, setting this one to 21:30 moves the next one
          // to 21:30. The next spinner's own listener may then push its own next spinner in turn.
          mNext.setValue(date);
        }
      }
    });

    setLayout(new FormLayout("default:grow", "default"));
    add(mSpinner, new CellConstraints().xy(1, 1));
  }

  /**
   * @param next the spinner this one pushes along when it moves past it
   */
  public void setNext(final JSpinner next) {
    // Lets the next spinner be linked after this panel has been built.
    mNext = next;
  }
}
