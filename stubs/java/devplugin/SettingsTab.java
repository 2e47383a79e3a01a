// Stand-in for TV-Browser's plug-in API (devplugin.SettingsTab), written from its callers.
package devplugin;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A plug-in's page in the settings dialog.
 */
public interface SettingsTab {
  JPanel createSettingsPanel();

  void saveSettings();

  Icon getIcon();

  String getTitle();
}
