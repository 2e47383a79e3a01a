// Stand-in for TV-Browser's plug-in API (devplugin.Channel), written from its callers.
package devplugin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.swing.Icon;

/**
 * A TV channel, known by data service, group, country and id.
 */
public class Channel {
  private final Part mDataService;
  private final Part mGroup;
  private final String mCountry;
  private final String mId;
  private final String mName;
  private Icon mIcon;

  public Channel(String dataService, String group, String country, String id, String name) {
    mDataService = new Part(dataService);
    mGroup = new Part(group);
    mCountry = country;
    mId = id;
    mName = name;
  }

  /**
   * The subscribed channel with these ids, or null.
   */
  public static Channel getChannel(String dataService, String group, String country, String id) {
    for (Channel ch : Plugin.getPluginManager().getSubscribedChannels()) {
      if (ch.mDataService.getId().equals(dataService) && ch.mGroup.getId().equals(group)
          && ch.mCountry.equals(country) && ch.mId.equals(id)) {
        return ch;
      }
    }
    return null;
  }

  /**
   * Reads the ids written by {@link #writeToDataFile} and returns the subscribed channel with
   * them, or null. The record is always read whole.
   */
  public static Channel readData(DataInput in, boolean allowNull) throws IOException {
    String dataService = in.readUTF();
    String group = in.readUTF();
    String country = in.readUTF();
    String id = in.readUTF();
    return getChannel(dataService, group, country, id);
  }

  /** Writes the ids as four UTF strings: data service, group, country, id. */
  public void writeToDataFile(DataOutput out) throws IOException {
    out.writeUTF(mDataService.getId());
    out.writeUTF(mGroup.getId());
    out.writeUTF(mCountry);
    out.writeUTF(mId);
  }

  public Part getDataServiceProxy() {
    return mDataService;
  }

  public Part getGroup() {
    return mGroup;
  }

  public String getBaseCountry() {
    return mCountry;
  }

  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  /** A blank 16x16 icon made once. */
  public Icon getIcon() {
    if (mIcon == null) {
      mIcon = Plugin.blankIcon(16, mName);
    }
    return mIcon;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Channel)) {
      return false;
    }
    Channel ch = (Channel) o;
    return mDataService.getId().equals(ch.mDataService.getId()) && mGroup.getId().equals(ch.mGroup.getId())
        && mCountry.equals(ch.mCountry) && mId.equals(ch.mId);
  }

  public int hashCode() {
    return (mDataService.getId() + "_" + mGroup.getId() + "_" + mCountry + "_" + mId).hashCode();
  }

  public String toString() {
    return mName;
  }

  /** The data service or the group of a channel; only its id is used. */
  public static class Part {
    private final String mId;

    Part(String id) {
      mId = id;
    }

    public String getId() {
      return mId;
    }
  }
}
