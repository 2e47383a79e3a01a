// Stand-in for TV-Browser's plug-in API (util.ui.ChannelLabel), written from its callers.
package util.ui;

import javax.swing.JLabel;

import devplugin.Channel;

/**
 * A label with a channel's icon and name.
 */
public class ChannelLabel extends JLabel {
  public ChannelLabel(Channel channel) {
    super(channel.getName(), channel.getIcon(), LEADING);
  }
}
