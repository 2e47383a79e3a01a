// Stand-in for TV-Browser's plug-in API (devplugin.ProgramReceiveTarget), written from its callers.
package devplugin;

/**
 * One target of a receiver, known by the receiver's id and its own target id.
 */
public class ProgramReceiveTarget {
  private final ProgramReceiveIf mReceiveIf;
  private final String mName;
  private final String mTargetId;

  public ProgramReceiveTarget(ProgramReceiveIf receiveIf, String name, String targetId) {
    mReceiveIf = receiveIf;
    mName = name;
    mTargetId = targetId;
  }

  public boolean isReceiveTargetWithIdOfProgramReceiveIf(ProgramReceiveIf receiveIf, String targetId) {
    return receiveIf != null && receiveIf.getId().equals(getReceiveIfId()) && mTargetId.equals(targetId);
  }

  /** Sends the programs to this target's receiver. */
  public boolean receivePrograms(Program[] programs) {
    return mReceiveIf.receivePrograms(programs, this);
  }

  public ProgramReceiveIf getReceifeIfForIdOfTarget() {
    return mReceiveIf;
  }

  public String getReceiveIfId() {
    return mReceiveIf.getId();
  }

  public String getTargetId() {
    return mTargetId;
  }

  public boolean equals(Object o) {
    return o instanceof ProgramReceiveTarget && ((ProgramReceiveTarget) o).getReceiveIfId().equals(getReceiveIfId())
        && ((ProgramReceiveTarget) o).mTargetId.equals(mTargetId);
  }

  public int hashCode() {
    return (getReceiveIfId() + "#" + mTargetId).hashCode();
  }

  public String toString() {
    return mName;
  }
}
