/*
 * Adds a HDFS nameservice as a resumable step machine. prepareSteps builds the ordered step list
 * once from the arguments; each update call then runs the step at state.currentStep and saves the
 * state back as JSON on the parent command. An HA nameservice pairs the ANN role with an SBN role,
 * and a non-HA one pairs the ANN with an SNN; checkArguments requires exactly one of the two.
 * Roles are created in CREATE_ROLES and looked up by name in every later step except STOP_CLUSTER,
 * so that step must come before the rest.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * <p>Add a HDFS nameservice either by setting up an HA pair or a single SNN.</p>
 */
public class AddNameserviceCommand extends
    AbstractHaFedWorkflowCommand<HaFedCommandArguments> {

  /**
   * Internal name of the command.
   */
  public static final String COMMAND_NAME = "AddNameservice";

  /**
   * An enum for the list of steps for the command.
   */
  @VisibleForTesting
  public static enum AddNameserviceStepDesc implements
      AbstractHaFedCommand.StepDesc {

    /**
     * Stop HDFS and dependent services if necessary.
     */
    STOP_CLUSTER,

    /**
     * Create the two roles.
     */
    CREATE_ROLES,

    /**
     * Wait for the generation of credentials.
     */
    GENERATE_CREDENTIALS_WAIT,

    /**
     * Configure the two roles.
     */
    CONFIGURE_ROLES,

    /**
     * Validates that the SBN directories are writable and empty.
     */
    VALIDATE_SBN_NAME_DIRS,

    /**
     * Format the ANN.
     */
    FORMAT(true),

    /**
     * Create the Shared edits directory for the ANN.
     */
    INITIALIZE_SHARED_EDITS(true),

    /**
     * Start the ANN.
     */
    START_ANN,

    /**
     * Wait for the ANN to enter ANN state.
     */
    WAIT_ANN_START,

    /**
     * Bootstrap the SBN role.
     */
    INITIALIZE_SBN_NAME_DIRS,

    /**
     * Start the SNN or SBN depending on whether HA is enabled.
     */
    START_OTHER_ROLE,

    /**
     * Wait for the SBN to start.
     */
    WAIT_SBN_START,

    /**
     * Failover in case of HA.
     */
    FAILOVER,

    /**
     * Restart the DN and HTTPFS roles.
     */
    RESTART_DNS_HTTPFS,

    /**
     * Start HDFS and the dependent services if necessary.
     */
    START_CLUSTER,

    /**
     * Redeploy client configurations if requested.
     */
    DEPLOY_CLIENT_CONFIGS;


    /**
     * Whether to ignore failure of running the step or not.
     */
    private final boolean ignoreFailure;

    private AddNameserviceStepDesc(boolean ignoreFailure) {
      this.ignoreFailure = ignoreFailure;
    }

    /**
     * Only FORMAT and INITIALIZE_SHARED_EDITS pass true; every other constant uses this
     * constructor and so defaults to false.
     */
    private AddNameserviceStepDesc() {
      this(false);
    }

    @Override
    public boolean ignoreFailure() {
      return ignoreFailure;
    }

    @VisibleForTesting
    public static final String MSG_PREFIX = "message.addNameservice.step.";

    @Override
    public String getMsgId() {
      // For example, FORMAT maps to message.addNameservice.step.format, and WAIT_ANN_START maps to
      // message.addNameservice.step.wait_ann_start.
      return MSG_PREFIX + toString().toLowerCase();
    }
  }

  /**
   * MISSING_SERVICE takes one argument, the service name; all the other keys take none.
   */
  public enum I18nKeys implements I18nKey {
    NAME("message.command.service.hdfs.addNameservice.name", 0),
    HELP("message.command.service.hdfs.addNameservice.help", 0),
    UNAVILABLE("message.command.service.hdfs.addNameservice.unavailable", 0),
    ILLEGAL("message.command.service.hdfs.ha.illegalArgument", 0),
    SUCCESS("message.command.service.hdfs.addNameservice.success", 0),
    MISSING_SERVICE("message.command.service.hdfs.ha.missingService", 1);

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

  public AddNameserviceCommand(
      HdfsServiceHandler hdfsSH,
      ServiceDataProvider sdp) {
    super(hdfsSH, sdp);
  }

  @Override
  public void update(
      CmfEntityManager cmfEM,
      DbCommand parent) throws CommandException {

    HaFedCommandState<HaFedCommandArguments> state = getInternalStateFromJson(parent);
    // Arguments read back from the persisted state are checked again with null roles. Invalid ones
    // fail at once with an IllegalStateException instead of running a step.
    Preconditions.checkState(checkArguments(null, state.arguments) == null);

    if (state.currentStep == -1) {
      throw new CommandException("Command has no internal steps");
    }

    // Once the index has moved past the last step, the command finishes successfully. For example,
    // with seven steps, a currentStep of 7 ends it.
    if (state.currentStep == state.steps.size()) {
      parent.finish(Enums.CommandState.FINISHED,
          true,
          I18n.t(I18nKeys.SUCCESS.getKey()));
      return;
    }

    // Only the service name is kept in the persisted state, so the service is looked up again on
    // every update.
    DbService service = cmfEM.findServiceByName(state.serviceName);
    if (service == null) {
      CommandHelpers.failCmd(parent, I18n.t(I18nKeys.MISSING_SERVICE.getKey(),
        state.serviceName));
      return;
    }

    // HA mode depends only on whether an SBN name was given; checkArguments guarantees an SNN name
    // otherwise.
    boolean isHA = state.arguments.getSbnName() != null;

    /**
     * Lookup the roles only if the ANN role is known. The ANN role is created
     * in the {@code CREATE_ROLES} step.
     */
    DbRole ann = null;
    // Only the role that matches the mode is looked up, so in HA mode snn stays null and otherwise
    // sbn stays null.
    DbRole sbn = null;
    DbRole snn = null;

    Step step = state.steps.get(state.currentStep);

    AddNameserviceStepDesc desc =
        (AddNameserviceStepDesc) step.desc;
    // The roles do not exist before CREATE_ROLES has run, so lookups are skipped for that step and
    // for STOP_CLUSTER. When findRole returns null, update returns at once and the state save at
    // the end is skipped.
    if (desc != AddNameserviceStepDesc.STOP_CLUSTER
        && desc != AddNameserviceStepDesc.CREATE_ROLES ) {
      ann = findRole(cmfEM, parent,
          state.arguments.getAnnName());
      if (ann == null) {
        return;
      }

      if (isHA) {
        sbn = findRole(cmfEM, parent,
            state.arguments.getSbnName());
        if (sbn == null) {
          return;
        }
      } else {
        snn = findRole(cmfEM, parent,
            state.arguments.getSnnName());
        if (snn == null) {
          return;
        }
      }
    }

    switch (desc) {
    case STOP_CLUSTER:
      stopCluster(cmfEM, parent, state);
      break;
    case CREATE_ROLES:
      // The ANN is always a NAMENODE role. The second role is also a NAMENODE in HA mode, and a
      // SECONDARYNAMENODE otherwise.
      DbHost annHost =
          cmfEM.findHostByHostId(state.arguments.getAnnHostId());
      String nnRoleType = HdfsServiceHandler.RoleNames.NAMENODE.name();
      createRole(cmfEM, parent, state.serviceName,
          state.arguments.getAnnName(), nnRoleType, annHost);

      String roleName = isHA ?
          state.arguments.getSbnName() : state.arguments.getSnnName();
      String roleHostId = isHA ?
          state.arguments.getSbnHostId() : state.arguments.getSnnHostId();
      String roleType = isHA ?
          nnRoleType : HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();
      DbHost roleHost = cmfEM.findHostByHostId(roleHostId);
      createRole(cmfEM, parent, state.serviceName,
          roleName, roleType, roleHost);
      // This step advances the index here itself, so the next update moves on to the following
      // step.
      ++state.currentStep;
      break;
    case GENERATE_CREDENTIALS_WAIT:
      waitForGenerateCredentials(cmfEM, state);
      break;
    case CONFIGURE_ROLES:
      sdp.getOperationsManager().beginConfigWork(cmfEM,
          "Configured to enable HA", false);
      // The ANN gets its own configs, and the second role gets the SBN or SNN configs to match the
      // mode. Both are applied after beginConfigWork opens the config change, and this step also
      // advances the index itself.
      configureRoleOrService(cmfEM, parent, service, ann, null,
          state.arguments.getAnnConfigs());
      Map<String, String> configs =
          isHA ? state.arguments.getSbnConfigs() : state.arguments.getSnnConfigs();
      DbRole role = isHA ? sbn : snn;
      configureRoleOrService(cmfEM, parent, service, role, null, configs);
      ++state.currentStep;
      break;
    case VALIDATE_SBN_NAME_DIRS:
      // This step exists only in HA mode, so sbn is non-null here. A null list ends the update
      // without saving state. The list itself is not passed on, because validation reads the SBN
      // role directly.
      List<String> dirs = getSbnDirsForValidation(parent, sbn);
      if (dirs == null) {
        return;
      }
      validateWritableEmptyDirs(cmfEM, parent, sbn, state);
      break;
    case FORMAT:
      format(cmfEM, parent, ann, state);
      break;
    case INITIALIZE_SHARED_EDITS:
      initializeSharedEdits(cmfEM, parent, ann, state);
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
    case START_OTHER_ROLE:
      // Reuses the role variable declared in the CONFIGURE_ROLES case, since the cases of a switch
      // share one scope.
      role = isHA ? sbn : snn;
      startRole(cmfEM, parent, role, state);
      break;
    case WAIT_SBN_START:
      waitForNameNodeToStart(cmfEM, parent, sbn, state);
      break;
    case FAILOVER:
      failover(cmfEM, parent, service, ann, sbn, state);
      break;
    case RESTART_DNS_HTTPFS:
      restartRoles(cmfEM, parent, service, getDNsAndHttpfs(service),
          state);
      break;
    case START_CLUSTER:
      startCluster(cmfEM, parent, state);
      break;
    case DEPLOY_CLIENT_CONFIGS:
      deployClientConfigs(cmfEM, parent, state);
      break;
    // Reached only if the persisted step list holds a constant that this switch does not handle.
    default:
      throw new CommandException(String.format("Unknown command state %s",
          state.steps.get(state.currentStep).desc));
    }

    // Persists the state, including any index change made above, so that the next update resumes
    // at the right step.
    parent.setInternalState(JsonUtil2.valueAsBytes(state));
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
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
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(I18nKeys.UNAVILABLE.getKey());
  }

  /**
   * Computes the list of steps to be executed for the command by filtering the
   * full list from {@link AddNameserviceStepDesc} based on the arguments.
   */
  @Override
  protected List<Step> prepareSteps(CmfEntityManager cmfEM,
      DbService service, HaFedCommandArguments args) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(args);

    // Worked example: an HA nameservice with dependent services, required credentials, and both
    // start and deploy requested yields all sixteen steps. A non-HA one with none of these yields
    // seven: CREATE_ROLES, CONFIGURE_ROLES, FORMAT, START_ANN, WAIT_ANN_START, START_OTHER_ROLE
    // and RESTART_DNS_HTTPFS.
    boolean isHA = args.getSbnName() != null;

    ImmutableList.Builder<Step> b = ImmutableList.builder();

    // Dependent services decide the initial STOP_CLUSTER. Together with the argument flag they
    // also decide the final START_CLUSTER, so the cluster is started again only if it was stopped.
    boolean hasDependentServices = !DependencyUtils.getDependentServices(cmfEM,
            sdp.getServiceHandlerRegistry(), service, false).isEmpty();
    if (hasDependentServices) {
      b.add(new Step(AddNameserviceStepDesc.STOP_CLUSTER));
    }
    b.add(new Step(AddNameserviceStepDesc.CREATE_ROLES));

    // The credentials wait is added only when the service handler reports that credentials are
    // required, and it sits between creating and configuring the roles.
    if (sdp.getServiceHandlerRegistry().get(service).requiresCredentials(cmfEM,
        service)) {
      b.add(new Step(AddNameserviceStepDesc.GENERATE_CREDENTIALS_WAIT));
    }

    b.add(new Step(AddNameserviceStepDesc.CONFIGURE_ROLES));

    if (isHA) {
      b.add(new Step(AddNameserviceStepDesc.VALIDATE_SBN_NAME_DIRS));
    }

    b.add(new Step(AddNameserviceStepDesc.FORMAT));

    if (isHA) {
      b.add(new Step(AddNameserviceStepDesc.INITIALIZE_SHARED_EDITS));
    }

    b.add(new Step(AddNameserviceStepDesc.START_ANN));
    b.add(new Step(AddNameserviceStepDesc.WAIT_ANN_START));

    if (isHA) {
      b.add(new Step(AddNameserviceStepDesc.INITIALIZE_SBN_NAME_DIRS));
    }

    b.add(new Step(AddNameserviceStepDesc.START_OTHER_ROLE));

    if (isHA) {
      b.add(new Step(AddNameserviceStepDesc.WAIT_SBN_START));
      b.add(new Step(AddNameserviceStepDesc.FAILOVER));
    }

    b.add(new Step(AddNameserviceStepDesc.RESTART_DNS_HTTPFS));

    if (hasDependentServices && args.isStartDependentServices()) {
      b.add(new Step(AddNameserviceStepDesc.START_CLUSTER));
    }

    if (args.isDeployClientConfigs()) {
      b.add(new Step(AddNameserviceStepDesc.DEPLOY_CLIENT_CONFIGS));
    }

    return b.build();
  }

  @Override
  protected String checkArguments(HaFedCommandArguments args) {
    // There are three rejections: a missing ANN name, host id or configs; both or neither of the
    // SNN and SBN names; or a chosen SNN or SBN without its host id. For example, an SBN name with
    // no SBN host id fails the third test. A null return means the arguments are valid.
    if (args.getAnnName() == null ||
        args.getAnnHostId() == null ||
        args.getAnnConfigs() == null) {
      return I18n.t(I18nKeys.ILLEGAL.getKey());
    } else  if ( (args.getSnnName() == null && args.getSbnName() == null) ||
        (args.getSnnName() != null && args.getSbnName() != null)) {
      return I18n.t(I18nKeys.ILLEGAL.getKey());
    }  else if ((args.getSnnName() != null && args.getSnnHostId() == null) ||
        (args.getSbnName() != null && args.getSbnHostId() == null)) {
      return I18n.t(I18nKeys.ILLEGAL.getKey());
    } else {
      return null;
    }
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_ADD_NAMESERVICE;
  }

  @Override
  protected TypeReference<HaFedCommandState<HaFedCommandArguments>>
      getInternalStateType() {
    // The anonymous subclass keeps the generic parameter, so the JSON state can be read back with
    // its argument type.
    return new TypeReference<HaFedCommandState<HaFedCommandArguments>>() { };
  }
}
