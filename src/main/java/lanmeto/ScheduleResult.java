/*
 * Turns a process exit value into a scheduling outcome. Apart from the raw value DELAYED, the
 * outcome code is taken from the bits above bit 10. ERROR and USER_CANCELED are checked against
 * the raw value. The scheduled programs are kept only when the outcome counts as successful.
 * sendToOtherPlugins passes them on to every configured receive target.
 */
package lanmeto;

import devplugin.Program;
import devplugin.ProgramReceiveTarget;

import lanmeto.settings.WtvcgScheduler2Settings;

public class ScheduleResult {
  public static short SUCCESS = 0, ERROR = 1, USER_CANCELED = 3, DELAYED = 4, SUCCESS_WITH_CONFLICTS = 5;

  private Program[] mScheduledPrograms;
  private int mExitValue;
  private int mProcessExitValue;

  public ScheduleResult(Program[] scheduledPrograms, int processExitValue) {
    mProcessExitValue = processExitValue;
    // For example, raw 5120 gives 5120 >> 10 = 5, which is SUCCESS_WITH_CONFLICTS. Raw 3 gives 0,
    // but it still counts as unsuccessful because the raw value equals USER_CANCELED.
    mExitValue = processExitValue != DELAYED ? processExitValue >> 10 : processExitValue;

    // wasSuccessful reads both exit fields, so they must be set before this check; otherwise
    // getProgramsScheduled returns null.
    if (wasSuccessful()) {
      mScheduledPrograms = scheduledPrograms;
    }
  }


  public Program[] getProgramsScheduled() {
    return mScheduledPrograms;
  }


  public boolean wasSuccessful() {
    if (mProcessExitValue != USER_CANCELED && mProcessExitValue != ERROR
        && (mExitValue == SUCCESS || mExitValue == SUCCESS_WITH_CONFLICTS)) {
      return true;
    }

    return false;
  }


  public boolean wasDelayed() {
    if (mExitValue == DELAYED) {
      return true;
    }

    return false;
  }


  public boolean wasCanceled() {
    if (mProcessExitValue == USER_CANCELED) {
      return true;
    }

    return false;
  }


  public boolean hadConflicts() {
    if (mExitValue == SUCCESS_WITH_CONFLICTS) {
      return true;
    }

    return false;
  }


  public boolean hadErrors() {
    if (mProcessExitValue == ERROR) {
      return true;
    }

    return false;
  }


  public void sendToOtherPlugins() {
    ProgramReceiveTarget[] receiveTargets = WtvcgScheduler2Settings.getInstance().getReceiveTargets();

    for (ProgramReceiveTarget target : receiveTargets) {
      target.getReceifeIfForIdOfTarget().receivePrograms(mScheduledPrograms, target);
    }
  }
}
