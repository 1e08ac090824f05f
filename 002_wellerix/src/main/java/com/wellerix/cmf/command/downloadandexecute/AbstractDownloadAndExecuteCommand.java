package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * A generic command that downloads a tarball from a remote location, unpacks
 * it to a local directory and executes the specified program along with an
 * optional values yaml (if needed by the executed program).
 */
public abstract class AbstractDownloadAndExecuteCommand<T extends DownloadAndExecuteArgs> extends
        AbstractGlobalCmdWorkCommand<T> {

    private DownloadAndExecuteHelper helper = new DownloadAndExecuteHelper();

    public AbstractDownloadAndExecuteCommand(ServiceDataProvider sdp) {
        super(sdp);
    }

    @Override
    public CmdWork constructWork(DbNull target, T cmdArgs)
            throws CmdNoopException {
        List<CmdStep> cmdSteps = Lists.newLinkedList();
        //the remoteRepoUrl was set in the subclass
        //step 1: set the working directory
        createWorkingDirectory(cmdArgs);

        //step 2: populate the local files to be generated (e.g. the kube config file/ values yaml)
        for (Map.Entry<String,String> entry : cmdArgs.getLocalFilesToBeGeneratedByName().entrySet()) {
            helper.writeContentToFile(entry.getValue(), entry.getKey());
        }

        //step 3 - 7: download the tarball, extract the tarball, update the db on start,
        // execute the program and update the db on finish
        cmdSteps.add(CmdStep.of(new DownloadAndExecuteCmdWork(DownloadAndExecuteCmdWork.Phase.DOWNLOAD)));
        cmdSteps.add(CmdStep.of(new DownloadAndExecuteCmdWork(DownloadAndExecuteCmdWork.Phase.EXTRACT)));
        cmdSteps.add(CmdStep.of(new UpdateDbCmdWork(UpdateDbCmdWork.Phase.START)));
        cmdSteps.add(CmdStep.of(new DownloadAndExecuteCmdWork(DownloadAndExecuteCmdWork.Phase.EXECUTE)));
        cmdSteps.add(CmdStep.of(new UpdateDbCmdWork(UpdateDbCmdWork.Phase.FINISH)));
        return SeqCmdWork.of(cmdSteps);
    }

    @Override
    protected List<String> getSuccessMsgArgs(DbNull target, T args) {
        return ImmutableList.of(args.getProductName());
    }

    @Override
    protected List<String> getFailureMsgArgs(DbNull target, T args) {
        return ImmutableList.of(args.getProductName());
    }

    @Override
    public CommandEventCode getCommandEventCode() {
        // This command does not generate an event.
        return CommandEventCode.UNUSED;
    }

    @Override
    protected MessageWithArgs checkAvailabilityImpl(DbNull target) {
        return null;
    }

    @Override
    protected void onFinish(CmfEntityManager em, DbCommand command) {
        CmdArgs args = CommandUtils.getCmdArguments(command);
        if (args instanceof DownloadAndExecuteArgs) {
            DownloadAndExecuteArgs cmdArgs = (DownloadAndExecuteArgs) args;
            String logContent = helper.readContentFromLogFile(cmdArgs.getResultFileName());
            if (logContent != null) {
                command.setResultData(logContent.getBytes());
                command.setResultDataFilename(cmdArgs.getResultFileName());
                command.setResultDataMimeType("text/plain");
            }
            helper.deleteWorkingDirectory(cmdArgs.getWorkingDirectory());
        }
    }

    protected void createWorkingDirectory(T cmdArgs) {
        cmdArgs.setWorkingDirectory(helper.generateWorkingDir());
    }
}
