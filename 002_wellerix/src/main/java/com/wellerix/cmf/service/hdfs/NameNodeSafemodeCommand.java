/*
 * Implements the HDFS safemode command in three variants, selected by the Operation enum: enter,
 * leave and wait. Each Operation supplies the command name, process name, dfsadmin argument,
 * message key fragment, timeout and internal flag. The outer command delegates to its op for
 * names, messages, purpose and event code. It builds a process running `hdfs/hdfs.sh dfsadmin -fs
 * <address> -safemode <arg>` on a RUNNING NameNode, and it treats exit code 0 as the only expected
 * exit code. Instances are created through of().
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractCommandHandler;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The constructor is private, so of() is the only way to build one.
 */
public class NameNodeSafemodeCommand extends AbstractOneOffRoleCommand<CmdArgs> {
  @VisibleForTesting
  public static final String COMMAND_NAME_PREFIX = "HdfsSafemode";
  /**
   * The lower-cased operation name is appended to this prefix, giving for example
   * hdfs-NAMENODE-safemode-enter.
   */
  private static final String PROCESS_NAME_PREFIX = "hdfs-NAMENODE-safemode-";

  /**
   * This enumeration captures all the variations of this command: the
   * safemode operations enter, leave and wait.
   */
  public static enum Operation {
    ENTER(false, "enter", "enter"),
    LEAVE(false, "leave", "leave"),
    /**
     * WAIT passes "wait" to dfsadmin, which blocks until safemode has ended; its messages use the
     * "wait" key.
     */
    WAIT(true, "wait", "wait") {
      @Override
      long getTimeout() {
        // The wait operation replaces the default timeout with 0.
        return 0;
      }
    };

    /**
     * Mark this command as internal, which in WAIT case it is true.
     */
    private final boolean internal;

    /**
     * The argument passed to the safemode option.
     */
    private final String arg;

    /**
     * Key fragment used to look up the command's name, help, availability
     * and success or failure messages.
     */
    private final String displayKey;

    private Operation(boolean internal, String arg, String displayKey) {
      this.internal = internal;
      this.arg = arg;
      this.displayKey = displayKey;
    }

    /**
     * This is the default for ENTER and LEAVE: a 60-second base passed through
     * getHBAdjustedTimeout.
     */
    long getTimeout() {
      return AbstractCommandHandler.getHBAdjustedTimeout(60);
    }

    private boolean isInternal() {
      return this.internal;
    }

    public String getArg() {
      return this.arg;
    }

    private String getDisplayKey() {
      return this.displayKey;
    }

    /**
     * For LEAVE, "LEAVE" is lower-cased to "leave" and capitalized to "Leave", giving
     * "HdfsSafemodeLeave".
     */
    public String getCommandName() {
      return COMMAND_NAME_PREFIX
          + StringUtils.capitalize(this.name().toLowerCase());
    }

    public String getProcessName() {
      return PROCESS_NAME_PREFIX + this.name().toLowerCase();
    }

    /**
     * The display key is inserted into the name key, so LEAVE yields
     * message.command.service.hdfs.safemode.leave.name.
     */
    public String getCommandNameKey() {
      return String.format("message.command.service.hdfs.safemode.%s.name",
          getDisplayKey());
    }
  }

  private final Operation op;
  private final NameNodeRoleHandler roleHandler;

  private NameNodeSafemodeCommand(NameNodeRoleHandler roleHandler,
      ServiceDataProvider sdp, Operation op) {
    super(sdp);
    this.roleHandler = roleHandler;
    this.op = op;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    return Collections.singleton(0);
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.RUNNING;
  }

  @Override
  protected String getProcessName() {
    return op.getProcessName();
  }

  @Override
  public String getName() {
    return this.op.getCommandName();
  }

  @Override
  public CommandPurpose getPurpose() {
    // WAIT has no command purpose and returns null. The default branch is reached only by a
    // constant that is not listed here.
    switch (this.op) {
      case ENTER:
        return CommandPurpose.HDFS_ENTER_SAFEMODE;
      case LEAVE:
        return CommandPurpose.HDFS_LEAVE_SAFEMODE;
      case WAIT:
        return null;
      default:
        throw new CommandException(String.format("Unknown command purpose '%s'",
            this.op));
    }
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    // This switch has no default. The generic EV_HDFS_SAFEMODE fallback below applies only to a
    // constant missing from the cases.
    switch (this.op) {
      case ENTER:
        return CommandEventCode.EV_HDFS_SAFEMODE_ENTER;
      case LEAVE:
        return CommandEventCode.EV_HDFS_SAFEMODE_LEAVE;
      case WAIT:
        return CommandEventCode.EV_HDFS_SAFEMODE_WAIT;
    }
    return CommandEventCode.EV_HDFS_SAFEMODE;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(this.op.getCommandNameKey());
  }

  @Override
  public String getHelp() {
    return I18n.t(String.format(
        "message.command.service.hdfs.safemode.%s.help", op.getDisplayKey()));
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(String.format(
        "message.command.service.hdfs.safemode.%s.unavailable",
        op.getDisplayKey()));
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    // The failure text includes the tail of the process's stderr as its message argument.
    return I18n.t(String.format(
        "message.command.service.hdfs.safemode.%s.failure", op.getDisplayKey()),
        ps.getStderrTail());
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t(String.format(
        "message.command.service.hdfs.safemode.%s.success", op.getDisplayKey()));
  }

  /**
   * The arguments parameter is ignored; the dfsadmin argument list is built entirely from the role
   * and the op.
   */
  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // The single confData map drives the configuration bytes, environment, user and group alike.
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);
    Map<String, String> env = roleHandler.getEnvironment(role, confData);
    DbProcess process = new DbProcess(this.op.getProcessName());
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");
    // For ENTER this yields: dfsadmin -fs <NameNode address> -safemode enter.
    final List<String> args =
        ImmutableList.of("dfsadmin", "-fs",
            roleHandler.getNameNodeAddress(role), "-safemode", op.getArg());
    process.setArguments(args);
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);
    return process;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // Delegates to the op, so WAIT gets its overridden value and the other operations get the
    // adjusted 60 seconds.
    return op.getTimeout();
  }

  @Override
  public boolean isInternal() {
    return op.isInternal();
  }

  /**
   * Safemode operations do not need any configuration validation.
   */
  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return Collections.emptySet();
  }

  public static NameNodeSafemodeCommand of(NameNodeRoleHandler nnRh,
      ServiceDataProvider sdp, Operation op) {
    return new NameNodeSafemodeCommand(nnRh, sdp, op);
  }
}
