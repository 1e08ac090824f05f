/*
 * Disables HDFS high availability as a resumable sequence of steps. prepareSteps plans the step
 * list once, from the arguments and the current role states. The inherited workflow keeps that
 * list and the arguments as JSON state on the parent command. Each update call runs the step at
 * currentStep and then writes the state back while the command is still active. Steps finished
 * inside update advance currentStep themselves, and the other steps are handed to inherited
 * helpers. checkArguments rejects unusable input before anything is planned, and getDescription
 * gives each step its label.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.QuorumJournalArguments;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Disables HDFS high availability for the nameservice of the given active NameNode: stops the
 * services that depend on HDFS, makes sure the active NameNode runs and is active, saves its
 * namespace, replaces the standby NameNode by a new SecondaryNameNode, optionally removes the
 * quorum journal, clears the HA configuration, restarts HDFS and brings the dependent services
 * and client configurations back.
 */
public class DisableHACommand extends AbstractHaFedWorkflowCommand<QuorumJournalArguments> {

  public static final String COMMAND_NAME = "DisableHA";

  /**
   * Message keys of this command. argc is the number of arguments each message takes:
   * SNN_NOT_CONFIGURABLE is filled with the SecondaryNameNode name, and the others take none.
   */
  public static enum I18nKeys implements I18nKey {
    NAME("message.command.service.hdfs.disableHA.name", 0),
    HELP("message.command.service.hdfs.disableHA.help", 0),
    UNAVAILABLE("message.command.service.hdfs.disableHA.unavailable", 0),
    SUCCESS("message.command.service.hdfs.disableHA.success", 0),
    FAILURE("message.command.service.hdfs.disableHA.failure", 0),
    SNN_NOT_CONFIGURABLE("message.command.service.hdfs.disableHA.snnNotConfigurable", 1),
    AUTO_FAILOVER_ENABLED("message.command.service.hdfs.disableHA.autoFailoverEnabled", 0);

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
   * The steps this command can plan. update compares ordinals to decide which roles still exist,
   * so the declaration order is part of the logic. Moving a constant across CREATE_SNN or
   * DELETE_SBN changes which roles that step looks up.
   */
  @VisibleForTesting
  public static enum DisableStepDesc implements AbstractHaFedCommand.StepDesc {
    STOP_CLUSTER,
    START_ANN,
    WAIT_ANN_START,
    FAILOVER,
    SAFEMODE_ENTER,
    SAVE_NAMESPACE,
    SAFEMODE_LEAVE,
    STOP_SBN,
    CREATE_SNN,
    GENERATE_CREDENTIALS_WAIT,
    DELETE_SBN,
    STOP_ANN,
    STOP_JNS,
    DELETE_JNS,
    CONFIGURE_ROLES,
    RESTART_SERVICE,
    START_CLUSTER,
    DEPLOY_CLIENT_CONFIGS;

    @VisibleForTesting
    public static final String MSG_PREFIX = "message.disableHA.step.";

    /**
     * No step of this command may fail without failing the whole command.
     */
    @Override
    public boolean ignoreFailure() {
      return false;
    }

    @Override
    public String getMsgId() {
      // For example, SAVE_NAMESPACE yields "message.disableHA.step.save_namespace".
      return MSG_PREFIX + this.toString().toLowerCase();
    }
  }

  /**
   * Revision message passed to beginConfigWork for the configuration changes made by the
   * CONFIGURE_ROLES step.
   */
  private static final String REV_MSG = "Configured to disable HA";

  public DisableHACommand(HdfsServiceHandler hdfsSH, ServiceDataProvider sdp) {
    super(hdfsSH, sdp);
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME.getKey());
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP.getKey());
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_DISABLE_HA;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(I18nKeys.UNAVAILABLE.getKey());
  }

  /**
   * Returns a localized error text for the first problem found, or null when the arguments are
   * usable. The active NameNode name, the SecondaryNameNode name and its host are mandatory. The
   * standby name is optional, but it must resolve to a role when it is given.
   */
  @Override
  protected String checkArguments(QuorumJournalArguments args) {
    if (args.getAnnName() == null || args.getSnnName() == null
        || args.getSnnHostId() == null) {
      return I18n.t(AbstractHaFedCommand.I18nKeys.ILLEGAL_ARGUMENT.getKey());
    }
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbRole ann = cmfEM.findRoleByName(args.getAnnName());
    if (ann == null) {
      return I18n.t(AbstractHaFedCommand.I18nKeys.MISSING_ROLE.getKey(), args.getAnnName());
    }
    if (args.getSbnName() != null && cmfEM.findRoleByName(args.getSbnName()) == null) {
      return I18n.t(AbstractHaFedCommand.I18nKeys.MISSING_ROLE.getKey(), args.getSbnName());
    }
    if (cmfEM.findHostByHostId(args.getSnnHostId()) == null) {
      return I18n.t(AbstractHaFedCommand.I18nKeys.ILLEGAL_ARGUMENT.getKey());
    }
    // An empty map is refused as well as a null one, because configureRoles later reads the
    // checkpoint directories from this map.
    if (args.getSnnConfigs() == null || args.getSnnConfigs().isEmpty()) {
      return I18n.t(I18nKeys.SNN_NOT_CONFIGURABLE.getKey(), args.getSnnName());
    }
    // Automatic failover enabled on the active NameNode stops the command here, before any step is
    // planned.
    if (nnRH.isAutofailoverEnabled(ann)) {
      return I18n.t(I18nKeys.AUTO_FAILOVER_ENABLED.getKey());
    }
    return null;
  }

  /**
   * Plans the steps. Example: no dependent services, the active NameNode running, a running
   * standby, no credentials needed and every optional flag off. That gives nine steps: FAILOVER,
   * SAFEMODE_ENTER, SAVE_NAMESPACE, SAFEMODE_LEAVE, STOP_SBN, CREATE_SNN, DELETE_SBN,
   * CONFIGURE_ROLES and RESTART_SERVICE.
   */
  @Override
  protected List<Step> prepareSteps(CmfEntityManager cmfEM, DbService service,
      QuorumJournalArguments args) {
    // Preconditions.checkArgument throws IllegalArgumentException for any other service type.
    Preconditions.checkArgument("HDFS".equals(service.getServiceType()));
    DbRole ann = cmfEM.findRoleByName(args.getAnnName());
    // The standby is the HA partner of the active NameNode unless it is named.
    if (args.getSbnName() == null) {
      DbRole partner = nnRH.getHAPartner(ann);
      if (partner != null) {
        // The found name is written into args, so update and getDescription, which read
        // args.getSbnName(), use the partner too. With no partner, sbnName stays null and
        // FAILOVER, STOP_SBN and DELETE_SBN are not planned.
        args.setSbnName(partner.getName());
      }
    }
    DbRole sbn = args.getSbnName() == null ? null : cmfEM.findRoleByName(args.getSbnName());

    ImmutableList.Builder<Step> b = ImmutableList.builder();
    // Computed once, so the STOP_CLUSTER check here and the START_CLUSTER check near the end
    // agree. With no dependent services, neither step is planned.
    boolean hasDependentServices = !DependencyUtils.getDependentServices(cmfEM,
        sdp.getServiceHandlerRegistry(), service, false).isEmpty();
    if (hasDependentServices) {
      b.add(new Step(DisableStepDesc.STOP_CLUSTER));
    }
    // The later steps run commands on the active NameNode, so a NameNode not configured as running
    // first gets a start step and a wait step.
    if (ann.getConfiguredStatusEnum() != RoleState.RUNNING) {
      b.add(new Step(DisableStepDesc.START_ANN));
      b.add(new Step(DisableStepDesc.WAIT_ANN_START));
    }
    if (sbn != null) {
      b.add(new Step(DisableStepDesc.FAILOVER));
    }
    // Entering safe mode, saving the namespace and leaving safe mode are planned in every case,
    // and always in this order, so the image is saved while the namespace cannot change.
    b.add(new Step(DisableStepDesc.SAFEMODE_ENTER));
    b.add(new Step(DisableStepDesc.SAVE_NAMESPACE));
    b.add(new Step(DisableStepDesc.SAFEMODE_LEAVE));
    // A standby configured as stopped gets no stop step, but it is still deleted by DELETE_SBN.
    if (sbn != null && sbn.getConfiguredStatusEnum() == RoleState.RUNNING) {
      b.add(new Step(DisableStepDesc.STOP_SBN));
    }
    b.add(new Step(DisableStepDesc.CREATE_SNN));
    // The credentials wait sits right after CREATE_SNN, so the new role has its credentials before
    // the standby is deleted.
    if (hdfsSH.requiresCredentials(cmfEM, service)) {
      b.add(new Step(DisableStepDesc.GENERATE_CREDENTIALS_WAIT));
    }
    if (sbn != null) {
      b.add(new Step(DisableStepDesc.DELETE_SBN));
    }
    // With the quorum journal removed, the active NameNode is stopped before the JournalNodes are
    // stopped and then deleted.
    if (args.isDisableQuorumJournal()) {
      b.add(new Step(DisableStepDesc.STOP_ANN));
      b.add(new Step(DisableStepDesc.STOP_JNS));
      b.add(new Step(DisableStepDesc.DELETE_JNS));
    }
    b.add(new Step(DisableStepDesc.CONFIGURE_ROLES));
    b.add(new Step(DisableStepDesc.RESTART_SERVICE));
    // START_CLUSTER needs both dependent services and the caller's request to start them.
    if (hasDependentServices && args.isStartDependentServices()) {
      b.add(new Step(DisableStepDesc.START_CLUSTER));
    }
    if (args.isDeployClientConfigs()) {
      b.add(new Step(DisableStepDesc.DEPLOY_CLIENT_CONFIGS));
    }
    return b.build();
  }

  /**
   * Runs one step per call. currentStep equal to steps.size() means every step has run, so the
   * command finishes as successful. A value of -1 means no steps were ever planned.
   */
  @Override
  public void update(CmfEntityManager cmfEM, DbCommand parent) throws CommandException {
    HaFedCommandState<QuorumJournalArguments> state = getInternalStateFromJson(parent);
    if (state.currentStep == -1) {
      throw new CommandException("Command has no internal steps");
    }
    if (state.currentStep == state.steps.size()) {
      parent.finish(Enums.CommandState.FINISHED, true, I18n.t(I18nKeys.SUCCESS.getKey()));
      return;
    }

    // The service is looked up by name on every call, so a service removed between calls fails the
    // command with MISSING_SERVICE.
    DbService service = cmfEM.findServiceByName(state.serviceName);
    if (service == null) {
      CommandHelpers.failCmd(parent, I18n.t(
          AbstractHaFedCommand.I18nKeys.MISSING_SERVICE.getKey(), state.serviceName));
      return;
    }
    QuorumJournalArguments args = state.arguments;
    // prepareSteps plans only DisableStepDesc values, so the cast holds for any state this class
    // wrote.
    DisableStepDesc desc = (DisableStepDesc) state.steps.get(state.currentStep).desc;
    // A null result ends this call before the state is written back.
    DbRole ann = findRole(cmfEM, parent, args.getAnnName());
    if (ann == null) {
      return;
    }
    // The standby exists until it is deleted, the SecondaryNameNode once it is created.
    DbRole sbn = null;
    // Ordinals run from STOP_CLUSTER (0) to DELETE_SBN (10). The standby is looked up for steps 0
    // to 10, except CREATE_SNN (8) and GENERATE_CREDENTIALS_WAIT (9). From STOP_ANN (11) on it has
    // been deleted, so sbn stays null.
    if (desc.ordinal() <= DisableStepDesc.DELETE_SBN.ordinal()
        && desc != DisableStepDesc.CREATE_SNN && desc != DisableStepDesc.GENERATE_CREDENTIALS_WAIT
        && args.getSbnName() != null) {
      sbn = findRole(cmfEM, parent, args.getSbnName());
      if (sbn == null) {
        return;
      }
    }
    DbRole snn = null;
    // The SecondaryNameNode is created at CREATE_SNN (8), so it is looked up only from
    // GENERATE_CREDENTIALS_WAIT (9) on. CONFIGURE_ROLES relies on it being non-null.
    if (desc.ordinal() > DisableStepDesc.CREATE_SNN.ordinal()) {
      snn = findRole(cmfEM, parent, args.getSnnName());
      if (snn == null) {
        return;
      }
    }

    // Branches that finish their work within this call increment currentStep here. Branches that
    // call stopCluster, startRole, roleStep, stopRoles, serviceStep or the other inherited helpers
    // leave the index alone in this method.
    switch (desc) {
      case STOP_CLUSTER:
        stopCluster(cmfEM, parent, state);
        break;

      case START_ANN:
        startRole(cmfEM, parent, ann, state);
        break;

      case WAIT_ANN_START:
        waitForNameNodeToStart(cmfEM, parent, ann, state);
        break;

      case FAILOVER:
        failover(cmfEM, parent, service, ann, sbn, state);
        break;

      case SAFEMODE_ENTER:
        roleStep(cmfEM, parent, ann, NameNodeSafemodeCommand.Operation.ENTER.getCommandName(),
            ImmutableList.<String>of(), null, state);
        break;

      case SAVE_NAMESPACE:
        roleStep(cmfEM, parent, ann, NameNodeSaveNamespaceCommand.COMMAND_NAME,
            ImmutableList.<String>of(), null, state);
        break;

      case SAFEMODE_LEAVE:
        roleStep(cmfEM, parent, ann, NameNodeSafemodeCommand.Operation.LEAVE.getCommandName(),
            ImmutableList.<String>of(), null, state);
        break;

      case STOP_SBN:
        stopRoles(cmfEM, parent, service, ImmutableList.of(sbn), state);
        break;

      case CREATE_SNN:
        // The host is looked up again because it may have been removed since checkArguments ran.
        // If it is gone, the command fails before any role is created.
        DbHost snnHost = cmfEM.findHostByHostId(args.getSnnHostId());
        if (snnHost == null) {
          CommandHelpers.failCmd(parent,
              I18n.t(AbstractHaFedCommand.I18nKeys.ILLEGAL_ARGUMENT.getKey()));
          return;
        }
        createRole(cmfEM, parent, state.serviceName, args.getSnnName(),
            HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), snnHost);
        state.currentStep++;
        break;

      case GENERATE_CREDENTIALS_WAIT:
        waitForGenerateCredentials(cmfEM, state);
        break;

      case DELETE_SBN:
        // The failover controllers of both NameNodes go with the standby.
        DbRole sbnFC = nnRH.getFailoverControllerOfNameNode(sbn);
        DbRole annFC = nnRH.getFailoverControllerOfNameNode(ann);
        // Both failover controllers are looked up before any deletion. A null controller is
        // skipped.
        deleteRole(cmfEM, sbn.getName());
        if (sbnFC != null) {
          deleteRole(cmfEM, sbnFC.getName());
        }
        if (annFC != null) {
          deleteRole(cmfEM, annFC.getName());
        }
        state.currentStep++;
        break;

      case STOP_ANN:
        stopRoles(cmfEM, parent, service, ImmutableList.of(ann), state);
        break;

      case STOP_JNS:
        // Only JournalNodes configured as running are stopped. The rest are simply deleted in
        // DELETE_JNS.
        Set<DbRole> runningJns = Sets.newHashSet();
        for (DbRole jn : hdfsSH.getJournalNodes(service)) {
          if (jn.getConfiguredStatusEnum() == RoleState.RUNNING) {
            runningJns.add(jn);
          }
        }
        stopRoles(cmfEM, parent, service, runningJns, state);
        break;

      case DELETE_JNS:
        // Iterates over a copy, so deleting roles cannot change the collection the loop walks.
        for (DbRole jn : Sets.newHashSet(hdfsSH.getJournalNodes(service))) {
          deleteRole(cmfEM, jn.getName());
        }
        state.currentStep++;
        break;

      case CONFIGURE_ROLES:
        // Makes all configuration changes within this call; see configureRoles.
        configureRoles(cmfEM, parent, service, ann, snn, args);
        state.currentStep++;
        break;

      case RESTART_SERVICE:
        serviceStep(cmfEM, parent, service,
            hdfsSH.getServiceCommand(CommandPurpose.RESTART).getName(), SvcCmdArgs.of(),
            null, state);
        break;

      case START_CLUSTER:
        startCluster(cmfEM, parent, state);
        break;

      case DEPLOY_CLIENT_CONFIGS:
        deployClientConfigs(cmfEM, parent, state);
        break;

      default:
        throw new CommandException(String.format("Unknown command state %s", desc));
    }
    // State is saved only while the parent is still active. A step that failed or finished the
    // command therefore leaves the stored state as it was.
    if (parent.isActive()) {
      parent.setInternalState(JsonUtil2.valueAsBytes(state));
    }
  }

  /**
   * Sets the configurations given by the arguments, then removes the HA configuration of the
   * active NameNode and, without federation, the nameservice of both NameNodes. The base
   * SecondaryNameNode group gets the checkpoint directories when it has none.
   */
  private void configureRoles(CmfEntityManager cmfEM, DbCommand parent, DbService service,
      DbRole ann, DbRole snn, QuorumJournalArguments args) {
    // Opens a configuration revision labelled REV_MSG. All the changes below belong to it.
    sdp.getOperationsManager().beginConfigWork(cmfEM, REV_MSG, false);
    configureRoleOrService(cmfEM, parent, service, ann, null, args.getAnnConfigs());
    configureRoleOrService(cmfEM, parent, service, snn, null, args.getSnnConfigs());
    configureRoleOrService(cmfEM, parent, service, null, null, args.getServiceConfigs());

    // Each HA setting is removed both from the role and from its role config group, so a value set
    // at either level is gone.
    DbRoleConfigGroup annRcg = ann.getRoleConfigGroup();
    for (ParamSpec<?> ps : ImmutableList.<ParamSpec<?>>of(
        HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR, HdfsParams.AUTOFAILOVER_ENABLED,
        HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME)) {
      clearConfig(cmfEM, service, ann, null, ps);
      clearConfig(cmfEM, service, null, annRcg, ps);
    }
    // The nameservice settings are cleared only without federation. With federation they stay on
    // both NameNodes.
    if (!hdfsSH.isFederation(service)) {
      clearConfig(cmfEM, service, ann, null, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE);
      clearConfig(cmfEM, service, null, annRcg, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE);
      clearConfig(cmfEM, service, snn, null, HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE);
      clearConfig(cmfEM, service, null, snn.getRoleConfigGroup(),
          HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE);
    }

    // The map is keyed by template name, here fs_checkpoint_dir_list. checkArguments guarantees
    // the map is non-empty, but not that this key is present, so checkpointDirs may be null.
    String checkpointDirs =
        args.getSnnConfigs().get(HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName());
    DbRoleConfigGroup baseSnnRcg = service.getBaseRoleConfigGroup(
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name());
    if (checkpointDirs != null && baseSnnRcg != null) {
      try {
        Map<String, String> baseConfigs = baseSnnRcg.getConfigsMap();
        // The base SecondaryNameNode group gets the directories only when it has no value of its
        // own, so an existing base value is never overwritten.
        if (HdfsParams.FS_CHECKPOINT_DIR_LIST.extractFromStringMap(baseConfigs,
            service.getServiceVersion()) == null) {
          configureRoleOrService(cmfEM, parent, service, null, baseSnnRcg,
              java.util.Collections.singletonMap(
                  HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName(), checkpointDirs));
        }
      } catch (ParamParseException e) {
        // A parse failure of the stored base value is rethrown unchecked, which aborts this step.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Removes ps for the given role or group, whichever the caller passes non-null. The two trailing
   * arguments are always null here.
   */
  private void clearConfig(CmfEntityManager cmfEM, DbService service, DbRole role,
      DbRoleConfigGroup rcg, ParamSpec<?> ps) {
    sdp.getOperationsManager().deleteConfigIfFound(cmfEM, ps, service, role, rcg, null, null);
  }

  /**
   * Builds the label shown for a step. A role's display name is used while the role exists. Once
   * it is gone, for example the standby after DELETE_SBN, the stored name is shown instead.
   */
  @Override
  protected String getDescription(StepDesc stepDesc,
      HaFedCommandState<QuorumJournalArguments> state) {
    Preconditions.checkArgument(stepDesc instanceof DisableStepDesc);
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbRole ann = cmfEM.findRoleByName(state.arguments.getAnnName());
    DbRole sbn = state.arguments.getSbnName() == null ? null
        : cmfEM.findRoleByName(state.arguments.getSbnName());
    String annDisplay = ann == null ? state.arguments.getAnnName() : ann.getDisplayName();
    String sbnDisplay = sbn == null ? state.arguments.getSbnName() : sbn.getDisplayName();
    DisableStepDesc desc = (DisableStepDesc) stepDesc;
    switch (desc) {
      case STOP_CLUSTER:
      case START_CLUSTER:
      case RESTART_SERVICE:
        return I18n.t(desc.getMsgId(), state.serviceName);
      case START_ANN:
      case WAIT_ANN_START:
      case SAFEMODE_ENTER:
      case SAVE_NAMESPACE:
      case SAFEMODE_LEAVE:
      case STOP_ANN:
        return I18n.t(desc.getMsgId(), annDisplay);
      case STOP_SBN:
      case DELETE_SBN:
        return I18n.t(desc.getMsgId(), sbnDisplay);
      case FAILOVER:
        return I18n.t(desc.getMsgId(), annDisplay, sbnDisplay);
      case CREATE_SNN:
        return I18n.t(desc.getMsgId(), state.arguments.getSnnName());
      // GENERATE_CREDENTIALS_WAIT, STOP_JNS, DELETE_JNS, CONFIGURE_ROLES and DEPLOY_CLIENT_CONFIGS
      // take no message arguments.
      default:
        return I18n.t(desc.getMsgId());
    }
  }

  @Override
  protected String getFailureMessageAddOn() {
    return I18n.t(I18nKeys.FAILURE.getKey());
  }

  /**
   * The anonymous subclass keeps the full generic type, HaFedCommandState<QuorumJournalArguments>,
   * at runtime, so Jackson reads the arguments back as QuorumJournalArguments.
   */
  @Override
  protected TypeReference<HaFedCommandState<QuorumJournalArguments>> getInternalStateType() {
    return new TypeReference<HaFedCommandState<QuorumJournalArguments>>() {
    };
  }
}
