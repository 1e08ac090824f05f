/*
 * Builds the HDFS HA-disable workflow as one sequential command plan, without running anything
 * itself. `constructWork` first calls `validateArgs` and then queues `CmdStep` entries into a
 * list, which it wraps in a `SeqCmdWork` so the steps run in insertion order. The new
 * SecondaryNameNode does not exist while the plan is built, so the create step and the later
 * config steps share the `SNN_KEY` string to refer to it. The `HdfsServiceHandler` held in `sh`
 * supplies the NameNode role handler, nameservice data, the credential check and the restart
 * command. `checkAvailabilityImpl` decides separately whether the command is offered at all.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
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
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Disables HA for the nameservice of the passed in active NameNode. Stops
 * running dependent services, fails over to the active NameNode, saves the
 * namespace, stops and deletes the standby NameNode and the FailoverControllers,
 * and creates a new SecondaryNameNode role. If no other nameservice uses a
 * Quorum Journal, the JournalNodes are stopped and deleted as well.
 *
 * Then, the HA configs of the active NameNode are cleared and the new
 * SecondaryNameNode is configured. The HDFS service is restarted, the
 * dependent services are started again and the client configs are deployed.
 *
 * The checkpoint directories of the base SecondaryNameNode role config group
 * are set only if it has none.
 */
public class DisableNNHACommand extends AbstractServiceCmdWorkCommand<DisableNNHACmdArgs> {
  /**
   * Stands in for the SNN role in `SetConfigCmdWork.forRole` calls, because no `DbRole` exists yet
   * when the plan is built. The create step therefore has to come before the config scatter in the
   * sequence.
   */
  @VisibleForTesting
  static final String SNN_KEY = "__DISABLE_NN_HA_SNN__";
  /**
   * Returned by `getName`, which is the name this command is known by.
   */
  public static final String COMMAND_NAME = "DisableNNHA";

  /**
   * Each constant pairs a message key with `argc`, the number of arguments its message takes. For
   * example, `FAILOVER` has 2 and is built with the active and standby display names, while
   * `STOP_CLUSTER` has 1 and gets the service name.
   */
  public static enum I18nKeys implements I18nKey {
    ALREADY_NON_HA("message.command.service.hdfs.disableNnHa.unavailable.alreadyNonHa", 0),
    CONFIGURE_ANN_SNN("message.command.service.hdfs.disableNnHa.configureAnnSnn.name", 0),
    CREATE_SNN("message.command.service.hdfs.disableNnHa.createSnn.name", 1),
    DELETE_JNS("message.command.service.hdfs.disableNnHa.deleteJns.name", 0),
    DELETE_SBN_AND_FCS("message.command.service.hdfs.disableNnHa.deleteSbnAndFcs.name", 0),
    DEPLOY_CLIENT_CONFIG("message.command.service.hdfs.disableNnHa.deployClientConfigs.name", 0),
    FAILED_TO_PARSE_CONFIG("message.command.service.hdfs.disableNnHa.failedToParseConfig", 1),
    FAILOVER("message.command.service.hdfs.disableNnHa.failover.name", 2),
    RESTART_HDFS("message.command.service.hdfs.disableNnHa.restartHdfs.name", 1),
    SAFEMODE_ENTER("message.command.service.hdfs.disableNnHa.safemodeEnter.name", 1),
    SAFEMODE_LEAVE("message.command.service.hdfs.disableNnHa.safemodeLeave.name", 1),
    SAVE_NAMESPACE("message.command.service.hdfs.disableNnHa.saveNamespace.name", 1),
    SET_CONFIGS("message.command.service.hdfs.enableNnHa.setConfigs.name", 0),
    START_ANN("message.command.service.hdfs.disableNnHa.startAnn.name", 1),
    STOP_ANN("message.command.service.hdfs.disableNnHa.stopAnn.name", 1),
    START_CLUSTER("message.command.service.hdfs.disableNnHa.startCluster.name", 1),
    STOP_CLUSTER("message.command.service.hdfs.disableNnHa.stopCluster.name", 1),
    STOP_FC("message.command.service.hdfs.disableNnHa.stopFc.name", 1),
    STOP_JNS("message.command.service.hdfs.disableNnHa.stopJns.name", 0),
    STOP_SBN("message.command.service.hdfs.disableNnHa.stopSbn.name", 1),
    WAIT_ANN_START("message.command.service.hdfs.disableNnHa.waitAnnStart.name", 1),
    WAIT_FOR_GENERATE_CREDENTIALS("message.command.service.hdfs.disableNnHa.waitForGenerateCredentials.name", 0),
    /**
     * Takes no arguments and is wrapped once into `REV_MSG`, which is attached to every config
     * change this command makes.
     */
    REVISION_MESSAGE("message.configureForDisableNnHa.warning", 0);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }


  /**
   * Source of the NameNode role handler, nameservice infos, the credential requirement and the
   * restart command used while building steps.
   */
  private final HdfsServiceHandler sh;
  /**
   * Role type names used to check the active role's type and to create and look up
   * SecondaryNameNode roles and config groups.
   */
  private static final String NN = HdfsServiceHandler.RoleNames.NAMENODE.name();
  private static final String SNN = HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();
  private static final MessageWithArgs REV_MSG = MessageWithArgs.of(I18nKeys.REVISION_MESSAGE);

  protected DisableNNHACommand(HdfsServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_DISABLE_HA;
  }

  /**
   * Accepts a role only if its configured status is exactly `STOPPED` or `RUNNING`; every other
   * state throws `IllegalArgumentException`. A null role fails earlier, in `checkNotNull`.
   */
  private void validateRoleState(DbRole r) {
    Preconditions.checkNotNull(r);
    RoleState rs = r.getConfiguredStatusEnum();
    if (rs!=RoleState.STOPPED && rs!=RoleState.RUNNING) {
      throw new IllegalArgumentException("Command cannot be run when " +
          r.getDisplayName() + " is in " + rs + " state");
    }
  }

  /**
   * Checks run in order and the first failure throws `IllegalArgumentException`, so nothing is
   * queued for bad arguments. `constructWork` relies on these checks to look up the active and
   * standby roles without null checks of its own.
   */
  @VisibleForTesting
  void validateArgs(DbService hdfs, DisableNNHACmdArgs args) {
    if (args.getActiveNnName() == null) {
      throw new IllegalArgumentException("Name of Active NameNode must" +
          " be specified");
    }
    // Resolves the role by name in the current entity manager, so the argument must name an
    // existing role.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    String annName = args.getActiveNnName();
    DbRole ann = em.findRoleByName(annName);
    if (ann == null) {
      throw new IllegalArgumentException("Could not find NameNode with" +
          " name " + annName);
    }
    String hdfsName = hdfs.getDisplayName();
    // Rejects a role that belongs to any other service, even if it is a NameNode.
    if (!hdfs.equals(ann.getService())) {
      throw new IllegalArgumentException("Active NameNode doesn't" +
          " belong to HDFS service " + hdfsName);
    }
    if (!NN.equals(ann.getRoleType())) {
      throw new IllegalArgumentException("Active NameNode with name "
          + annName + " is not of type " + NN);
    }
    // make sure NN is HA. If not throw an error.
    NameNodeRoleHandler rh = sh.getNameNodeRoleHandler();
    // A NameNode without an HA partner is not HA, so there is nothing to disable.
    DbRole sbn = rh.getHAPartner(ann);
    if (sbn == null) {
      throw new IllegalArgumentException("NameNode " + annName +
          " is not Highly Available.");
    }
    validateRoleState(ann);
    validateRoleState(sbn);
    // FailoverControllers are optional, so only the ones that exist have their state checked.
    DbRole annFC = rh.getFailoverControllerOfNameNode(ann);
    if (annFC != null) {
      validateRoleState(annFC);
    }
    DbRole sbnFC = rh.getFailoverControllerOfNameNode(sbn);
    if (sbnFC != null) {
      validateRoleState(sbnFC);
    }
    // Every JournalNode of the service must be stopped or running, even when the JNs will be kept
    // because another nameservice uses them.
    for (DbRole jn : hdfs.getRolesWithType(HdfsServiceHandler.RoleNames.JOURNALNODE.name())) {
      validateRoleState(jn);
    }
    String snnName = args.getSnnName();
    // A null SNN name skips this uniqueness check; a given name must not collide with any existing
    // role.
    if (snnName!=null && em.findRoleByName(snnName)!=null) {
      throw new IllegalArgumentException("A role with the specified " +
          "SecondaryNameNode's name " + snnName + " already exists");
    }
    HaUtils.validateHost(args.getSnnHostId(), hdfs, SNN);
    // Both null and an empty list are rejected, because the checkpoint list is written to the new
    // SNN unconditionally later.
    if (args.getSnnCheckpointDirList()==null ||
        args.getSnnCheckpointDirList().isEmpty()) {
      throw new IllegalArgumentException("Checkpoint directories must" +
          " be specified for the SecondaryNameNode role");
    }
  }

  @Override
  public CmdWork constructWork(DbService hdfs, DisableNNHACmdArgs args)
      throws CmdNoopException {
    // Build a step list
    //   If dependent services are running stop them
    //   If active NN is stopped, start it and wait for it
    //   Fail over to the active NN
    //   Enter safemode Save Namespace Leave safemode
    //   Stop SBN
    //   Stop failoverControllers
    //   Create SecondaryNameNode role
    //   Wait for credentials if required
    //   Delete SBN, failover controllers
    //   If no other nameservice uses a Quorum Journal:
    //     Stop active NN, stop JNs, delete JNs
    //   Configure ANN and SNN: delete the HA configs of ANN, set the
    //   nameservice and checkpoint directories of SNN
    //   Restart HDFS
    //   If dependent services were stopped, start them
    //   Redeploy client configs
    validateArgs(hdfs, args);
    String serviceName = hdfs.getName();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Collects the running services that depend on HDFS. HDFS itself is removed so it is not
    // stopped and started along with them, and the same list is used to start them again near the
    // end.
    List<DbService> services = HaUtils.getRunningDependents(hdfs, em, shr, false);
    services.remove(hdfs);
    List<CmdStep> steps = Lists.newLinkedList();

    if (!services.isEmpty()) {
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStopWork(hdfs.getCluster(), services),
          MessageWithArgs.of(I18nKeys.STOP_CLUSTER, serviceName)));
    }

    DbRole ann = em.findRoleByName(args.getActiveNnName());
    NameNodeRoleHandler rh = sh.getNameNodeRoleHandler();
    DbRole sbn = rh.getHAPartner(ann);
    // The failover and safemode steps target the active NameNode, so a non-running one is started
    // and then waited on over RPC first.
    if (ann.getConfiguredStatusEnum()!=RoleState.RUNNING) {
      steps.add(CmdStep.of(
          ExecRoleCmdWork.of(ann, "Start", BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.START_ANN, ann.getDisplayName()),
          true
          ));
      steps.add(CmdStep.of(
          ExecRoleCmdWork.of(ann, "NamenodeRpcWait", BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.WAIT_ANN_START, ann.getDisplayName()),
          true
          ));
    }
    // The last argument is true only when automatic failover is off for the active NameNode.
    List<String> failoverArgs = NameNodesFailoverCommand.generateArgs(rh, sbn,
        ann, !rh.isAutofailoverEnabled(ann));
    steps.add(CmdStep.of(
        ExecRoleCmdWork.of(ann, "NameNodesFailover", BasicCmdArgs.of(failoverArgs)),
        MessageWithArgs.of(I18nKeys.FAILOVER, ann.getDisplayName(),
            sbn.getDisplayName()),
        sbn.getConfiguredStatusEnum()==RoleState.STOPPED
        ));
    // HDFS accepts saveNamespace only in safe mode, so the save is bracketed by entering and
    // leaving it on the active NameNode.
    steps.add(CmdStep.of(
        ExecRoleCmdWork.of(ann, NameNodeSafemodeCommand.Operation.ENTER.getCommandName(),
        BasicCmdArgs.of()),
        MessageWithArgs.of(I18nKeys.SAFEMODE_ENTER, ann.getDisplayName()),
        true));
    steps.add(CmdStep.of(
        ExecRoleCmdWork.of(ann, "NameNodeSaveNamespace", BasicCmdArgs.of()),
        MessageWithArgs.of(I18nKeys.SAVE_NAMESPACE, ann.getDisplayName()),
        true));
    steps.add(CmdStep.of(
        ExecRoleCmdWork.of(ann, NameNodeSafemodeCommand.Operation.LEAVE.getCommandName(),
            BasicCmdArgs.of()),
        MessageWithArgs.of(I18nKeys.SAFEMODE_LEAVE, ann.getDisplayName()),
        true));
    // A standby that is already stopped gets no stop step, but it is still deleted below.
    if (sbn.getConfiguredStatusEnum() == RoleState.RUNNING) {
      steps.add(CmdStep.of(
          ExecRoleCmdWork.of(sbn, "Stop", BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.STOP_SBN, sbn.getDisplayName())
      ));
    }

    // The standby's controller is queued before the active's. Each controller is stopped only if
    // it exists and is running.
    DbRole sbnFC = rh.getFailoverControllerOfNameNode(sbn);
    if (sbnFC != null && sbnFC.getConfiguredStatusEnum() == RoleState.RUNNING) {
      steps.add(CmdStep.of(
          ExecRoleCmdWork.of(sbnFC, "Stop", BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.STOP_FC, sbnFC.getDisplayName())
      ));
    }
    DbRole annFC = rh.getFailoverControllerOfNameNode(ann);
    if (annFC != null && annFC.getConfiguredStatusEnum()==RoleState.RUNNING) {
      steps.add(CmdStep.of(
          ExecRoleCmdWork.of(annFC, "Stop", BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.STOP_FC, annFC.getDisplayName())
      ));
    }

    // The host id was checked by `HaUtils.validateHost` in `validateArgs` before this lookup.
    DbHost snnHost = em.findHostByHostId(args.getSnnHostId());
    // The new SNN role is registered under SNN_KEY so that later config
    // steps can refer to it.
    steps.add(CmdStep.of(
        CreateRoleCmdWork.of(hdfs, snnHost, SNN, args.getSnnName(), SNN_KEY),
        MessageWithArgs.of(I18nKeys.CREATE_SNN, snnHost.getDisplayName())
    ));

    // Wait for credentials to be generated for the new SNN.
    if (sh.requiresCredentials(em, hdfs)) {
      // Queued only when the handler reports that HDFS needs credentials, so the new SNN has them
      // before it is configured and started.
      ExecGlobalCmdWork waitForCredentials = ExecGlobalCmdWork.of("GlobalWait", BasicCmdArgs.of("GenerateCredentials"));
      steps.add(CmdStep.of(waitForCredentials, MessageWithArgs.of(
          I18nKeys.WAIT_FOR_GENERATE_CREDENTIALS)));
    }

    // Deletes run in parallel as one step. The standby is always deleted and each controller only
    // if present, so with no controllers the scatter holds a single delete.
    List<CmdWork> deleteWorks = Lists.newArrayList();
    deleteWorks.add(DeleteRoleCmdWork.of(sbn));
    if (sbnFC != null)  {
      deleteWorks.add(DeleteRoleCmdWork.of(sbnFC));
    }
    if (annFC != null) {
      deleteWorks.add(DeleteRoleCmdWork.of(annFC));
    }
    steps.add(CmdStep.of(
        ScatterCmdWork.of(deleteWorks),
        MessageWithArgs.of(I18nKeys.DELETE_SBN_AND_FCS)));

    // Only disable Quorum Journal if no other nameservice uses it
    boolean disableQJ = true;
    // Compares nameservice names, so only other nameservices can keep the Quorum Journal. For
    // example, if this NameNode is in ns1 and ns2 also uses a Quorum Journal, `disableQJ` becomes
    // false and the active NameNode and the JNs are left alone.
    for (NameserviceInfo nsInfo: sh.getNameserviceInfos(hdfs)) {
      if (!nsInfo.getName().equals(rh.getNameservice(ann)) &&
          nsInfo.usesQuorumJournal()) {
        disableQJ = false;
        break;
      }
    }

    // The active NameNode is stopped before the JNs, so it is not left running against
    // JournalNodes that are about to be removed.
    if (disableQJ) {
      // Stop the active NameNode, then stop and delete the JournalNodes.
      steps.add(CmdStep.of(
          ExecRoleCmdWork.of(ann, "Stop", BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.STOP_ANN, ann.getDisplayName())
      ));

      Set<DbRole> jns = hdfs.getRolesWithType(HdfsServiceHandler.RoleNames.JOURNALNODE.name());
      // Only the running JNs are passed to the stop step, but every JN of the service is deleted
      // below.
      Set<DbRole> runningJNs = Sets.newHashSet();
      for (DbRole jn: jns) {
        if (jn.getConfiguredStatusEnum() == RoleState.RUNNING) {
          runningJNs.add(jn);
        }
      }

      if (!runningJNs.isEmpty()) {
        steps.add(CmdStep.of(
            ExecSvcCmdWork.of(hdfs, "Stop", SvcCmdArgs.of(runningJNs)),
            MessageWithArgs.of(I18nKeys.STOP_JNS)));
      }

      // With no JournalNodes at all, no delete step is added.
      if (!jns.isEmpty()) {
        List<CmdWork> deleteJnWorks = Lists.newArrayList();
        for (DbRole jn : jns) {
          deleteJnWorks.add(DeleteRoleCmdWork.of(jn));
        }
        steps.add(CmdStep.of(ScatterCmdWork.of(deleteJnWorks),
            MessageWithArgs.of(I18nKeys.DELETE_JNS)));
      }
    }

    List<CmdWork> configWorks = Lists.newArrayList();
    // Without federation, the nameservice is cleared on the active role, its config group, the new
    // SNN and the base SNN group. With federation, the SNN is tied to the active NameNode's
    // nameservice instead.
    if (!sh.isFederation(hdfs)) {
      configWorks.add(SetConfigCmdWork.forRole(ann, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, null, REV_MSG));
      configWorks.add(SetConfigCmdWork.forRCG(ann.getRoleConfigGroup(), HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, null, REV_MSG));
      configWorks.add(SetConfigCmdWork.forRole(SNN_KEY, HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE, null, REV_MSG));
      configWorks.add(SetConfigCmdWork.forRCG(hdfs.getBaseRoleConfigGroup(SNN), HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE, null, REV_MSG));
    } else {
      configWorks.add(SetConfigCmdWork.forRole(SNN_KEY, HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE, rh.getNameservice(ann), REV_MSG));
    }
    // Each HA setting is cleared on both the active role and its config group, so no value is left
    // at either level.
    configWorks.add(SetConfigCmdWork.forRole(ann, HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR, null, REV_MSG));
    configWorks.add(SetConfigCmdWork.forRole(ann, HdfsParams.AUTOFAILOVER_ENABLED, null, REV_MSG));
    configWorks.add(SetConfigCmdWork.forRole(ann, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, null, REV_MSG));
    configWorks.add(SetConfigCmdWork.forRCG(ann.getRoleConfigGroup(), HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR, null, REV_MSG));
    configWorks.add(SetConfigCmdWork.forRCG(ann.getRoleConfigGroup(), HdfsParams.AUTOFAILOVER_ENABLED, null, REV_MSG));
    configWorks.add(SetConfigCmdWork.forRCG(ann.getRoleConfigGroup(), HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, null, REV_MSG));

    // The new SNN always gets the requested checkpoint directories at role level.
    configWorks.add(
        SetConfigCmdWork.forRole(SNN_KEY,
            HdfsParams.FS_CHECKPOINT_DIR_LIST,
            args.getSnnCheckpointDirList(),
            REV_MSG));
    // Only change the base RoleConfigGroup if its checkpoint directory is
    // not set.
    DbRoleConfigGroup baseSnnRCG = hdfs.getBaseRoleConfigGroup(SNN);
    // A value that cannot be parsed aborts plan building with `CmdWorkCreationException` instead
    // of overwriting it.
    Map<String, String> baseSnnRCGConfigs = baseSnnRCG.getConfigsMap();
    List<String> baseCheckpointDirs;
    try {
       baseCheckpointDirs = HdfsParams.FS_CHECKPOINT_DIR_LIST.extractFromStringMap(
           baseSnnRCGConfigs, hdfs.getServiceVersion());
    } catch (ParamParseException e) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.FAILED_TO_PARSE_CONFIG, HdfsParams.FS_CHECKPOINT_DIR_LIST.getDisplayName()));
    }
    // A null result means the base group has no checkpoint directories, so they are set there too.
    // An existing value is left untouched.
    if (baseCheckpointDirs == null) {
      configWorks.add(SetConfigCmdWork.forRCG(baseSnnRCG,
          HdfsParams.FS_CHECKPOINT_DIR_LIST,
          args.getSnnCheckpointDirList(),
          REV_MSG));
    }

    // All config changes run in parallel as one step, after the deletions and before the restart
    // that applies them.
    steps.add(CmdStep.of(ScatterCmdWork.of(configWorks), MessageWithArgs.of(I18nKeys.CONFIGURE_ANN_SNN)));
    // The restart command name comes from the handler's command for the `RESTART` purpose, not
    // from a fixed string.
    String hdfsRestartCmd = sh.getServiceCommand(CommandPurpose.RESTART).getName();
    // restart hdfs
    steps.add(CmdStep.of(
        ExecSvcCmdWork.of(hdfs, hdfsRestartCmd, SvcCmdArgs.of()),
        MessageWithArgs.of(I18nKeys.RESTART_HDFS, serviceName)));
    // Starts again exactly the dependents that were stopped at the beginning; the condition
    // matches the one that queued the stop step.
    if (!services.isEmpty()) {
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStartWork(hdfs.getCluster(), services),
          MessageWithArgs.of(I18nKeys.START_CLUSTER, serviceName)));
    }

    // Client configs are redeployed last, once the cluster runs with the non-HA settings.
    steps.add(CmdStep.of(
        ExecClusterCmdWork.of(hdfs.getCluster(),
            "DeployClusterClientConfig", BasicCmdArgs.of()),
        MessageWithArgs.of(I18nKeys.DEPLOY_CLIENT_CONFIG)
    ));
    // Steps run one after another in list order, so the order of `add` calls above is the
    // execution order.
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hdfs.disableNnHa";
  }

  @Override
  public boolean isInternal() {
    // Marks the command as internal to the framework.
    return true;
  }

  @Override
  public boolean changesRoleState() {
    // Reports that the command changes role states, since it starts, stops, creates and deletes
    // roles.
    return true;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Returns null (available) as soon as any nameservice has HA enabled. With no nameservices, or
    // none HA-enabled, it returns the already-non-HA message.
    List<NameserviceInfo> nsInfos = sh.getNameserviceInfos(service);
    for (NameserviceInfo ns: nsInfos) {
      if (ns.isHAEnabled()) {
        return null;
      }
    }
    return MessageWithArgs.of(I18nKeys.ALREADY_NON_HA);
  }

}
