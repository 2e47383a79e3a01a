/*
 * Talks to a remote schedule server over a line-based text protocol on a TCP socket, and exposes
 * this through a singleton. Each public request first calls connect(). That resolves the
 * configured server, optionally sends a Wake-on-LAN packet and retries, and checks that the first
 * line received is the SCHEDULESERVER greeting. The request then writes slash-prefixed command
 * lines, usually ending with "/EOT", reads reply lines until one starts with "/EOT", the stream
 * ends or a read times out, and calls disconnect(). Payloads are URL-encoded as UTF-8 and split on
 * fixed separators such as ";;", "--" and "##-##-##", and the socket, its streams and the resolved
 * addresses are instance fields that connect() replaces.
 */
package net;

import devplugin.Date;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import lanmeto.ScheduledProgram;
import lanmeto.LanmeTo;
import lanmeto.settings.WinTVCapGUIChannel;
import lanmeto.settings.WtvcgScheduler2Settings;

/**
 * The ServerClient
 *
 */
public class ServerClient {
  // The isntance of the client
  private static ServerClient mInstance;

  // The socket for the connection
  private Socket mServer = null;

  // Address settings
  private InetAddress mTargetAddress;
  /**
   * Null together with mTargetAddress when the configured server name could not be resolved; both
   * are set again if a later lookup in the wakeup loop succeeds.
   */
  private InetSocketAddress mAddress;

  // The input and output streams
  private BufferedReader mServerInput;
  /**
   * Commands are written as bytes from getBytes() in the platform default charset, each terminated
   * by "\n" to match the line-based reading on this side.
   */
  private OutputStream mClientOutput;

  /**
   * Creates an instance of ServerClient. Singleton, you have to use getInstance() to get the instance.
   */
  private ServerClient() {
    // The constructor stores itself in the static field, so getInstance() only has to call it and
    // then return the field.
    mInstance = this;
  }

  /**
   * Gets the instance of ServerClient
   *
   * @return The instance
   */
  public static ServerClient getInstance() {
    // Created lazily on the first call; later calls return the stored instance.
    if (mInstance == null) {
      new ServerClient();
    }
    return mInstance;
  }

  /**
   * Tries to connects to the server or to wake up the server if it's not reachable and a wakeup command is set
   *
   * @return <code>true</code> if the connection was successfully
   */
  private boolean connect() {
    // Stays false unless a direct connect or a connect after wakeup succeeds and the greeting line
    // then matches.
    boolean connected = false;
    try {
      // A fresh unconnected socket is created on each call, replacing the one from the previous
      // request.
      mServer = new Socket();
      String broadcast = null;

      try {
        // Server name and port are read from the remote settings on every call, so changed
        // settings apply to the next request.
        mTargetAddress = InetAddress.getByName(LanmeTo.getInstance().getRemoteSettings().getServerName());
        mAddress = new InetSocketAddress(mTargetAddress, LanmeTo.getInstance().getRemoteSettings().getNetworkPort());
      }
      catch (Exception e) {
        mTargetAddress = null;
        mAddress = null;
        // When the name can't be resolved, the local host address is kept to derive a broadcast
        // address for wakeup. If that is the loopback address, an UnknownHostException is thrown
        // and the outer catch returns false.
        String localaddress = InetAddress.getLocalHost().getHostAddress();
        if (localaddress.compareTo("127.0.0.1") == 0) {
          throw new UnknownHostException(LanmeTo.getInstance().getRemoteSettings().getServerName());
        }
        else {
          broadcast = localaddress;
        }
      }

      // Skipped when resolution failed; control goes straight to the wakeup branch with connected
      // still false.
      if (mTargetAddress != null) {
        try {
          // Waits at most 4000 ms for the connection.
          mServer.connect(mAddress, 4000);
          connected = true;
        }
        catch (Exception e) {
          if (e.getMessage().compareTo("Connection refused.") == 0) {
            System.out.println("ERROR: The connection was refused. Maybe the schedule server isn't running.");
            connected = false;
          }

          // The failed socket is closed and replaced so the probe below starts on a new socket.
          if (!mServer.isClosed()) mServer.close();

          mServer = new Socket();
          try {
            // Probes port 445 with a 2000 ms timeout only to choose the error message; even a
            // successful probe leaves connected false, and the finally block closes the socket.
            mServer.connect(new InetSocketAddress(mAddress.getAddress(), 445), 2000);
            System.out.println("ERROR: The target machine is reachable but the server isn't running or the access to port '"
                + LanmeTo.getInstance().getRemoteSettings().getNetworkPort() + "' is blocked.");
            connected = false;
          }
          catch (Exception ex) {
            if (ex.getMessage().compareTo("Connection refused.") == 0) {
              System.out.println("ERROR: The target machine is reachable but the server isn't running or the access to port '"
                  + LanmeTo.getInstance().getRemoteSettings().getNetworkPort() + "' is blocked.");
              connected = false;
            }
          }
          finally {
            try {
              if (!mServer.isClosed()) mServer.close();
            }
            catch (Exception ex) {
            }
          }
        }
      }

      // Reached when the name was unresolved or the connection failed. Waking is tried only when
      // the setting allows it and a non-blank MAC address is configured.
      if (!connected) {
        if (LanmeTo.getInstance().getRemoteSettings().wakeUpIfNotAvailable()
            && LanmeTo.getInstance().getRemoteSettings().getMacAddress() != null
            && LanmeTo.getInstance().getRemoteSettings().getMacAddress().trim().length() != 0) {
          System.out.println("Try to wake target machine. Please wait.");

          String address = broadcast == null ? mAddress.getAddress().getHostAddress() : broadcast;
          if (WakeOnLan.Wake(InetAddress.getByName(address.substring(0, address.lastIndexOf(".")) + ".255"), LanmeTo
              .getInstance().getRemoteSettings().getMacAddress())) {
            // Polls the server up to 30 times. A round that fails waits through a connect timeout
            // of up to 2000 ms plus a 2000 ms sleep, so a machine that never answers costs up to
            // about 30 × 4 s = 120 s, plus the final 3000 ms pause.
            Thread t = new Thread() {
              public void run() {
                int i = 0;
                boolean connected = false;
                try {
                  while (!connected && i < 30) {
                    i++;
                    try {
                      // Reset the socket so that the old state got deleted
                      if (!mServer.isClosed()) mServer.close();
                      mServer = new Socket();

                      // Try to connect to the port every 2 seconds

                      mServer.connect(mAddress, 2000);
                      connected = true;
                    }

                    catch (Exception e) {
                      try {
                        // Connecting with a null mAddress throws and lands here, so an unresolved
                        // server name is looked up again on each round.
                        if (mTargetAddress == null) {
                          mTargetAddress = InetAddress.getByName(LanmeTo.getInstance().getRemoteSettings()
                              .getServerName());
                          mAddress = new InetSocketAddress(mTargetAddress, LanmeTo.getInstance()
                              .getRemoteSettings().getNetworkPort());
                        }
                      }
                      catch (Exception ex) {
                        mTargetAddress = null;
                        mAddress = null;
                      }

                      // Sleep for 2 seconds
                      try {
                        Thread.sleep(2000);
                      }
                      catch (Exception ex) {
                      }
                    }
                    // One dot is printed per round as progress output.
                    System.out.print(".");
                  }
                }
                catch (Exception e) {
                }

                // After all rounds fail, port 445 is probed once more to choose the message; the
                // final error line is printed in every case.
                if (!connected) {
                  try {
                    if (!mServer.isClosed()) mServer.close();
                    mServer = new Socket();
                    try {
                      mServer.connect(new InetSocketAddress(mAddress.getAddress(), 445), 2000);
                      System.out.println("\nERROR: The target machine was waked up but the server isn't running or the access to port '"
                          + LanmeTo.getInstance().getRemoteSettings().getNetworkPort() + "' is blocked.");
                      connected = false;
                    }
                    catch (Exception ex) {
                      if (ex.getMessage().compareTo("Connection refused.") == 0) {
                        System.out.println("\nERROR: The target machine was waked up but the server isn't running or the access to port '"
                            + LanmeTo.getInstance().getRemoteSettings().getNetworkPort() + "' is blocked.");
                        connected = false;
                      }
                    }

                    System.out.println("\nERROR: The target machine could not be waked up or the server isn't running or the access to port '"
                        + LanmeTo.getInstance().getRemoteSettings().getNetworkPort() + "' is blocked.");
                    connected = false;
                  }
                  catch (Exception e) {
                  }
                  finally {
                    // Max retry was reached, close the socket
                    try {
                      if (!mServer.isClosed()) mServer.close();
                    }
                    catch (Exception e) {
                    }
                  }
                }
                else {
                  System.out.println("\nWakeup succesfull.\n");
                }

                try {
                  // Pauses 3000 ms after either outcome before the thread ends.
                  Thread.sleep(3000);
                }
                catch (Exception e) {
                }
              }
            };

            // The join() below makes the caller wait for this thread, so connect() still returns
            // only after the wakeup attempt is over.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            t.join();

            // The wakeup thread leaves the socket open only if it could connect
            connected = mServer.isConnected() && !mServer.isClosed();
          }
          else {
            // Reached when WakeOnLan.Wake returned false; no retry loop runs.
            System.out.println("ERROR: The target machine could not waked be up.");
            connected = false;
          }
        }
        else {
          System.out
              .println("ERROR: The target machine isn't reachable or the server isn't running. And a wakeup command wasn't set.");
          connected = false;
        }
      }

      // Reads then throw SocketTimeoutException after 10000 ms without data; the request methods
      // catch it and keep what they parsed so far. If no connection was made, the stream lookups
      // below throw and the outer catch returns false.
      mServer.setSoTimeout(10000);

      mServerInput = new BufferedReader(new InputStreamReader(mServer.getInputStream()));
      mClientOutput = mServer.getOutputStream();

      // The first line must be exactly SCHEDULESERVER before any command is sent; any other text
      // closes the socket and yields false.
      if (mServerInput.readLine().compareTo("SCHEDULESERVER") != 0) {
        System.out.println("ERROR: The server on the target machine isn't a ScheduleServer.");
        mServer.close();
        connected = false;
      }
    }
    catch (Exception e) {
      // A greeting that is missing or timed out leaves the server unverified.
      disconnect();
      connected = false;
    }

    return connected;
  }

  /**
   * @return the properties object
   */
  public Properties loadWinTVCapGUIProperties() {
    // An empty Properties object is returned when the server can't be reached. On success no
    // command is sent and only a single placeholder entry is set.
    Properties p = new Properties();

    if (connect()) {
      p.setProperty("dummy", "dummy");

      disconnect();
    }

    return p;
  }

  /**
   * @return the version
   */
  public String getWinTVCapGUIVersion() {
    if (connect()) {
      String value = "0";

      try {

        // Each query sends its command line, then "/EOT\n" to end the request.
        mClientOutput.write("/getWinTVCapGUIVersion\n".getBytes());
        mClientOutput.write("/EOT\n".getBytes());

        int i = 0;
        try {
          String line = "";
          // Reads until the stream ends or a line starting with "/EOT" arrives, skipping empty
          // lines. The last non-empty line becomes the version, so "1.2" followed by "/EOT" yields
          // "1.2".
          while ((line = mServerInput.readLine()) != null && !line.startsWith("/EOT") && i < 10000) {
            if (line.length() > 0) {
              i = 0;

              value = line;
            }
          }
        }
        catch (SocketTimeoutException ee) {
          System.out.println("ERROR: The connection timeout was reached.");
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      disconnect();

      // "0" is returned both when the connection fails and when no non-empty line arrives.
      return value;
    }
    else
      return "0";
  }

  /**
   * return the last modified date
   */
  public long getLastModifiedDateOfWinTVCapIniRemote() {
    // Stays NOT_AVAILABLE_INI when no connection is made or no reply line parses as a long. Lines
    // that do not parse are skipped, and the last one that parses wins.
    long value = WtvcgScheduler2Settings.NOT_AVAILABLE_INI;

    if (connect()) {

      try {
        mClientOutput.write("/getLastModifiedDateOfWinTVCapIni\n".getBytes());
        mClientOutput.write("/EOT\n".getBytes());

        int i = 0;
        try {
          String line = "";
          while ((line = mServerInput.readLine()) != null && !line.startsWith("/EOT") && i < 10000) {
            if (line.length() > 0) {
              i = 0;

              try {
                // Each non-empty line is tried as a decimal long.
                value = Long.parseLong(line);
              }
              catch (NumberFormatException e) {
              }
            }
          }
        }
        catch (SocketTimeoutException ee) {
          System.out.println("ERROR: The connection timeout was reached.");
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      disconnect();
    }

    return value;
  }

  /**
   * @return the list as an array
   */
  public WinTVCapGUIChannel[] loadWinTVCapGUIChannels() {
    // An empty array is returned when the connection fails or no reply line yields a channel.
    WinTVCapGUIChannel[] channels = new WinTVCapGUIChannel[0];

    if (connect()) {
      ArrayList<WinTVCapGUIChannel> channelList = new ArrayList<WinTVCapGUIChannel>();

      try {

        mClientOutput.write("/getChannels\n".getBytes());
        mClientOutput.write("/EOT\n".getBytes());

        int i = 0;
        try {
          String line = "";
          while ((line = mServerInput.readLine()) != null && !line.startsWith("/EOT") && i < 10000) {
            if (line.length() > 0) {
              i = 0;
              // Each line is URL-decoded and split on "--", and only lines with exactly three
              // fields are kept: the first is the integer number and the second the name.
              // "5--Name--x" gives channel 5 named Name, while a name containing "--" changes the
              // field count and the line is skipped. A non-numeric first field throws a
              // NumberFormatException out of the method.
              String[] fields = URLDecoder.decode(line, "UTF-8").split("--");

              if (fields.length == 3) channelList.add(new WinTVCapGUIChannel(Integer.parseInt(fields[0]), fields[1]));
            }
          }
        }
        catch (SocketTimeoutException ee) {
          System.out.println("ERROR: The connection timeout was reached.");
        }

      }
      catch (IOException e) {
        e.printStackTrace();
      }

      disconnect();

      if (!channelList.isEmpty()) {
        // Only when at least one channel arrived, a placeholder with number -1 and an empty name
        // goes first and NOT_AVAILABLE_CHANNEL last, so three parsed channels give an array of
        // five.
        channelList.add(0, new WinTVCapGUIChannel(-1, ""));
        channelList.add(WinTVCapGUIChannel.NOT_AVAILABLE_CHANNEL);

        channels = channelList.toArray(new WinTVCapGUIChannel[channelList.size()]);
      }
    }

    return channels;
  }

  /**
   * @return the list as an String-Array
   */
  public String[] loadQualities() {
    // Falls back to a single "DVD" entry when the connection fails or no non-empty line arrives
    // before "/EOT".
    String[] value = { "DVD" };

    if (connect()) {

      try {

        mClientOutput.write("/getQualities\n".getBytes());
        mClientOutput.write("/EOT\n".getBytes());

        int i = 0;
        try {
          String line = "";
          ArrayList<String> qualityList = new ArrayList<String>();

          while ((line = mServerInput.readLine()) != null && !line.startsWith("/EOT") && i < 10000) {
            if (line.length() > 0) {
              i = 0;
              // Each non-empty line is taken unchanged as one quality name, in the order received.
              qualityList.add(line);
            }
          }

          // On a read timeout this assignment is skipped, so the DVD fallback remains even if some
          // lines were read.
          if (!qualityList.isEmpty()) value = qualityList.toArray(new String[qualityList.size()]);
        }
        catch (SocketTimeoutException ee) {
          System.out.println("ERROR: The connection timeout was reached.");
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      disconnect();
    }

    return value;
  }

  /**
   * Reads all scheduled programs from the server
   * 
   * @param invalidButNotOutdatedProgramsList
   * @return the programs
   */
  public ArrayList<ScheduledProgram> readProgramsRemote(ArrayList<ScheduledProgram> invalidButNotOutdatedProgramsList) {
    // Only programs passing isValid() end up in the returned list; the caller's list receives the
    // still-current rest.
    ArrayList<ScheduledProgram> scheduledPrograms = new ArrayList<ScheduledProgram>(0);

    if (connect()) {

      try {

        mClientOutput.write("/loadPrograms\n".getBytes());
        mClientOutput.write("/EOT\n".getBytes());

        int i = 0;
        try {
          String line = "";
          while ((line = mServerInput.readLine()) != null && !line.startsWith("/EOT") && i < 10000) {
            if (line.length() > 0) {
              i = 0;

              // Decode and split the values of the line
              String[] values = URLDecoder.decode(line, "UTF-8").split(";;");

              // The Start date
              Date startDate = new Date(Short.parseShort(values[1]), Byte.parseByte(values[2]),
                  Byte.parseByte(values[3]));

              // The end date or <code>null</code> if it's not set
              Date endDate = null;
              // Field 9 goes through Boolean.parseBoolean, so anything other than "true" (ignoring
              // case) leaves the end date null and fields 10 to 12 unread.
              if (Boolean.parseBoolean(values[9])) {
                endDate = new Date(Short.parseShort(values[10]), Byte.parseByte(values[11]),
                    Byte.parseByte(values[12]));
              }

              // Create the program object
              ScheduledProgram prog = new ScheduledProgram(Short.parseShort(values[0]), values[4],
                  Long.parseLong(values[7]), Long.parseLong(values[8]), endDate, values[5], values[6], startDate);

              if (prog != null) {
                // An invalid program is kept, in the caller's list, only while it is neither
                // outdated nor past its end date; otherwise it is dropped.
                if (prog.isValid()) {
                  scheduledPrograms.add(prog);
                }
                else if (!prog.isOutdated() && !prog.hasEndDateReached()) {
                  // The caller's list is appended to, not cleared, so entries already in it
                  // remain.
                  invalidButNotOutdatedProgramsList.add(prog);
                }
              }
            }
          }
        }
        catch (SocketTimeoutException ee) {
          System.out.println("ERROR: The connection timeout was reached.");
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      disconnect();
    }

    // Returns the programs
    return scheduledPrograms;
  }

  /**
   * writes all scheduled programs to the server
   *
   * @param isToDeleteNotFoundProgram
   * @param programList
   * @param invalidButNotOutdatedProgramsList
   */
  public void writeProgramsRemote(boolean isToDeleteNotFoundProgram, ArrayList<ScheduledProgram> programList,
      ArrayList<ScheduledProgram> invalidButNotOutdatedProgramsList) {
    if (connect()) {

      try {
        // Opens the save sequence; no reply lines are read at any point of the save.
        mClientOutput.write("/startSavePrograms\n".getBytes());

        for (ScheduledProgram prog : programList) {
          StringBuilder value = new StringBuilder();

          // Each program becomes 12 fields joined by ";;". In order: type, task name, start time
          // value, end time, end year, month and day, getTvBrowserId, getTvBrowserTitle, start
          // year, month and day. The whole string is URL-encoded and sent after the "#-###-#"
          // marker.
          value.append(prog.getType());
          value.append(";;");
          value.append(prog.getTaskName());
          value.append(";;");
          value.append(prog.getStartTimeValue());
          value.append(";;");
          value.append(prog.getEndTime());
          value.append(";;");
          Date endDate = prog.getEndDate();
          value.append(endDate.getYear());
          value.append(";;");
          value.append(endDate.getMonth());
          value.append(";;");
          value.append(endDate.getDayOfMonth());
          value.append(";;");
          value.append(prog.getTvBrowserId());
          value.append(";;");
          value.append(prog.getTvBrowserTitle());
          value.append(";;");
          Date startDate = prog.getDate();
          value.append(startDate.getYear());
          value.append(";;");
          value.append(startDate.getMonth());
          value.append(";;");
          value.append(startDate.getDayOfMonth());

          mClientOutput.write(("/saveProgram#-###-#" + URLEncoder.encode(value.toString(), "UTF-8") + "\n").getBytes());
        }

        // When isToDeleteNotFoundProgram is false, the still-current invalid programs are written
        // along with the valid ones; when true they are left out of the save.
        if (!isToDeleteNotFoundProgram) {
          for (ScheduledProgram prog : invalidButNotOutdatedProgramsList) {
            StringBuilder value = new StringBuilder();

            value.append(prog.getType());
            value.append(";;");
            value.append(prog.getTaskName());
            value.append(";;");
            value.append(prog.getStartTimeValue());
            value.append(";;");
            value.append(prog.getEndTime());
            value.append(";;");
            Date endDate = prog.getEndDate();
            value.append(endDate.getYear());
            value.append(";;");
            value.append(endDate.getMonth());
            value.append(";;");
            value.append(endDate.getDayOfMonth());
            value.append(";;");
            value.append(prog.getTvBrowserId());
            value.append(";;");
            value.append(prog.getTvBrowserTitle());
            value.append(";;");
            Date startDate = prog.getDate();
            value.append(startDate.getYear());
            value.append(";;");
            value.append(startDate.getMonth());
            value.append(";;");
            value.append(startDate.getDayOfMonth());

            mClientOutput.write(("/saveProgram#-###-#" + URLEncoder.encode(value.toString(), "UTF-8") + "\n").getBytes());
          }
        }

        // "/saveAllPrograms" closes the run of "/saveProgram" lines, followed by "/EOT".
        mClientOutput.write("/saveAllPrograms\n".getBytes());
        mClientOutput.write("/EOT\n".getBytes());
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      disconnect();
    }
  }

  /**
   * Schedules a commando remote
   *
   * @param cmdList the list with command strings
   * @return The return value of the command or <code>null</code> if it's not available
   */
  public Object[] scheduleRemote(ArrayList<String> cmdList) {
    // Stays null when the list is empty, the connection fails or no "/result" line arrives.
    Object[] output = null;

    if (!cmdList.isEmpty()) {
      if (connect()) {

        try {
          // Create the hole command list string
          StringBuilder command = new StringBuilder();
          for (String value : cmdList) {
            command.append(value);
            command.append("##-##-##");
          }

          // Delete the last value separator
          command.delete(command.length() - 8, command.length());

          mClientOutput.write(("/schedule#-###-#" + URLEncoder.encode(command.toString(), "UTF-8") + "\n").getBytes());
          mClientOutput.write("/EOT\n".getBytes());

          int i = 0;
          try {
            String line = "";
            while ((line = mServerInput.readLine()) != null && !line.startsWith("/EOT") && i < 10000) {
              if (line.length() > 0) {
                i = 0;

                if (line.startsWith("/result")) {
                  // The whole line, "/result" prefix included, is decoded and split on "##-##-##".
                  // values[1] is the integer return code, and values[2], when present, is output
                  // text with "###-###" turned back into newlines. With only two fields output[1]
                  // stays null, and if several "/result" lines arrive the last one wins.
                  String[] values = URLDecoder.decode(line, "UTF-8").split("##-##-##");

                  output = new Object[2];
                  output[0] = Integer.parseInt(values[1]);

                  if (values.length == 3) output[1] = values[2].replace("###-###", "\n");

                }
              }
            }
          }
          catch (SocketTimeoutException ee) {
            System.out.println("ERROR: The connection timeout was reached.");
          }
        }
        catch (IOException e) {
          e.printStackTrace();
        }

        disconnect();
      }
    }
    return output;
  }

  /**
   * Deletes a task from the taskfile remote
   *
   * @param taskName
   */
  public void deleteTaskFromTaskFileRemote(String taskName) {
    // A null task name returns at once without connecting.
    if (taskName != null) {
      if (connect()) {

        try {
          // No reply is read; the method disconnects right after writing.
          mClientOutput.write(("/deleteTasknameFromFile#-###-#" + URLEncoder.encode(taskName, "UTF-8") + "\n").getBytes());
          mClientOutput.write("/EOT\n".getBytes());
        }
        catch (IOException e) {
          e.printStackTrace();
        }

        disconnect();
      }
    }
  }

  /**
   * @return <code>true</code> if the server is reachable
   */
  public boolean isReachable() {
    // True only when both the connection and the greeting check succeed; the socket is closed
    // again right away.
    if (connect()) {
      disconnect();
      return true;
    }
    else
      return false;
  }

  /**
   * Disconnects from the server
   */
  private void disconnect() {
    // A fresh socket that never went through a connect attempt is not bound and is skipped.
    // Closing the socket also closes the reader and output stream taken from it, so they are not
    // closed separately.
    if (mServer != null && mServer.isBound()) {
      try {
        mServer.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
