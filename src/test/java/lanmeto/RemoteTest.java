/*
 * Covers scheduling through a schedule server: a server stub with its own home listens on
 * loopback, and the plug-in is pointed at it either through the settings dialog or through
 * RemoteSettings. Tasks are then looked for in the server's home rather than the local
 * application's. Also checks the wake-on-LAN packet sent when the server is down, and the command
 * line of the Windows connector. The methods run in name order and share one harness set up once,
 * so settings changed by one test are still in place for the next. Any server socket opened is
 * closed after each test.
 */
package lanmeto;

import static lanmeto.Harness.tasks;
import static lanmeto.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HexFormat;

import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import devplugin.Program;
import lanmeto.settings.RemoteSettings;
import standin.recorder.RecordingApp;
import standin.server.ScheduleServer;

/** Remote scheduling through the schedule server, wake-on-LAN; the Windows connector (mode 0). */
@TestMethodOrder(MethodOrderer.MethodName.class)
class RemoteTest {
  private static Harness h;
  /**
   * The server's own home, filled by serve() from the stub files.
   */
  private final File mServerHome = new File(Harness.USER_HOME, "server");
  /**
   * Null unless serve() ran; closed after each test.
   */
  private ServerSocket mServer;

  @BeforeAll
  static void start() throws Exception {
    h = new Harness().setUp();
  }

  @AfterEach
  void stopServer() throws Exception {
    if (mServer != null) {
      mServer.close();
    }
  }

  @Test
  void tasksGoToTheServerAndComeBackFromIt() throws Exception {
    // Port 0 lets the system choose a free port, which is read back from mServer below.
    serve(0);
    // the user turns remote scheduling on at the server's port, then loads its qualities
    JDialog settings = h.settings("Remote scheduling");
    Harness.click(settings, "Remote scheduling");
    JSpinner port = Harness.all(settings, JSpinner.class).get(0);
    SwingUtilities.invokeAndWait(() -> port.setValue(mServer.getLocalPort()));
    Harness.click(settings, "OK");
    // The settings are reopened to load the qualities, this time from the server.
    settings = h.settings("Load again");
    Harness.click(settings, "Load again");
    Harness.click(settings, "OK");

    h.choose(h.program("Tatort"), "Quick scheduling");
    waitFor(() -> tasks(mServerHome).size() == 1);
    assertEquals("Tatort", tasks(mServerHome).get(0).mTitle);
    // The task went only to the server: the local application has none.
    assertTrue(tasks(Harness.APP_HOME).isEmpty());

    h.restart();
    // After a restart the Delete entry appears only once the plug-in has read the task back from
    // the server.
    waitFor(() -> h.menuTitles(h.program("Tatort")).contains("Delete"));
    h.choose(h.program("Tatort"), "Delete");
    waitFor(() -> tasks(mServerHome).isEmpty());
  }

  @Test
  void wakesTheServerWhenItIsDown() throws Exception {
    int port;
    // The port is bound and released at once, so nothing listens there and the first connection
    // fails, which triggers the wake-up.
    try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    RemoteSettings remote = h.mPlugin.getRemoteSettings();
    remote.setServerName("127.0.0.1");
    remote.setNetworkPort(port);
    // Written in mixed case; the packet bytes must not depend on the case.
    remote.setMacAddress("00:1a:2B:3c:4D:5e");
    remote.setWakeUpIfNotAvailable(true);
    remote.setIsRemoteScheduling(true);

    // Listens on the broadcast address and port the packet is expected on. The 15-second timeout
    // makes receive fail instead of hanging.
    try (DatagramSocket wol = new DatagramSocket(new InetSocketAddress("127.0.0.255", 9))) {
      wol.setSoTimeout(15000);
      // The reload waits for the server, so it runs on its own thread while this thread takes the
      // packet and then starts the server.
      Thread reload = new Thread(h.mPlugin::reloadConnector);
      reload.start();
      DatagramPacket packet = new DatagramPacket(new byte[256], 256);
      wol.receive(packet);

      // 6 x 0xFF, then 16 x the MAC address
      assertEquals("ffffffffffff" + "001a2b3c4d5e".repeat(16), HexFormat.of().formatHex(packet.getData(), 0, packet.getLength()));

      serve(port);
      // Once the server answers on the same port, the reload must end within 20 seconds with the
      // properties loaded.
      reload.join(20000);
      assertTrue(!reload.isAlive() && h.mPlugin.getWinTVCapGUIConnector().isPropertiesLoaded());
    }
  }

  @Test
  void theWindowsApplicationTakesItsSwitches() throws Exception {
    File home = new File(Harness.USER_HOME, "WinTVCap_GUI");
    RecordingApp.install(new File("stubs/home"), home);
    WinTVCapGUIConnector c = new WinTVCapGUIConnector(WinTVCapGUIConnector.WINDOWS);
    Program krimi = h.program("Krimi");
    long start = Harness.tomorrow(20, 15);
    String date = new SimpleDateFormat(c.getDatePattern()).format(start);
    // the keys as scheduleRecording builds them
    ArrayList<String> cmd = new ArrayList<String>();
    // Pairs of key and value; a null value is a switch with no argument. Each key is turned into
    // its command-line switch through getCmdValueForKey.
    for (String[] pair : new String[][] {{"create", null}, {"application", "AUTO_TUNER"}, {"taskname", "Krimi"},
        {"channel", "2"}, {"duration", "5400"}, {"starttime", "20:15"}, {"startdate", date}, {"nogui", null},
        {"type", "once"}, {"tvbid", krimi.getID()}, {"tvbdate", date}, {"tvbtitle", "Krimi"}}) {
      cmd.add(c.getCmdValueForKey(pair[0]));
      if (pair[1] != null) {
        cmd.add(pair[1]);
      }
    }
    // 128 is the exit value ScheduleResult treats as success.
    assertEquals(128, c.schedule(cmd)[0]);
    assertEquals(start, tasks(home).get(0).mStart);
    assertEquals(krimi, c.readProgramsFromDataFile(new ArrayList<ScheduledProgram>()).get(0).getProgram());

    // live TV is the Windows application's only
    File log = new File(home, "recordings.log");
    // The log's length before the call, so the wait sees only what is appended.
    long logged = log.length();
    c.startRecordingOrLiveTV("2", true, krimi, -1);
    waitFor(() -> log.length() > logged);
    assertTrue(Files.readString(log.toPath()).endsWith("\nShowing live TV of channel 2\n"));
  }

  /** Starts the schedule server over its own home on the port (0: a free one). */
  private void serve(int port) throws Exception {
    RecordingApp.install(new File("stubs/home"), mServerHome);
    mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    // The server runs on its own thread; its exceptions are printed, not rethrown, so a failing
    // server shows up as a wait that times out.
    new Thread(() -> {
      try {
        new ScheduleServer(mServerHome).serve(mServer);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }).start();
  }
}
