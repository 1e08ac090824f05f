/*
 * Plans the steps that follow adding roles to a service and advances through them one update call
 * at a time, keeping its progress as JSON in the command's internal state. executeImpl always
 * plans role creation. It adds role configuration unless the second argument is
 * SKIP_CONFIGURE_ROLES, and it adds a node refresh when a decommission-capable handler is present
 * and the added types include its slave role type. update reads the state back and settles create
 * and configure at once from the first two arguments. For refresh it starts or polls a child
 * command, and getProgress turns the same state into one summary per step.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.service.ScatterGatherRolesCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Added roles and then needs to configure them.
 *
 * If the refresh step is needed, the service must implement
 * {@link DecommissionableServiceHandler}.
 */
public class AddRolesCommand extends AbstractServiceCommand<SvcCmdArgs> {
  public static final String NAME = "AddRoles";
  private static final Logger LOG = LoggerFactory.getLogger(
      AddRolesCommand.class);

  public static final String SKIP_CONFIGURE_ROLES = "SKIP_CONFIGURE_ROLES";

  /**
   * Set only by the decommission-aware constructor; while null, executeImpl never plans
   * REFRESH_NODES.
   */
  private DecommissionableServiceHandler dsh;

  @VisibleForTesting
  public static enum StepDesc {
    // Service specific (refresh) actions are tracked in child commands
    CREATE_ROLES,
    CONFIGURE_ROLES,
    REFRESH_NODES;

    @VisibleForTesting
    public static final String MSG_PREFIX = "message.addRoles.step.";
    /**
     * For example, CONFIGURE_ROLES yields "message.addRoles.step.configure_roles".
     */
    String getMsgId() {
      return MSG_PREFIX + this.toString().toLowerCase();
    }
  }

  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class Step {
    StepDesc desc;
    // Because all steps, except for refresh, are instantly resolved during
    // calls to update(), only the service commands have ids.
    long id;
    Step() { }
    public Step(StepDesc desc) {
      this.desc = desc;
      // Stays -1 unless triggerRefreshCommand starts a child command for this step.
      this.id = -1;
    }
  }

  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  protected static class State {
    /**
     * Index into steps: -1 when there are no steps, and equal to steps.size() once every step has
     * passed.
     */
    int currentStep;
    List<Step> steps;
    // The arguments that were passed into executeImpl
    List<String> args;

    State() {
    }

    State(List<Step> steps, List<String> args) {
      this.currentStep = steps.isEmpty() ? -1 : 0;
      this.steps = steps;
      this.args = args;
    }
  }

  /**
   * The handler is not kept, so dsh stays null and no refresh step is ever planned.
   */
  public AddRolesCommand(ServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
  }

  public AddRolesCommand(DecommissionableServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.dsh = sh;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.addRoles.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.addRoles.help");
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isAvailable(DbService service, Set<DbRole> roles) {
    return true;
  }

  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }

  @Override
  protected DbCommand executeImpl(DbService service, Set<DbRole> roles,
      SvcCmdArgs arg) {
    List<String> arguments = arg.getArgs();
    // First two args are nullable, rest are role type strings
    Preconditions.checkArgument(service != null);
    Preconditions.checkArgument(arguments != null);
    // Slot 0 holds a create failure message and slot 1 a configure message or
    // SKIP_CONFIGURE_ROLES, so more than two entries means at least one role type, e.g. [null,
    // null, T].
    Preconditions.checkArgument(arguments.size() > 2);

    DbCommand cmd = new DbCommand(service, getName());
    List<Step> cmdSteps = Lists.newArrayList(new Step(StepDesc.CREATE_ROLES));
    if (arguments.get(1) == null
        || !arguments.get(1).equals(SKIP_CONFIGURE_ROLES)) {
      cmdSteps.add(new Step(StepDesc.CONFIGURE_ROLES));
    }
    if (dsh != null) {
      // Starting the iterator at index 2 skips the two message slots; duplicate role types
      // collapse in the set.
      Set<String> addedRoleTypes = Sets.newHashSet(arguments.listIterator(2));
      if (addedRoleTypes.contains(
           dsh.getDecommissionMetadata().slaveRoleType.name())) {
        cmdSteps.add(new Step(StepDesc.REFRESH_NODES));
      }
    }
    // The plan is stored on the persisted command, so later update calls rebuild everything from
    // this JSON rather than from fields.
    cmd.setInternalStateToJson(new State(cmdSteps, arguments));
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);
    return cmd;
  }

  @Override
  public void abort(DbCommand cmd)
      throws CommandException {
    CommandHelpers.recursiveAbort(sdp, cmd);
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand cmd) throws
      CommandException {
    State state = cmd.getInternalStateFromJson(new TypeReference<State>() { });
    List<String> arguments = state.args;
    // executeImpl always plans CREATE_ROLES, so this only catches stored state that has no steps.
    if (state.currentStep == -1) {
      throw new CommandException("Command has no internal steps");
    }

    // Each call moves at most one step forward unless refresh jumps straight here, so three
    // planned steps need at least four update calls to finish.
    if (state.currentStep == state.steps.size()) {
      cmd.finish(Enums.CommandState.FINISHED, true,
          "Created roles and updated service");
      return;
    }

    switch (state.steps.get(state.currentStep).desc) {
      case CREATE_ROLES: {
        // A non-null first argument is the message of a failed creation and fails the command
        // here.
        if (arguments.get(0) != null) {
          throw new CommandException(arguments.get(0));
        }
        state.currentStep += 1;
        break;
      }

      case CONFIGURE_ROLES: {
        // Reached only when slot 1 was not SKIP_CONFIGURE_ROLES, so any non-null value here is
        // treated as an error message.
        if (arguments.get(1) != null) {
          throw new CommandException(arguments.get(1));
        }
        state.currentStep += 1;
        break;
      }

      case REFRESH_NODES: {
        Preconditions.checkNotNull(dsh, "Refresh step should only be added for "
            + "services that support decommission");
        // Since slave roles were added, the service needs a refresh
        triggerRefreshCommand(cmfEM, dsh, cmd, state);
        break;
      }

      default: {
        throw new CommandException(String.format("Unknown command state %s",
            state.steps.get(state.currentStep).desc));
      }
    }
    // Writes the advanced index and any child id back; the throwing branches above leave the
    // stored state unchanged.
    cmd.setInternalStateToJson(state);
  }

  @Override
  public List<ProgressSummary> getProgress(CmfEntityManager em, DbCommand cmd) {
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(cmd);
    Preconditions.checkArgument(getName().equals(cmd.getName()));
    List<ProgressSummary> ret = Lists.newLinkedList();
    // A command with no stored state reports no steps at all.
    if (ArrayUtils.isEmpty(cmd.getInternalState())) {
      return ret;
    }

    boolean isActive = cmd.isActive();
    boolean isSuccess = cmd.isSuccess();
    State state = cmd.getInternalStateFromJson(new TypeReference<State>() { });
    for (Step s : state.steps) {
      ProgressSummary p = new ProgressSummary();
      p.setDescription(I18n.t(s.desc.getMsgId()));
      p.setCommand(em.findCommand(s.id));
      // Step does not override equals, so indexOf finds this exact object and returns its
      // position.
      int index = state.steps.indexOf(s);
      // With three steps and currentStep 1, step 0 shows SUCCEEDED, step 2 NOT_RUN, and step 1
      // takes its state from the command's own status.
      if (index < state.currentStep) {
        p.setState(ProgressSummary.State.SUCCEEDED);
      } else if (index > state.currentStep) {
        p.setState(ProgressSummary.State.NOT_RUN);
      } else if (index == state.currentStep) {
        // When a failed refresh child ended the command, currentStep still points at
        // REFRESH_NODES, so that step shows FAILED with the command's result message.
        if (isActive) {
          p.setState(ProgressSummary.State.RUNNING);
        } else if (isSuccess) {
          p.setState(ProgressSummary.State.SUCCEEDED);
        } else {
          p.setState(ProgressSummary.State.FAILED);
          p.setError(cmd.getResultMessage());
        }
      }
      ret.add(p);
    }
    return ret;
  }

  // Starts the service's refresh command, or tracks the one already started
  private void triggerRefreshCommand(CmfEntityManager em,
      DecommissionableServiceHandler sh, DbCommand cmd, State state) {
    String serviceCommandName = ScatterGatherRolesCommand.getCommandName(
        sh.getDecommissionMetadata().refreshCommandName);
    // The first child whose name matches the refresh command decides the outcome, and the method
    // returns without starting another.
    for (DbCommand child : cmd.getChildren()) {
      if (!child.getName().equals(serviceCommandName)) {
        continue;
      }
      if (child.isActive()) {
        // Nothing changes, so the next update polls the same child again.
        return;
      } else if (child.isSuccess()) {
        state.currentStep += 1;
      } else {
        // A failed refresh ends the whole command with the child's message and leaves currentStep
        // on this step.
        cmd.finish(Enums.CommandState.FINISHED, false, child.getResultMessage());
      }
      return;
    }
    // No such command running
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    DbService service = cmd.getService();
    ServiceCommandHandler<?> sch = shr.get(service).getServiceCommand(
        serviceCommandName);
    // Fails fast if the service handler offers no command under the scatter-gather name.
    Preconditions.checkNotNull(sch, "No ServiceCommandHandler found for "
          + serviceCommandName);
    String roleType = sh.getDecommissionMetadata().masterRoleType.name();
    Set<DbRole> roles = service.getRolesWithType(roleType);
    // Refresh targets master roles; with none, the next update finishes the command successfully.
    if (roles.isEmpty()) {
      // Skip to the finish step
      state.currentStep = state.steps.size();
      LOG.warn("No master roles of type " + roleType
          + " for command " + cmd.getName());
      return;
    }
    // Run only if isAvailable returns true
    if (sch.isAvailable(service, roles)) {
      // The child is created with this command as parent and then linked both ways, so the loop
      // above finds it on later calls.
      DbCommand child = shr.executeCommand(service, serviceCommandName,
          SvcCmdArgs.of(roles), cmd);
      cmd.getChildren().add(child);
      child.setParent(cmd);
      // Remember the child so getProgress() can show it.
      state.steps.get(state.currentStep).id = child.getId();
    } else {
      // Move on to the finish step
      state.currentStep = state.steps.size();
    }
  }

  @Override
  protected boolean isExclusive() {
    // Returning false marks the command as not exclusive.
    return false;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    // Reports completion under the role-created event code.
    return CommandEventCode.EV_ROLE_CREATED;
  }
}
