/*
 * Runs the program shipped inside the unpacked tarball for a download-and-execute command. call()
 * recomputes the tarball URL from the remote repository URL and working directory, derives the
 * unpacked directory from it, and starts programDir/programFileName through CommandRunner with the
 * argument environment and with programDir as the current directory. It expects the tarball to be
 * unpacked in the working directory already, which ExtractTarCallable does using the same helper
 * lookup. A nonzero exit code is logged and raised as a CommandException.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.service.CommandException;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the program specified in {@code DownloadAndExecuteArgs}.
 */
class ExecuteCallable implements Callable<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(ExecuteCallable.class);

    private static final DownloadAndExecuteHelper HELPER = new DownloadAndExecuteHelper();

    private final DownloadAndExecuteArgs cmdArgs;

    ExecuteCallable(DownloadAndExecuteArgs cmdArgs) {
        this.cmdArgs = cmdArgs;
    }

    @Override
    public Void call() throws Exception {
        LOG.info("Execute {} started.", cmdArgs.getProductName());

        Map<String, String> env = cmdArgs.getEnvironmentVariables();
        String tarballUrl = HELPER.retrieveTarballUrl(cmdArgs.getRemoteRepoUrl(), cmdArgs.getWorkingDirectory());
        // With working directory /w, unpacked name pkg, program dir bin and file run.sh, the
        // command becomes /w/pkg/bin/run.sh and runs from /w/pkg/bin.
        String extractedDir = cmdArgs.getWorkingDirectory() + "/" + HELPER.getUnpackedDirectoryName(tarballUrl);

        String programDir = extractedDir + "/" + cmdArgs.getProgramDir();

        CommandRunner.CommandResult result = (CommandRunner.CommandResult) CommandRunner.run(
                ImmutableList.of(programDir
                        + "/"
                        + cmdArgs.getProgramFileName()
                ),
                null,
                env,
                programDir,
                new CommandRunner.CommandResult());

        // Stderr goes to the error log and into the exception message, while stdout is only logged
        // at debug level; the message names the program by its relative path, not the absolute
        // one.
        if (result.retcode != 0) {
            LOG.error("Execute {} failed.", cmdArgs.getProductName());

            LOG.error("Stderr: \n{}", result.stderr);
            LOG.debug("Stdout: \n{}", result.stdout);
            throw new CommandException(
                    String.format
                            (
                                    "Failed to execute the program %s\n%s",
                                    cmdArgs.getProgramDir() + "/" + cmdArgs.getProgramFileName(),
                                    result.stderr
                            )
            );
        }
        LOG.info("Execute {} succeeded.", cmdArgs.getProductName());
        return null;
    }
}
