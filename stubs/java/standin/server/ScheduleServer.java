// Stand-in for the schedule server of remote scheduling, written from the line protocol of
// net/ServerClient.java and backed by the recording application stand-in and its home.
package standin.server;

import devplugin.Date;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import standin.recorder.RecordingApp;
import standin.recorder.RecordingApp.Task;

/**
 * Usage: {@code ScheduleServer <port> <home of the recording application>}. Listens on this
 * machine only, greets each connection with SCHEDULESERVER, carries out the commands up to /EOT
 * and answers them, closed by /EOT.
 */
public class ScheduleServer {
  private File mHome;
  private ArrayList<Task> mSavedTasks = new ArrayList<Task>();

  public ScheduleServer(File home) {
    mHome = home;
  }

  public static void main(String[] args) throws IOException {
    new ScheduleServer(new File(args[1])).serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
  }

  /**
   * Answers the connections one after another until the socket is closed.
   */
  public void serve(ServerSocket server) throws IOException {
    System.out.println("Schedule server listening on " + server.getLocalSocketAddress());

    while (!server.isClosed()) {
      try (Socket client = server.accept()) {
        client.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        out.println("SCHEDULESERVER");

        StringBuilder answer = new StringBuilder();
        String line;

        while ((line = in.readLine()) != null && !line.startsWith("/EOT")) {
          answer.append(handle(line));
        }

        if (line != null) {
          out.print(answer + "/EOT\n");
          out.flush();
        }
      } catch (IOException e) {
        if (!server.isClosed()) {
          e.printStackTrace();
        }
      }
    }
  }

  private String handle(String line) throws IOException {
    String[] command = line.split("#-###-#", 2);
    String value = command.length == 2 ? URLDecoder.decode(command[1], "UTF-8") : "";
    StringBuilder answer = new StringBuilder();

    switch (command[0]) {
      case "/getWinTVCapGUIVersion":
        answer.append(RecordingApp.readSettings(mHome).getProperty("version", "0")).append('\n');
        break;
      case "/getLastModifiedDateOfWinTVCapIni":
        File ini = new File(mHome, "WinTVCap.ini");
        answer.append(ini.isFile() ? ini.lastModified() : -2).append('\n');
        break;
      case "/getChannels":
        for (java.util.Map.Entry<String, String> channel : RecordingApp.readChannels(mHome).entrySet()) {
          answer.append(URLEncoder.encode(channel.getKey() + "--" + channel.getValue() + "--0", "UTF-8")).append('\n');
        }
        break;
      case "/getQualities":
        for (String quality : RecordingApp.readSettings(mHome).getProperty("qualities", "").split(";")) {
          answer.append(quality.trim()).append('\n');
        }
        break;
      case "/loadPrograms":
        for (Task t : RecordingApp.readTasks(mHome)) {
          answer.append(URLEncoder.encode(t.mType + ";;" + t.mStartDate.getYear() + ";;" + t.mStartDate.getMonth() + ";;"
              + t.mStartDate.getDayOfMonth() + ";;" + t.mName + ";;" + t.mProgramId + ";;" + t.mTitle + ";;" + t.mStart + ";;"
              + t.mEnd + ";;" + t.mHasEndDate + ";;" + t.mEndDate.getYear() + ";;" + t.mEndDate.getMonth() + ";;"
              + t.mEndDate.getDayOfMonth(), "UTF-8")).append('\n');
        }
        break;
      case "/startSavePrograms":
        mSavedTasks.clear();
        break;
      case "/saveProgram":
        // type, task name, start, end, end date, TV-Browser id and title, start date
        String[] v = value.split(";;");
        Task task = new Task();
        task.mType = Short.parseShort(v[0]);
        task.mName = v[1];
        task.mStart = Long.parseLong(v[2]);
        task.mEnd = Long.parseLong(v[3]);
        task.mEndDate = new Date(Integer.parseInt(v[4]), Integer.parseInt(v[5]), Integer.parseInt(v[6]));
        task.mHasEndDate = !task.mEndDate.equals(new Date(0, 0, 0));
        task.mProgramId = v[7];
        task.mTitle = v[8];
        task.mStartDate = new Date(Integer.parseInt(v[9]), Integer.parseInt(v[10]), Integer.parseInt(v[11]));
        mSavedTasks.add(task);
        break;
      case "/saveAllPrograms":
        RecordingApp.writeTasks(mHome, mSavedTasks);
        break;
      case "/schedule":
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int exitValue = RecordingApp.run(mHome, value.split("##-##-##"), new PrintStream(output, true, "UTF-8"));
        answer.append("/result##-##-##").append(exitValue).append("##-##-##")
            .append(URLEncoder.encode(output.toString("UTF-8").replace("\n", "###-###"), "UTF-8")).append('\n');
        break;
      case "/deleteTasknameFromFile":
        ArrayList<Task> tasks = RecordingApp.readTasks(mHome);
        tasks.removeIf(t -> t.mName.equals(value));
        RecordingApp.writeTasks(mHome, tasks);
        break;
      default:
        System.out.println("Unknown command: " + line);
    }

    return answer.toString();
  }
}
