/*
 * Runs one phase (download, extract or execute) of a download-and-execute command as a background
 * task and reports on its completion. doWork loads the command's arguments, builds the phase's
 * Callable, enqueues it on the shared helper and stores the returned future in the command's state
 * under the phase name. getFutures later fetches that same future by phase name so the inherited
 * waiting logic can block on it and turn failures into a message. Because the state is keyed by
 * command id and phase, each phase step must run doWork before its future can be found.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.downloadandexecute.components.DownloadAndExecuteCmdHelper;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.FuturesWaitOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.persistence.EntityManagerFactory;

/**
 * A command work that drives one phase of the DownloadAndExecuteCommand
 */
public class DownloadAndExecuteCmdWork extends FuturesWaitOutput<Void> implements CmdWork {

    /**
     * The names of these constants are used both as keys into the per-command future map and to
     * build message keys, so renaming one changes both.
     */
    public static enum Phase {
        DOWNLOAD,
        EXTRACT,
        EXECUTE
    }

    private final Phase phase;

    private static final Joiner SEMICOLON = Joiner.on("; ");

    /**
     * The JsonProperty annotation lets the work object be rebuilt from its serialized form with
     * the phase restored.
     */
    DownloadAndExecuteCmdWork(@JsonProperty("phase") Phase phase) {
        this.phase = phase;
    }

    /**
     * If the command row is gone or its arguments are of another type, nothing is enqueued,
     * getFutures finds no future and the returned output has nothing to wait on.
     */
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
        DbCommand cmd = ctx.getCmfEM().findCommand(ctx.getCommandId());
        if (cmd != null) {
            CmdArgs args = CommandUtils.getCmdArguments(cmd);
            if (args instanceof DownloadAndExecuteArgs) {
                DownloadAndExecuteArgs cmdArgs = (DownloadAndExecuteArgs) args;
                DownloadAndExecuteCmdHelper helper = getCommandHelper(ctx);
                DownloadAndExecuteState cmdState = helper.getCommandState(ctx.getCommandId());
                EntityManagerFactory emf = ctx.getServiceDataProvider().getEntityManagerFactory();
                cmdState.setFuture(phase.name(), helper.enqueueTask(getCallable(cmdArgs, emf)));
            }
        }
        return this;
    }

    private static DownloadAndExecuteCmdHelper getCommandHelper(CmdWorkCtx ctx) {
        return ctx.getServiceDataProvider().getDownloadAndExecuteCmdHelper();
    }
    private static DownloadAndExecuteState getCommandState(CmdWorkCtx ctx) {
        return getCommandHelper(ctx).getCommandState(ctx.getCommandId());
    }

    /**
     * DOWNLOAD gets an entity manager factory because fetching needs database-backed settings such
     * as proxy and credentials; the other phases work only from the arguments.
     */
    private Callable<Void> getCallable(DownloadAndExecuteArgs cmdArgs, EntityManagerFactory emf) {
        switch (phase) {
            case DOWNLOAD:
                return new DownloadCallable(cmdArgs, emf);
            case EXTRACT:
                return new ExtractTarCallable(cmdArgs);
            case EXECUTE:
                return new ExecuteCallable(cmdArgs);
            default:
                throw new UnsupportedOperationException("Unknown Phase " + phase.name());
        }
    }

    @Override
    protected List<Future<Void>> getFutures(CmdWorkCtx ctx) {
        DownloadAndExecuteState cmdState = getCommandState(ctx);
        ListenableFuture<Void> future = cmdState.getFuture(phase.name());
        if (future != null) {
            return ImmutableList.<Future<Void>>of(future);
        }
        return ImmutableList.of();
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
        // For EXTRACT this yields the key
        // "message.command.downloadAndExecute.extract.description".
        return MessageWithArgs.of("message.command.downloadAndExecute." + phase.name().toLowerCase() +
                ".description", new String[0]);
    }

    @Override
    protected MessageWithArgs getFailureMessage(CmdWorkCtx ctx, List<String> failures) {
        // Failures ["a", "b"] become the single message "a; b".
        return MessageWithArgs.of("{0}", new String[]{SEMICOLON.join(failures)});
    }

    @Override
    protected String formatError(Exception error) {
        // A wrapping exception reports its cause's message instead of its own, so the user sees
        // the underlying error text.
        Preconditions.checkNotNull(error);
        if (error.getCause() != null) {
            return error.getCause().getMessage();
        }
        return error.getMessage();
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
        return null;
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
        // Nothing to be done here
    }
}
