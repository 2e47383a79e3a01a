// Stand-in for TV-Browser's plug-in API (devplugin.ProgramReceiveIf), written from its callers.
package devplugin;

/**
 * Something that programs can be sent to.
 */
public interface ProgramReceiveIf {
  boolean receivePrograms(Program[] programs, ProgramReceiveTarget target);

  boolean canReceiveProgramsWithTarget();

  ProgramReceiveTarget[] getProgramReceiveTargets();

  String getId();
}
