/*
 * Binds AbstractDownloadAndExecuteCommand to GenerateCopyDockerArgs and supplies only a command
 * name, the GENERATE_COPY_DOCKER purpose and the message-key infix generateCopyDocker; all other
 * behavior is inherited from the base class.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.cdpprivate.GenerateCopyDockerArgs;
import com.wellerix.cmf.service.ServiceDataProvider;

public class GenerateCopyDockerCommand extends AbstractDownloadAndExecuteCommand<GenerateCopyDockerArgs> {
    private static final String MSG_KEY_INFIX = "generateCopyDocker";
    /**
     * Public, and returned unchanged by getName, so the two always agree.
     */
    public static final String COMMAND_NAME = "GenerateCopyDockerCommand";

    public GenerateCopyDockerCommand(ServiceDataProvider sdp) {
        super(sdp);
    }

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public CommandPurpose getPurpose() {
        return CommandPurpose.GENERATE_COPY_DOCKER;
    }

    @Override
    protected String getMsgKeyInfix() {
        return MSG_KEY_INFIX;
    }
}
