/*
 * Provides the service command that runs Solr's bootstrap-collections upgrade as a one-off process
 * on a Solr server role. Availability checks run in this order: a running Solr server, then
 * `SolrCommandHelpers.checkState`, then a running ZooKeeper found through the dependency chain,
 * then an HDFS connector with sufficient running roles. The first failing check's message is
 * returned. `constructWork` repeats the state check, then stores the server role id and the
 * metadata and HDFS data directories in the nested work class, which builds the `solr.sh` call.
 * Both of that work's role-state hooks return null.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.solr.components.SolrCommandHelpers;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Runs the Solr "upgrade bootstrap-collections" step on a Solr Server, using
 * the service's metadata directory and HDFS data directory.
 */
public class SolrBootstrapCollectionsCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME =  "SolrBootstrapCollections";
  /**
   * Used by `getMsgKeyInfix`, by every I18nKeys key and by the nested work's description key.
   */
  private static final String MSG_KEY_INFIX = "service.solr.bootstrapCollections";

  /**
   * I18n keys specific to the bootstrap collections command
   */
  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
    /**
     * None of these messages take arguments, so each argc is 0.
     */
    UNAVAILABLE_IF_DFS_NOT_RUNNING(0),
    SOLR_SERVER_NOT_RUNNING(0),
    ZK_NOT_RUNNING(0);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // Key is built from the infix and the lowercased constant name; e.g. ZK_NOT_RUNNING gives
      // `message.command.service.solr.bootstrapCollections.zk_not_running`.
      return String.format("message.command.%s.%s",
          MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  protected SolrBootstrapCollectionsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args)
      throws CmdNoopException {
    // Same state check as the availability path; a non-null message stops work creation with
    // CmdWorkCreationException.
    MessageWithArgs msg = SolrCommandHelpers.checkState(service);
    if (msg != null) {
      throw new CmdWorkCreationException(msg);
    }

    // Server role and both directories are resolved now and kept in the work; `of` rejects a null
    // role or id, and the constructor rejects blank directories.
    DbRole solrServerRole = SolrCommandHelpers.findSolrServerForUpgrade(service);
    return SolrBootstrapCollectionsCmdWork.of(solrServerRole, SolrCommandHelpers.findMetadataDirectory(service),
        SolrCommandHelpers.findHdfsDataDir(service));
  }

  /**
   * Returns null when the command can run, otherwise the first failing reason, checked from the
   * Solr server out to ZooKeeper and HDFS.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Check there is a running Solr Server for this command to run on
    if (CommandHelpers.findFirstRoleOfTypeWithState(service,
        SolrServiceHandler.RoleNames.SOLR_SERVER.toString(), ProcessState.RUNNING) == null) {
      return getSolrServerUnavailableMessage();
    }

    MessageWithArgs msg = SolrCommandHelpers.checkState(service);
    if (msg != null) {
      return msg;
    }

    // Check that the Zookeeper is available
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Looks up a ZOOKEEPER service through the dependency chain; whether none is found or it is
    // not RUNNING, the result is ZK_NOT_RUNNING.
    DbService depService = DependencyUtils.getDependencyTypeFromChain(service, shr,
        CmfEntityManager.currentCmfEntityManager(), "ZOOKEEPER");
    if ((depService == null) || (shr.get(depService).computeServiceState(
        depService) != ServiceState.RUNNING)) {
      return MessageWithArgs.of(I18nKeys.ZK_NOT_RUNNING);
    }

    // Make sure HDFS is running
    try {
      DbService dfs = SolrParams.DFS_CONNECTOR.extract(service);
      // Only a configured DFS whose `hasSufficientRunningRoles` returns null makes the command
      // available; a missing connector or any non-null result gives
      // UNAVAILABLE_IF_DFS_NOT_RUNNING.
      if (dfs != null && shr.get(dfs).hasSufficientRunningRoles(dfs) == null) {
        return null;
      }
      return MessageWithArgs.of(I18nKeys.UNAVAILABLE_IF_DFS_NOT_RUNNING);
    } catch (ParamParseException e) {
      // A parse failure of the DFS connector setting is rethrown unchecked instead of being
      // reported as unavailability.
      throw new RuntimeException(e);
    }
  }

  private MessageWithArgs getSolrServerUnavailableMessage() {
    return MessageWithArgs.of(I18nKeys.SOLR_SERVER_NOT_RUNNING);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SOLR_BOOTSTRAP_COLLECTIONS;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SOLR_BOOTSTRAP_COLLECTIONS;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }

  /**
   * The three constructor parameters are bound to JSON properties of the same names; the two
   * directories become trailing script arguments.
   */
  static class SolrBootstrapCollectionsCmdWork extends OneOffRoleProcCmdWork {

    /**
     * Set once in the constructor, never blank, and passed unchanged to the script.
     */
    private String metadataDir;
    private String hdfsDataDir;

    protected SolrBootstrapCollectionsCmdWork(
        @JsonProperty("roleId") Long roleId,
        @JsonProperty("metadataDir") String metadataDir,
        @JsonProperty("hdfsDataDir") String hdfsDataDir) {
      super(roleId);
      // Blank means null, empty or whitespace-only under commons-lang `isNotBlank`; the HDFS
      // directory is checked first, and a failure throws IllegalArgumentException after
      // `super(roleId)` has already run.
      Preconditions.checkArgument(
          StringUtils.isNotBlank(hdfsDataDir), "HDFS data directory should not be empty.");
      Preconditions.checkArgument(
          StringUtils.isNotBlank(metadataDir), "Metadata directory should not be empty.");
      this.metadataDir = metadataDir;
      this.hdfsDataDir = hdfsDataDir;
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
                                         DbRole role) {
      // Process identity setup goes to the process helper's `runAsRole` with this role, before
      // program and arguments are set.
      ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);
      proc.setProgram("solr/solr.sh");
      // Argument order is fixed: the two subcommand words, then the metadata directory, then the
      // HDFS data directory. Example: `/m` and `/d` give `solr/solr.sh upgrade
      // bootstrap-collections /m /d`.
      List<String> args = ImmutableList.of(
          "upgrade",
          "bootstrap-collections",
          metadataDir,
          hdfsDataDir
      );
      proc.setArguments(args);
    }

    @Override
    protected RoleState getRoleStateDuringProcess() {
      // Null from this hook and the one below: no role state is named for during or after the
      // process.
      return null;
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
      return null;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // Reuses the command's help key, `message.command.service.solr.bootstrapCollections.help`,
      // as the work description.
      return MessageWithArgs.of(String.format("message.command.%s.help", MSG_KEY_INFIX));
    }

    @Override
    public String getProcessName() {
      // The process is named after the command, SolrBootstrapCollections.
      return COMMAND_NAME;
    }

    public static SolrBootstrapCollectionsCmdWork of(DbRole role, String metadataDir, String hdfsDataDir) {
      // A null role or id throws NullPointerException here; the directory checks happen in the
      // constructor.
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(role.getId());
      return new SolrBootstrapCollectionsCmdWork(role.getId(), metadataDir, hdfsDataDir);
    }
  }
}
