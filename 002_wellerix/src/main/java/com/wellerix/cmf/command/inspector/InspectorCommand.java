/*
 * Runs the host inspector over every host known to the current entity manager, as a global command
 * with a DbNull target. isAvailable and execute each query all hosts afresh, so the command is
 * offered only while at least one host exists. execute creates a parent command named Inspector,
 * then hands it, the host list and the arguments to executeHostInspector under the hostInspector
 * command name.
 */
package com.wellerix.cmf.command.inspector;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.common.I18n;

import java.util.List;

/**
 * A command for running the global inspector, aka all host inspectors.
 */
public class InspectorCommand extends AbstractInspectorCommand<DbNull> implements GlobalCommandHandler<CmdArgs> {
    public static final String COMMAND_NAME = "Inspector";

    public InspectorCommand(ServiceDataProvider sdp) {
        super(sdp, I18n.t("message.command.inspector.help"),
                COMMAND_NAME,
                I18n.t("message.command.inspector.name"));
    }

    @Override
    public boolean isAvailable(DbNull target) {
        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        List<DbHost> hosts = em.findAllHosts();
        return hosts.size() > 0;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
        return CommandEventCode.EV_INSPECTOR_RUN;
    }

    /**
     * target is ignored. Hosts are fetched again at execution time, so they can differ from the
     * set isAvailable saw.
     */
    @Override
    public DbCommand execute(DbNull target, CmdArgs arg, DbCommand grandparent) {
        DbCommand cmd = CommandUtils.createCommand(getName());
        executeHostInspector(cmd,
                CmfEntityManager.currentCmfEntityManager().findAllHosts(),
                arg,
                grandparent,
                HostInspectorCommand.COMMAND_NAME);

        return cmd;
    }
}
