/*
 * Binds AbstractDownloadAndExecuteCommand to InstallControlPlaneArgs and supplies only a command
 * name, the INSTALL_CONTROL_PLANE purpose and the message-key infix installControlPlane; all other
 * behavior is inherited from the base class.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.cdpprivate.InstallControlPlaneArgs;
import com.wellerix.cmf.service.ServiceDataProvider;

public class InstallControlPlaneCommand extends AbstractDownloadAndExecuteCommand<InstallControlPlaneArgs> {
    private static final String MSG_KEY_INFIX = "installControlPlane";
    /**
     * Public, and returned unchanged by getName, so the two always agree.
     */
    public static final String COMMAND_NAME = "InstallControlPlaneCommand";

    public InstallControlPlaneCommand(ServiceDataProvider sdp) {
        super(sdp);
    }

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public CommandPurpose getPurpose() {
        return CommandPurpose.INSTALL_CONTROL_PLANE;
    }

    @Override
    protected String getMsgKeyInfix() {
        return MSG_KEY_INFIX;
    }
}
