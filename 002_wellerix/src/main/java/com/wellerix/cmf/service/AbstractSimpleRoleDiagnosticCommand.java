package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.google.common.base.Preconditions;

/**
 *
 * A framework for simple diagnostic commands that operate on roles that simply
 * run a role-specific program/script and save its output in a downloadable
 * file.
 *
 */
public abstract class AbstractSimpleRoleDiagnosticCommand extends AbstractRoleCmdWorkCommand<CmdArgs> {

    /*
     * Subclasses can override isAvailable to do role specific validation.
     */
    protected final AbstractDaemonRoleHandler roleHandler;

    /**
     * It is assumed that the message keys follow a certain naming convention
     *
     * @return e.g. "print_command_line" for message.command.print_command_line
     */
    @Override
    protected String getMsgKeyInfix() {
        // The message keys reuse the diagnostic name, so both classes must agree on one snake_case
        // name.
        return getName();
    }

    /**
     * Subclass should call the constructor.
     *
     * @param roleHandler
     * @param sdp
     */
    protected AbstractSimpleRoleDiagnosticCommand(AbstractDaemonRoleHandler roleHandler,
            ServiceDataProvider sdp) {
        super(sdp);
        Preconditions.checkNotNull(roleHandler);
        this.roleHandler = roleHandler;
    }

    @Override
    public boolean isAvailable(DbRole target) {
        /*
         * The command is available while the role is running or busy.
         * Subclasses can override this for restricting when the command is
         * available.
         */
        RoleState roleState = target.getConfiguredStatusEnum();
        // The role's configured state is checked, not its runtime heartbeat. Stopped or starting
        // roles cannot run diagnostics.
        return roleState == RoleState.RUNNING || roleState == RoleState.BUSY;
    }

    @Override
    protected boolean isExclusive() {
        // Non-exclusive, so these diagnostics can run alongside other commands.
        return false;
    }

    @Override
    public long getTimeoutInSeconds(DbCommand command) {
        // The base timeout is 120 seconds, adjusted by getHBAdjustedTimeout.
        return getHBAdjustedTimeout(120L);
    }
}
