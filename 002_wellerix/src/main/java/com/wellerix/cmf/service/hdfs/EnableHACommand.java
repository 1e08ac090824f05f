/*
 * Plans and runs, step by step, the workflow that turns an HDFS service with one NameNode into a
 * highly available pair backed by a quorum of JournalNodes. prepareSteps picks the ordered steps
 * once, based on dependent services, credentials, an existing secondary NameNode and the
 * arguments. update is then called repeatedly. Each call reads the serialized state from the
 * parent command, looks up the NameNode roles the current step needs and runs that one step. It
 * then writes the state back, so the next call resumes where this one stopped. CREATE_ROLES,
 * DELETE_SNN and CONFIGURE_ROLES advance currentStep inline; every other step hands the state to a
 * helper inherited from the base class.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.JournalNodeArguments;
import com.wellerix.cmf.command.QuorumJournalArguments;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A command that enables HDFS high availability using a quorum journal.
 */
public class EnableHACommand
  extends AbstractHaFedWorkflowCommand<QuorumJournalArguments> {
  /**
   * Command name returned by getName.
   */
  public static final String COMMAND_NAME = "EnableHA";

  /**
   * Each constant pairs a message key with the number of arguments its text expects;
   * MISSING_SERVICE takes the service name and START_ROLE_FAILED the standby's display name.
   */
  public static enum I18nKeys implements I18nKey {
    NAME("message.command.service.hdfs.enableHA.name", 0),
    HELP("message.command.service.hdfs.enableHA.help", 0),
    UNAVILABLE("message.command.service.hdfs.enableHA.unavailable", 0),
    ILLEGAL("message.command.service.hdfs.ha.illegalArgument", 0),
    SUCCESS("message.command.service.hdfs.enableHA.success", 0),
    MISSING_SERVICE("message.command.service.hdfs.ha.missingService", 1),
    START_ROLE_FAILED("message.command.service.hdfs.ha.startRoleFailed.doNotRetry",
        1),
    RESTART_ROLES_FAILED(
      "message.command.service.hdfs.ha.restartRolesFailed.doNotRetry", 0),
    CREATE_TMP_DIR_FAILED("message.command.service.hdfs.enableHA.createTmpDirFailed", 0);

    private String key;
    private int argc;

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

  @VisibleForTesting
  public static enum EnableStepDesc implements AbstractHaFedCommand.StepDesc {
    STOP_CLUSTER,
    STOP_HDFS,
    CREATE_ROLES,
    GENERATE_CREDENTIALS_WAIT,
    DELETE_SNN,
    CONFIGURE_ROLES,
    VALIDATE_SBN_NAME_DIRS,
    /**
     * Only FORMAT, INITIALIZE_SHARED_EDITS and CREATE_TMP_DIR pass true; every other constant uses
     * the no-argument constructor and gets false.
     */
    FORMAT(true),
    INITIALIZE_SHARED_EDITS(true),
    START_JNS,
    START_ANN,
    WAIT_ANN_START,
    INITIALIZE_SBN_NAME_DIRS,
    START_SBN,
    WAIT_SBN_START,
    FAILOVER,
    CREATE_TMP_DIR(true),
    START_HDFS,
    START_CLUSTER,
    DEPLOY_CLIENT_CONFIGS;

    private final boolean ignoreFailure;

    private EnableStepDesc(boolean ignoreFailure) {
      this.ignoreFailure = ignoreFailure;
    }

    private EnableStepDesc() {
      this(false);
    }

    public boolean ignoreFailure() {
      return ignoreFailure;
    }

    @VisibleForTesting
    public static final String MSG_PREFIX = "message.enableHA.step.";

    /**
     * Builds the step's message id from the enum name, for example WAIT_ANN_START gives
     * "message.enableHA.step.wait_ann_start".
     */
    @Override
    public String getMsgId() {
      return MSG_PREFIX + this.toString().toLowerCase();
    }
  }

  /**
   * Kept with its HDFS-specific type so update and prepareSteps can reach NameNode, JournalNode,
   * Stop-command and credential helpers that a generic handler type would not expose.
   */
  private final HdfsServiceHandler hdfsSH;

  public EnableHACommand(HdfsServiceHandler hdfsSH, ServiceDataProvider sdp) {
    super(hdfsSH, sdp);
    this.hdfsSH = hdfsSH;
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
    return CommandEventCode.EV_HDFS_ENABLE_HA;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(I18nKeys.UNAVILABLE.getKey());
  }

  @Override
  protected List<Step> prepareSteps(CmfEntityManager cmfEM, DbService service,
      QuorumJournalArguments args) {
    // The service must be non-null and of type HDFS, and the arguments must be non-null; otherwise
    // the Guava checks throw before any step is queued.
    Preconditions.checkNotNull(service);
    Preconditions.checkArgument("HDFS".equals(
        service.getServiceType()));
    Preconditions.checkNotNull(args);

    ImmutableList.Builder<Step> b = ImmutableList.builder();

    // Checking if there are any dependent services
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Computed once and reused: it decides both whether the cluster is stopped first and whether
    // START_CLUSTER may be queued at the end.
    boolean hasDependentServices = !DependencyUtils.getDependentServices(cmfEM, shr,
        service, false).isEmpty();
    if (hasDependentServices) {
      b.add(new Step(EnableStepDesc.STOP_CLUSTER));
    }

    ServiceCommandHandler<? extends CmdArgs> sh = hdfsSH.getServiceCommand(
        "Stop");
    // STOP_HDFS is queued only when the handler's Stop command reports itself available for this
    // service.
    if (sh.isAvailable(service)) {
      b.add(new Step(EnableStepDesc.STOP_HDFS));
    }
    b.add(new Step(EnableStepDesc.CREATE_ROLES));
    if (hdfsSH.requiresCredentials(cmfEM, service)) {
      b.add(new Step(EnableStepDesc.GENERATE_CREDENTIALS_WAIT));
    }

    // Delete the SNN only if we know which one to delete and we find it.
    DbRole snn = null;
    // A named secondary NameNode that cannot be found adds no DELETE_SNN step; the looked-up role
    // is also counted below when deciding on START_HDFS.
    if (args.getSnnName() != null) {
      snn = cmfEM.findRoleByName(args.getSnnName());
      if (snn != null) {
        b.add(new Step(EnableStepDesc.DELETE_SNN));
      }
    }

    b.add(new Step(EnableStepDesc.CONFIGURE_ROLES));
    b.add(new Step(EnableStepDesc.VALIDATE_SBN_NAME_DIRS));
    // QJ Section
    if (!args.isEnableQuorumJournal()) {
      // Rejecting arguments without a quorum journal here means no steps are built at all for that
      // case.
      throw new IllegalArgumentException("HA with NFS is not supported");
    }
    if (args.isEnableQuorumJournal()) {
      // JournalNodes are queued to start before FORMAT and INITIALIZE_SHARED_EDITS.
      b.add(new Step(EnableStepDesc.START_JNS));
    }

    // Format and start the active NameNode, then initialize, start and
    // fail over to the standby.
    b.addAll(ImmutableList.of(
        new Step(EnableStepDesc.FORMAT),
        new Step(EnableStepDesc.INITIALIZE_SHARED_EDITS),
        new Step(EnableStepDesc.START_ANN),
        new Step(EnableStepDesc.WAIT_ANN_START),
        new Step(EnableStepDesc.INITIALIZE_SBN_NAME_DIRS),
        new Step(EnableStepDesc.START_SBN),
        new Step(EnableStepDesc.WAIT_SBN_START),
        new Step(EnableStepDesc.FAILOVER),
        new Step(EnableStepDesc.CREATE_TMP_DIR)
        ));
    // The roles counted here are those present before CREATE_ROLES runs; a set keeps a role found
    // under both names from counting twice.
    Set<DbRole> knownRoles = Sets.newHashSet();
    DbRole ann = cmfEM.findRoleByName(args.getAnnName());
    CollectionUtils.addIgnoreNull(knownRoles, ann);
    CollectionUtils.addIgnoreNull(knownRoles, snn);
    // START_HDFS is queued only if the service has roles beyond the active and secondary
    // NameNodes, for example 5 roles against 2 known gives a start step, while 2 against 2 does
    // not.
    if (service.getRoles().size() > knownRoles.size()) {
      b.add(new Step(EnableStepDesc.START_HDFS));
    }
    // Dependent services are restarted only if they exist and the caller asked for it.
    if (hasDependentServices && args.isStartDependentServices()) {
      b.add(new Step(EnableStepDesc.START_CLUSTER));
    }
    if (args.isDeployClientConfigs()) {
      b.add(new Step(EnableStepDesc.DEPLOY_CLIENT_CONFIGS));
    }
    return b.build();
  }

  @Override
  protected String checkArguments(QuorumJournalArguments args) {
    // Any one of the six required fields being null yields the localized ILLEGAL message; null
    // means the arguments are acceptable.
    if (args.getAnnName() == null || args.getAnnHostId() == null ||
        args.getSbnName() == null || args.getSbnHostId() == null ||
        args.getAnnConfigs() == null || args.getSbnConfigs() == null) {
      return I18n.t(I18nKeys.ILLEGAL.getKey());
    } else {
      return null;
    }
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand parent)
    throws CommandException {
    HaFedCommandState<QuorumJournalArguments> state =
        getInternalStateFromJson(parent);
    // The stored arguments must still pass the argument check; a non-null result makes checkState
    // throw IllegalStateException.
    Preconditions.checkState(null == checkArguments(null,  state.arguments));
    // A value of -1 means no steps were recorded.
    if (state.currentStep == -1) {
      throw new CommandException("Command has no internal steps");
    }
    // Once currentStep equals the step count, every step has run; the command finishes
    // successfully and the state is not written again.
    if (state.currentStep == state.steps.size()) {
      parent.finish(Enums.CommandState.FINISHED, true, I18n.t(
          I18nKeys.SUCCESS.getKey()));
      return;
    }

    DbService service = cmfEM.findServiceByName(state.serviceName);
    // A service renamed or removed since planning fails the command and stops here.
    if (service == null) {
      CommandHelpers.failCmd(parent, I18n.t(I18nKeys.MISSING_SERVICE.getKey(),
          state.serviceName));
      return;
    }
    DbRole ann = null;
    DbRole sbn = null;
    // The cast holds because prepareSteps only queues EnableStepDesc values.
    EnableStepDesc desc = (EnableStepDesc)state.steps.get(state.currentStep).desc;
    // The active NameNode must already exist for every step except CREATE_ROLES, including the
    // stop steps; a failed lookup ends this call without saving state.
    if (desc != EnableStepDesc.CREATE_ROLES) {
      ann = findRole(cmfEM, parent, state.arguments.getAnnName());
      if (ann == null) {
        return;
      }
    }
    // The standby is created by CREATE_ROLES, so it is looked up only for steps that run after it.
    if (desc != EnableStepDesc.STOP_CLUSTER && desc != EnableStepDesc.STOP_HDFS &&
        desc != EnableStepDesc.CREATE_ROLES) {
      sbn = findRole(cmfEM, parent, state.arguments.getSbnName());
      if (sbn == null) {
        return;
      }
    }
    switch (desc) {
      case STOP_CLUSTER:
        stopCluster(cmfEM, parent, state);
        break;

      case STOP_HDFS:
        String nameservice = null;
        // When the active NameNode belongs to a nameservice, only that nameservice's roles are
        // stopped; otherwise every role of the service is.
        if (ann != null) {
          NameNodeRoleHandler nnRH = hdfsSH.getNameNodeRoleHandler();
          nameservice = nnRH.getNameservice(ann);
        }
        Set<DbRole> rolesToStop = nameservice == null ? service.getRoles() :
            hdfsSH.getRoles(service, nameservice);
        stopRoles(cmfEM, parent, service, rolesToStop, state);
        break;

      case CREATE_ROLES:
        String roleType = HdfsServiceHandler.RoleNames.NAMENODE.name();
        // Creates the active and standby NameNode roles and one JournalNode role per JournalNode
        // argument, each on the host found by its host id.
        createRole(cmfEM, parent, state.serviceName, state.arguments.getAnnName(),
            roleType, cmfEM.findHostByHostId(state.arguments.getAnnHostId()));
        createRole(cmfEM, parent, state.serviceName, state.arguments.getSbnName(),
            roleType, cmfEM.findHostByHostId(state.arguments.getSbnHostId()));
        for (JournalNodeArguments jn: state.arguments.getJns()) {
          createRole(cmfEM, parent, state.serviceName, jn.getJnName(),
              HdfsServiceHandler.RoleNames.JOURNALNODE.name(),
              cmfEM.findHostByHostId(jn.getJnHostId()));
        }
        state.currentStep++;
        break;

      case GENERATE_CREDENTIALS_WAIT:
        waitForGenerateCredentials(cmfEM, state);
        break;

      case DELETE_SNN:
        // Looked up again by name, since only the name survives in the saved state between calls.
        DbRole snn = findRole(cmfEM, parent, state.arguments.getSnnName());
        if (snn == null) {
          return;
        }
        deleteRole(cmfEM, snn.getName());
        state.currentStep++;
        break;

      case CONFIGURE_ROLES:
        // Opens a configuration change with this message before any role or service settings are
        // applied.
        sdp.getOperationsManager()
            .beginConfigWork(cmfEM, "Configured to enable HA", false);
        configureRoleOrService(cmfEM, parent, service, ann, null,
            state.arguments.getAnnConfigs());
        configureRoleOrService(cmfEM, parent, service, sbn, null,
            state.arguments.getSbnConfigs());
        // Passing neither a role nor a role config group applies these settings to the service
        // itself.
        configureRoleOrService(cmfEM, parent, service, null, null,
            state.arguments.getServiceConfigs());

        for (JournalNodeArguments jnArgs : state.arguments.getJns()) {
          DbRole jn = findRole(cmfEM, parent, jnArgs.getJnName());
          // A JournalNode that cannot be found stops the step here, leaving currentStep unchanged
          // and the remaining JournalNodes unconfigured.
          if (jn == null) {
            return;
          }
          configureRoleOrService(cmfEM, parent, service, jn, null,
              jnArgs.getJnConfigs());
        }

        // Compute the proper JN edits directory based on the arguments and
        // set it only if some value exists (not using the default) and if
        // there isn't a current value.
        DbRoleConfigGroup baseJnRCG = service
            .getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.JOURNALNODE.name());
        try {
          String currentJnEditsDir = HdfsParams.DFS_JOURNALNODE_EDITS_DIR
              .extractFromStringMap(service.getServiceConfigsMap(baseJnRCG),
                  service.getServiceVersion());
          Set<JournalNodeArguments> jnArgs = state.arguments.getJns();
          // The edits dir is written to the base JournalNode group only when JournalNodes were
          // given and no non-empty value is already set, so an existing setting is never
          // overwritten.
          if (!jnArgs.isEmpty() && (currentJnEditsDir == null ||
              currentJnEditsDir.equals(""))) {
            Map<String, String> jnRcgEditsDir = ImmutableMap.of(
                HdfsParams.DFS_JOURNALNODE_EDITS_DIR.getTemplateName(),
                getRcgJnEditsDir(jnArgs));
            configureRoleOrService(cmfEM, parent, service, null, baseJnRCG,
                jnRcgEditsDir);
          }
        } catch (ParamParseException e) {
          // A parse failure of the current value aborts the update instead of guessing a
          // directory.
          throw new RuntimeException(
              "Unable to determine JournalNode edits dir of HDFS " + service
                  .getDisplayName());
        }

        state.currentStep++;
        break;

      case VALIDATE_SBN_NAME_DIRS:
        List<String> dirs = getSbnDirsForValidation(parent, sbn);
        // A null result from the directory lookup ends this call before validation runs.
        if (dirs == null) {
          return;
        }
        validateWritableEmptyDirs(cmfEM, parent, sbn,  state);
        break;

      case FORMAT:
        format(cmfEM, parent, ann, state);
        break;

      case INITIALIZE_SHARED_EDITS:
        initializeSharedEdits(cmfEM, parent, ann, state);
        break;

      case START_JNS:
        startRoles(cmfEM, parent, service, hdfsSH.getJournalNodes(service),
            state);
        break;

      case START_ANN:
        startRole(cmfEM, parent, ann, state);
        break;

      case WAIT_ANN_START:
        waitForNameNodeToStart(cmfEM, parent, ann, state);
        break;

      case INITIALIZE_SBN_NAME_DIRS:
        bootstrapSBN(cmfEM, parent, sbn, state);
        break;

      case START_SBN:
        // Unlike START_ANN, the standby start uses its own failure message naming the role.
        final String failureMessage = I18n.t(
            I18nKeys.START_ROLE_FAILED.getKey(), sbn.getDisplayName());
        startRole(cmfEM, parent, sbn, failureMessage, state);
        break;

      case WAIT_SBN_START:
        waitForNameNodeToStart(cmfEM, parent, sbn, state);
        break;

      case FAILOVER:
        failover(cmfEM, parent, service, ann, sbn, state);
        break;

      case CREATE_TMP_DIR:
        createTmpDir(cmfEM, parent, ann, state);
        break;

      case START_HDFS:
        startRoles(cmfEM, parent, service, service.getRoles(), state);
        break;

      case START_CLUSTER:
        startCluster(cmfEM, parent, state);
        break;

      case DEPLOY_CLIENT_CONFIGS:
        deployClientConfigs(cmfEM, parent, state);
        break;

      default:
        throw new CommandException(String.format("Unknown command state %s",
            state.steps.get(state.currentStep).desc));
    }
    // Saving the advanced state lets the next call continue at the following step; every early
    // return above skips this, so that step runs again.
    parent.setInternalState(JsonUtil2.valueAsBytes(state));
  }

  /**
   * Returns the JournalNode edits dir to be used for the HDFS Role Config Group.
   *
   * It is assumed that all JournalNodes are homogeneous in their configuration.
   *
   * @throws IllegalArgumentException if the set of provided argument has no configurations
   *     of {@link HdfsParams#DFS_JOURNALNODE_EDITS_DIR}
   */
  @VisibleForTesting
  static String getRcgJnEditsDir(Set<JournalNodeArguments> jnArgsSet) {
    // Only JournalNode configs whose key is the edits-dir template name are collected, and
    // duplicates collapse in the set. For example, two JournalNodes both set to "/data/jn" give
    // {"/data/jn"}, which is returned. An empty input, or one with no such key, throws
    // IllegalArgumentException.
    Preconditions.checkArgument(!jnArgsSet.isEmpty());
    Set<String> jnEditsDirs = Sets.newHashSet();
    for (JournalNodeArguments jnArgs : jnArgsSet) {
      for (Map.Entry<String, String> e : jnArgs.getJnConfigs().entrySet()) {
        if (HdfsParams.DFS_JOURNALNODE_EDITS_DIR.getTemplateName().equals(e.getKey())) {
          jnEditsDirs.add(e.getValue());
        }
      }
    }
    // When JournalNodes give different directories, the hash set's iteration order decides which
    // one is returned.
    Preconditions.checkArgument(!jnEditsDirs.isEmpty());

    // We don't handle multiple configurations
    return jnEditsDirs.iterator().next();
  }

  /**
   * Do the CreateTmp role command on the active NameNode.
   */
  private void createTmpDir(CmfEntityManager cmfEM, DbCommand parent, DbRole ann,
      HaFedCommandState<QuorumJournalArguments> state) {
    // Runs the role command "CreateTmp" on the active NameNode with no arguments, through the
    // shared roleStep helper; its step is marked to ignore failure.
    final String commandName = "CreateTmp";
    String failureMessage = I18n.t(I18nKeys.CREATE_TMP_DIR_FAILED.getKey());
    roleStep(cmfEM, parent, ann, commandName, ImmutableList.of(), failureMessage,
        state);
  }

  /**
   * Builds each step's display text using the current entity manager, not the one passed to
   * update.
   */
  @Override
  protected String getDescription(final StepDesc stepDesc,
      final HaFedCommandState<QuorumJournalArguments> state) {
    Preconditions.checkArgument(stepDesc instanceof EnableStepDesc);
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbRole ann = cmfEM.findRoleByName(state.arguments.getAnnName());
    DbRole sbn = cmfEM.findRoleByName(state.arguments.getSbnName());
    // Roles not yet created fall back to a label built from the host id, for example "NameNode at
    // " followed by the standby's host id before CREATE_ROLES has run.
    String annDisplay =
        (ann == null ? "NameNode at " + state.arguments.getAnnHostId() :
            ann.getDisplayName());
    String sbnDisplay =
        (sbn == null ? "NameNode at " + state.arguments.getSbnHostId() :
            sbn.getDisplayName());
    // Without an active NameNode role there is no service to name, so an empty string is used.
    final String serviceName = (ann == null ? "" : ann.getService().getName());
    EnableStepDesc desc = (EnableStepDesc)stepDesc;
    // Cluster steps take the service name, active and standby steps take that role's label,
    // FAILOVER takes both labels, and every other step takes no arguments.
    switch (desc) {
      case STOP_CLUSTER:
      case START_CLUSTER:
        return I18n.t(desc.getMsgId(), serviceName);
      case START_ANN:
      case WAIT_ANN_START:
        return I18n.t(desc.getMsgId(), annDisplay);
      case INITIALIZE_SBN_NAME_DIRS:
      case START_SBN:
      case WAIT_SBN_START:
        return I18n.t(desc.getMsgId(), sbnDisplay);
      case FAILOVER:
        return I18n.t(desc.getMsgId(), annDisplay, sbnDisplay);
      default:
        return I18n.t(desc.getMsgId());
    }
  }

  @Override
  protected String getFailureMessageAddOn() {
    return I18n.t("message.command.service.hdfs.enableHA.failure");
  }

  /**
   * The anonymous subclass keeps the full generic type so Jackson can rebuild the state, including
   * its QuorumJournalArguments, from JSON.
   */
  @Override
  protected TypeReference<HaFedCommandState<QuorumJournalArguments>> getInternalStateType() {
    return new TypeReference<HaFedCommandState<QuorumJournalArguments>>() {
    };
  }
}
