/*
 * Runs hdfs/hdfs.sh initializeSharedEdits as a one-off process on a stopped NameNode.
 * checkAvailabilityImpl allows the command for a stopped NameNode when the service uses quorum
 * journal, and otherwise only when the shared edits directory is configured. makeProcess creates a
 * directory resource for the shared edits directory only when quorum journal is off, then adds the
 * role handler's own resources. Success and failure messages name the role, and the failure
 * message also carries the tail of the process's stderr.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NameNodeInitializeSharedEditsCommand
    extends AbstractOneOffRoleCommand<CmdArgs> {

  public static final String COMMAND_NAME =
      "NameNodeInitializeSharedEditsCommand";
  private static final String PROCESS_NAME =
      "namenode-initialize-shared-edits";

  private final NameNodeRoleHandler roleHandler;

  /**
   * Taken from the role handler in the constructor and used by both makeProcess and
   * checkAvailabilityImpl to create the HdfsConnector that reports whether quorum journal is
   * enabled.
   */
  private final ServiceHandler hdfsSH;

  public
      NameNodeInitializeSharedEditsCommand(NameNodeRoleHandler roleHandler,
          ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
    this.hdfsSH = roleHandler.getServiceHandler();
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_INIT_SHARED_EDITS;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.initializeSharedEdits.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.initializeSharedEdits.help");
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_INITIALIZE_SHARED_EDITS;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Only exit code 0 is expected.
    return Lists.newArrayList(0);
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.hdfs.initializeSharedEdits.success",
        command.getRole().getDisplayName());
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    // The stderr tail is included so the failure message shows what the initializeSharedEdits
    // process printed.
    return I18n.t("message.command.service.hdfs.initializeSharedEdits.failure",
        command.getRole().getDisplayName(),
        ps.getStderrTail().toString());
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.initializeSharedEdits.unavailable");
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.STOPPED;
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    Preconditions.checkNotNull(role);
    // The command takes no arguments; a non-empty list fails with IllegalArgumentException.
    Preconditions.checkArgument(arguments.isEmpty());
    Map<String, Object> confData =
        this.roleHandler.prepareConfiguration(role);
    DbProcess process = new DbProcess(PROCESS_NAME);
    HdfsConnector hdfs = hdfsSH.createConnector(HdfsConnector.TYPE,
                                                role.getService());
    List<ResourceUnion> resources = Lists.newArrayList();
    // With quorum journal enabled there is no shared edits directory to create, so only the role
    // handler's resources are attached.
    if (!hdfs.isQuorumJournalEnabled()) {
      String sharedEditsDir =
          HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.extract(confData);
      // The directory is expected to be set here, as checkAvailabilityImpl reports the command
      // unavailable when quorum journal is off and the directory is null.
      Preconditions.checkState(!sharedEditsDir.contains(" "),
          "CM cannot currently handle namenode dirs with spaces");
      // The directory resource is owned by the role handler's process user and the hadoop group
      // name parameter, and uses the mode defined on the shared edits parameter.
      resources
          .add(HandlerUtil.newDirectoryResource(
              sharedEditsDir,
              confData,
              roleHandler.getProcessUser(confData),
              HdfsParams.HDFS_HADOOP_GROUP_NAME,
              HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.getMode()));
    }

    // Resources from the role handler are added after the shared edits directory, so that
    // directory comes first in the list.
    resources.addAll(roleHandler.makeResources(role, confData));
    process.setResources(resources);
    process.setUser(HdfsParams.HDFS_PROCESS_USER_NAME.extract(confData));
    process.setGroup(HdfsParams.HDFS_PROCESS_GROUP_NAME.extract(confData));
    process.setProgram("hdfs/hdfs.sh");
    process.setArguments(Lists.newArrayList("initializeSharedEdits"));
    process.setConfigurationData(
        roleHandler.generateConfiguration(role, confData));
    Map<String, String> env = roleHandler.getEnvironment(role, confData);
    process.setEnvironment(env);
    return process;
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbRole target) {
    // Checks run in order of role type, role state, quorum journal and shared edits setting; the
    // first failing check returns its message and a null result means the command is available.
    if (!HdfsServiceHandler.RoleNames.NAMENODE.name()
        .equals(target.getRoleType())) {
      return getUnavailableMessage();
    }

    // A NameNode that is not stopped gets a message specific to its role state rather than the
    // generic unavailable one.
    if (target.getConfiguredStatusEnum() != getRequiredRoleState()) {
      return getUnavailableMessageForRoleState(getRequiredRoleState(), target);
    }

    // if the hdfs instance is in Quorum Journal mode then
    // 'dfs.namenode.shared.edits.dir' is not necessary.
    HdfsConnector hdfs = hdfsSH.createConnector(HdfsConnector.TYPE,
                                                target.getService());
    // With quorum journal enabled the shared edits directory is not needed, so the command is
    // available without reading it.
    if (hdfs.isQuorumJournalEnabled()) {
      return null;
    }

    // Get value for 'dfs.namenode.shared.edits.dir'
    // If config not set, then disabled command.
    // Otherwise, enabled.
    String sharedEditsDir;

    try {
      // The value is parsed from the role's raw config map for the service's version; a
      // ParamParseException becomes an unchecked RuntimeException naming the NameNode.
      sharedEditsDir =
          HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.extractFromStringMap(
                  target.getConfigsMap(),
                  target.getService().getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException("Unable to parse shared edits dir"
          + " of NameNode " + target.getName());
    }
    // An unset directory, with quorum journal off, makes the command unavailable.
    if (sharedEditsDir == null) {
      return getUnavailableMessage();
    }

    return null;
  }

}
