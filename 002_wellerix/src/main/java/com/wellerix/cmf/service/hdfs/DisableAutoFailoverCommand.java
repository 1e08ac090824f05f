/*
 * Runs a multi-step workflow that takes an HDFS NameNode HA pair from automatic back to manual
 * failover. prepareSteps builds the ordered step list once, from the current roles and their
 * configured states. The update method is called again and again. Each call reads the saved state
 * (service name, arguments, steps and currentStep) from the parent command, runs the step at
 * currentStep, and writes the state back as JSON. DELETE_FCS and CONFIGURE_NAMENODES advance
 * currentStep inline; the other steps pass the state to inherited helpers.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.AutoFailoverCommandArguments;
import com.wellerix.cmf.command.CommandHelpers;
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
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This command disables Automatic Failover. It has to: stop the Namenodes;
 * delete the Failover Controllers; configure the Namenodes to return to manual
 * failover; start the Namenodes; wait for them to become healthy; perform a
 * failover in the proper direction; consider the command successful.
 */
public class DisableAutoFailoverCommand
extends AbstractHaFedWorkflowCommand<AutoFailoverCommandArguments> {

  /**
   * Step descriptors for this workflow; prepareSteps decides which of them run and in what order.
   */
  @VisibleForTesting
  public enum DisableAutoFailoverStepDesc implements StepDesc {
    STOP_NAMENODES, STOP_FCS, DELETE_FCS, CONFIGURE_NAMENODES,
    START_NAMENODES, WAIT_ANN_START, WAIT_SBN_START, FAILOVER;

    @VisibleForTesting
    public static final String MSG_PREFIX =
        "message.disableAutoFailover.step.";

    /**
     * Builds the message id from the constant name, e.g. WAIT_ANN_START gives
     * "message.disableAutoFailover.step.wait_ann_start".
     */
    @Override
    public String getMsgId() {
      return MSG_PREFIX + toString().toLowerCase();
    }

    /**
     * Every step returns false here, so no step of this command is marked as ignorable.
     */
    @Override
    public boolean ignoreFailure() {
      return false;
    }
  }

  /**
   * Returned by getName.
   */
  public static final String COMMAND_NAME = "DisableAutoFailover";
  /**
   * I18n keys used by the command.
   */
  public static enum I18nKeys implements I18nKey {
    /* Command strings. */
    NAME("message.command.service.hdfs.disableAutoFailover.name"),
    HELP("message.command.service.hdfs.disableAutoFailover.help"),
    UNAVILABLE("message.command.service.hdfs.disableAutoFailover.unavailable"),
    ILLEGAL("message.command.service.hdfs.ha.illegalArgument"),
    SUCCESS("message.command.service.hdfs.disableAutoFailover.success"),
    /**
     * The only key with one argument: update fills it with the missing service name.
     */
    MISSING_SERVICE("message.command.service.hdfs.ha.missingService", 1),
    ;

    private String key;
    /**
     * Argument count reported by getNumArgs; keys built with the one-argument constructor get 0.
     */
    private int argc;

    private I18nKeys(String key) {
      this(key, 0);
    }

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
   * Create a DisableAutoFailoverCommand instance.
   */
  public DisableAutoFailoverCommand(HdfsServiceHandler hdfsSH,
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
    return CommandEventCode.EV_HDFS_DISABLE_AUTO_FAILOVER;
  }

  @Override
  protected boolean isAvailable(AutoFailoverCommandArguments args) {
    // Available only when the active NameNode named in the arguments exists and has an HA partner;
    // the standby name from the arguments is not consulted here.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbRole ann = cmfEM.findRoleByName(args.getAnnName());
    if (ann == null) {
      return false;
    }
    DbRole sbn = nnRH.getHAPartner(ann);
    if (sbn == null) {
      return false;
    }

    // Hmm... maybe we should check whether automatic failover is enabled?

    return true;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(I18nKeys.UNAVILABLE.getKey());
  }

  @Override
  protected List<Step> prepareSteps(CmfEntityManager cmfEM, DbService service,
      AutoFailoverCommandArguments afcArgs) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(afcArgs);

    ImmutableList.Builder<Step> b = ImmutableList.builder();
    DbRole ann = cmfEM.findRoleByName(afcArgs.getAnnName());
    DbRole sbn = cmfEM.findRoleByName(afcArgs.getSbnName());
    // Stopping is needed only if at least one NameNode exists and is not configured STOPPED; if
    // both are already stopped, the list starts at the controller steps or at CONFIGURE_NAMENODES.
    if ((ann != null &&
          ann.getConfiguredStatusEnum() != RoleState.STOPPED) ||
          (sbn != null &&
            sbn.getConfiguredStatusEnum() != RoleState.STOPPED)) {
      b.add(new Step(DisableAutoFailoverStepDesc.STOP_NAMENODES));
    }

    // Failover controller names are optional; a null name skips the lookup and leaves the role
    // null.
    DbRole annFC = afcArgs.getAnnFCName() == null ? null : cmfEM.findRoleByName(afcArgs.getAnnFCName());
    DbRole sbnFC = afcArgs.getSbnFCName() == null ? null : cmfEM.findRoleByName(afcArgs.getSbnFCName());

    if ((annFC != null &&
          annFC.getConfiguredStatusEnum() != RoleState.STOPPED) ||
          (sbnFC != null &&
            sbnFC.getConfiguredStatusEnum() != RoleState.STOPPED)) {
      b.add(new Step(DisableAutoFailoverStepDesc.STOP_FCS));
    }
    // Deletion is scheduled whenever at least one controller role was found, even if both were
    // already stopped.
    if (annFC != null || sbnFC != null) {
      b.add(new Step(DisableAutoFailoverStepDesc.DELETE_FCS));
    }
    // These five steps are always appended, so the list holds between 5 and 8 steps.
    b.addAll(ImmutableList.of(
        new Step(DisableAutoFailoverStepDesc.CONFIGURE_NAMENODES),
        new Step(DisableAutoFailoverStepDesc.START_NAMENODES),
        new Step(DisableAutoFailoverStepDesc.WAIT_ANN_START),
        new Step(DisableAutoFailoverStepDesc.WAIT_SBN_START),
        new Step(DisableAutoFailoverStepDesc.FAILOVER)
        ));

    return b.build();
  }

  @Override
  protected String checkArguments(AutoFailoverCommandArguments afcArgs) {
    // All of these fields must be set.
    if (afcArgs.getAnnName() == null || afcArgs.getSbnName() == null ||
        afcArgs.getAnnConfigs() == null || afcArgs.getSbnConfigs() == null) {
      // A non-null result is the error text; null means the arguments are valid. Controller names
      // are not required.
      return I18n.t(I18nKeys.ILLEGAL.getKey());
    }
    return null;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand parent)
      throws CommandException {
    HaFedCommandState<AutoFailoverCommandArguments> state =
        getInternalStateFromJson(parent);
    // Checks the arguments stored in the saved state; checkState throws IllegalStateException if
    // the check returns a message.
    Preconditions.checkState(checkArguments(null, state.arguments) == null);

    // A currentStep of -1 means no steps were ever prepared.
    if (state.currentStep == -1) {
      throw new CommandException("Command has no internal steps");
    }

    // currentStep runs past the last index when done, e.g. with 6 steps a value of 6 finishes the
    // command.
    if (state.currentStep == state.steps.size()) {
      // Nothing left to do. We're done.
      parent.finish(Enums.CommandState.FINISHED, true /* success message */,
          I18n.t(I18nKeys.SUCCESS.getKey()));
      return;
    }

    // Only the service name is saved, so the service is looked up again on each call.
    DbService service = cmfEM.findServiceByName(state.serviceName);

    if (service == null) {
      CommandHelpers.failCmd(parent,
          I18n.t(I18nKeys.MISSING_SERVICE.getKey(), state.serviceName));
      return;
    }

    AutoFailoverCommandArguments args = state.arguments;
    // Grab the roles.
    DbRole ann = findRole(cmfEM, parent, args.getAnnName());
    if (ann == null) {
      return;
    }
    DbRole sbn = findRole(cmfEM, parent, args.getSbnName());
    if (sbn == null) {
      return;
    }

    // We will grab the FCs only when they're needed -- in the appropriate state
    // with the name known.
    DisableAutoFailoverStepDesc desc =
        (DisableAutoFailoverStepDesc) state.steps.get(state.currentStep).desc;
    DbRole annFC = null, sbnFC = null;
    // Controller roles are resolved only for STOP_NAMENODES, STOP_FCS and DELETE_FCS; the later
    // steps come after DELETE_FCS and skip the lookup.
    if (desc != DisableAutoFailoverStepDesc.CONFIGURE_NAMENODES &&
        desc != DisableAutoFailoverStepDesc.START_NAMENODES &&
        desc != DisableAutoFailoverStepDesc.WAIT_ANN_START &&
        desc != DisableAutoFailoverStepDesc.WAIT_SBN_START &&
        desc != DisableAutoFailoverStepDesc.FAILOVER) {
      if (args.getAnnFCName() != null) {
        annFC = findRole(cmfEM, parent, args.getAnnFCName());
        if (annFC == null) {
          return;
        }
      }
      if (args.getSbnFCName() != null) {
        sbnFC = findRole(cmfEM, parent, args.getSbnFCName());
        if (sbnFC == null) {
          return;
        }
      }
    }

    switch (desc) {
    case STOP_NAMENODES:
      stopRoles(cmfEM, parent, service, ImmutableSet.of(ann, sbn), state);
      break;
    case STOP_FCS:
      // Null roles are left out, so an absent controller does not end up in the set passed to
      // stopRoles.
      Set<DbRole> fcs = Sets.newHashSet();
      CollectionUtils.addIgnoreNull(fcs, annFC);
      CollectionUtils.addIgnoreNull(fcs, sbnFC);
      stopRoles(cmfEM, parent, service, fcs, state);
      break;
    case DELETE_FCS:
      if (annFC != null) {
        deleteRole(cmfEM, annFC.getName());
      }
      if (sbnFC != null) {
        deleteRole(cmfEM, sbnFC.getName());
      }
      // Deletion is done inline, so this case moves to the next step itself.
      state.currentStep++;
      break;
    case CONFIGURE_NAMENODES:
      // Enable manual failover by writing the configs.
      sdp.getOperationsManager().beginConfigWork(
          cmfEM, "Configured to disable autofailover");
      // The null proxy argument means each NameNode's own config is written from its own argument
      // map.
      configureRoleOrService(cmfEM, parent, service, ann,
          null, /* no proxy */ args.getAnnConfigs());
      configureRoleOrService(cmfEM, parent, service, sbn,
          null, /* no proxy */ args.getSbnConfigs());
      // Config writing finishes inline, so the step counter is advanced here.
      state.currentStep++;
      break;
    case START_NAMENODES:
      startRoles(cmfEM, parent, service, ImmutableSet.of(ann, sbn), state);
      break;
    case WAIT_ANN_START:
      // The active NameNode is waited for first, then the standby in its own step on a later call.
      waitForNameNodeToStart(cmfEM, parent, ann, state);
      break;
    case WAIT_SBN_START:
      waitForNameNodeToStart(cmfEM, parent, sbn, state);
      break;
    case FAILOVER:
      // Failover to the namenode that has autofailover disabled.
      failover(cmfEM, parent, service, ann, sbn, state);
      break;
    // All eight constants have cases above; a desc of another type fails at the cast before the
    // switch.
    default:
      throw new CommandException(String.format("Unknown command state %s",
          state.steps.get(state.currentStep).desc));
    }

    // Saves the updated step index and state, so the next call resumes from that step.
    parent.setInternalState(JsonUtil2.valueAsBytes(state));
  }

  @Override
  protected TypeReference<HaFedCommandState<AutoFailoverCommandArguments>>
      getInternalStateType() {
    // An anonymous subclass keeps the full generic type, so the JSON state can be read back as
    // HaFedCommandState of AutoFailoverCommandArguments.
    return
        new TypeReference<HaFedCommandState<AutoFailoverCommandArguments>>() {
        };
  }
}
