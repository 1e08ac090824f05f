/*
 * Enables automatic failover for an HDFS NameNode pair as a resumable step workflow. prepareSteps
 * builds the ordered step list. Stopping the NameNodes is included only when either one is not
 * already stopped, and the credentials wait only when the service requires credentials. Each call
 * to update reads the persisted state from the parent command and checks whether the workflow has
 * ended. It then runs the current step and writes the state back. checkArguments accepts only
 * AutoFailoverCommandArguments with every required name, host id and config set present.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.AutoFailoverCommandArguments;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

public class EnableAutoFailoverCommand extends AbstractHaFedWorkflowCommand<HaFedCommandArguments> {

  public static final String COMMAND_NAME = "EnableAutoFailover";

  @VisibleForTesting
  public static enum EnableAutoFailoverStepDesc implements StepDesc {
    STOP_NAMENODES, CREATE_ROLES, GENERATE_CREDENTIALS_WAIT, CONFIGURE_ROLES, INITIALIZE_ZNODE, START_NAMENODES, START_FCS;

    @VisibleForTesting
    public static final String MSG_PREFIX = "message.enableAutoFailover.step.";

    @Override
    public boolean ignoreFailure() {
      return false;
    }

    @Override
    public String getMsgId() {
      // The message key is the prefix plus the lowercase constant name. For example, START_FCS
      // gives "message.enableAutoFailover.step.start_fcs".
      return MSG_PREFIX + this.toString().toLowerCase();
    }
  }

  /**
   * argc is the number of format arguments the message expects. MISSING_SERVICE takes one, the
   * service name supplied in update.
   */
  public static enum I18nKeys implements I18nKey {
    NAME("message.command.service.hdfs.enableAutoFailover.name",0),
    HELP("message.command.service.hdfs.enableAutoFailover.help",0),
    UNAVILABLE("message.command.service.hdfs.enableAutoFailover.unavailable",0),
    ILLEGAL("message.command.service.hdfs.ha.illegalArgument", 0),
    SUCCESS("message.command.service.hdfs.enableAutoFailover.success",0),
    MISSING_SERVICE("message.command.service.hdfs.ha.missingService", 1),
    INITIALIZE_ZNODE_FAILED("message.command.service.hdfs.ha.initializeZNodeFailed", 0);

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

  public EnableAutoFailoverCommand(HdfsServiceHandler hdfsSH,
      ServiceDataProvider sdp) {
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
    return CommandEventCode.EV_HDFS_ENABLE_AUTO_FAILOVER;
  }

  @Override
  protected boolean isAvailable(final HaFedCommandArguments args) {
    // Returns false when no role with the ANN name exists, before asking the NameNode handler for
    // an HA partner.
    final CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    final DbRole ann = cmfEM.findRoleByName(args.getAnnName());
    if (ann == null) {
      return false;
    }
    return nnRH.getHAPartner(ann) != null; // The active NameNode must have an HA partner
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(I18nKeys.UNAVILABLE.getKey());
  }

  @Override
  protected List<Step> prepareSteps(final CmfEntityManager cmfEM,
      final DbService service,
      final HaFedCommandArguments args) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(args);
    ImmutableList.Builder<Step> b = ImmutableList.builder();
    final DbRole ann = cmfEM.findRoleByName(args.getAnnName());
    final DbRole sbn = cmfEM.findRoleByName(args.getSbnName());
    // A role that is not found does not by itself add the stop step; only an existing role whose
    // configured status is not STOPPED does.
    if ((ann != null && ann.getConfiguredStatusEnum() != RoleState.STOPPED) ||
        sbn != null && sbn.getConfiguredStatusEnum() != RoleState.STOPPED) {
      b.add(new Step(EnableAutoFailoverStepDesc.STOP_NAMENODES));
    }
    b.add(new Step(EnableAutoFailoverStepDesc.CREATE_ROLES));

    // Whether credentials are needed is decided by the service's own handler from the registry.
    if (sdp.getServiceHandlerRegistry().get(service).requiresCredentials(cmfEM, service)) {
      b.add(new Step(EnableAutoFailoverStepDesc.GENERATE_CREDENTIALS_WAIT));
    }

    b.add(new Step(EnableAutoFailoverStepDesc.CONFIGURE_ROLES));
    b.addAll(ImmutableList.of(
        new Step(EnableAutoFailoverStepDesc.INITIALIZE_ZNODE),
        new Step(EnableAutoFailoverStepDesc.START_NAMENODES),
        new Step(EnableAutoFailoverStepDesc.START_FCS)
    ));

    return b.build();
  }

  @Override
  protected String checkArguments(HaFedCommandArguments args) {
    // Any other HaFedCommandArguments subtype is rejected with the same message as missing fields,
    // and so is a null argument.
    if (!(args instanceof AutoFailoverCommandArguments)) {
      return I18n.t(I18nKeys.ILLEGAL.getKey());
    }
    AutoFailoverCommandArguments afcArgs = (AutoFailoverCommandArguments)args;
    if (afcArgs.getAnnName() == null ||
        afcArgs.getAnnHostId() == null ||
        afcArgs.getSbnName() == null ||
        afcArgs.getSbnHostId() == null ||
        afcArgs.getAnnConfigs() == null ||
        afcArgs.getSbnConfigs() == null ||
        afcArgs.getAnnFCName() == null ||
        afcArgs.getSbnFCName() == null ||
        afcArgs.getServiceConfigs() == null) {
      return I18n.t(I18nKeys.ILLEGAL.getKey());
    }
    return null;
  }

  @Override
  public void update(CmfEntityManager cmfEM, final DbCommand parent)
      throws CommandException {
    HaFedCommandState<HaFedCommandArguments> state = getInternalStateFromJson(parent);
    // The persisted arguments must pass validation again through the two-argument overload.
    // Otherwise Preconditions throws IllegalStateException.
    Preconditions.checkState(checkArguments(null, state.arguments) == null);

    // A value of -1 means no steps were prepared. A value equal to the step count means every step
    // is done. For example, with seven steps, currentStep 7 finishes the command as successful.
    if (state.currentStep == -1) {
      throw new CommandException("Command has no internal steps");
    } else if (state.currentStep == state.steps.size()) {
      parent.finish(Enums.CommandState.FINISHED, true, I18n.t(I18nKeys.SUCCESS.getKey()));
      return;
    }

    final DbService service = cmfEM.findServiceByName(state.serviceName);
    if (service == null) {
      CommandHelpers.failCmd(parent, I18n.t(I18nKeys.MISSING_SERVICE.getKey(), state.serviceName));
      return;
    }
    AutoFailoverCommandArguments args = (AutoFailoverCommandArguments)state.arguments;
    // Each failed lookup returns before the switch and before setInternalState, so the stored step
    // is not advanced.
    final DbRole ann = findRole(cmfEM, parent, args.getAnnName());
    if (ann == null) {
      return;
    }
    final DbRole sbn = findRole(cmfEM, parent, args.getSbnName());
    if (sbn == null) {
      return;
    }
    final EnableAutoFailoverStepDesc desc = (EnableAutoFailoverStepDesc)state.steps.get(state.currentStep).desc;
    DbRole annFC = null;
    DbRole sbnFC = null;
    // The failover controllers exist only after CREATE_ROLES, so they are looked up only for the
    // steps that come later.
    if (desc != EnableAutoFailoverStepDesc.STOP_NAMENODES && desc != EnableAutoFailoverStepDesc.CREATE_ROLES) {
      // find the FCs
      annFC = findRole(cmfEM, parent, args.getAnnFCName());
      if (annFC == null) {
        return;
      }
      sbnFC = findRole(cmfEM, parent, args.getSbnFCName());
      if (sbnFC == null) {
        return;
      }
    }

    switch (desc) {
      case STOP_NAMENODES:
        stopRoles(cmfEM, parent, service, ImmutableSet.of(ann, sbn), state);
        break;
      case CREATE_ROLES:
        String roleType = HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
        // Each controller is placed on the host of its NameNode, found by the host ids in the
        // arguments.
        createRole(cmfEM, parent, state.serviceName, args.getAnnFCName(), roleType, cmfEM.findHostByHostId(args.getAnnHostId()));
        createRole(cmfEM, parent, state.serviceName, args.getSbnFCName(), roleType, cmfEM.findHostByHostId(args.getSbnHostId()));
        // This step and CONFIGURE_ROLES advance currentStep here themselves. The other steps pass
        // the state to helper methods instead.
        state.currentStep++;
        break;
      case GENERATE_CREDENTIALS_WAIT:
        waitForGenerateCredentials(cmfEM, state);
        break;
      case CONFIGURE_ROLES:
        // Opens a configuration change with this description before the three configuration
        // updates below.
        sdp.getOperationsManager().beginConfigWork(cmfEM,
              "Configured to enable autofailover",
              false );

        configureRoleOrService(cmfEM, parent, service, ann, null, args.getAnnConfigs());
        configureRoleOrService(cmfEM, parent, service, sbn, null, args.getSbnConfigs());
        // A null role applies the configs at service level rather than to one role.
        configureRoleOrService(cmfEM, parent, service, (DbRole)null, null, args.getServiceConfigs());
        state.currentStep++;
        break;
      case INITIALIZE_ZNODE:
        // The znode is initialized once, through the controller paired with the ANN only.
        initializeZNode(cmfEM, parent, annFC, state);
        break;
      case START_NAMENODES:
        startRoles(cmfEM, parent, service, ImmutableSet.of(ann, sbn), state);
        break;
      case START_FCS:
        startRoles(cmfEM, parent, service, ImmutableSet.of(annFC, sbnFC), state);
        break;
      default:
        throw new CommandException(String.format("Unknown command state %s", state.steps.get(state.currentStep).desc));
    }
    // Persisting the state after every step lets the next update resume at the recorded step.
    parent.setInternalState(JsonUtil2.valueAsBytes(state));
  }

  private void initializeZNode(final CmfEntityManager cmfEM, final DbCommand parent, final DbRole annFC, final HaFedCommandState<HaFedCommandArguments> state) {
    // Runs the named command on the given controller with no arguments and reports the
    // INITIALIZE_ZNODE_FAILED message if it fails.
    final String commandName = "FailoverControllerInitializeZNodeCommand";
    final String failureMessage = I18n.t(I18nKeys.INITIALIZE_ZNODE_FAILED.getKey());
    roleStep(cmfEM, parent, annFC, commandName, ImmutableList.of(), failureMessage, state);
  }

  @Override
  protected TypeReference<HaFedCommandState<HaFedCommandArguments>> getInternalStateType() {
    // The anonymous subclass keeps the full generic type, so Jackson can rebuild HaFedCommandState
    // with its arguments type from the stored JSON.
    return new TypeReference<HaFedCommandState<HaFedCommandArguments>>() { };

  }

}
