/*
 * Finds every role whose configured status is in TRANSIENT_ROLE_STATES and builds one
 * reconciliation work item per role, gathered under a scatter step inside an async work. Each work
 * item loads its role in doWork, records the role's name and starting status, and returns itself
 * as a pending output (inWait is true). Its update reloads the role and finishes with success or
 * failure in four cases: the role is gone, its status is already permanent, its process state maps
 * to STOPPED or RUNNING, or the retry limit is passed and DEFAULT_STATUS_ON_TIMEOUT is forced.
 */
package com.wellerix.server.cmf.quickfix;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.AsyncCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReconcileRoleStatusCommand  extends AbstractGlobalCmdWorkCommand<CmdArgs> {
  private static final Logger LOG = LoggerFactory.getLogger(ReconcileRoleStatusCommand.class);

  private static final String MSG_PREFIX =
      "message.command.reconcileRoleStatus.";

  public static final String COMMAND_NAME = "ReconcileRoleStatus";

  /**
   * Roles in any of these states are picked up by createCmdSteps, and update keeps trying only
   * while a role's status is still in this set.
   */
  public static final Set<RoleState> TRANSIENT_ROLE_STATES =
      ImmutableSet.of(RoleState.HISTORY_NOT_AVAILABLE, RoleState.UNKNOWN,
          RoleState.STOPPING, RoleState.STARTING, RoleState.BUSY);

  /**
   * Read once, when the class loads, from a system property that defaults to "RUNNING"; a role is
   * set to this status when its retries run out.
   */
  public static final RoleState DEFAULT_STATUS_ON_TIMEOUT =
      RoleState.fromString(System.getProperty(
          "com.wellerix.server.cmf.quickfix.DEFAULT_STATUS_ON_TIMEOUT",
          "RUNNING"));

  /**
   * Integer.getInteger falls back to 100 when the property is absent or not an integer; with 100,
   * the 101st update that finds no permanent process state forces the default status.
   */
  public static final int MAX_RETRIES =
      Integer.getInteger("com.wellerix.server.cmf.quickfix.MAX_RETRIES", 100);

  /**
   * Each key resolves to MSG_PREFIX plus its suffix, and numArgs is the number of message
   * arguments; for example, RECONCILED carries the old and new status.
   */
  enum I18nKeys implements I18nKey {
    HELP("help", 0),
    NOOP("noop", 0),
    ROLE_RECONCILIATION("roleReconciliation", 2),
    RECONCILIATION_IN_PROGRESS("roleReconciliationInProgress", 0),
    RECONCILED("reconciled", 2),
    ROLE_NOT_FOUND("roleNotFound", 1),
    IN_PERM_STATUS("inPermStatus", 1),
    TIMEOUT("timeout", 2);

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  public ReconcileRoleStatusCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbNull target, CmdArgs args) throws CmdNoopException {
    List<CmdStep> steps = createCmdSteps();

    // No transient roles means nothing to reconcile, so the command reports a no-op instead of
    // building empty work.
    if (steps.isEmpty()) {
      throw new CmdNoopException(MessageWithArgs.of(I18nKeys.NOOP));
    }

    CmdStep step = CmdStep.of(ScatterCmdWork.of(steps, true, false),
        MessageWithArgs.of(I18nKeys.HELP));

    return AsyncCmdWork.of(step,
        MessageWithArgs.of(I18nKeys.HELP));
  }

  @VisibleForTesting
  List<CmdStep> createCmdSteps() {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbRole> transientRoles = em.findRolesByStatus(TRANSIENT_ROLE_STATES);
    List<CmdStep> steps = Lists.newArrayList();

    for (DbRole role : transientRoles) {
      // Only the ID is stored, so each doWork and update call looks the role up again and sees its
      // current state.
      steps.add(CmdStep.of(ReconcileRoleStatusCmdWork.of(role.getId())));
    }
    return steps;
  }

  static class ReconcileRoleStatusCmdWork extends AbstractCmdWork implements WorkOutput {
    private Long roleId;
    /**
     * roleName and startingRoleState are filled in by doWork and only feed getDescription; tries
     * counts update calls that found no permanent process state.
     */
    private String roleName;
    private RoleState startingRoleState;
    private int tries;

    @JsonCreator
    private ReconcileRoleStatusCmdWork(@JsonProperty("roleId") Long roleId) {
      this.roleId = roleId;
    }

    public static ReconcileRoleStatusCmdWork of(Long roleId) {
      return new ReconcileRoleStatusCmdWork(roleId);
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      DbRole role = ctx.getCmfEM().findRole(roleId);
      // If the role was deleted between createCmdSteps and this call, the work fails with
      // ROLE_NOT_FOUND and the role ID as the argument.
      if (role == null) {
        return WorkOutputs.failure(
            ctx.getCommandId(), I18nKeys.ROLE_NOT_FOUND.getKey(), roleId + "");
      }

      // Adds the role to the command context before the work goes into its waiting phase.
      ctx.addContext(role);

      roleName = role.getName();
      startingRoleState = role.getConfiguredStatusEnum();

      return this;
    }

    @Override
    public WorkOutput update(CmdWorkCtx ctx) {
      DbRole role = ctx.getCmfEM().findRole(roleId);
      if (role == null) {
        LOG.warn("Role {} has ben deleted prior to command ({}) completion. Unable to reconcile role state.", roleId, ctx.getCommandId());
        return WorkOutputs.failure(
            ctx.getCommandId(), I18nKeys.ROLE_NOT_FOUND.getKey(), roleId + "");
      }

      // Something else may already have moved the role to a permanent status, so it is left as is
      // and the work succeeds.
      if (!TRANSIENT_ROLE_STATES.contains(role.getConfiguredStatusEnum())) {
        LOG.info("No need to reconcile the status of {}/{} as it is already {} ",
            role.getService().getName(), role.getName(), role.getConfiguredStatusEnum());
        return WorkOutputs.success(
            I18nKeys.IN_PERM_STATUS.getKey(), role.getConfiguredStatusEnum() + "");
      }

      LOG.debug("Role: {}, configuredStatus: {}, processState: {}",
          roleId, role.getConfiguredStatusEnum(), role.getProcessState());

      // A null result means the process is in an in-between state, so the role status cannot be
      // settled yet.
      RoleState newStatus = getPermanentRoleStatusFromProcessState(
          role.getProcessState());

      // Once there is a newStatus we set the role status and return.
      if (null != newStatus) {
        RoleState oldStatus = role.getConfiguredStatusEnum();
        role.setConfiguredStatusEnum(newStatus);
        return WorkOutputs.success(
            I18nKeys.RECONCILED.getKey(), oldStatus + "", newStatus + "");
      }

      // Counts only the attempts that gave no answer. The role status is changed only on reaching
      // a permanent process state or on timeout.
      tries++;
      if (tries > MAX_RETRIES) {
        LOG.warn("Could not successfully reconcile the status of {}/{} after trying {} times. Setting it to {}.",
            role.getService().getName(), role.getName(), tries, DEFAULT_STATUS_ON_TIMEOUT);
        role.setConfiguredStatusEnum(DEFAULT_STATUS_ON_TIMEOUT);
        return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.TIMEOUT.getKey(), role.getName(), MAX_RETRIES + "", DEFAULT_STATUS_ON_TIMEOUT + "");
      }

      return this;
    }

    private RoleState getPermanentRoleStatusFromProcessState(ProcessState processState) {
      // EXITED, FATAL and STOPPED all map to STOPPED and RUNNING maps to RUNNING; every other
      // process state gives null, which keeps the work waiting.
      switch (processState) {
        case EXITED:
        case FATAL:
        case STOPPED:
          return RoleState.STOPPED;
        case RUNNING:
          return RoleState.RUNNING;
        default:
          return null;
      }
    }

    /**
     * Returning false refuses the abort, so the role is still reconciled.
     */
    @Override
    public boolean onAbort(CmdWorkCtx ctx) {
      // A role reconciliation cannot be aborted.
      return false;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.ROLE_RECONCILIATION,
          roleName, startingRoleState + "");
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      LOG.info("ReconcileRoleStatusCommand completed");
    }

    @VisibleForTesting
    Long getRoleId() {
      return roleId;
    }

    @Override
    public WorkOutputType getType() {
      throw new IllegalStateException();
    }

    @Override
    public MessageWithArgs getMessage() {
      return MessageWithArgs.of(I18nKeys.RECONCILIATION_IN_PROGRESS);
    }

    /**
     * Reporting true marks this object, when returned as output, as still in progress; update
     * replaces it with a success or failure output when done.
     */
    @Override
    public boolean inWait() {
      return true;
    }
  }

  @Override
  protected boolean useCustomFailureMsg() {
    return false;
  }

  @Override
  protected boolean useCustomSuccessMsg() {
    return false;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  /**
   * The name of the command.
   */
  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_GLOBAL_RECONCILE_ROLE_STATUS;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "reconcileRoleStatus";
  }

  /**
   * The target is ignored and no role state is checked, so the command is always offered.
   */
  @Override
  public boolean isAvailable(DbNull target) {
    // it does not matter what is the role state. Hence always available.
    return true;
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
