/*
 * Turns API command requests into stored, running commands. Most issue methods resolve cluster,
 * service, role or host names into persistent entities, check them, and build a handler-specific
 * argument object. They pass that object to the operations manager and wrap the returned DbCommand
 * with the model factory at SUMMARY or FULL detail. Command names are either fixed strings or
 * found by asking the handler from the shared registry which command serves a CommandPurpose. The
 * list methods drop hidden commands, and sometimes sub-commands, before conversion. Log streaming
 * copies one-off process logs from host agents into a temporary zip that is returned as a
 * download.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiUnsupportedMethodException;
import com.wellerix.api.ApiUtils;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.CommandManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCollectDiagnosticDataArguments;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiCommandMetadataList;
import com.wellerix.api.model.ApiDisableJtHaArguments;
import com.wellerix.api.model.ApiDisableLlamaHaArguments;
import com.wellerix.api.model.ApiDisableNnHaArguments;
import com.wellerix.api.model.ApiDisableOozieHaArguments;
import com.wellerix.api.model.ApiDisableRmHaArguments;
import com.wellerix.api.model.ApiDisableSentryHaArgs;
import com.wellerix.api.model.ApiEnableJtHaArguments;
import com.wellerix.api.model.ApiEnableLlamaHaArguments;
import com.wellerix.api.model.ApiEnableLlamaRmArguments;
import com.wellerix.api.model.ApiEnableNnHaArguments;
import com.wellerix.api.model.ApiEnableOozieHaArguments;
import com.wellerix.api.model.ApiEnableRmHaArguments;
import com.wellerix.api.model.ApiEnableSentryHaArgs;
import com.wellerix.api.model.ApiHdfsDisableHaArguments;
import com.wellerix.api.model.ApiHdfsFailoverArguments;
import com.wellerix.api.model.ApiHdfsHaArguments;
import com.wellerix.api.model.ApiHostInstallArguments;
import com.wellerix.api.model.ApiImpalaRoleDiagnosticsArgs;
import com.wellerix.api.model.ApiJournalNodeArguments;
import com.wellerix.api.model.ApiMigrateRolesArguments;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiRollingRestartArgs;
import com.wellerix.api.model.ApiRollingRestartClusterArgs;
import com.wellerix.api.model.ApiRollingUpgradeServicesArgs;
import com.wellerix.api.model.ApiSimpleRollingRestartClusterArgs;
import com.wellerix.api.model.ApiYarnApplicationDiagnosticsCollectionArgs;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.cluster.SimpleRollingRestartClusterCmdArgs;
import com.wellerix.cmf.command.AutoFailoverCommandArguments;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.DisableSentryHaCmdArgs;
import com.wellerix.cmf.command.EnableJtHaCmdArgs;
import com.wellerix.cmf.command.EnableNnHaJnArgs;
import com.wellerix.cmf.command.EnableOozieHaCmdArgs;
import com.wellerix.cmf.command.EnableRmHaCmdArgs;
import com.wellerix.cmf.command.EnableSentryHaCmdArgs;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.GlobalHostInstallCommandArgs;
import com.wellerix.cmf.command.InstallCommandArgs;
import com.wellerix.cmf.command.MigrateRolesCmdArgs;
import com.wellerix.cmf.command.QuorumJournalArguments;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.datacollection.GlobalCollectHostStatCmdArgs;
import com.wellerix.cmf.command.datacollection.ImpalaRoleDiagArgs;
import com.wellerix.cmf.externalAccounts.ExternalAccountTypeHandler;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DisableNNHACmdArgs;
import com.wellerix.cmf.service.hdfs.EnableNNHACmdArgs;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.service.yarn.YarnApplicationDiagnosticsCollectionCommand;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.LogController;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implements the {@link CommandManagerDao}.
 */
public class CommandManagerDaoImpl extends ManagerDaoBase implements
    CommandManagerDao {
  /**
   * Sentinel id that getCommand answers with an explanatory IllegalArgumentException instead of a
   * store lookup and a not-found error.
   */
  public static final long SYNCHRONOUS_COMMAND_ID = -1;

  /**
   * Passes the factory to ManagerDaoBase. The fields used throughout this class (cmfEM,
   * operationsManager, modelFactory, serviceHandlerRegistry, sdp, cmBaseURL) are not declared
   * here.
   */
  protected CommandManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * Maps a purpose to the concrete command name that this service's handler registers for it. If
   * the handler has no command for that purpose, it throws IllegalArgumentException naming the
   * service. Purpose-based issue methods call this so they never hard-code command names.
   */
  @VisibleForTesting
  String findServiceCommand(CommandPurpose purpose, DbService service) {
    ServiceHandler handler = serviceHandlerRegistry.get(service);
    ServiceCommandHandler<?> cmdHandler =
        handler.getServiceCommand(purpose);
    if (cmdHandler == null) {
      throw new IllegalArgumentException("Command not valid for " +
          service.getName());
    }
    return cmdHandler.getName();
  }

  /**
   * Role counterpart of findServiceCommand. The role handler comes from the registry, and an
   * unsupported purpose throws IllegalArgumentException naming the role.
   */
  @VisibleForTesting
  String findRoleCommand(CommandPurpose purpose, DbRole role) {
    RoleHandler handler = serviceHandlerRegistry.getRoleHandler(role);
    RoleCommandHandler<?> cmdHandler = handler.getRoleCommand(purpose);
    if (cmdHandler == null) {
      throw new IllegalArgumentException("Command not valid for " +
          role.getName());
    }
    return cmdHandler.getName();
  }

  /**
   * Collections2.filter returns a live view rather than a copy. It keeps only commands with no
   * parent, so a child step of a larger command is not listed as a command of its own.
   */
  private Collection<DbCommand> filterTopLevelCommands(Collection<DbCommand> commands) {
    return Collections2.filter(commands, new Predicate<DbCommand>() {

      @Override
      public boolean apply(DbCommand cmd) {
        // Filter out sub-commands.
        return cmd.getParent() == null;
      }
    });
  }

  /**
   * Turns a missing id into NoSuchElementException, so callers always get a non-null command or an
   * exception.
   */
  private DbCommand findCommand(long id) {
    DbCommand cmd = cmfEM.findCommand(id);
    if (cmd == null) {
      throw new NoSuchElementException(
          String.format("No command with id %d found.", id));
    }
    return cmd;
  }

  /**
   * Checks in two steps with different exceptions. An unknown name gives NoSuchElementException. A
   * role whose type differs from expectedType gives IllegalArgumentException. The type compare
   * uses Objects.equal, so a null role type simply fails to match instead of throwing a
   * NullPointerException.
   */
  private DbRole findRole(DbService service, String name, String expectedType) {
    DbRole role = service.getRoleWithName(name);
    if (role == null) {
      final String fmt = "Role '%s' not found in service '%s'.";
      throw new NoSuchElementException(
        String.format("Role '%s' not found in service '%s'.", name, service.getName())
      );
    }

    if (!Objects.equal(role.getRoleType(), expectedType)) {
      final String fmt = "Role '%s' in service '%s' is not a %s.";
      throw new IllegalArgumentException(
        String.format("Role '%s' in service '%s' is not a %s.", name, service.getName(),
          expectedType)
      );
    }

    return role;
  }

  /**
   * Writes one zip entry: open it, copy the whole stream, close it. ZipArchiveOutputStream needs
   * closeArchiveEntry before the next putArchiveEntry, so this order must be kept. The input
   * stream is not closed here.
   */
  private void createArchiveEntryInZipArchiveOutputStream(ZipArchiveOutputStream zaos,
      InputStream is, String entryName) throws IOException {
    zaos.putArchiveEntry(new ZipArchiveEntry(entryName));
    IOUtils.copy(is, zaos);
    zaos.closeArchiveEntry();
  }

  // Writes the string and closes the stream.
  private void writeStringIntoFileOutputStream(String str, FileOutputStream fos)
      throws IOException {
    // getBytes with no argument encodes with the platform default charset.
    byte[] strToBytes = str.getBytes();
    fos.write(strToBytes);
    fos.close();
  }

  /**
   * Only an active command can be aborted; a finished one is rejected before the operations
   * manager is called. The FULL view built afterwards is of the same command object that was
   * looked up.
   */
  @Override
  @TxCommit
  public ApiCommand abortCommand(long id) {
    DbCommand cmd = findCommand(id);
    if (!cmd.isActive()) {
      throw new IllegalArgumentException(
        String.format("Command '%d' is no longer active.", cmd.getId()));
    }

    operationsManager.abortCmd(cmfEM, cmd.getId());
    return modelFactory.newCommand(cmd, DataView.FULL);
  }

  /**
   * Returns the new command created by the retry, not the original, so the caller receives the id
   * to poll from now on.
   */
  @Override
  @TxCommit
  public ApiCommand retryCommand(long id) {
    DbCommand cmd = findCommand(id);
    DbCommand retryCmd = operationsManager.retryCmd(cmfEM, cmd);
    return modelFactory.newCommand(retryCmd, DataView.FULL);
  }

  /**
   * The secondary NameNode host id is passed through findHost, so an unknown host fails here
   * before the "DisableNNHA" command is queued. The other fields are copied from the request
   * unchanged.
   */
  @Override
  @TxCommit
  public ApiCommand issueHdfsDisableNnHaCommand(String clusterName,
      String serviceName, ApiDisableNnHaArguments args) {
    DbService svc = findHdfsService(clusterName, serviceName);
    DisableNNHACmdArgs cmdArgs = new DisableNNHACmdArgs();
    cmdArgs.setActiveNnName(args.getActiveNnName());
    cmdArgs.setSnnHostId(findHost(args.getSnnHostId()).getHostId());
    cmdArgs.setSnnCheckpointDirList(args.getSnnCheckpointDirList());
    cmdArgs.setSnnName(args.getSnnName());

    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, svc,
        "DisableNNHA", cmdArgs);
    return modelFactory.newCommand(cmd, DataView.FULL);
  }

  /**
   * Enables JobTracker HA. A ZooKeeper service for automatic failover is mandatory, and the
   * command name comes from the MapReduce handler's MAPRED_ENABLE_JT_HA purpose.
   */
  @Override
  @TxCommit
  public ApiCommand issueEnableJtHaCommand(String clusterName,
      String serviceName, ApiEnableJtHaArguments args) {
    DbService mrService = findService(clusterName, serviceName);

    // isZkRequired is true here. A service with no ZooKeeper dependency, called without
    // zkServiceName, fails before any arguments are built.
    Long zkForAutoFailover = getZkIdForAutoFailover(clusterName,
        args.getZkServiceName(), serviceName, mrService,
        MapReduceParams.ZOOKEEPER,
        true /* isZkRequired */);

    EnableJtHaCmdArgs cmdArgs = new EnableJtHaCmdArgs();
    // findHost validates the new JobTracker host. Only its canonical host id is stored.
    cmdArgs.setNewJtHostId(findHost(args.getNewJtHostId()).getHostId());
    cmdArgs.setForceInitZNode(args.getForceInitZNode());
    cmdArgs.setZkIdForAutoFailover(zkForAutoFailover);
    cmdArgs.setNewJtRoleName(args.getNewJtRoleName());
    cmdArgs.setFc1RoleName(args.getFc1RoleName());
    cmdArgs.setFc2RoleName(args.getFc2RoleName());
    // A missing logical name falls back to the fixed default "logicaljt".
    cmdArgs.setLogicalName(
        args.getLogicalName() == null ? "logicaljt" : args.getLogicalName());
    String cmdName = findServiceCommand(CommandPurpose.MAPRED_ENABLE_JT_HA,
        mrService);

    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, mrService,
        cmdName, cmdArgs);
    return modelFactory.newCommand(cmd, DataView.SUMMARY);
  }

  /**
   * The active JobTracker is checked to be a JOBTRACKER role in this service. Its numeric id, as a
   * string, becomes the only command argument. The null role list makes the generic path target
   * all roles of the service.
   */
  @Override
  @TxCommit
  public ApiCommand issueDisableJtHaCommand(String clusterName,
      String serviceName, ApiDisableJtHaArguments args) {
    DbService service = findService(clusterName, serviceName);
    DbRole activeJt = findRole(service, args.getActiveName(),
        MapReduceServiceHandler.RoleNames.JOBTRACKER.toString());
    return issueServiceCommand(clusterName, serviceName,
        CommandPurpose.MAPRED_DISABLE_JT_HA, null,
        ImmutableList.of(String.valueOf(activeJt.getId())));
  }

  /**
   * Enables NameNode HA. The request's host ids for the standby NameNode and for each JournalNode
   * are checked through findHost, and the rest is copied into the fixed "EnableNNHA" command.
   */
  @Override
  @TxCommit
  public ApiCommand issueHdfsEnableNnHaCommand(String clusterName,
      String serviceName, ApiEnableNnHaArguments args) {
    DbService svc = findHdfsService(clusterName, serviceName);

    EnableNNHACmdArgs  cmdArgs = new EnableNNHACmdArgs();
    cmdArgs.setActiveNnName(args.getActiveNnName());
    cmdArgs.setStandbyNnName(args.getStandbyNnName());
    cmdArgs.setStandbyNnHostId(findHost(args.getStandbyNnHostId()).getHostId());
    cmdArgs.setStandbyNameDirList(args.getStandbyNameDirList());
    cmdArgs.setNameservice(args.getNameservice());
    cmdArgs.setQjName(args.getQjName());
    cmdArgs.setActiveFcName(args.getActiveFcName());
    cmdArgs.setStandbyFcName(args.getStandbyFcName());
    cmdArgs.setZkNameForAutoFailover(args.getZkServiceName());

    // The JournalNode entries are collected into an immutable set, in request order. An unknown
    // JournalNode host aborts the whole request through findHost.
    ImmutableSet.Builder<EnableNnHaJnArgs> jnBuilder = ImmutableSet.builder();
    for (ApiJournalNodeArguments jnArg : args.getJns()) {
      EnableNnHaJnArgs jn = new EnableNnHaJnArgs();
      jn.setJnName(jnArg.getJnName());
      jn.setJnHostId(findHost(jnArg.getJnHostId()).getHostId());
      jn.setJnEditsDir(jnArg.getJnEditsDir());
      jnBuilder.add(jn);
    }
    cmdArgs.setJns(jnBuilder.build());
    cmdArgs.setForceInitZNode(args.isForceInitZNode());
    cmdArgs.setClearExistingStandbyNameDirs(args.isClearExistingStandbyNameDirs());
    cmdArgs.setClearExistingJnEditsDir(args.isClearExistingJnEditsDir());

    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, svc,
        "EnableNNHA", cmdArgs);
    return modelFactory.newCommand(cmd, DataView.FULL);
  }

  /**
   * The name must match a global command registered in the handler registry. Otherwise
   * IllegalArgumentException is thrown and nothing is executed.
   */
  @Override
  @TxCommit
  public ApiCommand issueGlobalCommand(String name, CmdArgs args) {
    if (serviceHandlerRegistry.getGlobalCommand(name) == null) {
      throw new IllegalArgumentException(String.format("Invalid global command: %s", name));
    }
    DbCommand dbCmd = operationsManager.executeGlobalCmd(cmfEM, name, args);
    return modelFactory.newCommand(dbCmd, DataView.FULL);
  }

  /**
   * Resolves the purpose through the cluster's handler and executes the resulting command name on
   * the cluster. A purpose the cluster handler does not support throws IllegalArgumentException
   * naming the cluster.
   */
  @Override
  @TxCommit
  public ApiCommand issueClusterCommand(String clusterName, CommandPurpose purpose,
      CmdArgs args) {
    // Get the cluster and cluster handler using the cluster's name.
    DbCluster cluster = findCluster(clusterName);
    ClusterHandler clh = serviceHandlerRegistry.get(cluster);

    // Find the command that matches the given purpose.
    ClusterCommandHandler<?> handler = clh.getClusterCommand(purpose);
    if (handler == null) {
      throw new IllegalArgumentException("Command not valid for " +
          clusterName);
    }

    DbCommand dbCommand = operationsManager.executeClusterCmd(cmfEM, cluster,
        handler.getName(), args);
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  /**
   * Unlike the purpose overload, the command name is not checked against the service handler
   * before being handed on.
   */
  @Override
  @TxCommit
  public ApiCommand issueServiceCommand(String clusterName, String serviceName,
      String cmdName, ApiRoleNameList roles, List<String> args) {
    DbService service = findService(clusterName, serviceName);
    return issueServiceCommand(service, cmdName, roles, args);
  }

  /**
   * Looks up the command name for the purpose on the service's handler, then shares the
   * role-resolution path with the name overload.
   */
  @Override
  @TxCommit
  public ApiCommand issueServiceCommand(String clusterName, String serviceName,
      CommandPurpose purpose, ApiRoleNameList roles, List<String> args) {
    DbService service = findService(clusterName, serviceName);
    String cmdName = findServiceCommand(purpose, service);
    return issueServiceCommand(service, cmdName, roles, args);
  }

  /**
   * A null roles list targets every role the service has. Otherwise each name must exist in this
   * service, or NoSuchElementException names the missing role. Names go into a hash set, so
   * ["a","a"] targets role a once. The string args and resolved roles are bundled with
   * SvcCmdArgs.of.
   */
  @TxCommit
  private ApiCommand issueServiceCommand(DbService service,
      String cmdName, ApiRoleNameList roles, List<String> args) {
    Set<DbRole> dbRoles;
    if (roles != null) {
      dbRoles = Sets.newHashSet();
      for (String roleName : roles) {
        DbRole role = service.getRoleWithName(roleName);
        if (role == null) {
          throw new NoSuchElementException(String.format(
              "No role '%s' in service '%s'.", roleName, service.getName()));
        }
        dbRoles.add(role);
      }
    } else {
      dbRoles = service.getRoles();
    }
    DbCommand dbCommand = operationsManager.executeServiceCmd(cmfEM, service,
        cmdName, SvcCmdArgs.of(args, dbRoles));
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  /**
   * Resolves the role by cluster, service and name, then finds the command for the purpose on the
   * role handler before executing it.
   */
  @Override
  @TxCommit
  public ApiCommand issueRoleCommand(String clusterName, String serviceName,
      String roleName, CommandPurpose purpose, List<String> args) {
    DbRole role = findRole(clusterName, serviceName, roleName);
    String cmdName = findRoleCommand(purpose, role);
    return issueRoleCommand(role, cmdName, args);
  }

  /**
   * Executes the caller's command name directly on the resolved role, without checking it against
   * the role handler first.
   */
  @Override
  @TxCommit
  public ApiCommand issueRoleCommand(String clusterName, String serviceName,
      String roleName, String commandName, List<String> args) {
    DbRole role = findRole(clusterName, serviceName, roleName);
    return issueRoleCommand(role, commandName, args);
  }

  /**
   * Shared tail of both role-command overloads. The plain string args are wrapped with
   * BasicCmdArgs.of.
   */
  @TxCommit
  private ApiCommand issueRoleCommand(DbRole role, String cmdName,
      List<String> args) {
    DbCommand dbCommand = operationsManager.executeRoleCommand(cmfEM,
        role, cmdName, BasicCmdArgs.of(args));
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  /**
   * An unknown host id fails in findHost before anything is executed. The caller's CmdArgs are
   * passed through unchanged.
   */
  @Override
  @TxCommit
  public ApiCommand issueHostCommand(String hostId, String commandName, CmdArgs args) {
    DbHost host = findHost(hostId);
    DbCommand dbCommand = operationsManager.executeHostCommand(cmfEM, host, commandName, args);
    return modelFactory.newCommand(dbCommand, DataView.FULL);
  }

  /**
   * The warehouse command runs on Hive, not Hue. The Hive service is found through Hue's HIVE
   * dependency, then issued by name within the same clusterName with no role restriction and no
   * arguments.
   */
  @Override
  @TxCommit
  public ApiCommand issueHueCreateWarehouseCommand(String clusterName,
      String hueName) {
    DbService hue = findService(clusterName, hueName);
    DbService hive = DependencyUtils.getDependencyService(hue,
        serviceHandlerRegistry.get(hue), serviceHandlerRegistry,
        HueParams.HIVE, cmfEM);
    return issueServiceCommand(clusterName, hive.getName(),
        CommandPurpose.HIVE_CREATE_WAREHOUSE, null, Collections.<String>emptyList());
  }

  /**
   * Thin wrapper: the HIVE_CREATE_USERDIR purpose on all roles of the named service, with an empty
   * argument list.
   */
  @Override
  @TxCommit
  public ApiCommand issueHiveCreateUserDirCommand(String clusterName,
      String hiveName) {
    return issueServiceCommand(clusterName, hiveName,
        CommandPurpose.HIVE_CREATE_USERDIR, null,
        Collections.<String>emptyList());
  }

  /**
   * Thin wrapper: the IMPALA_CREATE_USERDIR purpose on all roles of the named service, with an
   * empty argument list.
   */
  @Override
  @TxCommit
  public ApiCommand issueImpalaCreateUserDirCommand(String clusterName,
      String impalaName) {
    return issueServiceCommand(clusterName, impalaName,
        CommandPurpose.IMPALA_CREATE_USERDIR, null,
        Collections.<String>emptyList());
  }

  /**
   * Lists the role's active commands minus hidden ones. No top-level filter is applied, so
   * sub-commands running on the role are included.
   */
  @Override
  @TxReadOnly
  public ApiCommandList listActiveRoleCommands(String clusterName,
      String serviceName, String roleName, DataView dataView) {
    DbRole role = findRole(clusterName, serviceName, roleName);
    return modelFactory.newCommandList(filterHiddenCommands(role.getActiveCommands()), dataView);
  }

  /**
   * The command DAO already returns only top-level active commands of the service. Only hidden
   * ones are removed here.
   */
  @Override
  @TxReadOnly
  public ApiCommandList listActiveServiceCommands(String clusterName,
      String serviceName, DataView dataView) {
    DbService svc = findService(clusterName, serviceName);
    List<DbCommand> commands = cmfEM.getCommandDao().getServiceTopLevelActiveCommands(svc, null);
    return modelFactory.newCommandList(filterHiddenCommands(commands), dataView);
  }

  /**
   * Cluster commands are filtered for hidden handlers and then for top-level status. Both steps
   * are pure filters, so the order does not change the result.
   */
  @Override
  @TxReadOnly
  public ApiCommandList listActiveClusterCommands(String clusterName, DataView dataView) {
    DbCluster cluster = findCluster(clusterName);
    return modelFactory.newCommandList(filterTopLevelCommands(filterHiddenCommands(cluster.getActiveCommands())),
      dataView);
  }

  /**
   * Global active commands get the same two filters as cluster commands, in the other order, with
   * the same result.
   */
  @Override
  @TxReadOnly
  public ApiCommandList listActiveGlobalCommands(DataView dataView) {
    List<DbCommand> commands = cmfEM.getCommandDao().getGlobalActiveCommands();
    return modelFactory.newCommandList(filterHiddenCommands(filterTopLevelCommands(commands)), dataView);
  }

  /**
   * Keeps a command only when the registry has a handler for it and that handler is not hidden.
   * Commands with no registered handler are therefore dropped as well. The result is a new list in
   * input order.
   */
  private List<DbCommand> filterHiddenCommands(Collection<DbCommand> commands) {
    List<DbCommand> results = Lists.newArrayList();
    for (DbCommand cmd : commands) {
      CommandHandler ch = serviceHandlerRegistry.getCommandHandler(cmd);
      if (ch != null && !ch.isHidden()) {
        results.add(cmd);
      }
    }
    return results;
  }

  /**
   * The double cast through raw Collection only changes the static element type to what
   * newCommandMetadataList accepts; it is an unchecked conversion.
   */
  @Override
  @TxReadOnly
  public ApiCommandMetadataList listServiceCommandsByName(String clusterName,
      String serviceName) {
    DbService service = findService(clusterName, serviceName);
    ServiceHandler handler = serviceHandlerRegistry.get(service);
    Collection<ServiceCommandHandler<?>> cmds =
        (Collection<ServiceCommandHandler<?>>) (Collection) handler.getServiceCommands();
    return modelFactory.newCommandMetadataList(cmds);
  }

  /**
   * Same unchecked cast as for service commands, applied to the role handler's command set.
   */
  @Override
  @TxReadOnly
  public ApiCommandMetadataList listRoleCommandsByName(String clusterName,
      String serviceName, String roleName) {
    DbRole role = findRole(clusterName, serviceName, roleName);
    RoleHandler handler = serviceHandlerRegistry.getRoleHandler(role);
    Collection<RoleCommandHandler<?>> cmds =
        (Collection<RoleCommandHandler<?>>) (Collection) handler.getRoleCommands();
    return modelFactory.newCommandMetadataList(cmds);
  }

  /**
   * A blank type name is rejected. A type whose upper-cased name is in the supported set gets
   * exactly one command, the global "S3GuardPrune" handler. Any other type gets an empty metadata
   * list rather than an error.
   */
  @Override
  @TxReadOnly
  public ApiCommandMetadataList listExternalAccountCommandsByName(String typeName) {
    if (StringUtils.isBlank(typeName)) {
      throw new IllegalArgumentException("External Account type name is empty.");
    }
    Collection<GlobalCommandHandler<?>> cmds = Lists.newArrayList();
    if (ExternalAccountTypeHandler.SUPPORTED_TYPES_FOR_COMMANDS.contains(typeName.toUpperCase())) {
      cmds.add(serviceHandlerRegistry.getGlobalCommand("S3GuardPrune"));
    }
    return modelFactory.newCommandMetadataList(cmds);
  }

  /**
   * An unknown id throws NoSuchElementException through findCommand. The full view is built with
   * the server's base URL.
   */
  @Override
  @TxReadOnly
  public ApiCommand getCommand(long id) {
    // Commands that completed synchronously are reported with this special
    // ID; there is no stored command to look up for it.
    if (id == SYNCHRONOUS_COMMAND_ID) {
      throw new IllegalArgumentException("The command that you are trying to " +
        "retrieve has completed synchronously. The results are no longer " +
        "available. If you did not receive any error when you submitted " +
        "the command, then the command has likely succeeded.");
    }

    DbCommand cmd = findCommand(id);
    ApiCommand result = modelFactory.newCommand(cmd, DataView.FULL, cmBaseURL);
    // Clients on API versions below 11 get the result without the canRetry field. Only newer
    // versions pay for the operations manager's retry check.
    if (ApiVersionContext.getVersion() < 11) {
      return result;
    } else {
      result.setCanRetry(operationsManager.canRetry(cmd));
    }
    return result;
  }

  /**
   * Collects the chosen log type of every one-off process linked to the command into one zip. Each
   * process gets an entry named cmdId-cmdName-procId-procName-hostName.<type>.log. If the agent
   * cannot be reached or the read fails, that entry holds a short explanation instead of the log.
   * So a command with two one-off processes always yields two entries, real or explanatory.
   */
  @Override
  @TxReadOnly
  public Response streamLogFile(long cmdId, CommandManagerDao.LogFileType logFileType)
      throws IOException {
    final String AGENT_NOT_AVAILABLE =
        "Agent on host '%s' is unavailable. Log files for '%s' needs to be collected manually.";
    final String FILE_NOT_FOUND =
        "Requested log file '%s' not found for one-off process '%s'.";
    final String IO_EXCEPTION =
        "Error reading log file '%s' for one-off process '%s'.";
    DbCommand dbCmd = findCommand(cmdId);
    Preconditions.checkNotNull(dbCmd);
    // Prefix shared by entry names and the download name. For command 42 named Restart it is
    // "42-Restart".
    String CMD_IDENTIFIER = String.format("%s-%s", dbCmd.getId(), dbCmd.getName());
    DbProcess oneOffProc = null;
    // The zip is written to a temporary file before any process is examined. The Response later
    // streams that file.
    File tempZip = File.createTempFile("zip", ".tmp");
    ZipArchiveOutputStream zaos = new ZipArchiveOutputStream(tempZip);

    // get all one-off processes related to command
    Set<DbProcess> processes = CommandUtils.buildProcessForLogRetrieval(cmfEM, dbCmd);
    // oneOffProc ends up as the last one-off process seen. After the loop it only tells whether
    // any was found.
    for (DbProcess proc : processes) {
      if (proc.isOneOff()) {
        oneOffProc = proc;
        String oneOffProcIdentifier = CMD_IDENTIFIER + "-" + oneOffProc.getId() + "-" + oneOffProc.getName()
            + "-" + oneOffProc.getHost().getName();
        String entryName = oneOffProcIdentifier + "." + logFileType.toString().toLowerCase() + ".log";
        // Each one-off process gets its own info file and stream, created before the agent is
        // tried. They are only written when an explanation is needed.
        File infoFile = File.createTempFile("info" + entryName, ".txt");
        FileOutputStream fos = new FileOutputStream(infoFile);

        // Try to retrieve the log file from the agent.
        DbHostHeartbeat hb = oneOffProc.getHost().getHeartbeat();
        // An agent counts as reachable only when the host has a heartbeat and that heartbeat
        // carries a status. Otherwise the agent-unavailable explanation is stored.
        if (hb != null && hb.getHostStatus() != null) {

          String logUrl = LogController.processLogDownloadUrl(
              proc,
              logFileType.toString().toLowerCase() + ".log");
          try {
            // Try-with-resources closes the agent stream even when copying into the zip fails. The
            // FileNotFoundException handler must come before the IOException one, because it is a
            // subclass and would otherwise be unreachable.
            try (InputStream is = ConnectionUtils.readAgentUrlWithTimeouts(new URL(logUrl), hb)) {
              createArchiveEntryInZipArchiveOutputStream(zaos, is, entryName);
            }
          } catch (FileNotFoundException fnfe) {
            String info = String.format(FILE_NOT_FOUND, logFileType.toString().toLowerCase(),
                oneOffProcIdentifier);
            writeStringIntoFileOutputStream(info, fos);
            createArchiveEntryInZipArchiveOutputStream(zaos, new FileInputStream(infoFile), entryName);
          } catch (IOException ioe) {
            String info = String.format(IO_EXCEPTION, logFileType.toString().toLowerCase(),
                oneOffProcIdentifier);
            writeStringIntoFileOutputStream(info, fos);
            createArchiveEntryInZipArchiveOutputStream(zaos, new FileInputStream(infoFile), entryName);
          }
        } else {
          String info = String.format(AGENT_NOT_AVAILABLE, oneOffProc.getHost().getName(), oneOffProcIdentifier);
          writeStringIntoFileOutputStream(info, fos);
          createArchiveEntryInZipArchiveOutputStream(zaos, new FileInputStream(infoFile), entryName);
        }
      }
    }
    // Closing writes the zip's central directory. It must happen before the file is returned, and
    // it happens before the no-process check.
    zaos.close();
    // With no one-off process among those found, the caller gets NoSuchElementException instead of
    // an empty zip.
    if (oneOffProc == null) {
      throw new NoSuchElementException(String.format(
          "Could not find one-off process for commandID '%s'.", cmdId));
    }

    // Download name, such as "42-Restart-process-<type>-logs.zip" with the lower-cased log type.
    final String zipName = String.format("%s-process-%s-logs.zip", CMD_IDENTIFIER, logFileType.toString().toLowerCase());
    Response.ResponseBuilder responseBuilder = Response.ok(tempZip).header(
        "Content-Disposition", "attachment; filename=" + zipName);
    return responseBuilder.build();
  }

  /**
   * Builds arguments for the fixed global command "global-collect-host-statistics-api". Request
   * values are mixed with server state: the installed license, the phone-home setting and two
   * feature flags.
   */
  @Override
  @TxCommit
  public ApiCommand issueCollectDiagnosticDataCommand(ApiCollectDiagnosticDataArguments apiArgs) {
    GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
    args.setComments(apiArgs.getComments());
    // A bundle size of zero means "not given" and is replaced by a fixed default. Any other value,
    // including a negative one, is passed through.
    if (apiArgs.getBundleSizeBytes() != 0) {
      args.setBundleSizeBytes(apiArgs.getBundleSizeBytes());
    } else {
      args.setBundleSizeBytes(52428800L);
    }
    // The start time is optional and parsed only when present. The end time below is always
    // parsed.
    if (apiArgs.getStartTime() != null) {
      args.setStartTime(ApiUtils.newInstantFromString(apiArgs.getStartTime()));
    }
    // Size estimation is only ever turned on, and only when the feature is available; otherwise
    // the argument's own default stays.
    if (ApiFeature.SUPPORT_BUNDLE_ESTIMATION.isAvailable()) {
      args.setEnableEstimation(true);
    }
    args.setEndTime(ApiUtils.newInstantFromString(apiArgs.getEndTime()));

    // Stops with IllegalStateException when no license is installed, since its UUID is needed as
    // the license key.
    License license = LicenseData.getLicense();
    Preconditions.checkState(license != null, "License not found.");
    args.setLicenseKey(license.getUUID().toString());
    args.setPhoneHome(ScmHandler.getScmConfigValue(ScmParams.PHONE_HOME, cmfEM.getScmConfigProvider()));
    args.setClusterName(apiArgs.getClusterName());
    // BooleanUtils.isTrue treats a null flag as false.
    args.setEnableMonitorMetricsCollection(BooleanUtils.isTrue(apiArgs.getEnableMonitorMetricsCollection()));
    // Role restriction applies only when both the feature is available and roles were supplied.
    // Otherwise the roles are ignored without an error.
    if (ApiFeature.SUPPORT_BUNDLE_ROLE_RESTRICTION.isAvailable()
        && apiArgs.getRoles() != null) {
      args.setRoles(apiArgs.getRoles());
    }
    DbCommand dbCmd =
        operationsManager.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics-api", args);
    return modelFactory.newCommand(dbCmd, DataView.FULL);
  }

  /**
   * Request fields that are null leave RollingRestartCmdArgs defaults in place. Role names are
   * resolved one by one, so an unknown name fails before validation. validate returns null when
   * valid or a reason string, and checkArgument turns that reason into the
   * IllegalArgumentException message.
   */
  @Override
  @TxCommit
  public ApiCommand issueRollingRestartCommand(String clusterName,
      String serviceName,
      ApiRollingRestartArgs args) {
    DbService service = findService(clusterName, serviceName);
    RollingRestartCmdArgs cmdArgs = new RollingRestartCmdArgs();
    if (args.getSlaveBatchSize() != null) {
      cmdArgs.setSlaveBatchSize(args.getSlaveBatchSize());
    }
    if (args.getSleepSeconds() != null) {
      cmdArgs.setSleepSeconds(args.getSleepSeconds());
    }
    if (args.getSlaveFailCountThreshold() != null) {
      cmdArgs.setSlaveFailCountThreshold(args.getSlaveFailCountThreshold());
    }
    if (args.getStaleConfigsOnly() != null) {
      cmdArgs.setStaleConfigsOnly(args.getStaleConfigsOnly());
    }
    if (args.getUnUpgradedOnly() != null) {
      cmdArgs.setUnUpgradedOnly(args.getUnUpgradedOnly());
    }
    // Role types are copied into a hash set, so duplicates collapse.
    if (args.getRestartRoleTypes() != null) {
      cmdArgs.setRestartRoleTypes(
        Sets.newHashSet(args.getRestartRoleTypes()));
    }
    if (args.getRestartRoleNames() != null) {
      for (String roleName : args.getRestartRoleNames()) {
        cmdArgs.targetRoles.add(findRole(clusterName, serviceName, roleName));
      }
    }

    String invalidReason = cmdArgs.validate();
    Preconditions.checkArgument(invalidReason == null, invalidReason);
    DbCommand command = operationsManager.executeServiceCmd(cmfEM, service,
        findServiceCommand(CommandPurpose.ROLLING_RESTART, service), cmdArgs);
    return modelFactory.newCommand(command, DataView.SUMMARY);
  }

  /**
   * Cluster-wide rolling restart. It applies the same null-means-default copying as the service
   * version, then runs the ROLLING_RESTART purpose through the cluster handler once validation
   * passes.
   */
  @Override
  @TxCommit
  public ApiCommand issueRollingRestartClusterCommand(String clusterName,
      ApiRollingRestartClusterArgs args) {
    RollingRestartClusterCmdArgs cmdArgs = new RollingRestartClusterCmdArgs();

    if (args.getSlaveBatchSize() != null) {
      cmdArgs.setSlaveBatchSize(args.getSlaveBatchSize());
    }
    if (args.getSleepSeconds() != null) {
      cmdArgs.setSleepSeconds(args.getSleepSeconds());
    }
    if (args.getSlaveFailCountThreshold() != null) {
      cmdArgs.setSlaveFailCountThreshold(args.getSlaveFailCountThreshold());
    }
    if (args.getStaleConfigsOnly() != null) {
      cmdArgs.setStaleConfigsOnly(args.getStaleConfigsOnly());
    }
    if (args.getUnUpgradedOnly() != null) {
      cmdArgs.setUnUpgradedOnly(args.getUnUpgradedOnly());
    }

    if (args.getRedeployClientConfiguration() != null) {
      cmdArgs.setRedeployClientConfigs(args.getRedeployClientConfiguration());
    }
    if (args.getRolesToInclude() != null) {
      // Converts between the API enum and the internal enum by constant name. A constant with no
      // same-named internal counterpart makes valueOf throw IllegalArgumentException.
      cmdArgs.setRolesToInclude(RollingRestartClusterCmdArgs.RolesToInclude.valueOf(
          args.getRolesToInclude().toString()));
    }
    if (args.getRestartServiceNames() != null) {
      for (String serviceName : args.getRestartServiceNames()) {
        // Services are stored by id, and each name must exist in the same cluster or findService
        // throws.
        cmdArgs.getTargetServices().add(findService(clusterName, serviceName).getId());
      }
    }

    String invalidReason = cmdArgs.validate();
    Preconditions.checkArgument(invalidReason == null, invalidReason);
    return issueClusterCommand(clusterName, CommandPurpose.ROLLING_RESTART, cmdArgs);
  }

  /**
   * Sets up a host installation. It copies the request's connection and repository settings and
   * adds proxy, truststore and certificate settings from server configuration. The command itself
   * is created by the node configurator service, and this method only looks it up afterwards by
   * the request's command id.
   */
  @Override
  @TxCommit
  public ApiCommand issueHostInstallCommand(ApiHostInstallArguments apiArgs) {
    GlobalHostInstallCommandArgs args = new GlobalHostInstallCommandArgs();

    // Hosts are added in request order. The same list is walked again below to find per-host
    // certificates.
    for (String host : apiArgs.getHostNames()) {
      args.addHost(host);
    }

    args.setSshPort(apiArgs.getSshPort());
    args.setUserName(apiArgs.getUserName());
    args.setPassword(apiArgs.getPassword());
    args.setPrivateKey(apiArgs.getPrivateKey());
    args.setPassphrase(apiArgs.getPassphrase());
    args.setParallelInstallCount(apiArgs.getParallelInstallCount());
    args.setCmRepoUrl(apiArgs.getCmRepoUrl());
    args.setGpgKeyCustomUrl(apiArgs.getGpgKeyCustomUrl());
    args.setGpgKeyOverrideBundle(apiArgs.getGpgKeyOverrideBundle());
    args.setCdhVersion(-1L);

    args.setBuildCertCommand(ScmHandler.getScmConfigValue(ScmParams.HOST_CERT_GENERATOR,
        cmfEM.getScmConfigProvider()));
    args.setSSLCertHostname(ScmHandler.getScmConfigValue(ScmParams.SSL_CERTIFICATE_HOSTNAME,
        cmfEM.getScmConfigProvider()));

    args.setProxyProtocol(ScmHandler.getScmConfigValue(ScmParams.PROXY_PROTOCOL,
        cmfEM.getScmConfigProvider()));
    args.setProxyServer(ScmHandler.getScmConfigValue(ScmParams.PROXY_SERVER,
        cmfEM.getScmConfigProvider()));
    // The proxy port is set only when configured, so a missing value leaves the argument's own
    // default instead of a null.
    Long proxyPort = ScmHandler.getScmConfigValue(ScmParams.PROXY_PORT, cmfEM.getScmConfigProvider());
    if (proxyPort != null) {
      args.setProxyPort(proxyPort);
    }

    args.setProxyUserName(ScmHandler.getScmConfigValue(ScmParams.PROXY_USER,
        cmfEM.getScmConfigProvider()));
    args.setProxyPassword(ScmHandler.getScmConfigValue(ScmParams.PROXY_PASSWORD,
        cmfEM.getScmConfigProvider()));

    args.setCustomTruststorePath(ScmHandler.getScmConfigValue(ScmParams.TRUSTSTORE_PATH,
        cmfEM.getScmConfigProvider()));
    args.setCustomTruststorePassword(ScmHandler
        .getScmConfigValue(ScmParams.TRUSTSTORE_PASSWORD, cmfEM.getScmConfigProvider()));

    // Without either of the two product features, packages and cloud configuration are installed
    // and the Java strategy comes from the request by enum name. With either feature, both are
    // skipped and Java installation is forced to NONE, whatever the request says.
    if (!sdp.getFeatureManager().hasFeature(ProductState.Feature.ALTUS_DATA_ENGINEERING) &&
        !sdp.getFeatureManager().hasFeature(ProductState.Feature.ALTUS_ANALYTIC_DB)) {
      args.setSkipPackageInstall(false);
      args.setSkipCloudConfig(false);
      args.setJavaInstallStrategy(InstallCommandArgs.JavaInstallStrategy.valueOf(
              apiArgs.getJavaInstallStrategy()));
    } else {
      args.setSkipCloudConfig(true);
      args.setSkipPackageInstall(true);
      args.setJavaInstallStrategy(InstallCommandArgs.JavaInstallStrategy.NONE);
    }

    // Pass along the root certificate and any stored per-host certificates.
    DbCertificate cmca = cmfEM.findCertificate("__root__");
    if (cmca != null) {
      args.setCmca(cmca.getCerttar());
    }

    // Only hosts that have a stored certificate appear in the map. It is attached only when at
    // least one was found, so the argument stays unset rather than empty.
    Map<String, byte[]> hostCerts = Maps.newHashMap();
    for (String host : apiArgs.getHostNames()) {
      DbCertificate hostCert = cmfEM.findCertificate(host);
      if (hostCert != null) {
        hostCerts.put(host, hostCert.getCerttar());
      }
    }
    if (hostCerts.size() > 0) {
      args.setHostCerts(hostCerts);
    }
    // Delegate this to the node configurator service.
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    // createRequest receives the fully built arguments, and the registry is passed along with
    // them.
    NodeConfiguratorService.Request req =
        ncs.createRequest(args, serviceHandlerRegistry);

    // Look the command up by the request's command id.
    DbCommand dbCmd = cmfEM.findCommand(req.getCmdId());
    return modelFactory.newCommand(dbCmd, DataView.FULL);
  }

  /**
   * Enables ResourceManager HA. ZooKeeper is mandatory and resolved through
   * getZkIdForAutoFailover, the new host is checked with findHost, and the command name comes from
   * the YARN_ENABLE_RM_HA purpose.
   */
  @Override
  @TxCommit
  public ApiCommand issueEnableRmHaCommand(String clusterName,
      String serviceName,
      ApiEnableRmHaArguments args) {

    DbService yarn = findService(clusterName, serviceName);

    Long zkForAutoFailover = getZkIdForAutoFailover(clusterName,
        args.getZkServiceName(), serviceName, yarn, YarnParams.ZOOKEEPER,
        true /* isZkRequired */);

    EnableRmHaCmdArgs cmdArgs = new EnableRmHaCmdArgs();
    cmdArgs.setNewRmHostId(findHost(args.getNewRmHostId()).getHostId());
    cmdArgs.setZkIdForAutoFailover(zkForAutoFailover);
    cmdArgs.setNewRmRoleName(args.getNewRmRoleName());
    String cmdName = findServiceCommand(CommandPurpose.YARN_ENABLE_RM_HA,
        yarn);

    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, yarn, cmdName,
        cmdArgs);
    return modelFactory.newCommand(cmd, DataView.SUMMARY);

  }

  /**
   * The active ResourceManager must be a RESOURCEMANAGER role in this service. Its id, as a
   * string, is the only argument of the YARN_DISABLE_RM_HA command.
   */
  @Override
  @TxCommit
  public ApiCommand issueDisableRmHaCommand(String clusterName, String serviceName,
      ApiDisableRmHaArguments args) {
    DbService service = findService(clusterName, serviceName);
    DbRole activeRm = findRole(service, args.getActiveName(),
      YarnServiceHandler.RoleNames.RESOURCEMANAGER.toString());

    return issueServiceCommand(clusterName, serviceName,
      CommandPurpose.YARN_DISABLE_RM_HA, null,
      ImmutableList.of(String.valueOf(activeRm.getId())));
  }

  /**
   * Accepts either the new hostname/port fields or the deprecated host:port field, never both. The
   * deprecated form is rewritten into the new fields before anything else is used.
   */
  @Override
  @TxCommit
  public ApiCommand issueEnableOozieHaCommand(String clusterName,
                                              String serviceName,
                                              ApiEnableOozieHaArguments args) {
    // Convert deprecated loadBalancerHostPort into new loadBalancerHostname
    // and loadBalancerPort and loadBalancerSslPort
    if (!StringUtils.isEmpty(args.getLoadBalancerHostname()) &&
        !StringUtils.isEmpty(args.getLoadBalancerHostPort())) {
      throw new IllegalArgumentException(
          "loadBalancerHostname and loadBalancerHostPort cannot be both specified. " +
          "Note loadBalancerHostPort is deprecated");
    }
    // After this call getLoadBalancerHostPort is null and the new-style fields carry the values.
    updateEnableOozieHaArgsAsNewStyle(args);

    DbService oozie = findService(clusterName, serviceName);

    Long zkForAutoFailover = getZkIdForAutoFailover(clusterName,
        args.getZkServiceName(), serviceName, oozie, OozieParams.ZOOKEEPER,
        true /* isZkRequired */);
    EnableOozieHaCmdArgs cmdArgs = new EnableOozieHaCmdArgs();
    List<String> hostIds = Lists.newArrayList();
    // Every new Oozie server host id is checked by findHost and replaced by the canonical id,
    // keeping request order.
    for (String argHostId : args.getNewOozieServerHostIds()) {
      hostIds.add(findHost(argHostId).getHostId());
    }
    cmdArgs.setNewOozieServerHostIds(hostIds);
    cmdArgs.setZkServiceId(zkForAutoFailover);
    cmdArgs.setNewOozieServerRoleNames(args.getNewOozieServerRoleNames());
    cmdArgs.setLoadBalancerHostname(args.getLoadBalancerHostname());
    cmdArgs.setLoadBalancerPort(args.getLoadBalancerPort());
    cmdArgs.setLoadBalancerSslPort(args.getLoadBalancerSslPort());
    String cmdName = findServiceCommand(CommandPurpose.OOZIE_ENABLE_HA,
                                        oozie);
    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, oozie, cmdName,
                                                        cmdArgs);
    return modelFactory.newCommand(cmd, DataView.SUMMARY);
  }

  /**
   * Splits the deprecated host:port on colons, dropping empty pieces. "h:5" gives hostname h with
   * port and SSL port both 5. "h" sets only the hostname. ":5" leaves just ["5"], so the hostname
   * becomes "5" and no port is set. Pieces after the second are ignored, and a non-numeric port
   * throws NumberFormatException from Long.valueOf.
   */
  @VisibleForTesting
  void updateEnableOozieHaArgsAsNewStyle(ApiEnableOozieHaArguments args) {
    if (!StringUtils.isEmpty(args.getLoadBalancerHostPort())) {
      Iterable<String> parts = Splitter.on(":").omitEmptyStrings()
          .split(args.getLoadBalancerHostPort());
      String hostname = Iterables.get(parts, 0, null);
      String port = Iterables.get(parts, 1, null);
      args.setLoadBalancerHostname(hostname);
      if (port != null) {
        args.setLoadBalancerPort(Long.valueOf(port));
        args.setLoadBalancerSslPort(Long.valueOf(port));
      }
      args.setLoadBalancerHostPort(null);
    }
  }

  /**
   * The active server must be an OOZIE_SERVER role. Its id, as a string, is the single argument to
   * the OOZIE_DISABLE_HA purpose.
   */
  @Override
  @TxCommit
  public ApiCommand issueDisableOozieHaCommand(String clusterName,
                                               String serviceName,
                                               ApiDisableOozieHaArguments args) {
    DbService service = findService(clusterName, serviceName);
    DbRole activeOS = findRole(service, args.getActiveName(),
                               OozieServiceHandler.RoleNames.OOZIE_SERVER.toString());

    return issueServiceCommand(clusterName, serviceName,
                               CommandPurpose.OOZIE_DISABLE_HA, null,
                               ImmutableList.of(String.valueOf(activeOS.getId())));
  }

  /**
   * Issues the MAPRED_CREATE_HISTORY_DIR purpose on the named service. Whether that service's
   * handler supports it decides success.
   */
  @Override
  @TxCommit
  public ApiCommand issueYarnCreateJobHistoryDirCommand(String clusterName,
      String serviceName) {
    return issueServiceCommand(clusterName, serviceName,
        CommandPurpose.MAPRED_CREATE_HISTORY_DIR, null,
        Collections.<String>emptyList());
  }

  /**
   * Issues the YARN_CREATE_CONTAINER_USAGE_INPUT_DIR purpose on all roles of the named service.
   */
  @Override
  @TxCommit
  public ApiCommand issueYarnCmContainerUsageInputDirCommand(String clusterName,
      String serviceName) {
    return issueServiceCommand(clusterName, serviceName,
        CommandPurpose.YARN_CREATE_CONTAINER_USAGE_INPUT_DIR, null,
        Collections.<String>emptyList());
  }

  /**
   * Issues the YARN_CREATE_CONTAINER_LOG_DIR purpose on all roles of the named service.
   */
  @Override
  @TxCommit
  public ApiCommand issueYarnNodeManagerRemoteAppLogDirCommand(String clusterName,
      String serviceName) {
    return issueServiceCommand(clusterName, serviceName,
        CommandPurpose.YARN_CREATE_CONTAINER_LOG_DIR, null,
        Collections.<String>emptyList());
  }

  /**
   * Packs the license key, the phone-home setting and the request's ticket, comments and
   * application ids into the fixed "YarnApplicationDiagnosticsCollection" service command.
   */
  @Override
  @TxCommit
  public ApiCommand issueYarnAppsLogsCollectionCommand(String clusterName,
      String serviceName, ApiYarnApplicationDiagnosticsCollectionArgs apiArgs)  {
    DbService service = findService(clusterName, serviceName);

    String licenseKey = LicenseData.getLicense().getUUID().toString();
    // The configuration value is unboxed into a primitive boolean here.
    boolean phoneHome = ScmHandler
        .getScmConfigValue(ScmParams.PHONE_HOME, cmfEM.getScmConfigProvider());
    YarnApplicationDiagnosticsCollectionCommand.YarnApplicationDiagnosticsCollectionCommandArgs args =
        new YarnApplicationDiagnosticsCollectionCommand.YarnApplicationDiagnosticsCollectionCommandArgs();
    args.setLicenseKey(licenseKey);
    args.setTicketNumber(apiArgs.getTicketNumber());
    args.setComments(apiArgs.getComments());
    args.setPhoneHome(phoneHome);
    args.setApplicationIds(apiArgs.getApplicationIds());

    DbCommand command = operationsManager.executeServiceCmd(cmfEM,
        service, "YarnApplicationDiagnosticsCollection", args);
    return modelFactory.newCommand(command, DataView.FULL);
  }

  /**
   * Turns automatic failover off for one HA nameservice. Both its active and standby NameNodes get
   * the auto-failover setting "false". Failover controller names are passed only for the
   * controllers the nameservice has.
   */
  @Override
  @TxCommit
  public ApiCommand issueHdfsDisableAutoFailoverCommand(String clusterName,
                                                        String serviceName, String nameservice) {
    DbService svc = findHdfsService(clusterName, serviceName);
    NameserviceInfo ns = ServiceManagerDaoImpl
        .findNameservice(serviceHandlerRegistry, svc, nameservice);
    // Only a nameservice with HA enabled can have automatic failover turned off. Any other is
    // rejected with IllegalArgumentException.
    if (!ns.isHAEnabled()) {
      final String msg = "Nameservice '%s' in service '%s' is not highly available.";
      throw new IllegalArgumentException(String.format(msg, nameservice, serviceName));
    }

    final String NN_AUTO_FAILOVER_CFG = HdfsParams.AUTOFAILOVER_ENABLED.getTemplateName();
    AutoFailoverCommandArguments args = new AutoFailoverCommandArguments();

    args.setAnnName(ns.getAnn().getName());
    args.setAnnConfigs(ImmutableMap.of(NN_AUTO_FAILOVER_CFG, String.valueOf(false)));
    if (ns.getAnnfc() != null) {
      args.setAnnFCName(ns.getAnnfc().getName());
    }
    args.setSbnName(ns.getSbn().getName());
    args.setSbnConfigs(ImmutableMap.of(NN_AUTO_FAILOVER_CFG, String.valueOf(false)));
    if (ns.getSbnfc() != null) {
      args.setSbnFCName(ns.getSbnfc().getName());
    }

    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, svc,
        "DisableAutoFailover", args);

    return modelFactory.newCommand(cmd, DataView.FULL);
  }

  /**
   * Converts an HA nameservice back to a NameNode plus SecondaryNameNode. The active is looked up,
   * its HA partner becomes the standby to remove, and the requested SecondaryNameNode is checked.
   * Nameservice settings for both are computed and passed to the fixed "DisableHA" command with
   * the caller's flags.
   */
  @Override
  @TxCommit
  public ApiCommand issueHdfsDisableHaCommand(String clusterName,
      String serviceName, ApiHdfsDisableHaArguments args) {
    DbService svc = findHdfsService(clusterName, serviceName);
    final String NN_NS_CFG = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName();
    final String SNN_NS_CFG = HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE.getTemplateName();

    // Find the Active NameNode.
    DbRole ann = findRole(svc, args.getActiveName(),
      HdfsServiceHandler.RoleNames.NAMENODE.toString());
    // The cast holds because findRole has just confirmed the role is of NAMENODE type.
    NameNodeRoleHandler nnRH =
        (NameNodeRoleHandler) serviceHandlerRegistry.getRoleHandler(ann);
    DbRole sbn = nnRH.getHAPartner(ann);
    if (sbn == null) {
      throw new IllegalArgumentException(
          String.format("NameNode '%s' doesn't have an HA partner.",
            args.getActiveName()));
    }

    // Find the user-provided secondary NameNode.
    DbRole snn = findRole(svc, args.getSecondaryName(),
      HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.toString());

    // Verify that the secondary NameNode is not part of another nameservice.
    String annNs = ann.getConfigValue(NN_NS_CFG);
    String snnNs = snn.getConfigValue(SNN_NS_CFG);

    // A SecondaryNameNode with no nameservice, or with the active's own, is accepted. One bound to
    // another nameservice is rejected.
    if (snnNs != null && !snnNs.equals(annNs)) {
      throw new IllegalArgumentException(String.format(
          "SecondaryNameNode '%s' already part of a nameservice.",
          args.getSecondaryName()));
    }

    // Make sure the ANN is running.
    if (ann.getConfiguredStatusEnum() != RoleState.RUNNING) {
      final String fmt = "NameNode '%s' must be running before disable HA can proceed.";
      throw new IllegalArgumentException(String.format(
        "NameNode '%s' must be running before disable HA can proceed.",
        args.getActiveName()));
    }

    // Remove the nameservice configuration if this is the only nameservice.
    DfsConnector dfsConnector =
        serviceHandlerRegistry.createServiceConnector(DfsConnector.TYPE, svc);
    // With exactly one nameservice, the nameservice setting is cleared to an empty string on both
    // roles. With {ns1, ns2}, both keep the active's nameservice, such as ns1.
    Set<?> nsList = dfsConnector.getNameservices();
    String ns = nsList.size() == 1 ? "" : annNs;
    Map<String, String> annConfig = ImmutableMap.of(NN_NS_CFG, ns);
    Map<String, String> snnConfig = ImmutableMap.of(SNN_NS_CFG, ns);

    // Disable HA command.
    QuorumJournalArguments cmdArgs = new QuorumJournalArguments();
    cmdArgs.setAnnName(args.getActiveName());
    cmdArgs.setAnnConfigs(annConfig);
    cmdArgs.setSbnName(sbn.getName());
    cmdArgs.setSnnName(args.getSecondaryName());
    // The SecondaryNameNode's own host id goes through findHost, so a host that no longer exists
    // fails the request.
    cmdArgs.setSnnHostId(findHost(snn.getHost().getHostId()).getHostId());
    cmdArgs.setSnnConfigs(snnConfig);
    cmdArgs.setStartDependentServices(args.getStartDependentServices());
    cmdArgs.setDeployClientConfigs(args.getDeployClientConfigs());
    cmdArgs.setDisableQuorumJournal(args.isDisableQuorumStorage());

    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, svc,
        "DisableHA", cmdArgs);
    return modelFactory.newCommand(cmd, DataView.FULL);
  }

  /**
   * Turns on automatic failover for an HA nameservice and sets the service's ZooKeeper dependency.
   * An already configured ZooKeeper wins, and the request may only repeat it. Otherwise the
   * request must name a cluster and service to use.
   */
  @Override
  @TxCommit
  public ApiCommand issueHdfsEnableAutoFailoverCommand(String clusterName,
      String serviceName, ApiHdfsFailoverArguments args) {
    DbService service = findHdfsService(clusterName, serviceName);

    NameserviceInfo nameservice = ServiceManagerDaoImpl
        .findNameservice(serviceHandlerRegistry, service, args.getNameservice());

    // Only an HA-configured nameservice can get automatic failover. Any other is rejected with
    // IllegalArgumentException.
    if (!nameservice.isHAEnabled()) {
      final String msg = "Nameservice '%s' in service '%s' is not configured for HA.";
      throw new IllegalArgumentException(String.format(msg, args.getNameservice(), serviceName));
    }

    final String NN_AUTO_FAILOVER_CFG = HdfsParams.AUTOFAILOVER_ENABLED.getTemplateName();
    final String ZK_CFG = HdfsParams.ZOOKEEPER.getTemplateName();
    DbConfig zkConfig = service.getServiceConfig(ZK_CFG);
    // A ZooKeeper config that is missing, or whose value coerces to null, counts as "no existing
    // dependency".
    String zkName = zkConfig != null ? zkConfig.getValueCoercingNull() : null;
    DbService zkService;
    if (zkName != null) {
      // use the existing configured ZooKeeper service
      zkService = cmfEM.findServiceByName(zkName);
      if (zkService == null) {
        throw new NoSuchElementException(
            String.format("Unable to find ZooKeeper service '%s'", zkName));
      }
      if (args.getZooKeeperService() != null) {
        // if user is also provided zooKeeperService, then verify that it is same as the existing dependency.
        if (!Objects.equal(args.getZooKeeperService().getClusterName(), zkService.getCluster().getName()) ||
            !Objects.equal(args.getZooKeeperService().getServiceName(), zkService.getName())) {
          final String fmt = "Existing dependency on ZooKeper service '%s' cannot be " +
              "changed for service '%s' as part of enabling auto failover.";
          throw new IllegalArgumentException(String.format(fmt, zkName, service.getName()));
        }
      }
    } else {
      // configure the specified ZooKeeper service
      Preconditions.checkArgument(args.getZooKeeperService() != null &&
          args.getZooKeeperService().getClusterName() != null &&
          args.getZooKeeperService().getServiceName() != null,
          "Missing ZooKeeper information.");
      zkService = findService(args.getZooKeeperService().getClusterName(),
          args.getZooKeeperService().getServiceName());
    }

    AutoFailoverCommandArguments cmdArgs = new AutoFailoverCommandArguments();
    // Both NameNodes get the auto-failover setting "true", and their hosts are rechecked with
    // findHost. Failover controller names come from the request.
    cmdArgs.setAnnName(nameservice.getAnn().getName());
    cmdArgs.setAnnFCName(args.getActiveFCName());
    cmdArgs.setAnnConfigs(ImmutableMap.of(NN_AUTO_FAILOVER_CFG, String.valueOf(true)));
    cmdArgs.setAnnHostId(findHost(nameservice.getAnn().getHost().getHostId()).getHostId());
    cmdArgs.setSbnName(nameservice.getSbn().getName());
    cmdArgs.setSbnFCName(args.getStandByFCName());
    cmdArgs.setSbnConfigs(ImmutableMap.of(NN_AUTO_FAILOVER_CFG, String.valueOf(true)));
    cmdArgs.setSbnHostId(findHost(nameservice.getSbn().getHost().getHostId()).getHostId());
    cmdArgs.setServiceConfigs(ImmutableMap.of(ZK_CFG, zkService.getName()));

    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, service,
        "EnableAutoFailover", cmdArgs);

    return modelFactory.newCommand(cmd, DataView.FULL);
  }

  /**
   * Enables quorum-journal HDFS HA on an existing active and standby NameNode pair. The
   * SecondaryNameNode to convert is found, both NameNodes are given the requested nameservice and
   * a quorum journal name, and the JournalNode count is checked before the fixed "EnableHA"
   * command is queued.
   */
  @Override
  @TxCommit
  public ApiCommand issueHdfsEnableHaCommand(String clusterName,
      String serviceName, ApiHdfsHaArguments args) {
    DbService svc = findHdfsService(clusterName, serviceName);

    // A request without quorum storage is rejected outright.
    if (!args.isEnableQuorumStorage()) {
      throw new IllegalArgumentException("NFS based HDFS HA is not supported " +
          "as of CM 5.0. Quorum-based HDFS HA is supported and " +
          "recommended instead");
    }
    final String NN_TYPE =
        HdfsServiceHandler.RoleNames.NAMENODE.toString();
    final String NS_CFG = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName();
    final String SH_EDITS_CFG = HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.getTemplateName();

    // Find the active and standby existing NNs.
    DbRole active = findRole(svc, args.getActiveName(), NN_TYPE);
    // Both names must be NAMENODE roles of this service, each checked by findRole.
    DbRole standBy = findRole(svc, args.getStandByName(), NN_TYPE);

    // Find the secondary NN that we're converting: the one belonging to the
    // active NN's nameservice if it has one, otherwise the only secondary.
    HdfsConnector connector = serviceHandlerRegistry
        .createServiceConnector(HdfsConnector.TYPE, svc);
    String annNs = active.getConfigValue(NS_CFG);
    DbRole snn = null;
    if (annNs != null) {
      snn = connector.getSecondaryNameNode(annNs);
    } else {
      Set<DbRole> snns = connector.getSecondaryNameNodes();
      // Without a nameservice on the active, a SecondaryNameNode is used only if exactly one
      // exists. Zero or several leave snnName null.
      snn = snns.size() == 1 ? Iterables.getOnlyElement(snns) : null;
    }
    String snnName = snn != null ? snn.getName() : null;

    // Enable HA command.
    QuorumJournalArguments cmdArgs = new QuorumJournalArguments();
    cmdArgs.setAnnName(active.getName());
    cmdArgs.setAnnHostId(findHost(active.getHost().getHostId()).getHostId());
    // The nameservice settings go into mutable maps, because the journal name is added to the same
    // maps further down.
    Map<String, String> activeConfig = Maps.newHashMap();
    activeConfig.put(NS_CFG, args.getNameservice());
    cmdArgs.setAnnConfigs(activeConfig);
    cmdArgs.setSbnName(standBy.getName());
    cmdArgs.setSbnHostId(findHost(standBy.getHost().getHostId()).getHostId());
    Map<String, String> standByConfig = Maps.newHashMap();
    standByConfig.put(NS_CFG, args.getNameservice());
    cmdArgs.setSbnConfigs(standByConfig);
    cmdArgs.setSnnName(snnName);
    cmdArgs.setStartDependentServices(args.getStartDependentServices());
    cmdArgs.setDeployClientConfigs(args.getDeployClientConfigs());
    cmdArgs.setEnableQuorumJournal(args.isEnableQuorumStorage());

    if (args.isEnableQuorumStorage()) {
      // Verify number of journal nodes and set up config entries.
      Set<DbRole> jns = connector.getJournalNodes();
      // A JournalNode count of 3, 5 or 7 passes. 1, 2 or 4 fail, since the count must be at least
      // three and odd.
      if (jns.size() < 3 || (jns.size() % 2 == 0)) {
        throw new IllegalArgumentException(
            "There must be a minimum of three and odd number of JournalNodes.");
      }
      // The same journal name is written into both NameNodes' settings.
      String qjName = HaFedWizardUtils.getQjName(active, args.getNameservice());
      activeConfig.put(HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.getTemplateName(), qjName);
      standByConfig.put(HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.getTemplateName(), qjName);
      // Sets the service-wide fencing method to "shell(true)", a fixed string.
      cmdArgs.setServiceConfigs(
          ImmutableMap.of(HdfsParams.DFS_HA_FENCING_METHODS.getTemplateName(), "shell(true)"));
    } else {
      activeConfig.put(SH_EDITS_CFG, args.getActiveSharedEditsPath());
      standByConfig.put(SH_EDITS_CFG, args.getStandBySharedEditsPath());
      cmdArgs.setServiceConfigs(
          ImmutableMap.of(
              HdfsParams.DFS_HA_FENCING_METHODS.getTemplateName(),
              "shell(./cloudera_manager_agent_fencer.py)"));
    }
    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, svc,
        "EnableHA", cmdArgs);
    return modelFactory.newCommand(cmd, DataView.FULL);
  }

  /**
   * Name-based twin of the purpose overload. The command name must be known to the cluster
   * handler, otherwise IllegalArgumentException names the cluster.
   */
  @Override
  @TxCommit
  public ApiCommand issueClusterCommand(String clusterName, String commandName,
      CmdArgs args) {
    // Get the cluster and cluster handler using the cluster's name.
    DbCluster cluster = findCluster(clusterName);
    ClusterHandler clh = serviceHandlerRegistry.get(cluster);

    // Find the command that matches the given name.
    ClusterCommandHandler<?> handler = clh.getClusterCommand(commandName);
    if (handler == null) {
      throw new IllegalArgumentException("Command not valid for " +
          clusterName);
    }

    DbCommand dbCommand = operationsManager.executeClusterCmd(cmfEM, cluster,
        handler.getName(), args);
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  /**
   * Runs the global "First Run" command for a single service, named by its bare service name.
   */
  @Override
  @TxCommit
  public ApiCommand issueServiceFirstRunCommand(String serviceName) {
    return issueGlobalCommand("First Run", BasicCmdArgs.of(Lists.newArrayList(serviceName)));
  }

  /**
   * Builds the "First Run" service list for a whole cluster. Services are sorted by dependency
   * order, and only those whose handler supports init are kept, so that order reaches the global
   * command intact.
   */
  @Override
  @TxCommit
  public ApiCommand issueFirstRunCommand(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    List<String> serviceNames = Lists.newArrayList();
    List<DbService> orderedServices = DependencyUtils.getDependencyOrderedServices(
      cmfEM.findServicesInCluster(cluster),
      serviceHandlerRegistry,
      cmfEM);
    for (DbService service : orderedServices) {
      if (serviceHandlerRegistry.get(service).supportsInit()) {
        serviceNames.add(service.getName());
      }
    }
    return issueGlobalCommand("First Run", BasicCmdArgs.of(serviceNames));
  }

  /**
   * The host id names the source host, and the destination host id travels inside the arguments of
   * the "MigrateRoles" host command.
   */
  @Override
  @TxCommit
  public ApiCommand issueMigrateRolesCommand(String hostId, ApiMigrateRolesArguments args) {
    MigrateRolesCmdArgs cmdArgs = MigrateRolesCmdArgs.of(
        args.getRoleNamesToMigrate(),
        args.getDestinationHostId(),
        args.getClearStaleRoleData());
    return issueHostCommand(hostId, "MigrateRoles", cmdArgs);
  }

  /**
   * Always throws ApiUnsupportedMethodException, whatever the arguments.
   */
  @Override
  @TxCommit
  public ApiCommand issueEnableLlamaRmCommand(String clusterName, String serviceName,
      ApiEnableLlamaRmArguments args) {
    throw new ApiUnsupportedMethodException();
  }

  /**
   * Always throws ApiUnsupportedMethodException, whatever the arguments.
   */
  @Override
  @TxCommit
  public ApiCommand issueEnableLlamaHaCommand(String clusterName, String serviceName,
      ApiEnableLlamaHaArguments args) {
    throw new ApiUnsupportedMethodException();
  }

  /**
   * Always throws ApiUnsupportedMethodException, whatever the arguments.
   */
  @Override
  @TxCommit
  public ApiCommand issueDisableLlamaHaCommand(String clusterName, String serviceName,
      ApiDisableLlamaHaArguments args) {
    throw new ApiUnsupportedMethodException();
  }

  /**
   * Returns the ZooKeeper service id to be used for Auto Failover. It also
   * validates that an existing ZooKeeper dependency, if any, is the same as
   * the one looked up from the provided zkServiceName.
   */
  @VisibleForTesting
  Long getZkIdForAutoFailover(String clusterName,
      String zkServiceName,
      String dependentName,
      DbService dependent,
      ServiceTypeParamSpec zkDependencyPS,
      boolean isZkRequired) {
    // First find the existing ZooKeeper dependency.
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(dependent);
    DbService dependentZk =
        DependencyUtils.getDependencyService(dependent,
            sh,
            serviceHandlerRegistry,
            zkDependencyPS,
            cmfEM);
    // Looks up the ZooKeeper service by name.
    DbService zkService = null;
    // An empty or null zkServiceName means "no explicit choice". Only a non-empty name is looked
    // up, in the same cluster.
    if (StringUtils.isNotEmpty(zkServiceName)) {
      try {
        zkService = findService(clusterName, zkServiceName);
      } catch (NoSuchElementException e) {
        // A missing service is reported as IllegalArgumentException, so it reads as bad input
        // rather than a missing resource.
        throw new IllegalArgumentException("Unable to find ZooKeeper service "
            + zkServiceName);
      }
    }

    // Validation
    if (dependentZk != null && zkService != null &&
        !Objects.equal(dependentZk, zkService)) {
      // Example: a dependent already using zk1 fails here when called with zk2. Called with zk1,
      // or with no name, it returns zk1's id.
      final String fmt = "The zkServiceName argument '%s' doesn't match " +
          "existing ZooKeeper dependency service '%s' of %s service '%s'. " +
          "As there already exists a ZooKeeper dependency omit 'zkServiceName' " +
          "parameter to use existing dependency ZooKeeper for AutoFailover.";
      String dependentType = Humanize.humanizeServiceType(dependent.getServiceType());
      throw new IllegalArgumentException(String.format(fmt,
          zkServiceName, dependentZk.getName(), dependentType, dependentName));
    }

    // With no existing dependency and no name given, a required ZooKeeper is an error. When
    // ZooKeeper is not required, the method falls through and returns null.
    if (dependentZk == null && zkService == null && isZkRequired) {
      String dependentType = Humanize.humanizeServiceType(dependent.getServiceType());
      throw new IllegalArgumentException(String.format("'%s' %s service has no dependency on " +
          "ZooKeeper service. Specify a ZooKeeper service to use for Auto Failover.",
          dependentName, dependentType));
    }

    // Order of choice: an existing dependency first, then the named service, else null.
    if (dependentZk != null) {
      // Existing ZooKeeper exists.
      return dependentZk.getId();
    } else if (zkService != null) {
      return zkService.getId();
    } else {
      // Dependent doesn't have any ZooKeeper and user did not choose one either.
      return null;
    }
  }

   /**
    * Rolling upgrade reuses the ROLLING_RESTART cluster purpose. It always restarts all roles,
    * limited to those not yet upgraded, and records the version range from the request. Batch
    * size, sleep and failure threshold are copied only when given.
    */
   @Override
   @TxCommit
   public ApiCommand issueRollingUpgradeCommand(String clusterName,
      ApiRollingUpgradeServicesArgs args) {
     RollingRestartClusterCmdArgs cmdArgs = new RollingRestartClusterCmdArgs();
     DbCluster cluster = findCluster(clusterName);
    if (args.getSlaveBatchSize() != null) {
      cmdArgs.setSlaveBatchSize(args.getSlaveBatchSize());
    }
    if (args.getSleepSeconds() != null) {
       cmdArgs.setSleepSeconds(args.getSleepSeconds());
    }
    if (args.getSlaveFailCountThreshold() != null) {
      cmdArgs.setSlaveFailCountThreshold(args.getSlaveFailCountThreshold());
    }
    cmdArgs.setUnUpgradedOnly(true);
    cmdArgs.setRolesToInclude(RollingRestartClusterCmdArgs.RolesToInclude.ALL_ROLES);

    // Both version strings are parsed as releases of the same fixed product name.
    Release upgradeFrom = Release.parse("CDH", args.getUpgradeFromCdhVersion());
    Release targetRelease = Release.parse("CDH", args.getUpgradeToCdhVersion());

    // The target release must equal the cluster's recorded version, so that version must already
    // be the target before this is called. A mismatch gives IllegalArgumentException with a
    // localized message showing both versions.
    Preconditions.checkArgument(cluster.getCdhVersion().equals(targetRelease),
            I18n.t("message.rollingUpgradeServicesArgs.validate.targetReleaseMismatch",
            targetRelease.toString(),
            cluster.getCdhVersion().toString()));

    cmdArgs.setUpgradeRange(UpgradeRange.of(upgradeFrom, targetRelease));
    if (args.getUpgradeServiceNames() != null) {
      // Named services are resolved to ids within the cluster. With no names, the target list
      // stays as the arguments built it.
      for (String serviceName : args.getUpgradeServiceNames()) {
        cmdArgs.getTargetServices().add(findService(clusterName, serviceName).getId());
      }
    }

    String invalidReason = cmdArgs.validate();
    Preconditions.checkArgument(invalidReason == null, invalidReason);
    return issueClusterCommand(clusterName, CommandPurpose.ROLLING_RESTART, cmdArgs);
   }

  /**
   * Enables Sentry HA with a mandatory ZooKeeper. An optional rolling-restart setting is converted
   * to the internal simple form. When it is present, all three of its numbers must be set, because
   * each is unboxed with intValue.
   */
  @Override
  @TxCommit
  public ApiCommand issueEnableSentryHaCommand(String clusterName,
      String serviceName, ApiEnableSentryHaArgs args) {
    DbService sentry = findService(clusterName, serviceName);

    Long zkServiceId = getZkIdForAutoFailover(clusterName, args.getZkServiceName(),
        serviceName, sentry, SentryParams.ZOOKEEPER,
        true /* isZkRequired */);
    EnableSentryHaCmdArgs cmdArgs = new EnableSentryHaCmdArgs(
        args.getNewSentryHostId(), args.getNewSentryRoleName(),
        zkServiceId);

    SimpleRollingRestartClusterCmdArgs rrcArgs = null;
    if (args.getRrcArgs() != null) {
      ApiSimpleRollingRestartClusterArgs apiRrcArgs = args.getRrcArgs();
      rrcArgs = new SimpleRollingRestartClusterCmdArgs(
          apiRrcArgs.getSlaveBatchSize().intValue(),
          apiRrcArgs.getSlaveFailCountThreshold().intValue(),
          apiRrcArgs.getSleepSeconds().intValue());
    }
    cmdArgs.rrcArgs = rrcArgs;

    String cmdName = findServiceCommand(CommandPurpose.SENTRY_ENABLE_HA, sentry);
    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, sentry, cmdName, cmdArgs);

    return modelFactory.newCommand(cmd, DataView.SUMMARY);
  }

  @Override
  @TxCommit
  public ApiCommand issueDisableSentryHaCommand(String clusterName, String serviceName,
      ApiDisableSentryHaArgs args) {
    // The active server must be a SENTRY_SERVER role; the enum's name() is the expected type
    // string. Only the role's id is passed to the SENTRY_DISABLE_HA command.
    DbService sentry = findService(clusterName, serviceName);
    String serverRoleType = SentryServiceHandler.RoleNames.SENTRY_SERVER.name();
    DbRole role = findRole(sentry, args.getActiveName(), serverRoleType);

    DisableSentryHaCmdArgs cmdArgs = new DisableSentryHaCmdArgs(role.getId());
    String cmdName = findServiceCommand(CommandPurpose.SENTRY_DISABLE_HA, sentry);
    DbCommand cmd = operationsManager.executeServiceCmd(cmfEM, sentry, cmdName, cmdArgs);

    return modelFactory.newCommand(cmd, DataView.SUMMARY);
  }

  /**
   * The role is found by name only, with no role-type check. Whether the role supports diagnostics
   * is decided by findRoleCommand, which throws if the IMPALA_ROLE_DIAGNOSTICS purpose is missing.
   */
  @Override
  @TxCommit
  public ApiCommand issueImpalaRoleDiagnosticsCommand(String clusterName,
      String serviceName, String roleName, ApiImpalaRoleDiagnosticsArgs args) {
    DbService service = findService(clusterName, serviceName);
    DbRole role = service.getRoleWithName(roleName);
    if (role == null) {
      throw new NoSuchElementException(String.format("Role '%s' not found in service '%s'.",
          roleName, serviceName));
    }
    String command = findRoleCommand(CommandPurpose.IMPALA_ROLE_DIAGNOSTICS, role);
    ImpalaRoleDiagArgs impalaArgs = new ImpalaRoleDiagArgs(args);
    DbCommand cmd = operationsManager.executeRoleCommand(cmfEM, role, command, impalaArgs);
    return modelFactory.newCommand(cmd, DataView.SUMMARY);
  }

  /**
   * For a finished command, returns a one-entry map from its result file name to the stored path.
   * An unfinished command gives null, and an unknown id makes findCommand throw
   * NoSuchElementException.
   */
  @Override
  @TxReadOnly
  public Map<String, String> getResult(Long id) {
    DbCommand cmd = findCommand(id);
    if (cmd == null) {
      return null;
    }
    // Any state other than FINISHED yields null, so callers cannot tell a running command from one
    // with no result.
    if (cmd.getStateEnum() != Enums.CommandState.FINISHED) {
      return null;
    }
    return ImmutableMap.of(cmd.getResultDataFilename(), cmd.getResultDataPath());
  }
}
