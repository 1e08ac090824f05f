/*
 * Builds the pre-upgrade backup command for Solr's configuration. checkAvailabilityImpl tests
 * three conditions in order, and the first one that fails gives the message: no Solr Server may be
 * running, ZooKeeper must report enough running roles, and so must the file-system service.
 * constructWork reads the backup directory once, then makes one SolrConfigBackupCmdWork per Solr
 * Server, sorted by role id. It returns them together as a single ScatterCmdWork. Parameter parse
 * errors are rethrown as unchecked exceptions, both here and in the availability check.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Backs up the Solr configuration before an upgrade: every Solr Server writes the configuration
 * it holds (its local Solr home and the configuration kept in ZooKeeper) into the service's
 * upgrade backup directory on HDFS. The servers must be stopped, and ZooKeeper and HDFS running.
 */
public class SolrConfigBackupCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "SolrConfigBackup";
  /**
   * Shared by the message keys and getMsgKeyInfix, so every key starts with
   * message.command.service.solr.configBackup.
   */
  private static final String MSG_KEY_INFIX = "service.solr.configBackup";

  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
    /**
     * The three keys take no message arguments.
     */
    UNAVAILABLE_IF_SERVERS_RUNNING(0),
    UNAVAILABLE_IF_ZK_NOT_RUNNING(0),
    UNAVAILABLE_IF_DFS_NOT_RUNNING(0);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  protected SolrConfigBackupCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args)
      throws CmdNoopException {
    String backupDir;
    try {
      // A parse failure is wrapped in a RuntimeException, which ends work construction instead of
      // being reported as a message.
      backupDir = SolrParams.SOLR_UPGRADE_BACKUP_DIR.extract(service);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // Copied into a new list so it can be sorted.
    List<DbRole> servers = Lists.newArrayList(
        service.getRolesWithType(SolrServiceHandler.RoleNames.SOLR_SERVER.name()));
    // Sorting by id gives a fixed order: servers with ids 7 and 3 give the work for 3 first, then
    // 7.
    servers.sort(Comparator.comparing(DbRole::getId));
    List<CmdWork> works = Lists.newArrayList();
    for (DbRole server : servers) {
      works.add(SolrConfigBackupCmdWork.of(server, backupDir));
    }
    // With no Solr Servers the list is empty and the scatter holds no works.
    return ScatterCmdWork.of(works);
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // A server blocks the command if either its configured status or its process state is RUNNING.
    // A role that is set to stop but still has a live process therefore still counts.
    for (DbRole role :
        service.getRolesWithType(SolrServiceHandler.RoleNames.SOLR_SERVER.name())) {
      if (role.getConfiguredStatusEnum() == RoleState.RUNNING
          || role.getProcessState() == ProcessState.RUNNING) {
        return MessageWithArgs.of(I18nKeys.UNAVAILABLE_IF_SERVERS_RUNNING);
      }
    }

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    DbService zk = DependencyUtils.getDependencyTypeFromChain(service, shr,
        CmfEntityManager.currentCmfEntityManager(), "ZOOKEEPER");
    // hasSufficientRunningRoles returns a non-null value when too few roles run, so any non-null
    // value, or a missing dependency, makes the command unavailable.
    if (zk == null || shr.get(zk).hasSufficientRunningRoles(zk) != null) {
      return MessageWithArgs.of(I18nKeys.UNAVAILABLE_IF_ZK_NOT_RUNNING);
    }

    try {
      // The file-system service is read from SolrParams.DFS_CONNECTOR and checked the same way as
      // ZooKeeper.
      DbService dfs = SolrParams.DFS_CONNECTOR.extract(service);
      if (dfs == null || shr.get(dfs).hasSufficientRunningRoles(dfs) != null) {
        return MessageWithArgs.of(I18nKeys.UNAVAILABLE_IF_DFS_NOT_RUNNING);
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // All three checks passed.
    return null;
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
    return CommandEventCode.EV_SOLR_BACKUP_CONFIG;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SOLR_CONFIG_BACKUP;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // A retry reruns the command in the simple way, passing dryRun through.
    return simpleRetry(cmd, dryRun);
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    // Only cluster- and service-level configuration is validated.
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }
}
