/*
 * Builds a pre-upgrade check that runs hue/hue.sh with the argument python27_version_check as a
 * one-off process on each Hue Server role of the service. The Hue Server roles are looked up by
 * type and sorted by host name, and one work per role is added to a single scatter step inside a
 * sequential work. Availability depends only on whether that role lookup succeeds with a non-null
 * set. The per-role work leaves role state unchanged during and after the process.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCheckCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.AbstractPreUpgradeCheckServiceCommand;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.Util;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * This class is a command that validates that python version is 2.7.
 */
public class HuePythonVersionValidateCommand extends AbstractPreUpgradeCheckServiceCommand
{

    @VisibleForTesting
    public static final String COMMAND_NAME = "HuePythonVersionCheck";

    private static final String MSG_KEY_INFIX = "service.hue.pythonVersion";

    @VisibleForTesting
    static enum I18nKeys implements  I18nKey {
        /**
         * The single argument is the service name that getHueServerUnavailableMessage passes as
         * "hue".
         */
        UNAVAILABLE_IF_NO_SERVERS(1);

        private final int argc;

        I18nKeys(int argc) {
            this.argc = argc;
        }

        @Override
        public String getKey() {
            // For UNAVAILABLE_IF_NO_SERVERS this yields
            // "message.command.service.hue.pythonVersion.unavailable_if_no_servers".
            return String.format("message.command.%s.%s",
                    MSG_KEY_INFIX,
                    name().toLowerCase());
        }

        @Override
        public int getNumArgs() {
            return argc;
        }
    }

    protected HuePythonVersionValidateCommand(ServiceDataProvider sdp) {
        super(sdp);
    }

    @Override
    public CmdWork preConstructWork(DbService hue,
                                    SvcCmdArgs args)
            throws CmdNoopException {
        Set<DbRole> hueRolesWithType = null;
        List<DbRole> hueServerRoles = null;
        // Any exception from the lookup or the sort is swallowed and leaves the list null, so the
        // method returns null work rather than throwing CmdNoopException.
        try {
            hueRolesWithType = hue.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name());
            hueServerRoles = Util.sortRolesByHostNames(hueRolesWithType);
        } catch (Exception e) {
            hueServerRoles = null;
        }
        if (hueServerRoles == null) {
            return null;
        }
        // one check per Hue Server role, run in parallel
        List<CmdStep> steps = Lists.newArrayList();
        List<CmdWork> startWorks = Lists.newArrayList();
        // The sorted order fixes the order of works in the scatter. An empty role list still
        // produces one step, holding an empty scatter.
        for (DbRole hueRole : hueServerRoles) {
                startWorks.add(HuePythonVersionValidateCmdWork.of(hueRole));
        }
        steps.add(CmdStep.of(ScatterCmdWork.of(startWorks)));
        return SeqCmdWork.of(steps);
    }

    @Override
    protected MessageWithArgs checkAvailabilityImpl(DbService hue) {
        MessageWithArgs message = null;
        Set<DbRole> hueRolesWithType = null;
        // The return inside finally runs when the lookup threw or returned null, so any exception
        // is replaced by the unavailable message. An empty set counts as available.
        try {
          hueRolesWithType = hue.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name());
        } catch (Exception e) {
          hueRolesWithType = null;
        }
        finally {
          if (hueRolesWithType == null) {
            return getHueServerUnavailableMessage(hue);
          }
        }
        // This is always null here, because it is reached only when a role set was found.
        return message;
    }

    private MessageWithArgs getHueServerUnavailableMessage(DbService hue) {
        // The literal "hue" fills the key's one argument, and the hue parameter is not read.
        return MessageWithArgs.of(I18nKeys.UNAVAILABLE_IF_NO_SERVERS, "hue");
    }

    @Override
    protected String getMsgKeyInfix() {
        return MSG_KEY_INFIX;
    }

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
        return CommandEventCode.EV_HUE_VALIDATE_PYTHON_VERSION;
    }

    @Override
    public CommandPurpose getPurpose() {
        return CommandPurpose.HUE_VALIDATE_PYTHONVERSION;
    }


    static class HuePythonVersionValidateCmdWork extends OneOffRoleProcCheckCmdWork {

        protected HuePythonVersionValidateCmdWork(@JsonProperty("roleId")
        Long roleId) {
            super(roleId);
        }

        @Override
        protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process,
                DbRole role) {
           // run as hue
           ctx.getServiceDataProvider().getProcessHelper().runAsRole(process, role);
           process.setProgram("hue/hue.sh");
           process.setArguments(ImmutableList.of("python27_version_check"));
        }

        @Override
        protected RoleState getRoleStateAfterProcess(WorkOutput output,
                CmdWorkCtx ctx) {
            // no changes in role state
            return null;
        }

        @Override
        protected RoleState getRoleStateDuringProcess() {
            // no changes in role state
            return null;
        }

        @Override
        public String getProcessName() {
            return COMMAND_NAME;
        }

        @Override
        public MessageWithArgs getDescription(CmdWorkCtx ctx) {
            // This uses the key "message.command.service.hue.pythonVersion.help" with no
            // arguments.
            return MessageWithArgs.of(String.format("message.command.%s.help", MSG_KEY_INFIX));
        }

        @Override
        public String validationMsgKeyPrefix() {
            return MSG_KEY_INFIX;
        }

        static HuePythonVersionValidateCmdWork of(DbRole role) {
            // Both the role and its id must be non-null, or NullPointerException is thrown before
            // construction, because the work stores only the id.
            Preconditions.checkNotNull(role);
            Preconditions.checkNotNull(role.getId());
            return new HuePythonVersionValidateCmdWork(role.getId());
        }
    }


}
