// Stand-in for TV-Browser's plug-in API (devplugin.PluginTreeNode), written from its callers.
package devplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A node of a plug-in's tree: a folder with a title, actions and children, or a program leaf.
 * Plug-ins change the nodes from any thread; {@link #update} rebuilds the Swing tree below
 * {@link #getMutableTreeNode} on the event thread. Program leaves of a folder are shown grouped
 * by date (the default) or by week.
 */
public class PluginTreeNode {
  private final String mTitle;
  private final ProgramItem mItem;
  private PluginTreeNode mParent;
  private final ArrayList<PluginTreeNode> mChildren = new ArrayList<PluginTreeNode>();
  private final ArrayList<Action> mActions = new ArrayList<Action>();
  private boolean mGroupByDate = true;
  private boolean mGroupByWeek = false;
  private NodeFormatter mFormatter;
  private final MutableNode mView = new MutableNode(this);
  private DefaultTreeModel mModel;

  public PluginTreeNode(String title) {
    mTitle = title;
    mItem = null;
  }

  private PluginTreeNode(Program program) {
    mTitle = null;
    mItem = new ProgramItem(program);
    mView.setAllowsChildren(false);
  }

  public synchronized PluginTreeNode addNode(String title) {
    return add(new PluginTreeNode(title));
  }

  /** Adds a leaf for the program and returns it. */
  public synchronized PluginTreeNode addProgram(Program program) {
    return add(new PluginTreeNode(program));
  }

  private PluginTreeNode add(PluginTreeNode node) {
    node.mParent = this;
    mChildren.add(node);
    return node;
  }

  public synchronized void removeAllChildren() {
    mChildren.clear();
  }

  public synchronized void addAction(Action action) {
    mActions.add(action);
  }

  public synchronized void removeAllActions() {
    mActions.clear();
  }

  public synchronized Action[] getActions() {
    return mActions.toArray(new Action[mActions.size()]);
  }

  /** The programs of the leaves directly below this node. */
  public synchronized Program[] getPrograms() {
    ArrayList<Program> programs = new ArrayList<Program>();
    for (PluginTreeNode child : mChildren) {
      if (child.mItem != null) {
        programs.add(child.mItem.getProgram());
      }
    }
    return programs.toArray(new Program[programs.size()]);
  }

  /** The program of a leaf, null for a folder. */
  public Program getProgram() {
    return mItem != null ? mItem.getProgram() : null;
  }

  public synchronized void setGroupingByDateEnabled(boolean enabled) {
    mGroupByDate = enabled;
  }

  public synchronized void setGroupingByWeekEnabled(boolean enabled) {
    mGroupByWeek = enabled;
  }

  public void setNodeFormatter(NodeFormatter formatter) {
    mFormatter = formatter;
  }

  public MutableNode getMutableTreeNode() {
    return mView;
  }

  /** The Swing model of the tree this node is the root of. */
  public synchronized DefaultTreeModel getTreeModel() {
    if (mModel == null) {
      rebuild();
      mModel = new DefaultTreeModel(mView, true);
    }
    return mModel;
  }

  /** Shows the current state of this node and all below it. */
  public void update() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        rebuild();
        PluginTreeNode root = PluginTreeNode.this;
        while (root.mParent != null) {
          root = root.mParent;
        }
        if (root.mModel != null) {
          root.mModel.nodeStructureChanged(mView);
        }
      }
    });
  }

  private synchronized void rebuild() {
    mView.removeAllChildren();
    Map<Object, MutableNode> groups = new TreeMap<Object, MutableNode>();

    for (PluginTreeNode child : mChildren) {
      if (child.mItem == null) {
        child.rebuild();
        mView.add(child.mView);
      } else if (mGroupByDate || mGroupByWeek) {
        Date date = child.mItem.getProgram().getDate();
        Object key = date;
        String label = date.toString();
        if (!mGroupByDate) {
          Calendar cal = date.getCalendar();
          int week = cal.get(Calendar.WEEK_OF_YEAR);
          key = cal.getWeekYear() * 100 + week;
          label = "Week " + week + " " + cal.getWeekYear();
        }
        MutableNode group = groups.get(key);
        if (group == null) {
          group = new MutableNode(label);
          groups.put(key, group);
        }
        group.add(child.mView);
      } else {
        mView.add(child.mView);
      }
    }

    for (MutableNode group : groups.values()) {
      mView.add(group);
    }
  }

  private String getText() {
    if (mItem == null) {
      return mTitle;
    }
    if (mFormatter != null) {
      return mFormatter.format(mItem);
    }
    Program p = mItem.getProgram();
    return p.getTimeString() + "  " + p.getTitle() + "  (" + p.getChannel() + ")";
  }

  /**
   * The Swing node of a plug-in tree node or of a date or week group; its user object is the
   * PluginTreeNode or the group's label.
   */
  public static class MutableNode extends DefaultMutableTreeNode {
    private boolean mShowLeafCount = true;

    MutableNode(Object userObject) {
      super(userObject);
    }

    public void setShowLeafCountEnabled(boolean enabled) {
      mShowLeafCount = enabled;
    }

    public String toString() {
      Object o = getUserObject();
      boolean leaf = o instanceof PluginTreeNode && ((PluginTreeNode) o).mItem != null;
      String text = o instanceof PluginTreeNode ? ((PluginTreeNode) o).getText() : String.valueOf(o);
      return leaf || !mShowLeafCount ? text : text + " (" + countPrograms() + ")";
    }

    private int countPrograms() {
      int count = 0;
      Enumeration<TreeNode> e = depthFirstEnumeration();
      while (e.hasMoreElements()) {
        Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
        if (o instanceof PluginTreeNode && ((PluginTreeNode) o).mItem != null) {
          count++;
        }
      }
      return count;
    }
  }
}
