package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.solr.components.SolrCommandHelpers;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * This is a service-level command to reinitialize solr states.
 * Depending on the transformation rules set up in the solr_upgrade utility,
 * solr data is restructured - this changes the data directory and zookeeper
 * state format. To do this, the command will do the following:
 * <ul>
 * <li>Delete local solr state on all solr server file systems</li>
 * <li>Re-initialize solr hdfs data directory</li>
 * <li>Re-initialize zookeeper state for the associated solr instance</li>
 * </ul>
 */

public class SolrReinitializeStateCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "SolrReinitializeState";
  protected static final String MSG_KEY_INFIX = "service.solr.reinitializeState";
  private static final String SOLR_SERVER = SolrServiceHandler.RoleNames.SOLR_SERVER.name();

  @VisibleForTesting
  enum I18nKeys implements I18nKey {

    // If DFS is not running
    UNAVAILABLE_IF_DFS_NOT_RUNNING,
    // If any solr server is running
    UNAVAILABLE_IF_SERVERS_RUNNING,
    // If zookeeper is not running
    UNAVAILABLE_IF_ZK_NOT_RUNNING;
    /**
     * Every constant uses the no-argument constructor, so each message takes zero arguments.
     */
    private final int argc;

    private I18nKeys() {
      this(0);
    }

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // Builds keys of the form
      // "message.command.service.solr.reinitializeState.unavailable_if_zk_not_running" from the
      // lower-cased constant name.
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  protected SolrReinitializeStateCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public boolean isInternal() {
    return false;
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
    return CommandEventCode.EV_SOLR_REINITIALIZE_STATE;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SOLR_REINITIALIZE_STATE;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }
  
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService solr) {
    // Every Solr server must be configured as STOPPED, so one running or busy server blocks the
    // command before the dependency checks run.
    for (final DbRole r : solr.getRolesWithType(SOLR_SERVER)) {
      if (r.getConfiguredStatusEnum() != RoleState.STOPPED) {
        return MessageWithArgs.of(I18nKeys.UNAVAILABLE_IF_SERVERS_RUNNING);
      }
    }
    try {
      DbService zk = SolrParams.ZOOKEEPER.extract(solr);
      // Availability needs a ZooKeeper dependency with enough running roles; a null ZooKeeper or
      // any non-null message from hasSufficientRunningRoles makes the command unavailable.
      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      if ((zk == null) || (shr.get(zk).hasSufficientRunningRoles(zk) != null)) {
        return MessageWithArgs.of(I18nKeys.UNAVAILABLE_IF_ZK_NOT_RUNNING);
      }
      DbService hdfs = SolrParams.DFS_CONNECTOR.extract(solr);
      if ((hdfs == null) || (shr.get(hdfs).hasSufficientRunningRoles(hdfs) != null)) {
        return MessageWithArgs.of(I18nKeys.UNAVAILABLE_IF_DFS_NOT_RUNNING);
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // Null means available; each earlier return names the first failed precondition, checked in
    // the order servers, ZooKeeper, then DFS.
    return null;
  }

  @Override
  public CmdWork constructWork(DbService solr, SvcCmdArgs args) throws CmdNoopException {
    List<CmdStep> steps = Lists.newArrayList();

    try {
      DbService hdfs = SolrParams.DFS_CONNECTOR.extract(solr);
      Preconditions.checkNotNull(hdfs);

      // Get value from configuration and initialize hdfs state
      String hdfsDataDir = SolrCommandHelpers.findHdfsDataDir(solr);

      // The shared HDFS and ZooKeeper step runs once, on the first Solr server found, because that
      // state is not per host.
      DbRole solrServerRole = CommandHelpers.findFirstRoleOfType(solr, SolrServiceHandler.RoleNames.SOLR_SERVER.toString());
      Long solrServerRoleId = solrServerRole.getId();

      // Get list of solr server roles
      Set<DbRole> solrServerRoles = solr.getRolesWithType(SOLR_SERVER);

      // Clean up local state from all solr servers
      List<CmdStep> localInitCmdSteps = Lists.newArrayList();
      for (DbRole role : solrServerRoles) {
        String localFsDir = SolrParams.SOLR_DATA_DIR.extract(role);
        // Each server gets its own step carrying its local data directory and role id, so the
        // local wipe runs on that server's host.
        localInitCmdSteps.add(CmdStep.of(new SolrReInitCmdWork(
                role.getId(),
                ImmutableList.of("upgrade", "reinitialize", "local", localFsDir, role.getId().toString()),
                SolrReInitCmdWork.I18nKeys.LOCAL_FS_STATE)));
      }
      // Adding localInitSteps into one step. Clean up happens on each host in sequence.
      steps.add(CmdStep.of(SeqCmdWork.of(localInitCmdSteps)));

      // Clean up data on solr server (through hdfs data directory)
      steps.add(CmdStep.of(new SolrReInitCmdWork(
              solrServerRoleId,
              ImmutableList.of("upgrade", "reinitialize", "data", hdfsDataDir),
              SolrReInitCmdWork.I18nKeys.HDFS_ZK_STATE)));
    } catch (ParamParseException e) {
      // Parameter parse failures are rethrown unchecked, because constructWork can only declare
      // CmdNoopException.
      throw new RuntimeException(e);
    }

    return SeqCmdWork.of(steps);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService target, SvcCmdArgs args) {
    return ConfirmCommandInfo.create(
            I18n.t("message.command." + MSG_KEY_INFIX + ".confirm"),
            I18n.t("message.command." + MSG_KEY_INFIX + ".warn"));
  }

}
