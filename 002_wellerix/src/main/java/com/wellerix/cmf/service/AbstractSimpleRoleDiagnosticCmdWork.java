package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SingleRequestAgentResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Map;

/**
 * A command that runs a program on the host and puts its output into a
 * downloadable file.
 */
public abstract class AbstractSimpleRoleDiagnosticCmdWork extends OneOffRoleProcCmdWork {

    /**
     * Service type and role name are used only to build the process name returned by
     * getProcessName.
     */
    private final String serviceType;
    private final String roleName;
    /**
     * When false, a missing downloaded file is allowed and onFinish skips saving a result instead
     * of failing.
     */
    private boolean fetchRequired;

    /**
     * Constructs a cmd work to run a simple role diagnose work.
     *
     * @param roleId The role ID, must not be null
     * @param serviceType The service type, must not be null.
     * @param roleName The role name, must not be null
     */
    protected AbstractSimpleRoleDiagnosticCmdWork(@JsonProperty("roleId") Long roleId,
            @JsonProperty("serviceType") String serviceType,
            @JsonProperty("roleName") String roleName,
            @JsonProperty("fetchRequired") boolean fetchRequired) {
        super(roleId);
        this.serviceType = serviceType;
        this.roleName = roleName;
        this.fetchRequired = fetchRequired;
    }

    /**
     * Defaults fetchRequired to true, so a missing download makes onFinish fail its null check.
     */
    protected AbstractSimpleRoleDiagnosticCmdWork(@JsonProperty("roleId") Long roleId,
            @JsonProperty("serviceType") String serviceType,
            @JsonProperty("roleName") String roleName) {
        this(roleId, serviceType, roleName, true /* fetchRequired */);
    }

    /**
     * @return the name used in the process description and to generate
     * role-specific download file names. This should be in "snake_case".
     *
     * e.g. "list_tuning_configs".
     */
    protected abstract String getName();

    /**
     * @return true if the output from the script should be saved to the command.
     */
    protected boolean saveResultsToCommand() {
        return true;
    }

    /**
     * Subclass should override if any arguments are to be provided to the
     * command.
     *
     * @param ctx CmdWorkCtx
     * @param role
     * @return command arguments
     */
    protected ImmutableList<String> getArguments(CmdWorkCtx ctx, DbRole role) {
        Preconditions.checkNotNull(ctx);
        Preconditions.checkNotNull(role);
        // Default arguments are the running daemon's pid and the literal "output". getRolePid
        // throws when the pid cannot be found.
        return ImmutableList.of(Integer.toString(getRolePid(role)), "output");
    }

    /**
     * Subclass should override to set a different content type.
     */
    protected String getContentTypeForUserDownload() {
        return "text/plain";
    }

    /**
     * Subclass can override for another download filename.
     */
    protected String getFilenameForUserDownload(DbCommand command) {
        Preconditions.checkNotNull(command);
        DbRole role = command.getRole();
        Preconditions.checkNotNull(role);
        // For example, host "h1", role "r1" and name "jstack" give "h1-r1-jstack.txt". getHost is
        // not null-checked here.
        return String
                .format("%s-%s-%s.txt", role.getHost().getName(),
                        role.getName(), getName());
    }

    protected String getAgentDownloadUrlSuffix() {
        return "diagnostics_text";
    }

    protected String getProgram() {
        // For example, name "list_tuning_configs" runs "mgmt/list_tuning_configs.sh".
        return String.format("mgmt/%s.sh", getName());
    }

    protected byte[] getConfigurationData(CmdWorkCtx ctx, DbRole role) {
        // By default no configuration files are shipped, only an empty zip archive.
        return ZipUtil.EMPTY_ZIP_FILE_BYTES;
    }

    protected Map<String, String> getEnvironment(CmdWorkCtx ctx, DbRole role) {
        return CommandHelpers.getJavaHomeOverride(role.getHost());
    }

    @Override
    protected RoleState getRoleStateDuringProcess() {
        // Null here and below means the diagnostic process does not change the role's state.
        return null;
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
        return null;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
        return MessageWithArgs.of(
                String.format("message.command.%s.help", getName()));
    }

    @Override
    public String getProcessName() {
        // For example, "HDFS-namenode1-jstack" for service type HDFS, role namenode1 and name
        // jstack.
        return String.format("%s-%s-%s", serviceType, roleName, getName());
    }

    protected int getRolePid(DbRole role) {
        Preconditions.checkNotNull(role);

        DbProcess daemonProcess = role.getFirstDaemonProcess();
        if (daemonProcess == null) {
            throw new RuntimeException("Could not determine process.");
        }
        DbProcessHeartbeat heartbeat = daemonProcess.getProcessHeartbeat();
        if (heartbeat == null) {
            throw new RuntimeException("Could not find process heartbeat.");
        }
        ProcessStatus status = heartbeat.getStatus();
        if (status == null) {
            throw new RuntimeException("Could not find process status.");
        }
        Integer pid = status.getPid();
        // A pid of 0 counts as unknown, because the script needs a live process to inspect.
        if (pid == null || pid == 0) {
            throw new RuntimeException("Could not determine process pid.");
        }
        return pid;
    }

    /**
     * Copies the daemon's user and group so the script can reach the daemon process. Throws when
     * the role has no daemon process.
     */
    protected void setProcessUserAndGroup(DbRole role, DbProcess process) {

        DbProcess daemonProcess = role.getFirstDaemonProcess();
        if (daemonProcess != null) {
            process.setUser(daemonProcess.getUser());
            process.setGroup(daemonProcess.getGroup());
        } else {
            throw new RuntimeException("Could not determine daemon process.");
        }

    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process,
            DbRole role) {
        Preconditions.checkNotNull(ctx);
        Preconditions.checkNotNull(process);
        Preconditions.checkNotNull(role);

        // The daemon must exist before anything is set on the new process, so a failure leaves the
        // process untouched.
        DbProcess daemonProcess = role.getFirstDaemonProcess();
        if (daemonProcess == null) {
            throw new RuntimeException("Could not determine daemon process.");
        }
        process.setUser(daemonProcess.getUser());
        process.setGroup(daemonProcess.getGroup());
        process.setProgram(getProgram());
        process.setArguments(getArguments(ctx, role));
        process.setConfigurationData(getConfigurationData(ctx, role));
        // The environment is added to, not replaced, so entries already set on the process stay
        // unless a key is overridden.
        process.getEnvironment().putAll(getEnvironment(ctx, role));
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
        // The base work output is wrapped so the agent's result file is fetched from the given URL
        // suffix once the process ends.
        return new SingleRequestAgentResultFetcherWorkOutput(super.doWork(ctx),
             getAgentDownloadUrlSuffix(), fetchRequired);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
        // The base finish logic always runs first, even when results are not saved.
        super.onFinish(output, ctx);
        if (!saveResultsToCommand()) {
            return;
        }

        Preconditions.checkNotNull(output);
        SingleRequestAgentResultFetcherWorkOutput workOutput = null;
        try {
            // This return still runs the finally block, so a cached fetch entry is expired on
            // failure too. workOutput is still null at this point, though, so nothing is expired
            // yet.
            if (output.getType() != WorkOutputType.SUCCESS) {
                return;
            }
            // Only outputs built by doWork are expected here. Any other type is a programming
            // error.
            Preconditions.checkState(output instanceof SingleRequestAgentResultFetcherWorkOutput);

            Preconditions.checkNotNull(ctx);

            workOutput = (SingleRequestAgentResultFetcherWorkOutput) output;
            /*
             * If download is not required and the download did not succeed,
             * then just return.
             */
            if (fetchRequired == false && workOutput.getFile() == null) {
                return;
            }

            // When fetching is required, a missing file fails the command here.
            Preconditions.checkNotNull(workOutput.getFile());

            // Storage that keeps command results
            CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);

            // Look up the command to attach the result to
            DbCommand command = ctx.getCmfEM().findCommand(ctx.getCommandId());

            // Save the downloaded file as the command result
            storage.setCommandResult(CmfEntityManager.currentCmfEntityManager(), command,
                    getFilenameForUserDownload(command), getContentTypeForUserDownload(), workOutput.getFile());

        } catch (IOException e) {
            throw new CommandException(e);
        } finally {
            // Drops the cached fetch entry for this command once the result is handled, whether or
            // not saving succeeded.
            if (workOutput != null) {
                ctx.getServiceDataProvider().getAgentResultFetcher()
                .expire(ctx.getCommandId(), workOutput.getFetcherKey());
            }

        }
    }
}
