/*
 * Builds the decommission work for a service as a sequence of two child commands: first
 * "ServiceWaitCommand", given the names of the service's decommission and recommission commands,
 * then the wrapped decommission handler run with the caller's own arguments. The wrapper keeps its
 * own fixed name but reports the wrapped handler's event code, and declares purpose DECOMMISSION
 * and the same authority string.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Runs a decommission command in a SeqCmdWork. The command wraps two
 * subcommands: a wait for other running decommission/recommission commands,
 * followed by the service's decommission command.
 */

public class DecommissionWithWaitCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
    
    /**
     * Handler whose name is both waited on and executed, so the wait step also covers other runs
     * of this same decommission command.
     */
    private final ServiceCommandHandler<?> decomCH;
    private final ServiceHandler sh;
    public static final String COMMAND_NAME = "DecommissionWithWait";

    public DecommissionWithWaitCommand(ServiceHandler sh,
                                     ServiceDataProvider sdp,
                                     ServiceCommandHandler<?> decomCH) {
        super(sdp);
        // Both handlers are checked here so a null fails at construction rather than later inside
        // constructWork.
        this.sh = Preconditions.checkNotNull(sh);
        this.decomCH = Preconditions.checkNotNull(decomCH);   
    }
    
    @Override
    public String getName() {
        return COMMAND_NAME;
    }
    
    @Override
    public CommandEventCode getCommandEventCode() {
        return decomCH.getCommandEventCode();
    }

    @Override
    public CmdWork constructWork(DbService target, SvcCmdArgs args)
        throws CmdNoopException {
        List<CmdStep> cmdSteps = Lists.newArrayList();

        // Make sure no other decommission/recommission command is running
        List<String> cmdsToWaitFor = Lists.newArrayList();
        // The decommission name goes first and the recommission name second; both go into the wait
        // step's arguments.
        cmdsToWaitFor.add(decomCH.getName());
        // The service handler must supply a recommission command, since getName is called on it
        // directly.
        cmdsToWaitFor.add(sh.getServiceCommand(CommandPurpose.RECOMMISSION).getName());
        
        cmdSteps.add(CmdStep.of(ExecSvcCmdWork.of(target,
                    "ServiceWaitCommand",
                    SvcCmdArgs.of(cmdsToWaitFor)),
                    MessageWithArgs.of("message.command.service.decommissionWithWait.waitStep")));
        
        // Host names serve only to label the second step; roles on hosts a and b give "a,b", and a
        // host with two target roles is listed twice.
        List<String> hostNames = Lists.newArrayList();
        for (DbRole r : args.targetRoles) {
            hostNames.add(r.getHost().getShortDisplayName());
        }
        // The decommission step receives args unchanged, so its own role-type and argument checks
        // apply to them.
        cmdSteps.add(
                CmdStep.of(ExecSvcCmdWork.of(target,
                    decomCH.getName(),
                    args),
                    MessageWithArgs.of(
                        "message.command.service.decommissionWithWait.decommissionStep",
                            Joiner.on(',').join(hostNames))));

        // Steps were added wait first, then decommission, and the sequence keeps that list order.
        SeqCmdWork seq = SeqCmdWork.of(cmdSteps);
        return seq;
    }

    @Override
    protected String getMsgKeyInfix() {
        // For service type "HDFS" this yields the infix "service.decommission.hdfs".
        return "service.decommission." + sh.getServiceType().toLowerCase();
    }

    @Override
    public CommandPurpose getPurpose() {
        return CommandPurpose.DECOMMISSION;
    }

    @Override
    public boolean isAvailable(DbService target) {
        // Availability does not depend on runtime state.
        return true;
    }

    @Override
    public boolean changesRoleState() {
        return true;
    }

    @Override
    public String getAuthority() {
        // Wait is only based on perms on service, but decommission requires service and
        // perms on the target roles being decomm/recomm'd
        return "AUTH_DECOMMISSION_OTHER";
    }

    
}
