/*
 * Builds one-off process work that runs an HDFS shell command through hdfs/hdfs.sh, with a dfs or
 * dfsadmin argument list, as the user and group of a running or busy NameNode. Each static factory
 * builds an immutable argument list and hands it to newCmdWork. newCmdWork finds the NameNode
 * through getNameNode, names the process "hdfs-" plus the key, and binds the work to that
 * NameNode's role id. When the process is about to be created, beforeProcessCreation fills in the
 * program, arguments, user, group, client configuration bytes with keytab, and an environment that
 * merges the service's shell-command env safety valve.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To execute an HDFS shell command.
 */
public class HdfsShellCmdWork extends OneOffRoleProcCmdWork {
  private static Logger LOG = LoggerFactory.getLogger(HdfsShellCmdWork.class);

  private final String processName;
  protected final List<String> args;
  private final MessageWithArgs description;

  /**
   * The JSON property names let this work be rebuilt from its serialized form; roleId goes to the
   * superclass and identifies the NameNode role the process runs against.
   */
  protected HdfsShellCmdWork(@JsonProperty("processName") String processName,
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("args") List<String> args,
      @JsonProperty("description") MessageWithArgs description) {
    super(roleId);
    this.processName = processName;
    this.args = args;
    this.description = description;
  }


  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return description;
  }

  @Override
  public String getProcessName() {
    return processName;
  }

  protected NameNodeRoleHandler getNNRoleHandler(ServiceDataProvider sdp,
      DbRole nn) {
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(nn);
    // The registry's handler for this role must be a NameNodeRoleHandler, so a role of another
    // type fails here with IllegalStateException before the cast is tried.
    Preconditions.checkState(rh instanceof NameNodeRoleHandler);
    return (NameNodeRoleHandler) rh;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
      DbRole role) {
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    // We need a kerberos ticket to perform an HDFS shell operation - the
    // NN config contains the necessary keytab configuration.
    NameNodeRoleHandler nnRH = getNNRoleHandler(sdp, role);
    // confData is used only to derive the process user and group further down.
    Map<String, Object> confData = nnRH.prepareConfiguration(role);

    Map<String, String> env = Maps.newHashMap();
    // The same env map is handed to the config builder before the safety valve is merged, so any
    // key the builder puts there with the same name as a safety-valve entry is overwritten by the
    // later putAll.
    byte confBytes[] =
        CommandUtils.buildClientConfigWithKeytab(ctx.getServiceDataProvider(),
            ctx.getCmfEM(), role.getService(),
            HdfsServiceHandler.RoleNames.NAMENODE.name(),
            env, "");

    // An HDFS env safety valve is honored.
    Map<String, String> envSafetyValve = null;
    DbService hdfs = role.getService();
    try {
      envSafetyValve =
          HdfsParams.HDFS_SHELL_CMD_ENV_SAFETY_VALVE.extractFromStringMap(
              hdfs.getServiceConfigsMap(), hdfs.getServiceVersion());
    } catch (ParamParseException ppe) {
      LOG.warn("Failed to extract envSafetyValve: " + ppe.getMessage());
      // The checked ParamParseException is rethrown wrapped as unchecked, so process creation
      // aborts after the warning and the null check below is never reached on a parse failure.
      Throwables.propagate(ppe);
    }
    // A null extraction result leaves env with only what the config builder added.
    if (envSafetyValve != null) {
      env.putAll(envSafetyValve);
    }

    proc.setUser(nnRH.getProcessUser(confData));
    proc.setGroup(nnRH.getProcessGroup(confData));
    proc.setProgram("hdfs/hdfs.sh");
    proc.setArguments(args);
    proc.setConfigurationData(confBytes);
    proc.setEnvironment(env);
  }

  /**
   * The NameNode is reported as RUNNING after the process whatever its output, since the role was
   * picked as running or busy.
   */
  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return RoleState.RUNNING;
  }

  /**
   * Fails with NullPointerException when hdfs is null, IllegalArgumentException when the service
   * type is not "HDFS", and NullPointerException when no running or busy NameNode is found.
   */
  protected static DbRole getNameNode(HdfsServiceHandler sh, DbService hdfs) {
    Preconditions.checkNotNull(hdfs);
    Preconditions.checkArgument("HDFS".equals(hdfs.getServiceType()));
    DbRole nn = sh.getRunningOrBusyNN(hdfs);
    Preconditions.checkNotNull(nn);
    return nn;
  }

  public static HdfsShellCmdWork enableSnapshots(HdfsServiceHandler sh,
      DbService hdfs, String dirPath) {
    // Example: enableSnapshots(sh, hdfs, "/data") yields args [dfsadmin, -allowSnapshot, /data],
    // process name "hdfs-enableSnapshot" and description key
    // "message.command.service.hdfs.enableSnapshot.help" with no arguments.
    List<String> args = ImmutableList.<String>of("dfsadmin", "-allowSnapshot",
        dirPath);
    return newCmdWork(sh, hdfs, "enableSnapshot", args);
  }

  public static HdfsShellCmdWork disableSnapshots(HdfsServiceHandler sh,
      DbService hdfs, String dirPath) {
    List<String> args =
        ImmutableList.<String>of("dfsadmin", "-disallowSnapshot", dirPath);
    return newCmdWork(sh, hdfs, "disableSnapshot", args);
  }

  public static HdfsShellCmdWork createSnapshot(HdfsServiceHandler sh,
      DbService hdfs, String dirPath, String snapshotName) {
    List<String> args =
        ImmutableList.<String>of("dfs", "-createSnapshot", dirPath,
            snapshotName);
    return newCmdWork(sh, hdfs, "createSnapshot", args);
  }

  public static HdfsShellCmdWork deleteSnapshot(HdfsServiceHandler sh,
        DbService hdfs, String dirPath, String snapshotName) {
    List<String> args =
        ImmutableList.<String>of("dfs", "-deleteSnapshot", dirPath,
            snapshotName);
    return newCmdWork(sh, hdfs, "deleteSnapshot", args);
  }

  public static HdfsShellCmdWork copy(HdfsServiceHandler sh,
      DbService hdfs, String sourcePath, String destinationPath) {
    List<String> args =
      ImmutableList.<String>of("dfs", "-cp", sourcePath, destinationPath);
    return newCmdWork(sh, hdfs, "copy", args);
  }

  public static HdfsShellCmdWork move(HdfsServiceHandler sh,
      DbService hdfs, String sourcePath, String destinationPath) {
    List<String> args =
      ImmutableList.<String>of("dfs", "-mv", sourcePath, destinationPath);
    // Unlike the snapshot and copy factories, move, delete and mkdir pass their paths as message
    // arguments, so the description names the affected paths.
    MessageWithArgs desc =
      MessageWithArgs.of("message.command.service.hdfs.move.help", sourcePath,
          destinationPath);
    return newCmdWork(sh, hdfs, "move", args, desc);
  }

  public static HdfsShellCmdWork delete(HdfsServiceHandler sh,
      DbService hdfs, String path) {
    // The -r flag makes the removal recursive, so a directory path removes its whole subtree.
    List<String> args =
      ImmutableList.<String>of("dfs", "-rm", "-r", path);
    MessageWithArgs desc =
        MessageWithArgs.of("message.command.service.hdfs.delete.help", path);
    return newCmdWork(sh, hdfs, "delete", args, desc);
  }

  public static HdfsShellCmdWork mkdir(HdfsServiceHandler sh,
      DbService hdfs, String path) {
    List<String> args =
      ImmutableList.<String>of("dfs", "-mkdir", path);
    MessageWithArgs desc =
        MessageWithArgs.of("message.command.service.hdfs.mkdir.help", path);
    return newCmdWork(sh, hdfs, "mkdir", args, desc);
  }

  /**
   * Builds the description key as "message.command.service.hdfs." + descriptionKey + ".help" with
   * no arguments; descriptionKey also forms the process name in the overload below.
   */
  private static HdfsShellCmdWork newCmdWork(HdfsServiceHandler sh,
      DbService hdfs, String descriptionKey, List<String> args) {
    MessageWithArgs description =
      MessageWithArgs.of("message.command.service.hdfs." + descriptionKey +
          ".help");
    return newCmdWork(sh, hdfs, descriptionKey, args, description);
  }

  private static HdfsShellCmdWork newCmdWork(HdfsServiceHandler sh,
      DbService hdfs, String descriptionKey, List<String> args,
      MessageWithArgs desc) {
    // The NameNode is resolved when the work is built, so these factories throw at that point if
    // the service has no running or busy NameNode.
    DbRole nn = HdfsShellCmdWork.getNameNode(sh, hdfs);
    return new HdfsShellCmdWork("hdfs-" + descriptionKey, nn.getId(), args,
        desc);
  }
}
