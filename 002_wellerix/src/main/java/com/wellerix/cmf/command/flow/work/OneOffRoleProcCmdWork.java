package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.OneOffProc;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.ProcessOwner;
import com.wellerix.cmf.model.RoleState;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Runs a one off process on a role. The pattern works as:</p>
 * 
 * <ul>
 * <li>Sub-classes prepare the process in
 * {@link #beforeProcessCreation(CmdWorkCtx, DbProcess, DbRole)}</li>
 * <li>The one off process is created</li>
 * <li>The role is moved into the state given by
 * {@link #getRoleStateDuringProcess()}, if any</li>
 * <li>The work waits for the one off process to finish</li>
 * </ul>
 * 
 * <p>When the work finishes, the role is moved into the state given by
 * {@link #getRoleStateAfterProcess(WorkOutput, CmdWorkCtx)}, which may depend
 * on the WorkOutput.</p>
 */
public abstract class OneOffRoleProcCmdWork extends OneOffProcCmdWork {
  private static final Logger LOG = LoggerFactory.getLogger(OneOffRoleProcCmdWork.class);

  private final Long roleId;
  protected Long procId;

  protected OneOffRoleProcCmdWork(Long rId) {
    roleId = rId;
  }

  @VisibleForTesting
  public OneOffProc oneOffProc(ProcessOwner owner, String procName) {
    return OneOffProc.of(owner, procName);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // Fails fast with a NullPointerException if the role no longer exists.
    DbRole role = Preconditions.checkNotNull(ctx.getCmfEM().findRole(roleId.longValue()));

    ctx.addContext(role);

    OneOffProc oneOff = oneOffProc(role, getProcessName());

    // A preparation failure becomes a failed WorkOutput before any process is created, so the role
    // state is never changed in that case.
    try {
      beforeProcessCreation(ctx, oneOff.getProc(), role);
    } catch (RuntimeException re) {
      LOG.error("Failed to prepare one off process", re);
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.command.flow.work.oneOffProc.cannotCreateProc",
          re.getMessage());
    }

    // procId is read only after create, since the process id is assigned during creation.
    oneOff.create(ctx);
    procId = oneOff.getProc().getId();

    // Put the role into its during-process state, if one is given.
    RoleState stateDuringProcess = getRoleStateDuringProcess();
    // A null during-process state leaves the role untouched; onFinish then also skips the
    // after-process transition.
    if (stateDuringProcess != null) {
      role.setConfiguredStatusEnum(stateDuringProcess);
    }

    // Now just wait on the proc to finish.
    WorkOutput output = WorkOutputs.waitForOneOff(oneOff.getProc(), getExpectedExitCodes());

    return transformWorkOutput(output);
  }

  public Long getRoleId() {
    return roleId;
  }

  protected abstract void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role);

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // The role is looked up again rather than kept from doWork, since onFinish may run in a
    // different context.
    DbRole role = Preconditions.checkNotNull(ctx.getCmfEM().findRole(roleId.longValue()));

    // Move the role out of its during-process state.
    RoleState stateDuringProcess = getRoleStateDuringProcess();
    // The after-process state is required only when a during-process state was set, so the role is
    // never left in that state.
    if (stateDuringProcess != null) {
      RoleState stateAfterProcess = getRoleStateAfterProcess(output, ctx);
      Preconditions.checkNotNull(stateAfterProcess);
      role.setConfiguredStatusEnum(stateAfterProcess);
    }

    // A successful refresh command marks a stale refreshable role as fresh.
    if (output.getType() == WorkOutputType.SUCCESS &&
        isRefreshCommand() &&
        role.getConfigStalenessStatus() == ConfigStalenessStatus.STALE_REFRESHABLE) {
      role.setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
    }
  }

  /**
   * Defaults to BUSY; return null to leave the role state unchanged during the process.
   */
  protected RoleState getRoleStateDuringProcess() {
    return RoleState.BUSY;
  }

  protected abstract RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx);

  /**
   * Whether or not the command is a refresh
   * 
   * @return whether the command is a refresh
   */
  protected boolean isRefreshCommand() {
    return false;
  }
}
