// Stand-in for TV-Browser's plug-in API (devplugin.Plugin), written from its callers.
package devplugin;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The base of a plug-in. The host sets the plug-in manager and the parent frame and calls the
 * overridable members; their defaults do nothing.
 */
public abstract class Plugin implements ProgramReceiveIf {
  private static PluginManager mPluginManager;
  private static Frame mParentFrame;

  private PluginTreeNode mRootNode;

  public static PluginManager getPluginManager() {
    return mPluginManager;
  }

  /** Set by the host before any plug-in is made. */
  public static void setPluginManager(PluginManager manager) {
    mPluginManager = manager;
  }

  /** Set by the host to its main window. */
  public static void setParentFrame(Frame frame) {
    mParentFrame = frame;
  }

  public Frame getParentFrame() {
    return mParentFrame;
  }

  /** A blank icon of the size; its description is {@code category/name}. */
  public ImageIcon createImageIcon(String category, String name, int size) {
    // This stub draws nothing: it returns a transparent icon of the given size and uses the
    // category and name only as its description, whereas TV-Browser's Plugin loads the named icon
    // from its icon theme.
    return blankIcon(size, category + "/" + name);
  }

  static ImageIcon blankIcon(int size, String description) {
    return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), description);
  }

  /** The root of the plug-in's tree, titled with the plug-in's name. */
  public synchronized PluginTreeNode getRootNode() {
    if (mRootNode == null) {
      mRootNode = new PluginTreeNode(getInfo().getName());
    }
    return mRootNode;
  }

  /**
   * Stores the plug-in's data now: writeData into {@code <user home of the host>/<class name>.dat},
   * the file the host hands to readData at the next start.
   */
  public synchronized void saveMe() {
    File home = new File(getPluginManager().getTvBrowserSettings().getTvBrowserUserHome());
    home.mkdirs();
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(home, getClass().getName() + ".dat")))) {
      writeData(out);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public abstract PluginInfo getInfo();

  public String getId() {
    return getClass().getName();
  }

  public void onActivation() {
  }

  public void handleTvBrowserStartFinished() {
  }

  public void handleTvDataUpdateFinished() {
  }

  public void readData(ObjectInputStream in) throws IOException, ClassNotFoundException {
  }

  public void writeData(ObjectOutputStream out) throws IOException {
  }

  public ActionMenu getButtonAction() {
    return null;
  }

  public ActionMenu getContextMenuActions(Program program) {
    return null;
  }

  public Icon[] getMarkIconsForProgram(Program program) {
    return null;
  }

  public int getMarkPriorityForProgram(Program program) {
    return 0;
  }

  public SettingsTab getSettingsTab() {
    return null;
  }

  public boolean canUseProgramTree() {
    return false;
  }

  public PluginsProgramFilter[] getAvailableFilter() {
    return null;
  }

  public boolean canReceiveProgramsWithTarget() {
    return false;
  }

  public boolean receivePrograms(Program[] programs, ProgramReceiveTarget target) {
    return false;
  }

  public ProgramReceiveTarget[] getProgramReceiveTargets() {
    return null;
  }

  public String toString() {
    return getInfo().getName();
  }
}
