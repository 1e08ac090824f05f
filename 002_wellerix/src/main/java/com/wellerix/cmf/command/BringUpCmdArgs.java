/*
 * Adds a start timeout in seconds to SvcCmdArgs. The static getter lets code holding any CmdArgs
 * ask for a timeout, and falls back to 20 seconds when the arguments are of another type.
 */
package com.wellerix.cmf.command;

import com.google.common.collect.Lists;

/**
 * Command arguments for bring up commands.
 */
public class BringUpCmdArgs extends SvcCmdArgs {
  private static final Integer DEFAULT_START_TIMEOUT = 20;
  private Integer startTimeoutSeconds;


  private BringUpCmdArgs(int startTimeoutSeconds) {
    this.startTimeoutSeconds = new Integer(startTimeoutSeconds);
  }

  private BringUpCmdArgs() {
  }

  public static BringUpCmdArgs of(Integer startTimeoutSeconds) {
    // A null startTimeoutSeconds throws NullPointerException when it is unboxed for the int
    // constructor.
    return new BringUpCmdArgs(startTimeoutSeconds);
  }

  public static BringUpCmdArgs of(Integer startTimeoutSeconds, SvcCmdArgs args) {
    BringUpCmdArgs bringUpCmdArgs = new BringUpCmdArgs(startTimeoutSeconds);
    // Copies only the role targets; the source's plain args list is not carried over, unlike in
    // the String... overload.
    bringUpCmdArgs.targetRoles.addAll(args.targetRoles);
    bringUpCmdArgs.targetRoleIds.addAll(args.targetRoleIds);
    return bringUpCmdArgs;
  }

  public static BringUpCmdArgs of(Integer startTimeoutSeconds, String... strings) {
    // The strings go through SvcCmdArgs.of first; its target roles, role ids and args are then
    // copied over.
    SvcCmdArgs args = SvcCmdArgs.of(Lists.newArrayList(strings));
    BringUpCmdArgs bringUpCmdArgs = new BringUpCmdArgs(startTimeoutSeconds);
    bringUpCmdArgs.targetRoles.addAll(args.targetRoles);
    bringUpCmdArgs.targetRoleIds.addAll(args.targetRoleIds);
    bringUpCmdArgs.args= args.args;
    return bringUpCmdArgs;
 }

  public static Integer getStartTimeoutSeconds(CmdArgs args) {
    if (args instanceof BringUpCmdArgs) {
      // Returns the instance's own value, which is null for one built with the no-argument
      // constructor; the default applies only to other types.
      return ((BringUpCmdArgs) args).getStartTimeoutSeconds();
    }
    return DEFAULT_START_TIMEOUT;
  }

  public Integer getStartTimeoutSeconds() {
    return startTimeoutSeconds;
  }
}
