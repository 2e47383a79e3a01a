// Stand-in for TV-Browser's plug-in API (util.ui.PluginChooserDlg), written from its callers.
package util.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import devplugin.Plugin;
import devplugin.ProgramReceiveIf;
import devplugin.ProgramReceiveTarget;

/**
 * A modal dialog to pick receive targets of the host's receivers, the caller's own left out.
 */
public class PluginChooserDlg extends JDialog {
  private final ArrayList<JCheckBox> mBoxes = new ArrayList<JCheckBox>();
  private final ArrayList<ProgramReceiveTarget> mTargets = new ArrayList<ProgramReceiveTarget>();
  private ProgramReceiveTarget[] mResult;

  public PluginChooserDlg(Window parent, ProgramReceiveTarget[] selected, String description, ProgramReceiveIf caller) {
    super(parent, "Choose Plugins", ModalityType.APPLICATION_MODAL);
    List<ProgramReceiveTarget> chosen = selected != null ? Arrays.asList(selected) : new ArrayList<ProgramReceiveTarget>();

    JPanel list = new JPanel(new GridLayout(0, 1));
    for (ProgramReceiveIf receiveIf : Plugin.getPluginManager().getReceiveIfs()) {
      if (receiveIf == caller || !receiveIf.canReceiveProgramsWithTarget() || receiveIf.getProgramReceiveTargets() == null) {
        continue;
      }
      for (ProgramReceiveTarget target : receiveIf.getProgramReceiveTargets()) {
        JCheckBox box = new JCheckBox(receiveIf + ": " + target, chosen.contains(target));
        mBoxes.add(box);
        mTargets.add(target);
        list.add(box);
      }
    }

    JButton ok = new JButton(Localizer.getLocalization("i18n_ok"));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ArrayList<ProgramReceiveTarget> result = new ArrayList<ProgramReceiveTarget>();
        for (int i = 0; i < mBoxes.size(); i++) {
          if (mBoxes.get(i).isSelected()) {
            result.add(mTargets.get(i));
          }
        }
        mResult = result.toArray(new ProgramReceiveTarget[result.size()]);
        dispose();
      }
    });
    JButton cancel = new JButton(Localizer.getLocalization("i18n_cancel"));
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);

    JPanel content = new JPanel(new BorderLayout(5, 5));
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    if (description != null) {
      content.add(new JLabel(description), BorderLayout.NORTH);
    }
    content.add(new JScrollPane(list), BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    pack();
  }

  /** The chosen targets after OK, null after cancel. */
  public ProgramReceiveTarget[] getReceiveTargets() {
    return mResult;
  }
}
