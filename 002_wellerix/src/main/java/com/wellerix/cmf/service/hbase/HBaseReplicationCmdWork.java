/*
 * Builds and checks a single HBase shell command step. hbaseShellCommand turns a shell action into
 * the argument list [shell, action], gives the work a random process name suffix and the role from
 * getRole, and creates the work. onFinish later looks up the finished process and rejects any
 * status other than STATUS_NONE.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.CMStatusCode;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Runs the HBase shell action given as its argument.
 */
public class HBaseReplicationCmdWork extends HBaseShellCmdWork {

    private static final String ARGS_SHELL_PREFIX = "shell";

    public enum I18nKeys implements I18nKey {
        HBASE_SHELL_COMMAND_HELP("message.command.service.hbase.shellCommand.help", 0);

        private String key;
        private int argc;

        I18nKeys(String key, int argc) {
            this.key = key;
            this.argc = argc;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public int getNumArgs() {
            return argc;
        }
    }

    /**
     * Private so that instances come only from hbaseShellCommand or from Jackson, which maps the
     * four named JSON properties to these parameters.
     */
    private HBaseReplicationCmdWork(@JsonProperty("processNameSuffix") String processNameSuffix,
                                    @JsonProperty("roleId") Long roleId,
                                    @JsonProperty("args") List<String> args,
                                    @JsonProperty("description") MessageWithArgs description) {
        super(processNameSuffix, roleId, args, description);
    }

    /**
     * Validates the status code of the finished process; any status other than
     * STATUS_NONE is treated as an error.
     */
    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
        // The superclass handling always runs first; when procId is null, no process is looked up
        // and no status is checked.
        super.onFinish(output, ctx);
        if (procId == null) {
            return;
        }
        // The process found by id is dereferenced without a null check, and its status must be
        // present or checkNotNull throws NullPointerException.
        DbProcess proc = ctx.getCmfEM().findProcess(procId);
        ProcessStatus ps = proc.getProcessStatus();
        Preconditions.checkNotNull(ps);
        CMStatusCode statusCode = CommandHelpers.getCMStatusCodeFromString(ps.getCmStatusCode());
        switch (statusCode) {
            case STATUS_NONE: {
                // Successful, do nothing
                break;
            }
            default: {
                // Unknown error, throw exception
                throw new IllegalArgumentException("Invalid process status code: " +
                        statusCode.toString());
            }
        }

    }

    protected static List<String> createArgsList(String shellAction) {
        // A null or empty action fails with IllegalArgumentException before any list is built.
        Preconditions.checkArgument(StringUtils.isNotEmpty(shellAction));
        ImmutableList.Builder<String> args = ImmutableList.builder();
        // Example: the action list_peers gives the immutable list [shell, list_peers].
        args.add(ARGS_SHELL_PREFIX, shellAction);
        return args.build();
    }

    /**
     * Create a {@link HBaseShellCmdWork} for the given hbase service
     */
    public static HBaseShellCmdWork hbaseShellCommand(DbService hbase, String payload) {
        List<String> args = createArgsList(payload);
        MessageWithArgs description =
                MessageWithArgs.of(I18nKeys.HBASE_SHELL_COMMAND_HELP);
        // Keeps only the text before the first dash of a random UUID, its first eight hex digits,
        // for example shell-command-3f9a0c1e.
        String processNameSuffix = "shell-command-" +
                StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
        return new HBaseReplicationCmdWork(processNameSuffix, getRole(hbase), args,
                description);
    }
}
