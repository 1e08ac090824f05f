/*
 * Formats a NameNode's storage directories by building a one-off process that runs hdfs/hdfs.sh
 * format-namenode on a stopped role. makeProcess collects the configured name directories plus,
 * for a NameNode with an HA partner, the shared edits directory, rejects any path with a space,
 * and passes them space-joined in the DFS_STORAGE_DIRS environment variable. The federated cluster
 * ID from the service's DFS connector is appended as an extra argument when there is one. A
 * failure whose status code reports a non-empty directory gets an already-formatted message
 * instead of the generic failure.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.CMStatusCode;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class NameNodeFormatCommand extends AbstractOneOffRoleCommand<CmdArgs> {

  /**
   * Each I18nKeys constant appends its lower-cased name to this prefix, so ALREADY_FORMATTED
   * resolves to message.command.service.hdfs.nameNodeFormat.already_formatted.
   */
  private static final String MSG_PREFIX =
      "message.command.service.hdfs.nameNodeFormat.";
  private NameNodeRoleHandler roleHandler;
  public static final String COMMAND_NAME = "Format";
  public  static final String PROCESS_NAME = "hdfs-NAMENODE-format";

  /**
   * I18n keys for namenode format
   */
  static enum I18nKeys implements I18nKey {
    /**
     * None of these messages takes arguments, since getNumArgs returns 0 for every constant.
     */
    NAME, HELP, UNAVAILABLE, ALREADY_FORMATTED, FAILURE, SUCCESS;

    @Override
    public String getKey() {
      return MSG_PREFIX + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }


  public NameNodeFormatCommand(NameNodeRoleHandler roleHandler,
                               ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    return Collections.singleton(0);
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_NN_FORMAT;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME);
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_FORMAT;
  }

  @Override
  protected RoleState getRequiredRoleState() {
    // Formatting requires the role to be stopped.
    return RoleState.STOPPED;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(I18nKeys.UNAVAILABLE);
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    // The status code string reported by the process is mapped to a CMStatusCode; only
    // HDFS_DFS_DIR_NOT_EMPTY selects the already-formatted message, every other code the generic
    // failure.
    if (CommandHelpers.getCMStatusCodeFromString(ps.getCmStatusCode())
        == CMStatusCode.HDFS_DFS_DIR_NOT_EMPTY) {
      return I18n.t(I18nKeys.ALREADY_FORMATTED);
    } else {
      return I18n.t(I18nKeys.FAILURE);
    }
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t(I18nKeys.SUCCESS);
  }

  private String getSharedEditsDir(DbRole role, Map<String, Object> confData) {
    // The shared edits directory only counts when the role has an HA partner; without one this
    // returns null even if the parameter is set, and an empty string is treated the same as unset.
    if (roleHandler.getHAPartner(role) == null) {
      return null;
    }
    String sharedEditsDir = HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR
        .extract(confData);
    if (sharedEditsDir != null && !sharedEditsDir.equals("")) {
      return sharedEditsDir;
    } else {
      return null;
    }

  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    byte[] configBytes = null;
    Map<String, String> env = null;

    Map<String, Object> confData = this.roleHandler.prepareConfiguration(role);
    configBytes = roleHandler.generateConfiguration(role, confData);
    env = this.roleHandler.getEnvironment(role, confData);
    // addIgnoreNull adds the shared edits directory to the extracted name directory list only when
    // getSharedEditsDir returned a non-null value.
    List<String> dataDirs = HdfsParams.DFS_NAME_DIR_LIST.extract(confData);
    CollectionUtils.addIgnoreNull(dataDirs,
                                  getSharedEditsDir(role, confData));

    // An empty directory list stops here with IllegalStateException before any process is built.
    Preconditions.checkState(dataDirs.size() > 0);

    // The directories travel as one space-separated string, so a space inside a path would split
    // it into two; any such path aborts with IllegalStateException.
    for (String dataDir : dataDirs) {
      Preconditions.checkState(!dataDir.contains(" "),
          "Cloudera Manager cannot currently handle storage dirs with spaces");
    }

    // For example, name dirs /data/1/nn and /data/2/nn with no HA partner give DFS_STORAGE_DIRS
    // set to "/data/1/nn /data/2/nn".
    env.put("DFS_STORAGE_DIRS", Joiner.on(" ").join(dataDirs));
    
    DbProcess process = new DbProcess(PROCESS_NAME);

    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");
    List<String> args = Lists.newArrayList("format-namenode");
    DbService hdfs = role.getService();
    DfsConnector dfsConn =
        roleHandler.getServiceHandler().createConnector(DfsConnector.TYPE,
                                                        hdfs);
    // A null federated cluster ID is skipped, leaving format-namenode as the only argument.
    CollectionUtils.addIgnoreNull(args, dfsConn.getFederatedClusterID());
    process.setArguments(Lists.newArrayList(args));
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);
    process.setResources(roleHandler.makeResources(role, confData,
        false));
    return process;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The timeout is derived from a 60-second base through getHBAdjustedTimeout.
    return getHBAdjustedTimeout(60L);
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }

}
