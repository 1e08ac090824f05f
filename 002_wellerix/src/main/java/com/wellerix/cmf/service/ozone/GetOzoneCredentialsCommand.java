/*
 * Exposes the credentials script as a hidden, internal role command named getOzoneCredentials.
 * constructWork wraps one GetOzoneCredentialsCmdWork in a single-step sequence and takes the
 * bucket name as the command's only argument. When the command finishes, onFinish finds that
 * work's process by name. It stores the tail of the process stdout (on success) or stderr (on
 * failure) as the command's result data. OzoneHelper later reads that data to extract AWS
 * credentials or an error message.
 */
package com.wellerix.cmf.service.ozone;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetOzoneCredentialsCommand extends AbstractRoleCmdWorkCommand<CmdArgs> {
    private static Logger LOG = LoggerFactory.getLogger(GetOzoneCredentialsCommand.class);

    public static final String COMMAND_NAME = "getOzoneCredentials";
    private static final String MSG_INFIX = "role.ozone.getCredentials";

    public GetOzoneCredentialsCommand(ServiceDataProvider sdp) {
        super(sdp);
    }

    @Override
    public CmdWork constructWork(DbRole target, CmdArgs args) throws CmdNoopException {
        List<CmdStep> steps = Lists.newArrayList();
        // getOnlyElement throws if the argument list is empty or holds more than one entry, so
        // callers must pass exactly the bucket name.
        String bucketName = Iterables.getOnlyElement(args.getArgs());
        steps.add(CmdStep.of(new GetOzoneCredentialsCmdWork(target.getId(), bucketName)));
        return SeqCmdWork.of(steps);
    }

    @Override
    public void onFinish(CmfEntityManager cmfEM, DbCommand command) {
        // Here, we try and get the process associated with the running command so that we can set the command result
        // data ourselves from the process output.
        DbProcess dbProcess = DbProcess.getNamedProcess(
                command.getProcesses(), GetOzoneCredentialsCmdWork.PROCESS_NAME);
        // Returning here, or at the status check below, leaves the result data unset.
        // OzoneHelper.getAwsCrendentials then reports that as a command without result data.
        if (dbProcess == null) {
            LOG.warn("{} dbprocess no longer present; Unable to fetch credentials", getName());
            return;
        }

        // Set the command results with the process information.
        if (dbProcess.getProcessHeartbeat() == null ||
                dbProcess.getProcessHeartbeat().getStatus() == null) {
            LOG.warn("No process status found for {} dbprocess; Unable to fetch credentials", getName());
            return;
        }
        ProcessStatus ps = dbProcess.getProcessHeartbeat().getStatus();
        if (command.isSuccess()) {
            // getBytes uses the platform default charset. OzoneHelper decodes with new
            // String(byte[]), which uses the same default, then splits the text on newlines to
            // find the awsAccessKey= and awsSecret= rows.
            command.setResultData(ps.getStdoutTail().getBytes());
        } else {
            // Provide the error result data, so that it can be displayed in case the command fails.
            command.setResultData(ps.getStderrTail().getBytes());
        }
    }

    @Override
    protected String getMsgKeyInfix() {
        return MSG_INFIX;
    }

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
        return CommandEventCode.EV_GET_OZONE_CREDENTIALS;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public boolean isAvailable(DbRole role) {
        // Example: 7.1.2 fails the first check and 7.2.0 fails the second, while 7.1.3 or 7.2.1 go
        // on to the role-state check.
        Release cdhVersion = role.getService().getCluster().getCdhVersion();
        // Not available before CDH 7.1.3, nor on CDH 7.2.0.
        if (cdhVersion.lessThan(Release.of("CDH", 7, 1, 3))) {
            return false;
        }
        if (cdhVersion.equals(Release.of("CDH", 7, 2, 0))) {
            return false;
        }
        // Is the OM process running fine?
        return role.getConfiguredStatusEnum().equals(RoleState.RUNNING);
    }
}
