/*
 * Tests that run the plug-in inside the host built by Harness and read the results back through
 * the WtvcgScheduler2Settings singleton. The first test covers a first start: the plug-in asks
 * about channel settings, a dialog is confirmed, and the application check and channel positions
 * are then read back. The second test covers a restart after a channel dropped out of the listing,
 * and expects the stored qualities and positions to return. Each test builds its own Harness, so
 * no state passes from one test to the other.
 */
package lanmeto;

import static lanmeto.Harness.answer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import lanmeto.settings.WtvcgScheduler2Settings;

/** The start in the host and the plug-in's data over a restart. */
class StartTest {
  @Test
  void firstStartChecksTheApplicationAndGuessesItsChannels() throws Exception {
    Harness h = new Harness();
    // a channel whose name holds "ZDF" follows ZDF's exact match and must not displace it
    Files.writeString(new File(Harness.APP_HOME, "WinTVCap.ini").toPath(), "6=ZDFneo\n", StandardOpenOption.APPEND);
    // The extra ini line has to exist before start, because the channel guessing checked below
    // happens during the first start.
    h.start();

    // The first start asks its question in an option pane; the pane that offers this option is
    // returned so its message can be checked.
    JOptionPane pane = answer("Open channel settings now");
    assertTrue(pane.getMessage().toString().contains("associate the TV-Browser channels"));
    // The dialog with a Load again button is confirmed before the settings are read.
    Harness.click(Harness.dialogWith("Load again"), "OK");

    assertTrue(h.mPlugin.isNeededWinTVCapGUIVersion());
    WtvcgScheduler2Settings settings = WtvcgScheduler2Settings.getInstance();
    assertEquals("1", settings.getWinTVCapGUIChannelPositionAsStringFor(h.program("Tatort").getChannel(), false));
    assertEquals("2", settings.getWinTVCapGUIChannelPositionAsStringFor(h.program("Krimi").getChannel(), false));
    // Der Spielfilm's channel has two mapped positions: 4 when asked with true, and 3 for the SD
    // channel it is linked to.
    assertEquals("4", settings.getWinTVCapGUIChannelPositionAsStringFor(h.program("Der Spielfilm").getChannel(), true));
    assertEquals("3", settings.getWtvcgChannelForChannel(h.program("Der Spielfilm").getChannel()).getSdChannel().getPosition() + "");
  }

  /** A channel that left the listing since the last start kept its two records in the settings file. */
  @Test
  void settingsAreReadBackWhenAChannelLeftTheListing() throws Exception {
    Harness h = new Harness().setUp();
    Files.write(h.mListing.toPath(), Arrays.asList(Arrays.copyOf(Harness.LISTING, Harness.LISTING.length - 2)));
    h.restart();

    // Both values must survive the restart, even though the settings file still holds records for
    // a channel the host no longer lists.
    assertArrayEquals(new String[] {"DVD", "HQ", "LQ"}, WtvcgScheduler2Settings.getInstance().getQualities());
    assertEquals("1", WtvcgScheduler2Settings.getInstance().getWinTVCapGUIChannelPositionAsStringFor(h.program("Tatort").getChannel(), true));
  }
}
