package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.ScatterRoleWaitCmdArgs;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;

/**
 * A decommission command for services which can have a seperation of roles that
 * process data and roles that coordinate the data processors. The command
 * specifically is intended to cover decommissioning the data processors. Most
 * of the logic represented in this class is intended to manage the
 * decommissioning feature within CM. 2 types of roles exist in this context:
 * <ul>
 * <li>master - The role whose state needs to be refreshed to initiate the
 * decommission action on slaves</li>
 * <li>slave - The role which will complete work before it is decommissionable
 * (e.g a DataNode which will hold true to the HDFS replication policy by moving
 * blocks elsewhere on the filesystem before marked as fully decommissioned).
 * The slave is first put into the decommissioning
 * state, then, when the master role refreshes its state, the slave role will
 * show up as decommissioned.</li>
 * </ul>
 *
 * The command flow for decommissioning:
 *
 * <pre>
 * If target service is stopped:
 *  1) Add all roles from hosts to blacklist
 *  2) mark decommissioned all target roles (OperationsManager)
 *
 * If target service is running:
 *  1) Add all roles from hosts to blacklist
 *  2) move roles to BUSY state
 *  3) mark roles decommissioning
 *  5) find running Master
 *  6) Run refresh in child ScatterRoleWaitCommand
 *  7) If monitor command: Run monitor in child ScatterRoleWaitCommand
 *  8) mark roles as decommissioned (OperationsManager)
 *  9) move roles back to RUNNING state
 *  10) Run non-mandatory Stop in child Stop command
 * </pre>
 *
 * Order does matter, please use caution when changing above steps.
 */
public class DecommissionCommand extends AbstractServiceCommand<SvcCmdArgs> {

    private final DecommissionableServiceHandler sh;
    private final List<Step> steps;
    private final String name;

    @VisibleForTesting
    public enum StepDesc {
        BLACKLIST,
        REFRESH,
        MONITOR_DECOMMISSION,
        MARK_DECOMMISSIONED,
        STOP_ROLES;

        @VisibleForTesting
        public final static String MSG_PREFIX = "message.decommission.step.";

        /**
         * Example: MONITOR_DECOMMISSION gives "message.decommission.step.monitor_decommission".
         */
        String getMsgId() {
            return MSG_PREFIX + toString().toLowerCase();
        }
    }

    /**
     * A Step is a pair of a step description and the id of the child command
     * run for that step (-1 if none has been run yet).
     */
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Step {
        StepDesc desc;
        /**
         * Holds the child command id for this step, or -1 until one is created; doSubCommand uses
         * it to find the child on later update() calls instead of starting a new one.
         */
        long id;

        Step() {
        }

        public Step(StepDesc desc) {
            this.desc = desc;
            this.id = -1;
        }
    }

    /**
     * Stores intermediate state of the command including information about its
     * steps
     */
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @VisibleForTesting
    public static class State {

        /**
         * currentStep indexes steps; a value equal to steps.size() means every step has finished
         * and update() reports success.
         */
        int currentStep; // -1 = unstarted, 0-n step # executed, n = completed
        List<Step> steps;
        List<Long> ids;
        List<String> hosts;

        State() {
        }

        State(List<Step> steps, List<Long> ids, List<String> hosts) {
            Preconditions.checkNotNull(steps);
            Preconditions.checkNotNull(ids);
            Preconditions.checkArgument(!steps.isEmpty());
            // A newly built State starts at step 0, so update() never sees -1 from a State created
            // in executeImpl.
            this.currentStep = 0;
            this.steps = steps;
            this.ids = ids;
            this.hosts = hosts;
        }

        public int getCurrentStep() {
            return currentStep;
        }
    }

    /**
     * Constructor for the DecomissionCommand.
     *
     * @param sh ServiceHandler responsible for this command
     * @param sdp ServiceDataProvider
     * @param name the name of the Decommission command
     */
    public DecommissionCommand(DecommissionableServiceHandler sh,
            ServiceDataProvider sdp, String name) {
        super(sdp);
        this.sh = sh;
        this.name = name;

        // Step order is the execution order that update() walks by index, so BLACKLIST must come
        // before REFRESH (the master reads the exclude list) and MARK_DECOMMISSIONED before
        // STOP_ROLES.
        ImmutableList.Builder<Step> steps = ImmutableList.<Step>builder()
                .add(new Step(StepDesc.BLACKLIST))
                .add(new Step(StepDesc.REFRESH));
        // MONITOR_DECOMMISSION is only added when a monitor command is configured; otherwise the
        // step list has four entries and REFRESH is followed directly by MARK_DECOMMISSIONED.
        if (sh.getDecommissionMetadata().monitorCommandName != null) {
            steps.add(new Step(StepDesc.MONITOR_DECOMMISSION));
        }
        steps.add(new Step(StepDesc.MARK_DECOMMISSIONED));
        steps.add(new Step(StepDesc.STOP_ROLES));
        this.steps = steps.build();
    }

    @Override
    protected void executeImpl(DbCommand cmd, DbService service,
            Set<DbRole> roles, SvcCmdArgs arg) {
        List<String> arguments = arg.getArgs();

        Preconditions.checkNotNull(service);
        Preconditions.checkNotNull(roles);
        Preconditions.checkArgument(!roles.isEmpty());
        // Decommission takes no extra arguments; the target roles arrive in the role set.
        Preconditions.checkArgument(arguments == null || arguments.isEmpty());

        // make sure this is a correct role type to call decommission on
        String slaveRoleType = sh.getDecommissionMetadata().slaveRoleType.name();
        // Role ids, not entities, are kept so the State can be serialised to JSON and the roles
        // looked up again in later transactions.
        List<Long> ids = Lists.newLinkedList();
        for (DbRole role : roles) {
            // A single role of the wrong type fails the whole command before any blacklist or
            // state change is made.
            if (!slaveRoleType.equals(role.getRoleType())) {
                cmd.fail(I18n.t("message.decommission.error.wrongRoleType",
                        Humanize.humanizeRoleType(slaveRoleType)));
                return;
            }

            // We should also check the state of the roles
            RoleState rs = role.getConfiguredStatusEnum();
            // Only RUNNING or STOPPED roles are accepted; a role already BUSY could be part of
            // another command.
            if (rs != RoleState.RUNNING &&
                    rs != RoleState.STOPPED) {
                cmd.fail(I18n.t("message.decommission.error.badRoleState",
                        role.getDisplayName(), rs.toString()));
                return;
            }
            ids.add(role.getId());
        }

        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        // A stopped service has no running master to refresh, so both commission transitions are
        // applied at once and no internal state is recorded.
        if (sh.computeServiceState(service) == ServiceState.STOPPED) {
            /*
             * On a stopped service, the whole decommission can be finished
             * without running refresh and monitor commands, so the target
             * roles are blacklisted and marked decommissioned directly.
             */

            CommissionHelpers.updateBlacklist(sh, sdp, em, cmd.getName(), service, roles, /*check perms*/ true);
            OperationsManager om = sdp.getOperationsManager();
            for (DbRole role : roles) {
                om.startDecommissioning(em, role);
                om.finishDecommissioning(em, role);
            }
            cmd.succeed(I18n.t("message.decommission.success",
                    Humanize.humanizeRoleType(sh.getDecommissionMetadata().slaveRoleType.name())));
            return;
        }

        // Record the internal state of the command
        List<String> hostNames = Lists.newArrayList();
        // Host names are looked up again through the entity manager so they match the ids stored
        // in the State.
        for (DbRole role : em.findRoles(ids)) {
            hostNames.add(role.getHost().getName());
        }
        // Saving the State is what hands control to update(); executeImpl itself neither runs
        // steps nor finishes the command on this path.
        cmd.setInternalStateToJson(new State(steps, ids, hostNames));
    }

    @Override
    public boolean isAvailable(DbService service) {
        // decommission command is always available, discretion is
        // given to the user as to whether or not there are no MASTERs
        // running or no SLAVEs to decommission at command execution
        // time
        return true;
    }

    @Override
    public void abort(DbCommand cmd) throws CommandException {
        CommandHelpers.recursiveAbort(sdp, cmd);
        // Aborting rolls every slave back to RUNNING and marks it DECOMMISSIONED, the same
        // rollback that failCmd applies.
        State state = cmd.getInternalStateFromJson(new TypeReference<State>() {});
        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        updateRoleStates(em, state, RoleState.RUNNING,
                CommissionState.DECOMMISSIONED);
    }

    @Override
    public String getDisplayName() {
        return I18n.t("message.command.service.decommission.name");
    }

    @Override
    public String getHelp() {
        return I18n.t("message.command.service.decommission.help",
            Humanize.humanizeServiceType(sh.getServiceType()),
            Humanize.humanizeRoleTypePlural(
                sh.getDecommissionMetadata().slaveRoleType.name()));
    }

    @Override
    protected MessageWithArgs getUnavailableMessage() {
        return MessageWithArgs.of("message.decommission.error.unavailable",
                Humanize.humanizeRoleType(
                        sh.getDecommissionMetadata().masterRoleType.name()),
                Humanize.humanizeServiceType(sh.getServiceType()));
    }

    @Override
    public String getName() {
        // Here we define the commandName of the decommission command.
        // The Decommission command logic is open to the implementation
        // of other related decommission commands.
        return this.name;
    }


    @Override
    public CommandEventCode getCommandEventCode() {
        return CommandEventCode.EV_DECOMMISSION;
    }

    /**
     * Updates the Role state and commission state for roles in the
     * internal state of the command
     */
    @VisibleForTesting
    void updateRoleStates(CmfEntityManager cmfEM, State state,
            RoleState targetRoleState, CommissionState targetCommissionState) {
        OperationsManager om = sdp.getOperationsManager();
        for (DbRole r : getSlaveRoles(cmfEM, state)) {
            // Stopped roles stay STOPPED; only roles that are not stopped move to the target role
            // state.
            if (r.getConfiguredStatusEnum() != RoleState.STOPPED) {
                r.setConfiguredStatusEnum(targetRoleState);
            }
            // always call but verify state in om method in case role state
            // has changed due to failure or user action
            switch (targetCommissionState) {
            case COMMISSIONED:
                om.recommission(cmfEM, r);
                break;
            case DECOMMISSIONING:
                om.startDecommissioning(cmfEM, r);
                break;
            case DECOMMISSIONED:
                om.finishDecommissioning(cmfEM, r);
            }
        }
    }

    @Override
    public void update(CmfEntityManager cmfEM, DbCommand cmd)
            throws CommandException {
        State state = cmd.getInternalStateFromJson(new TypeReference<State>() {});
        // -1 would only come from a State that was never started; one built by executeImpl always
        // begins at 0.
        if (state.currentStep == -1) {
            throw new CommandException("Command has no internal steps");
        }
        if (state.currentStep == state.steps.size()) {
            // Command succeeded
            cmd.succeed(I18n.t("message.decommission.success",
                    Humanize.humanizeRoleType(sh.getDecommissionMetadata().slaveRoleType.name())));
            return;
        }
        switch (state.steps.get(state.currentStep).desc) {
        case BLACKLIST:
            // Our first step is to add all role host's to blacklist
            // and then mark those roles decommisioning.
            // Adds the host to host-level blacklist configurations.
            CommissionHelpers.updateBlacklist(sh, sdp, cmfEM, cmd.getName(),
                    cmd.getService(), cmfEM.findRoles(state.ids), /*
                     * check perms
                     */true);
            // Roles are marked BUSY and DECOMMISSIONING only after the blacklist is written, so
            // the master refresh in the next step sees the hosts as excluded.
            updateRoleStates(cmfEM, state, RoleState.BUSY,
                    CommissionState.DECOMMISSIONING);
            state.currentStep++;
            break;
        case REFRESH:
            // Before we ask the master to refresh, we should find a
            // running master to refresh from
            Set<DbRole> masters = getRunningMasters(cmd.getService());
            // With no master running or busy, the command fails and rolls back the role states
            // instead of waiting.
            if (masters.isEmpty()) {
                failCmd(cmfEM, cmd,
                        I18n.t("message.decommission.error.noMastersRunning",
                            cmd.getService().getName()),
                        state);
                break;
            }

            // The refresh is scattered to every running master, and the wait covers the refresh
            // command name.
            SvcCmdArgs cmdArgs = ScatterRoleWaitCmdArgs
                    .of(sh.getDecommissionMetadata().refreshCommandName,
                            ImmutableList.of(sh.getDecommissionMetadata().refreshCommandName),
                            ImmutableList.<String> of(), masters);
            doSubCommand(cmfEM, cmd, cmdArgs, masters, "ScatterRoleCmdWithWait",
                    I18n.t("message.decommission.error.failToRefresh",
                        Humanize.humanizeRoleType(sh.getDecommissionMetadata()
                            .masterRoleType.name())),
                    state);
            break;
        case MONITOR_DECOMMISSION:
            // Find a master
            Set<DbRole> runningMasters = getRunningMasters(cmd.getService());
            if (runningMasters.isEmpty()) {
                failCmd(cmfEM, cmd,
                        I18n.t("message.decommission.error.noMastersRunning",
                            cmd.getService().getName()),
                        state);
                break;
            }

            // The monitor command receives the ids of the slave roles.
            List<String> slaveArgs = Lists.newLinkedList();
            // Slave ids are passed as strings because the scatter command's arguments are a list
            // of strings.
            for (Long id : state.ids) {
                slaveArgs.add(id.toString());
            }

            SvcCmdArgs monitorArgs = ScatterRoleWaitCmdArgs.of(
                    sh.getDecommissionMetadata().monitorCommandName,
                    ImmutableList.of(sh.getDecommissionMetadata().refreshCommandName,
                            sh.getDecommissionMetadata().monitorCommandName),
                    slaveArgs, runningMasters);
            doSubCommand(cmfEM, cmd, monitorArgs, runningMasters,
                    "ScatterRoleCmdWithWait",
                    I18n.t("message.decommission.error.failToMonitor"), state);
            break;
        case MARK_DECOMMISSIONED:
            // Mark roles decommissioned and move forward
            updateRoleStates(cmfEM, state, RoleState.RUNNING,
                    CommissionState.DECOMMISSIONED);
            state.currentStep++;
            break;
        case STOP_ROLES:
            // Only RUNNING slaves are stopped; an empty set makes doSubCommand record a skipped,
            // succeeded child.
            Set<DbRole> runningSlaves = Sets.newHashSet();
            for (DbRole r : getSlaveRoles(cmfEM, state)) {
                // don't stop roles already stopped
                if (r.getConfiguredStatusEnum() == RoleState.RUNNING) {
                    runningSlaves.add(r);
                }
            }
            doSubCommand(cmfEM, cmd, SvcCmdArgs.of(runningSlaves),
                    runningSlaves, "Stop",
                    I18n.t("message.decommission.error.failedToStopDecommissionedRoles"),
                    state);
            break;
        default:
            throw new CommandException(String.format(
                    "Unknown command state %s", state.steps
                            .get(state.currentStep).desc));
        }

        // The State is saved on every path, including failures and steps that are still waiting,
        // so the next update() resumes at the same step and child id.
        cmd.setInternalStateToJson(state);
    }

    /**
     * Retrieves roles from state.ids
     */
    @VisibleForTesting
    protected Set<DbRole> getSlaveRoles(CmfEntityManager em, State state) {
        Set<DbRole> roles = Sets.newHashSet();
        for (Long id : state.ids) {
            DbRole role = em.findRole(id);
            // Roles deleted since the command started are skipped quietly.
            if (role != null) {
                roles.add(role);
            }
        }
        return roles;
    }

    @Override
    public List<ProgressSummary> getProgress(CmfEntityManager em, DbCommand cmd) {
        Preconditions.checkNotNull(em);
        Preconditions.checkNotNull(cmd);
        Preconditions.checkArgument(getName().equals(cmd.getName()));

        List<ProgressSummary> ret = Lists.newLinkedList();
        if (ArrayUtils.isEmpty(cmd.getInternalState())) {
            return ret;
        }

        boolean isActive = cmd.isActive();
        boolean isSuccess = cmd.isSuccess();
        State state = cmd.getInternalStateFromJson(new TypeReference<State>() {});
        for (Step s : state.steps) {
            ProgressSummary p = new ProgressSummary();
            p.setStartFromInstant(cmd.getStartInstant());
            p.setEndFromInstant(cmd.getEndInstant());
            Enum<?> param;
            if (s.desc == StepDesc.REFRESH) {
                param = sh.getDecommissionMetadata().masterRoleType;
            } else {
                param = sh.getDecommissionMetadata().slaveRoleType;
            }
            p.setDescription(I18n.t(s.desc.getMsgId(),
                    Humanize.humanizeRoleType(param.name())));
            p.setCommand(em.findCommand(s.id));
            // indexOf finds the first equal Step; Step does not override equals, so this is that
            // step's own position.
            int index = state.steps.indexOf(s);
            // Steps before currentStep are reported as done; the current step takes the command's
            // final outcome once it is no longer active.
            if (index < state.currentStep) {
                p.setState(ProgressSummary.State.SUCCEEDED);
            } else if (index > state.currentStep) {
                p.setState(ProgressSummary.State.NOT_RUN);
            } else if (index == state.currentStep) {
                if (isActive) {
                    p.setState(ProgressSummary.State.RUNNING);
                } else if (isSuccess) {
                    p.setState(ProgressSummary.State.SUCCEEDED);
                    p.setOutcome(cmd.getResultMessage());
                } else {
                    p.setState(ProgressSummary.State.FAILED);
                    p.setOutcome(cmd.getResultMessage());
                }
            }
            ret.add(p);
        }

        return ret;
    }

    private void doSubCommand(CmfEntityManager em, DbCommand cmd,
            SvcCmdArgs args, Set<DbRole> roles, String commandName, String failureMessage, State state) {
        Preconditions.checkNotNull(roles);

        // First, check if we are already running a subcommand
        DbCommand child = em.findCommand(state.steps.get(state.currentStep).id);
        if (child != null) {
            // Subcommand exists. Check that it matches, is finished, and
            // returns success. If not, the command fails and the role
            // states are rolled back.
            if (!child.getName().equals(commandName)) {
                String error = I18n.t("message.decommission.error.mismatchedCommand",
                        failureMessage, child.getName(), commandName);
                failCmd(em, cmd, error, state);
            } else {
                if (child.isActive()) {
                    // The child is still running; currentStep stays unchanged and this step is
                    // checked again on the next update().
                    return;
                } else if (child.isSuccess()) {
                    state.currentStep++;
                } else {
                    failCmd(em, cmd, failureMessage, state);
                }
            }
            return;
        }

        // No subcommand exists. Assuming that we have at least one target
        // role to execute on, run the subcommand. If there are no target roles,
        // we can immediately mark the subcommand succeeded.
        if (roles.isEmpty()) {
            child = CommandUtils.createCommand(cmd.getService(), commandName);
            em.persistCommand(child);
            child.setParent(cmd);
            cmd.getChildren().add(child);
            child.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, true,
                    I18n.t("message.decommission.skipped"));
            state.steps.get(state.currentStep).id = child.getId();
        } else {
            serviceStep(em, cmd, args, roles, commandName, failureMessage,state);
        }
    }

    /**
     * Run a service step
     */
    private void serviceStep(CmfEntityManager em, DbCommand cmd,
            SvcCmdArgs args, Set<DbRole> roles, String commandName,
            String failureMessage, State state) {
        DbService service = cmd.getService();
        ServiceCommandHandler<?> sh = sdp.getServiceHandlerRegistry().get(service).getServiceCommand(commandName);
        Preconditions.checkNotNull(sh, "No ServiceCommandHandler found for %s",commandName);
        // An unavailable handler fails the step instead of executing; the rollback in failCmd puts
        // the roles back.
        if (sh.isAvailable(service)) {
            DbCommand child = sdp.getServiceHandlerRegistry().executeCommand(service, commandName, args, cmd);
            cmd.getChildren().add(child);
            // Flushing assigns the child its id before the id is stored in the step.
            em.flush();
            state.steps.get(state.currentStep).id = child.getId();
        } else {
            failCmd(em, cmd, failureMessage ,state);
        }
    }

    /**
     * Fail command and roll back role states and commission state to those
     * found at the start of command execution
     */
    private DbCommand failCmd(CmfEntityManager em, DbCommand cmd, String failureMessage, State state) {
        // On any failure, non-stopped roles go back to RUNNING and the commission state is set to
        // DECOMMISSIONED.
        updateRoleStates(em, state, RoleState.RUNNING, CommissionState.DECOMMISSIONED);
        return CommandHelpers.failCmd(cmd, failureMessage);
    }

    /**
     * Find Master roles that are in the state of running
     */
    @VisibleForTesting
    protected Set<DbRole> getRunningMasters(DbService service) {
        Preconditions.checkNotNull(service, "Service is null");
        Preconditions.checkArgument(
                service.getServiceType().equals(sh.getServiceType()),
                "Service is not " + sh.getServiceType()
                        + ", rather it's " + service.getServiceType());

        Set<DbRole> runningMasters = Sets.newHashSet();
        for (DbRole r : service.getRolesWithType(sh.getDecommissionMetadata().masterRoleType.name())) {

            // BUSY masters count as running, because a master can be busy with another command and
            // still take the refresh.
            if (!(r.getConfiguredStatusEnum() == RoleState.RUNNING
                    || r.getConfiguredStatusEnum() == RoleState.BUSY)) {
                continue;
            }

            runningMasters.add(r);
        }

        return runningMasters;
    }

    @Override
    public CommandPurpose getPurpose() {
        return CommandPurpose.DECOMMISSION;
    }

    @Override
    public boolean changesRoleState() {
        return true;
    }

    @Override
    public String getAuthority() {
        return "AUTH_DECOMMISSION_OTHER";
    }
}
