/*
 * Records manifest data for a download-and-execute command in the database as one step of a
 * command flow. doWork looks up the command by id, takes its arguments, reads version, build
 * number and manifest text from the working directory, then calls updateDbOnStart or
 * updateDbOnFinish according to the phase, the finish phase also storing the merged values YAML. A
 * missing command, arguments of another type, or a RuntimeException all yield a failure output
 * rather than an exception. onFinish does nothing.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the database with the manifest information, either in the start or in the finish phase.
 */
public class UpdateDbCmdWork implements CmdWork {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateDbCmdWork.class);
    private static final DownloadAndExecuteHelper HELPER = new DownloadAndExecuteHelper();

    public enum Phase {
        START,
        FINISH
    }

    /**
     * Set from the JSON property phase, so a deserialized flow step knows whether it records the
     * start or the finish.
     */
    private final Phase phase;

    UpdateDbCmdWork(
            @JsonProperty("phase") Phase phase) {
        this.phase = phase;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {

        // update db command should never crash itself
        DbCommand cmd = ctx.getCmfEM().findCommand(ctx.getCommandId());
        if (cmd != null) {

            CmdArgs args = CommandUtils.getCmdArguments(cmd);
            if (args instanceof DownloadAndExecuteArgs) {
                DownloadAndExecuteArgs cmdArgs = (DownloadAndExecuteArgs) args;

                try {
                    String workingDirectory = cmdArgs.getWorkingDirectory();
                    String version = HELPER.getVersionFromManifest(workingDirectory);
                    String buildNumber = HELPER.getBuildNumberFromManifest(workingDirectory);
                    String manifest = HELPER.readContentFromManifest(workingDirectory);

                    if (Phase.START == phase) {
                        // The version string joins version and build number with a hyphen, so 1.2
                        // and 345 give 1.2-345; the start phase passes null where the finish phase
                        // passes the values YAML.
                        cmdArgs.updateDbOnStart(ctx.getCmfEM(), version + "-" + buildNumber, manifest, null);
                    } else {
                        String valuesYaml = HELPER.readContentFromValuesYaml(cmdArgs.getMergedValuesYamlFileName());
                        cmdArgs.updateDbOnFinish(ctx.getCmfEM(), version + "-" + buildNumber, manifest, valuesYaml);
                    }

                    return WorkOutputs.success(getMessageId("success"));
                } catch (RuntimeException ex) {
                    LOG.error("Failed to update the database. {}", ex.getMessage());
                }
            }
        }
        return WorkOutputs.failure(ctx.getCommandId(), getMessageId("failure"));
    }

    private String getMessageId(String part) {
        // For part success this yields message.command.downloadAndExecute.update_db.success.
        return "message.command.downloadAndExecute.update_db."
                + part
                ;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
        return MessageWithArgs.of(getMessageId("description"), new String[0]);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
        // nothing to do here
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
        return null;
    }
}
