package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.service.ServiceDataProvider;

@Deprecated
/**
 * A generic command that downloads a tarball from a remote location, unpacks
 * it to a local directory and executes the specified program along with an
 * optional values yaml (if needed by the executed program).
 */
public class DownloadAndExecuteCommand
        extends AbstractDownloadAndExecuteCommand<DownloadAndExecuteArgs> {

    public static final String COMMAND_NAME = "DownloadAndExecuteCommand";

    private static final String MSG_KEY_INFIX = "downloadAndExecute";

    public DownloadAndExecuteCommand(ServiceDataProvider sdp) {
        super(sdp);
    }

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public CommandPurpose getPurpose() {
        return CommandPurpose.DOWNLOAD_AND_EXECUTE;
    }

    @Override
    protected String getMsgKeyInfix() {
        return MSG_KEY_INFIX;
    }
}
