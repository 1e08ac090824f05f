/*
 * Plans the move of an HDFS NameNode, JournalNode and/or failover controller from one host to
 * another in the same cluster. validateMigration only collects user-facing error messages: cluster
 * match, source host health, non-federated HA with a quorum journal, ZooKeeper, Hue WebHDFS, and
 * NN and ZKFC moving together. getMigrationSteps returns an ordered list of command steps to run
 * later: check target dirs, stop dependents, make the surviving NameNode active, save its
 * namespace and stop HDFS, create the new roles and delete the old ones, restart the journal
 * quorum and both NameNodes, restart dependents and redeploy client configuration. Roles created
 * during the command have no DbRole when the steps are built, so later steps reach them through
 * the NN_KEY, JN_KEY and ZKFC_KEY placeholders.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.SingleMasterHighlyAvailableRole;
import com.wellerix.cmf.service.AbstractRoleMigrationHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.HostValidateWritableEmptyDirsCmdWork;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.HdfsWebInterfaceRoleValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.cmf.StatusProvider;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports migration of NameNode, JournalNode, and FailoverController roles.
 * <p/>
 * If the zkfc is being migrated, the NN must be migrated too. This keeps the
 * NN and zkfc together on either the source host or the target host.
 */
public class NameNodeMigrationHandler extends AbstractRoleMigrationHandler {
  /**
   * Role type strings for the three roles this handler accepts; they are compared against
   * DbRole.getRoleType() to sort the requested roles.
   */
  private static final String NN_RT =
      HdfsServiceHandler.RoleNames.NAMENODE.name();
  private static final String JN_RT =
      HdfsServiceHandler.RoleNames.JOURNALNODE.name();
  private static final String ZKFC_RT =
      HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name();

  /**
   * Placeholder given to CreateRoleCmdWork for the new NameNode; later config, bootstrap, start
   * and wait steps pass this key in place of a DbRole.
   */
  @VisibleForTesting
  static final String NN_KEY = "__MIGRATE_NN__";
  /**
   * Placeholder for the new JournalNode; activateQuorumJournal starts the new JN through this key.
   */
  @VisibleForTesting
  static final String JN_KEY = "__MIGRATE_JN__";
  /**
   * Placeholder for the new failover controller, used to reinitialize the znode and to start the
   * new ZKFC.
   */
  @VisibleForTesting
  static final String ZKFC_KEY = "__MIGRATE_ZKFC__";

  /**
   * Middle segment of every message key built by I18nKeys.getKey.
   */
  private static final String MSG_KEY_INFIX = "host.migrateNameNode";

  /**
   * Shared validator run against each Hue service that depends on the HDFS service when a NameNode
   * is moving.
   */
  private static final HdfsWebInterfaceRoleValidator HUE_WEBHDFS_VALIDATOR =
      HueServiceHandler.makeHueWebHdfsValidator();

  /**
   * Maps a role to its type string so the requested roles can be reduced to a set of types.
   */
  private static final Function<DbRole, String> TO_ROLE_TYPE =
      new Function<DbRole, String>() {
        @Override
        public String apply(DbRole input) {
          return input.getRoleType();
        }
      };

  private static final Logger LOG = LoggerFactory.getLogger(
      NameNodeMigrationHandler.class);

  /**
   * Message keys for validation errors and for step descriptions; the constructor argument is the
   * number of arguments each message expects.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    // validation errors
    SOURCE_AND_TARGET_HOSTS_IN_DIFFERENT_CLUSTERS (2),
    /**
     * Takes the source host's display name as its one argument.
     */
    SOURCE_HOST_UNHEALTHY_AND_COMMISSIONED (1),
    FEDERATION_NOT_SUPPORTED (0),
    HA_NOT_ENABLED (0),
    QJ_REQUIRED (0),
    /**
     * Two arguments: the humanized type that is moving and the humanized type that must move with
     * it; used in both directions.
     */
    ROLES_MUST_MIGRATE_TOGETHER (2),
    UNABLE_TO_VERIFY_ZK_DEPENDENCY (0),
    ZK_REQUIRED (0),
    /**
     * Two arguments: the Hue service's display name and the validation message.
     */
    SERVICE_VALIDATION_ISSUE (2),
    
    // execution keys
    STOP_DEPENDENTS (1),
    START_ANN (1),
    START_SBNN (1),
    START_ZKFC (1),
    WAIT_NN_START (1),
    /**
     * Two arguments: the host of the NameNode being made active, then the host it takes over from.
     */
    FAILOVER (2),
    STOP_HDFS_ROLES (1),
    ENTER_SAFEMODE (1),
    SAVE_NAMESPACE (1),
    ADD_ROLES (1),
    WAIT_FOR_GENERATE_CREDENTIALS (0),
    REVISION_MESSAGE (2),
    COPY_CONFIG (0),
    VALIDATE_NN_DATA_DIRS (1),
    VALIDATE_JN_EDITS_DIR (1),
    DELETE_ROLES (1),
    REINITIALIZE_ZNODE (0),
    CLEAR_STALE_QUORUM_DATA (0),
    START_JNS (0),
    START_JN_QUORUM (1),
    INITIALIZE_SHARED_EDITS (0),
    CLEAR_STALE_SBNN_DATA_DIRS (1),
    BOOTSTRAP_SBNN (1),
    START_HDFS_ROLES (1),
    START_DEPENDENTS (1),
    DEPLOY_CLIENT_CONFIG (1);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    /**
     * Builds the bundle key from the infix and the lowercased constant name, e.g. START_ANN gives
     * "message.command.host.migrateNameNode.start_ann".
     */
    @Override
    public String getKey() {
      return String.format("message.command.%s.%s", MSG_KEY_INFIX,
          this.name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Used only by getActiveNn to build the StatusProvider that asks a running NameNode for its HA
   * state.
   */
  private final MgmtServiceLocator mgmtServiceLocator;

  public NameNodeMigrationHandler(ServiceDataProvider sdp) {
    // Registers the handler for the HDFS service and the three role types above.
    super(sdp, "HDFS",
        ImmutableSet.of(NN_RT, JN_RT, ZKFC_RT));
    this.mgmtServiceLocator =
        new MgmtServiceLocator(sdp.getEntityManagerFactory(),
            sdp.getServiceHandlerRegistry());
  }

  /**
   * Errors are accumulated so that every problem is reported at once; only an empty role
   * collection throws instead of producing a message.
   */
  @Override
  public List<MessageWithArgs> validateMigration(CmfEntityManager em,
      Collection<DbRole> roles, DbHost sourceHost, DbHost targetHost,
      boolean clearStaleRoleData) {
    List<MessageWithArgs> errors = Lists.newArrayList();
    if (!sourceHost.getCluster().equals(targetHost.getCluster())) {
      errors.add(MessageWithArgs.of(
          I18nKeys.SOURCE_AND_TARGET_HOSTS_IN_DIFFERENT_CLUSTERS,
          sourceHost.getDisplayName(), targetHost.getDisplayName()));
    }
    HostHandler hh = sdp.getServiceHandlerRegistry().getHostHandler();
    // An unhealthy source host is accepted only if it is decommissioned.
    if (!hh.isHostHealthy(sourceHost) && sourceHost.isCommissioned()) {
      errors.add(MessageWithArgs.of(
          I18nKeys.SOURCE_HOST_UNHEALTHY_AND_COMMISSIONED,
          sourceHost.getDisplayName()));
    }
    Preconditions.checkArgument(!roles.isEmpty());
    // All roles are taken to belong to the same service; the first one supplies the HDFS service.
    DbService hdfs = Iterables.get(roles, 0).getService();
    HdfsServiceHandler sh = (HdfsServiceHandler) sdp.getServiceHandlerRegistry()
        .get(hdfs);
    Set<String> roleTypes = Sets.newHashSet(
        Collections2.transform(roles, TO_ROLE_TYPE));
    // Stays false unless the service is HA and not federated, so the ZooKeeper checks below run
    // only in that case.
    boolean autoFailoverEnabled = false;
    if (sh.isFederation(hdfs)) {
      errors.add(MessageWithArgs.of(I18nKeys.FEDERATION_NOT_SUPPORTED));
    } else if (!sh.isHA(hdfs)) {
      errors.add(MessageWithArgs.of(I18nKeys.HA_NOT_ENABLED));
    } else {
      if (!sh.isQuorumJournalEnabled(hdfs)) {
        errors.add(MessageWithArgs.of(I18nKeys.QJ_REQUIRED));
      }
      if (roleTypes.contains(NN_RT)) {
        // The Hue WebHDFS check matters only when a NameNode moves, since only then can a
        // NameNode-dependent WebHDFS setting change.
        errors.addAll(validateHueWebHdfs(em, hdfs));
      }
      // With HA and no federation there should be exactly one nameservice; getOnlyElement throws
      // if there is not.
      String ns = Iterables.getOnlyElement(sh.getNameservices(hdfs));
      autoFailoverEnabled = sh.isAutoFailoverEnabled(hdfs, ns);
    }
    if (autoFailoverEnabled) {
      try {
        // A missing ZooKeeper dependency and one that HaUtils rejects give the same ZK_REQUIRED
        // message; a config value that cannot be parsed gives a different one.
        DbService zk = HdfsParams.ZOOKEEPER.extractFromStringMap(
            hdfs.getServiceConfigsMap(), hdfs.getServiceVersion());
        if (zk == null) {
          errors.add(MessageWithArgs.of(I18nKeys.ZK_REQUIRED));
        } else {
          try {
            HaUtils.validateZk(sdp, zk, hdfs);
          } catch (IllegalArgumentException e) {
            errors.add(MessageWithArgs.of(I18nKeys.ZK_REQUIRED));
          }
        }
      } catch (ParamParseException e) {
        errors.add(MessageWithArgs.of(I18nKeys.UNABLE_TO_VERIFY_ZK_DEPENDENCY));
      }
      // Without automatic failover a NameNode may move alone; with it, the NameNode's ZKFC has to
      // move too.
      if (roleTypes.contains(NN_RT) && !roleTypes.contains(ZKFC_RT)) {
        errors.add(MessageWithArgs.of(I18nKeys.ROLES_MUST_MIGRATE_TOGETHER,
            Humanize.humanizeRoleType(NN_RT),
            Humanize.humanizeRoleType(ZKFC_RT)));
      }
    }
    // A ZKFC can never move without its NameNode, whether or not automatic failover is on.
    if (roleTypes.contains(ZKFC_RT) && !roleTypes.contains(NN_RT)) {
      errors.add(MessageWithArgs.of(I18nKeys.ROLES_MUST_MIGRATE_TOGETHER,
          Humanize.humanizeRoleType(ZKFC_RT),
          Humanize.humanizeRoleType(NN_RT)));
    }

    return errors;
  }

  private List<MessageWithArgs> validateHueWebHdfs(
      CmfEntityManager em, DbService hdfs) {
    List<MessageWithArgs> errors = Lists.newArrayList();
    // Reports every non-passing WebHDFS validation of the Hue services that
    // depend on this HDFS service.
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<DbService> hues = DependencyUtils.getDependentServicesOfType(
        em, shr, hdfs, "HUE", false, false);
    for (DbService hue : hues) {
      Collection<Validation> validations = HUE_WEBHDFS_VALIDATOR.validate(shr,
          ValidationContext.of(hue));
      for (Validation v : validations) {
        // Any state other than CHECK is reported as an error, not only outright failures.
        if (v.getState() != Validation.ValidationState.CHECK) {
          errors.add(MessageWithArgs.of(I18nKeys.SERVICE_VALIDATION_ISSUE,
              hue.getDisplayName(), v.getMessage()));
        }
      }
    }
    return errors;
  }

  /**
   * Builds the plan only; nothing runs here. The order of the added steps is the execution order,
   * so reordering calls changes what the cluster goes through.
   */
  @Override
  public List<CmdStep> getMigrationSteps(CmfEntityManager em,
      Collection<DbRole> roles, DbHost sourceHost, DbHost targetHost,
      boolean clearStaleRoleData) {
    // At most one role of each of the three types is expected; a second role of the same type
    // would overwrite the first in the loop below.
    Preconditions.checkArgument(roles.size() > 0 && roles.size() <= 3);
    DbService hdfs = Iterables.get(roles, 0).getService();
    Preconditions.checkArgument(hdfs.getServiceType()
        .equals("HDFS"));
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    HdfsServiceHandler sh = (HdfsServiceHandler) shr.get(hdfs);
    NameNodeRoleHandler nnRh = sh.getNameNodeRoleHandler();

    DbRole nnToMigrate = null;
    DbRole jnToMigrate = null;
    DbRole zkfcToMigrate = null;
    for (DbRole role : roles) {
      if (role.getRoleType().equals(NN_RT)) {
        nnToMigrate = role;
      } else if (role.getRoleType().equals(JN_RT)) {
        jnToMigrate = role;
      } else if (role.getRoleType().equals(ZKFC_RT)) {
        zkfcToMigrate = role;
      }
    }

    DbRole ann; // active NameNode
    if (nnToMigrate != null) {
      // When a NameNode moves, its HA partner stays put and is made the active one, so the moving
      // NameNode's data can be rebuilt from it.
      ann = nnRh.getHAPartner(nnToMigrate);
    } else {
      // No NameNode is moving, so the active one is chosen from the current state of both
      // NameNodes.
      ann = pickAnn(sh, hdfs, shr.getHostHandler());
    }
    // The standby is the active NameNode's partner; when a NameNode moves, this is the role being
    // migrated.
    DbRole sbnn = nnRh.getHAPartner(ann);

    List<CmdStep> steps = Lists.newArrayList();

    // The quorum journal name is read from the active NameNode's config and is passed to the JN
    // dir checks and to clearing stale JN edits.
    String qjName = getParamValue(
        HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME,
        ann.getConfigsMap(), hdfs.getServiceVersion(), ann.getDisplayName());
    
    // We'll validate the target host's NN/JN data dirs ahead of time so that this
    // can fail fast if there are any issues. We want to make sure the target NN/JN
    // will be able to start up before stopping the services and possibly killing
    // HDFS.
    validateNewNnNameDirs(nnToMigrate, sh.getNameNodeRoleHandler(), targetHost,
            clearStaleRoleData, steps);
    // Both dir checks come first in the list, before any role is stopped.
    validateNewJnEditsDir(jnToMigrate, sh.getJournalNodeRoleHandler(),
            targetHost, qjName, clearStaleRoleData, steps);

    // Stop any services that are using HDFS.
    List<DbService> dependents = HaUtils.getRunningDependents(
            hdfs, em, shr, false);
    // HDFS itself is not one of the dependents to stop.
    dependents.remove(hdfs);
    // Adds no step when nothing depends on HDFS.
    stopDependents(hdfs, dependents, steps);
    
    // Make sure the ANN is running and active before stopping HDFS.
    makeAnnActive(sh, hdfs, nnRh, ann, sbnn, steps);

    // Stop every HDFS role except the ANN and the JNs, put the ANN into
    // safemode and save its namespace, then stop the ANN and the JNs.
    Set<DbRole> jns = sh.getJournalNodes(hdfs);
    // A live union view; it is used both to exclude the ANN and JNs from the first stop and to
    // stop them later.
    Set<DbRole> annAndJns = Sets.union(jns, ImmutableSet.of(ann));
    // Stops every HDFS role but the ANN and JNs, including the standby NameNode and the ZKFCs, so
    // the ANN is the only writer while it saves its namespace.
    stopHdfsRoles(hdfs, Sets.difference(hdfs.getRoles(), annAndJns), steps);
    // Safemode comes before saveNamespace, as HDFS requires the NameNode to be in safemode to save
    // its namespace.
    enterSafemode(ann, steps);
    saveNamespace(ann, steps);
    // The JNs stop only after the save, as the ANN still needs them while it is running.
    stopHdfsRoles(hdfs, annAndJns, steps);

    // Now we're ready to copy the configs and create the new roles with these
    // configs, as well as delete the old roles.
    cloneRoles(em, sh, hdfs, nnToMigrate, jnToMigrate, zkfcToMigrate,
        targetHost, steps);
    // Deletion follows role creation and config copying, so the source roles still exist while the
    // new roles are being set up.
    deleteRoles(nnToMigrate, jnToMigrate, zkfcToMigrate, sourceHost, steps);

    // Now HDFS is stopped and we're ready to bring it back up.

    // Re-initialize the znode if the zkfc is migrating.
    reinitZnode(zkfcToMigrate != null, steps);

    // Start the JNs, clearing stale edits and re-initializing the shared edits
    // first if a JN is migrating.
    activateQuorumJournal(ann, jns, jnToMigrate, qjName, steps);

    // If we are migrating the NN, we'll bootstrap a new SBNN on the target host
    // and start it. Otherwise we keep the existing SBNN, clear its name dirs and
    // bootstrap it again.
    activateNameservice(nnRh, ann, sbnn, nnToMigrate != null,
        zkfcToMigrate != null, targetHost, steps);

    // Now HDFS is pretty much up and we can start dependent services again.
    startHdfsRoles(hdfs, steps);
    startDependents(hdfs, dependents, steps);
    
    // Deploy CC so that clients are updated with the new config.
    deployClusterCc(hdfs.getCluster(), steps);

    return steps;
  }

  /**
   * Stops all the given dependent services in parallel.
   */
  private void stopDependents(DbService hdfs, List<DbService> dependents,
      List<CmdStep> steps) {
    // An empty list adds no step; startDependents follows the same rule, so the stop and start
    // steps always come as a pair.
    if (!dependents.isEmpty()) {
      CmdWork work = CommandHelpers.createParallelServicesStopWork(
          hdfs.getCluster(), dependents);
      steps.add(CmdStep.of(work, MessageWithArgs.of(I18nKeys.STOP_DEPENDENTS,
          hdfs.getDisplayName())));
    }
  }

  /**
   * Starts the dependent services that were stopped at the begining of the
   * command.
   */
  private void startDependents(DbService hdfs, List<DbService> dependents,
      List<CmdStep> steps) {
    if (!dependents.isEmpty()) {
      CmdWork work = CommandHelpers.createParallelServicesStartWork(
          hdfs.getCluster(), dependents);
      steps.add(CmdStep.of(work, MessageWithArgs.of(I18nKeys.START_DEPENDENTS,
          hdfs.getDisplayName())));
    }
  }

  /**
   * Adds the steps which bring the ANN up and make it active. The JNs may need
   * to be restarted as well.
   */
  private void makeAnnActive(HdfsServiceHandler sh, DbService hdfs,
      NameNodeRoleHandler rh, DbRole ann, DbRole sbnn, List<CmdStep> steps) {

    // Start the ANN's ZKFC if it isn't running.
    DbRole annZkfc = rh.getFailoverControllerOfNameNode(ann);
    // A ZKFC is started only if the active NameNode has one and it is not already configured as
    // running.
    if (annZkfc != null && annZkfc.getConfiguredStatusEnum() != RoleState.RUNNING) {
      startRole(annZkfc, I18nKeys.START_ZKFC, steps);
    }

    // If the JN quorum is down, we need to restart the JNs. For now, we are
    // using the simple definition of the quorum where its just a majority based
    // on the number of JNs configured, not the number of running JNs.
    Set<DbRole> jns = sh.getJournalNodes(hdfs);
    List<DbRole> upJns = Lists.newArrayList();
    List<DbRole> downJns = Lists.newArrayList();
    for (DbRole jn : jns) {
      // A JN counts as up only if it is configured as running and its health is GOOD; anything
      // else is counted as down.
      if (jn.getConfiguredStatusEnum() == RoleState.RUNNING
          && rh.getHealth(jn) == Enums.ScmHealth.GOOD) {
        upJns.add(jn);
      } else {
        downJns.add(jn);
      }
    }
    // Majority of configured JNs, e.g. with 3 JNs the bar is (3 + 1) / 2 = 2, so a single healthy
    // JN means the quorum is down.
    boolean jnQuorumDown = upJns.size() < ((jns.size() + 1) / 2);
    if (jnQuorumDown) {
      // Only the down JNs are started, and this step's failure is ignored so the plan can continue
      // to the ANN start.
      startHdfsRoles(hdfs, downJns, true, I18nKeys.START_JN_QUORUM, steps);
    }

    // Start the ANN if the ANN is down or if JN quorum was down. If JN quorum
    // was down, the NN may be running but might be incapable of acting as ANN.
    if (ann.getConfiguredStatusEnum() != RoleState.RUNNING
        || jnQuorumDown) {
      // The ANN is started, or started again after a quorum loss, and the plan waits for its RPC
      // before the failover.
      startRole(ann, I18nKeys.START_ANN, steps);
      waitForNnStart(ann, steps);
    }

    // Fail over from the SBNN to the ANN.
    failover(sbnn, sbnn.getHost(), ann,
        /* forceActive*/ !rh.isAutofailoverEnabled(ann), rh, steps);
  }

  /**
   * SvcCmdArgs carries the roles the service-level Stop acts on.
   */
  private void stopHdfsRoles(DbService hdfs, Collection<DbRole> roles,
      List<CmdStep> steps) {
    ExecSvcCmdWork stopWork = ExecSvcCmdWork.of(hdfs,
        "Stop",
        SvcCmdArgs.of(roles));
    steps.add(CmdStep.of(stopWork, MessageWithArgs.of(I18nKeys.STOP_HDFS_ROLES,
        hdfs.getDisplayName())));
  }

  private void startHdfsRoles(DbService hdfs, List<CmdStep> steps) {
    // Used at the end of the flow with an empty role collection and failure not ignored, unlike
    // the JN quorum restart, which tolerates failure.
    startHdfsRoles(hdfs, ImmutableList.<DbRole>of(), false,
        I18nKeys.START_HDFS_ROLES, steps);
  }
  private void startHdfsRoles(DbService hdfs, Collection<DbRole> roles,
      boolean ignoreFailure, I18nKeys msgKey, List<CmdStep> steps) {
    ExecSvcCmdWork startHdfsWork = ExecSvcCmdWork.of(hdfs,
        "Start",
        SvcCmdArgs.of(roles));
    steps.add(CmdStep.of(startHdfsWork,
        MessageWithArgs.of(msgKey, hdfs.getDisplayName()), ignoreFailure));
  }

  private void enterSafemode(DbRole ann, List<CmdStep> steps) {
    ExecRoleCmdWork work = ExecRoleCmdWork.of(ann,
        NameNodeSafemodeCommand.Operation.ENTER.getCommandName(),
        BasicCmdArgs.of());
    steps.add(CmdStep.of(work, MessageWithArgs.of(I18nKeys.ENTER_SAFEMODE,
        ann.getHost().getDisplayName())));
  }

  private void saveNamespace(DbRole ann, List<CmdStep> steps) {
    ExecRoleCmdWork work = ExecRoleCmdWork.of(ann,
        "NameNodeSaveNamespace", BasicCmdArgs.of());
    steps.add(CmdStep.of(work, MessageWithArgs.of(I18nKeys.SAVE_NAMESPACE,
        ann.getHost().getDisplayName())));
  }

  private void cloneRoles(CmfEntityManager em, HdfsServiceHandler sh,
      DbService hdfs, DbRole nnToMigrate, DbRole jnToMigrate,
      DbRole zkfcToMigrate, DbHost targetHost, List<CmdStep> steps) {
    List<CmdStep> createRoleSteps = Lists.newArrayList();
    List<CmdStep> copyConfigSteps = Lists.newArrayList();
    // The new NameNode is created in a role config group with the same name as the old one;
    // role-level overrides are copied separately below.
    if (nnToMigrate != null) {
      CreateRoleCmdWork createNnWork = CreateRoleCmdWork.of(hdfs, targetHost,
          NN_RT, null, NN_KEY, nnToMigrate.getRoleConfigGroup().getName());
      createRoleSteps.add(CmdStep.of(createNnWork));
      copyRoleOverrideConfigs(nnToMigrate, sh.getRoleHandler(NN_RT)
          .getConfigSpec(), targetHost, NN_KEY, copyConfigSteps);
    }
    if (jnToMigrate != null) {
      CreateRoleCmdWork createJnWork = CreateRoleCmdWork.of(hdfs, targetHost,
          JN_RT, null, JN_KEY, jnToMigrate.getRoleConfigGroup().getName());
      createRoleSteps.add(CmdStep.of(createJnWork));
      copyRoleOverrideConfigs(jnToMigrate, sh.getRoleHandler(JN_RT)
          .getConfigSpec(), targetHost, JN_KEY, copyConfigSteps);
    }
    if (zkfcToMigrate != null) {
      CreateRoleCmdWork createZkfcWork = CreateRoleCmdWork.of(hdfs, targetHost,
          ZKFC_RT, null, ZKFC_KEY, zkfcToMigrate.getRoleConfigGroup().getName());
      createRoleSteps.add(CmdStep.of(createZkfcWork));
      copyRoleOverrideConfigs(zkfcToMigrate, sh.getRoleHandler(ZKFC_RT)
          .getConfigSpec(), targetHost, ZKFC_KEY, copyConfigSteps);
    }
    // Role creation is one sequential step that runs before credentials and config copying, since
    // both act on the new roles.
    steps.add(CmdStep.of(SeqCmdWork.of(createRoleSteps),
        MessageWithArgs.of(I18nKeys.ADD_ROLES, targetHost.getDisplayName())));
    // When the service needs credentials, a global wait on credential generation sits between role
    // creation and config copying.
    if (sh.requiresCredentials(em, hdfs)) {
      ExecGlobalCmdWork waitForCredentials = ExecGlobalCmdWork.of(
          "GlobalWait",
          BasicCmdArgs.of("GenerateCredentials"));
      steps.add(CmdStep.of(waitForCredentials,
          MessageWithArgs.of(I18nKeys.WAIT_FOR_GENERATE_CREDENTIALS)));
    }
    // A role with no role-level overrides adds no copy step, so this step can be absent.
    if (!copyConfigSteps.isEmpty()) {
      steps.add(CmdStep.of(SeqCmdWork.of(copyConfigSteps),
          MessageWithArgs.of(I18nKeys.COPY_CONFIG)));
    }
  }

  private void copyRoleOverrideConfigs(DbRole roleToMigrate,
      ConfigSpec roleConfigSpec, DbHost targetHost, String newRoleIdKey,
      List<CmdStep> steps) {
    // Only role-scoped configs are copied; settings from the config group come in through the
    // group name used at role creation.
    Collection<DbConfig> configs = roleToMigrate.getConfigs();
    for (DbConfig config : configs) {
      if (config.getConfigScope() != com.wellerix.cmf.model.Enums.ConfigScope.ROLE) {
        continue;
      }
      ParamSpec<?> ps = roleConfigSpec.getParam(config.getAttr());
      // The value is read with nulls coerced, so an override holding no value is still copied.
      String value = config.getValueCoercingNull();
      SetConfigCmdWork setConfigWork;
      try {
        // Each override becomes its own step writing to the new role by its placeholder key, with
        // a revision message naming the source and target hosts.
        setConfigWork =
            SetConfigCmdWork.forRoleUnsafe(newRoleIdKey, ps, value, MessageWithArgs.of(
                I18nKeys.REVISION_MESSAGE, roleToMigrate.getHost().getDisplayName(),
                targetHost.getDisplayName()), true);
      } catch (ParamParseException e) {
        // A parse failure is rethrown as the translated exception naming the source role and the
        // parameter, so building the plan stops.
        throw ConfigEvaluatorHelpers.translateParseException(e,
            roleToMigrate.getDisplayName(), ps.getDisplayName());
      }
      steps.add(CmdStep.of(setConfigWork));
    }
  }

  private void validateNewNnNameDirs(DbRole nnToMigrate, NameNodeRoleHandler rh,
      DbHost targetHost, boolean clearStaleRoleData, List<CmdStep> steps) {
    // Only when a NameNode moves are its configured name dirs checked on the target host;
    // clearStaleRoleData is passed on to that check.
    if (nnToMigrate != null) {
      CmdWork work = HostValidateWritableEmptyDirsCmdWork.forConfiguredDirs(
              targetHost, nnToMigrate, rh, HdfsParams.DFS_NAME_DIR_LIST, null,
              clearStaleRoleData);
      steps.add(CmdStep.of(work, MessageWithArgs.of(I18nKeys.VALIDATE_NN_DATA_DIRS,
              targetHost.getDisplayName())));
    }
  }

  private void validateNewJnEditsDir(DbRole jnToMigrate,
          JournalNodeRoleHandler rh, DbHost targetHost, String qjName,
          boolean clearStaleRoleData, List<CmdStep> steps) {
    // The single configured edits dir of the moving JN is checked on the target host, with the
    // quorum journal name passed on.
    if (jnToMigrate != null) {
      CmdWork work = HostValidateWritableEmptyDirsCmdWork.forConfiguredDir(
              targetHost, jnToMigrate, rh, HdfsParams.DFS_JOURNALNODE_EDITS_DIR,
              qjName, clearStaleRoleData);
      steps.add(CmdStep.of(work, MessageWithArgs.of(I18nKeys.VALIDATE_JN_EDITS_DIR,
              targetHost.getDisplayName())));
    }
  }

  private void deleteRoles(DbRole nnToMigrate, DbRole jnToMigrate,
      DbRole zkfcToMigrate, DbHost sourceHost, List<CmdStep> steps) {
    // The deletions run in order inside one step whose message names the source host.
    List<CmdStep> deleteRoleSteps = Lists.newArrayList();
    if (nnToMigrate != null) {
      deleteRoleSteps.add(CmdStep.of(DeleteRoleCmdWork.of(nnToMigrate)));
    }
    if (jnToMigrate != null) {
      deleteRoleSteps.add(CmdStep.of(DeleteRoleCmdWork.of(jnToMigrate)));
    }
    if (zkfcToMigrate != null) {
      deleteRoleSteps.add(CmdStep.of(DeleteRoleCmdWork.of(zkfcToMigrate)));
    }
    steps.add(CmdStep.of(SeqCmdWork.of(deleteRoleSteps),
        MessageWithArgs.of(I18nKeys.DELETE_ROLES, sourceHost.getDisplayName())));
  }

  private void reinitZnode(boolean zkfcIsMigrating, List<CmdStep> steps) {
    if (zkfcIsMigrating) {
      // The "force" argument is passed to the znode initialize command run on the new ZKFC.
      List<String> initZkArgs = ImmutableList.of("force");
      ExecRoleCmdWork work = ExecRoleCmdWork.of(ZKFC_KEY,
          "FailoverControllerInitializeZNodeCommand",
          BasicCmdArgs.of(initZkArgs));
      steps.add(CmdStep.of(work,
          MessageWithArgs.of(I18nKeys.REINITIALIZE_ZNODE)));
    }
  }

  private void activateQuorumJournal(DbRole ann, Set<DbRole> existingJns,
      DbRole jnToMigrate, String qjName, List<CmdStep> steps) {
    // A moving JN leaves the quorum without that JN's edits, so the remaining JNs' edits are
    // cleared and the ANN rebuilds the shared edits after all JNs are up.
    if (jnToMigrate != null) {
      List<CmdWork> clearJnEditsWorks = Lists.newArrayList();
      List<CmdWork> startJnWorks = Lists.newArrayList();
      List<String> clearExistingJnEditsArgs =
          ImmutableList.of(Boolean.TRUE.toString(), qjName);
      for (DbRole jn : existingJns) {
        // The role set was read before the old JN was deleted, so the moving JN is skipped here
        // and its replacement is started through JN_KEY.
        if (jn.equals(jnToMigrate)) {
          continue;
        }
        // Arguments are the string "true" and the quorum journal name, passed to
        // ValidateWritableEmptyDirs on each remaining JN.
        clearJnEditsWorks.add(ExecRoleCmdWork.of(jn,
            "ValidateWritableEmptyDirs",
            BasicCmdArgs.of(clearExistingJnEditsArgs)));
        startJnWorks.add(ExecRoleCmdWork.of(jn,
            "Start", BasicCmdArgs.of()));
      }
      // The new JN is always added, so the start step has at least one item even when no other JN
      // exists.
      startJnWorks.add(ExecRoleCmdWork.of(JN_KEY,
          "Start", BasicCmdArgs.of()));
      // With no remaining JNs there is nothing to clear and this step is skipped.
      if (!clearJnEditsWorks.isEmpty()) {
        steps.add(CmdStep.of(ScatterCmdWork.of(clearJnEditsWorks),
            MessageWithArgs.of(I18nKeys.CLEAR_STALE_QUORUM_DATA)));
      }
      steps.add(CmdStep.of(ScatterCmdWork.of(startJnWorks),
          MessageWithArgs.of(I18nKeys.START_JNS)));
      // Initializing shared edits runs only after all JNs have been started in the step above.
      ExecRoleCmdWork initSharedWork = ExecRoleCmdWork.of(ann,
          "NameNodeInitializeSharedEditsCommand", BasicCmdArgs.of());
      steps.add(CmdStep.of(initSharedWork,
          MessageWithArgs.of(I18nKeys.INITIALIZE_SHARED_EDITS)));
    } else {
      List<CmdWork> startJnWorks = Lists.newArrayList();
      for (DbRole jn : existingJns) {
        startJnWorks.add(ExecRoleCmdWork.of(jn,
            "Start", BasicCmdArgs.of()));
      }
      // A service with no JNs adds no start step.
      if (!startJnWorks.isEmpty()) {
        steps.add(CmdStep.of(ScatterCmdWork.of(startJnWorks),
            MessageWithArgs.of(I18nKeys.START_JNS)));
      }
    }
  }

  /** See the comments in {@link #getMigrationSteps} */
  private void activateNameservice(NameNodeRoleHandler rh, DbRole ann,
      DbRole sbnn, boolean nnIsMigrating, boolean zkfcIsMigrating,
      DbHost targetHost, List<CmdStep> steps) {
    // The ANN must be up and answering RPC before any standby is bootstrapped from it.
    startRole(ann, I18nKeys.START_ANN, steps);
    waitForNnStart(ann, steps);

    if (nnIsMigrating) {
      // The new NameNode exists only under NN_KEY, so it is bootstrapped and started by key, with
      // the target host given for the message.
      ExecRoleCmdWork bootstrapNewSbnnWork = ExecRoleCmdWork.of(NN_KEY,
          "BootstrapStandbyNameNode", BasicCmdArgs.of());
      steps.add(CmdStep.of(bootstrapNewSbnnWork,
          MessageWithArgs.of(I18nKeys.BOOTSTRAP_SBNN,
              targetHost.getDisplayName())));
      startRole(NN_KEY, targetHost, I18nKeys.START_SBNN, steps);
    } else {
      // If no NameNode moves, the existing standby must exist; its name dirs are cleared with the
      // "true" argument and it is bootstrapped again from the ANN.
      Preconditions.checkNotNull(sbnn);
      ExecRoleCmdWork clearSbnnNameDirsWork = ExecRoleCmdWork.of(sbnn,
              "ValidateWritableEmptyDirs", BasicCmdArgs.of(Boolean.TRUE.toString()));
      steps.add(CmdStep.of(clearSbnnNameDirsWork,
              MessageWithArgs.of(I18nKeys.CLEAR_STALE_SBNN_DATA_DIRS,
                      sbnn.getHost().getDisplayName())));
      ExecRoleCmdWork bootstrapExistingSbnnWork = ExecRoleCmdWork.of(sbnn,
          "BootstrapStandbyNameNode", BasicCmdArgs.of());
      steps.add(CmdStep.of(bootstrapExistingSbnnWork,
          MessageWithArgs.of(I18nKeys.BOOTSTRAP_SBNN,
              sbnn.getHost().getDisplayName())));
      startRole(sbnn, I18nKeys.START_SBNN, steps);
    }
    // The ANN's ZKFC is started only after the standby has been bootstrapped and started.
    DbRole annZkfc = rh.getFailoverControllerOfNameNode(ann);
    if (annZkfc != null) {
      startRole(annZkfc, I18nKeys.START_ZKFC, steps);
    }

    if (nnIsMigrating) {
      // The new ZKFC is started only if one was migrated; a NameNode can move alone only when
      // automatic failover is off.
      if (zkfcIsMigrating) {
        startRole(ZKFC_KEY, targetHost, I18nKeys.START_ZKFC, steps);
      }
      // The new standby has no DbRole yet, so its RPC wait goes through the key and waitForNnStart
      // is not used.
      ExecRoleCmdWork newSbnnWaitWork = ExecRoleCmdWork.of(NN_KEY,
          "NamenodeRpcWait", BasicCmdArgs.of());
      steps.add(CmdStep.of(newSbnnWaitWork,
          MessageWithArgs.of(I18nKeys.WAIT_NN_START, targetHost.getDisplayName())));
    } else {
      DbRole sbnnZkfc = rh.getFailoverControllerOfNameNode(sbnn);
      if (sbnnZkfc != null) {
        startRole(sbnnZkfc, I18nKeys.START_ZKFC, steps);
      }
      waitForNnStart(sbnn, steps);
    }

    // Without automatic failover nothing else makes a NameNode active, so a forced failover onto
    // the ANN closes the plan, with no source NameNode in its arguments.
    if (!rh.isAutofailoverEnabled(ann)) {
      failover(/* from */ null, targetHost, ann, /* forceActive */ true, rh,
          steps);
    }
  }

  private void deployClusterCc(DbCluster cluster, List<CmdStep> steps) {
    // Runs on the whole cluster, not just HDFS, so every client configuration picks up the new
    // NameNode or JournalNode host.
    ExecClusterCmdWork work = ExecClusterCmdWork.of(cluster,
        "DeployClusterClientConfig",
        BasicCmdArgs.of());
    steps.add(CmdStep.of(work, MessageWithArgs.of(I18nKeys.DEPLOY_CLIENT_CONFIG,
            cluster.getDisplayName())));
  }

  private void startRole(DbRole role, I18nKey msgKey, List<CmdStep> steps) {
    ExecRoleCmdWork work = ExecRoleCmdWork.of(role,
        "Start", BasicCmdArgs.of());
    steps.add(CmdStep.of(work, MessageWithArgs.of(msgKey,
        role.getHost().getDisplayName())));
  }

  /**
   * Overload for roles known only by a placeholder key; the host is passed in only because the
   * message needs a display name.
   */
  private void startRole(String roleKey, DbHost host, I18nKey msgKey,
      List<CmdStep> steps) {
    ExecRoleCmdWork work = ExecRoleCmdWork.of(roleKey,
        "Start", BasicCmdArgs.of());
    steps.add(CmdStep.of(work, MessageWithArgs.of(msgKey, host.getDisplayName())));
  }

  private void waitForNnStart(DbRole nn, List<CmdStep> steps) {
    ExecRoleCmdWork work = ExecRoleCmdWork.of(nn,
        "NamenodeRpcWait", BasicCmdArgs.of());
    steps.add(CmdStep.of(work, MessageWithArgs.of(I18nKeys.WAIT_NN_START,
        nn.getHost().getDisplayName())));
  }

  /**
   * With no source NameNode only forceActive goes into the arguments; otherwise both NameNodes are
   * passed too. The command runs on the target NameNode.
   */
  private void failover(DbRole fromNn, DbHost fromNnHost, DbRole toNn,
      boolean forceActive, NameNodeRoleHandler rh, List<CmdStep> steps) {
    List<String> args = fromNn == null ?
        NameNodesFailoverCommand.generateArgs(forceActive) :
        NameNodesFailoverCommand.generateArgs(rh, fromNn, toNn, forceActive);
    ExecRoleCmdWork work = ExecRoleCmdWork.of(toNn,
        "NameNodesFailover", BasicCmdArgs.of(args));
    steps.add(CmdStep.of(work, MessageWithArgs.of(I18nKeys.FAILOVER,
        toNn.getHost().getDisplayName(), fromNnHost.getDisplayName())));
  }

  /**
   * Given the current NNs in the service, decide which one should be active.
   * This is somewhat of a guess if both NNs are down.
   */
  @VisibleForTesting
  DbRole pickAnn(HdfsServiceHandler sh, DbService hdfs, HostHandler hh) {
    Set<DbRole> nns = sh.getNameNodes(hdfs);
    Preconditions.checkArgument(nns.size() == 2);
    DbRole nn1 = Iterables.get(nns, 0);
    DbRole nn2 = Iterables.get(nns, 1);
    RoleState nn1State = nn1.getConfiguredStatusEnum();
    RoleState nn2State = nn2.getConfiguredStatusEnum();
    if (nn1State == RoleState.RUNNING && nn2State == RoleState.RUNNING) {
      // Both are running -- query the NNs for their state
      return getActiveNn(nn1, nn2);
    } else if (nn1State == RoleState.RUNNING) {
      return nn1;
    } else if (nn2State == RoleState.RUNNING) {
      return nn2;
    } else { // Both are either not started or down.
      // Resort the NNs so that we always have the same ordering.
      List<DbRole> sortedNns = Util.sortRolesByHostNames(nns);
      // Consider NNs that are commissioned and on *good* health hosts.
      Map<DbRole, Enums.ScmHealth> nnHealth = Maps.newHashMap();
      // Any NameNode not returned here gets its host health recorded, and the later loops run only
      // if none was returned, so the map is complete for them.
      for (DbRole nn : sortedNns) {
        Enums.ScmHealth health = hh.health(nn.getHost());
        if (nn.isCommissioned() && health == Enums.ScmHealth.GOOD) {
          return nn;
        }
        nnHealth.put(nn, health);
      }
      // Consider commissioned NNs whose host health is neither unknown nor bad.
      for (DbRole nn : sortedNns) {
        // E.g. if the first host's NameNode is decommissioned and the second host's is
        // commissioned with a health other than GOOD, UNKNOWN or BAD, the second is picked here.
        if (nn.isCommissioned()) {
          Enums.ScmHealth health = nnHealth.get(nn);
          if (health != Enums.ScmHealth.UNKNOWN && health != Enums.ScmHealth.BAD) {
            return nn;
          }
        }
      }
      // Consider NNs that are commissioned.
      for (DbRole nn : sortedNns) {
        if (nn.isCommissioned()) {
          return nn;
        }
      }
      // Consider NNs that aren't commissioned, but have good health.
      for (DbRole nn : sortedNns) {
        // Decommissioned NameNodes are reached only if no NameNode is commissioned.
        if (nnHealth.get(nn) == Enums.ScmHealth.GOOD) {
          return nn;
        }
      }
      // Otherwise just return the first NN
      return sortedNns.get(0);
    }
  }

  /**
   * Only the first NameNode of the sorted pair is asked for its status; if it is not ACTIVE, the
   * second is picked without being asked.
   */
  private DbRole getActiveNn(DbRole nn1, DbRole nn2) {
    // we know the two NNs are up and running, get their status
    List<DbRole> sortedRoles = Util.getSortedRoles(ImmutableSet.of(nn1, nn2));
    DbRole first = sortedRoles.get(0);
    StatusProvider provider = new StatusProvider(mgmtServiceLocator,
        sdp.getFirehoseRequestService().getExecutorService());
    RoleStatus firstStatus = provider.getRoleStatus(sdp
        .getServiceHandlerRegistry(), first,
        new Instant(), true);
    // Fails with an IllegalStateException if the returned status is not a NameNode status.
    Preconditions.checkState((Object) firstStatus instanceof NameNodeStatus);
    NameNodeStatus firstNnStatus = (NameNodeStatus) (Object) firstStatus;
    // if the first NN is active, pick that, otherwise, pick the other one
    return firstNnStatus.getActiveStatus() ==
        SingleMasterHighlyAvailableRole.ActiveStatus.ACTIVE ?
        first : sortedRoles.get(1);
  }

  /**
   * Reads a parameter from a config map and turns a parse failure into the translated exception
   * naming the owner and the parameter.
   */
  private <T> T getParamValue(ParamSpec<T> ps, Map<String, String> configsMap,
      Release serviceVersion, String owner) {
    try {
      return ps.extractFromStringMap(configsMap, serviceVersion);
    } catch (ParamParseException e) {
      throw ConfigEvaluatorHelpers.translateParseException(e, owner,
          ps.getDisplayName());
    }
  }
}
