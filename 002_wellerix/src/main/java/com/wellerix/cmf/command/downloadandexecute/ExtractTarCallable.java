/*
 * Unpacks a downloaded tarball for a download-and-execute command. call() resolves the tarball URL
 * from the remote repository URL and working directory, maps it to a local file in the working
 * directory, and runs tar -xvf on it with the working directory as the current directory, so the
 * contents land where ExecuteCallable later looks for them. A nonzero tar exit code is logged and
 * raised as a CommandException carrying stderr.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.service.CommandException;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Callable} implementation to extract a tarball.
 */
class ExtractTarCallable implements Callable<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(ExtractTarCallable.class);

    private static final DownloadAndExecuteHelper HELPER = new DownloadAndExecuteHelper();

    private DownloadAndExecuteArgs cmdArgs;

    ExtractTarCallable(DownloadAndExecuteArgs cmdArgs) {
        this.cmdArgs = cmdArgs;
    }

    @Override
    public Void call() throws Exception {

        String tarballUrl = HELPER.retrieveTarballUrl(cmdArgs.getRemoteRepoUrl(), cmdArgs.getWorkingDirectory());
        String localTarBallPath = cmdArgs.getWorkingDirectory() + "/" + HELPER.getLocalFileName(tarballUrl);

        LOG.info("Extract the tarball from {} started.", localTarBallPath);

        // No environment map is passed, unlike ExecuteCallable; with working directory /w and
        // local name pkg.tar.gz the command is tar -xvf /w/pkg.tar.gz.
        CommandRunner.CommandResult result = (CommandRunner.CommandResult) CommandRunner.run(
                ImmutableList.of("tar", "-xvf", localTarBallPath),
                null,
                null,
                cmdArgs.getWorkingDirectory(),
                new CommandRunner.CommandResult());
        if (result.retcode != 0) {
            LOG.error("Extract the tarball from {} failed.", localTarBallPath);

            LOG.error("Stderr:\n {}", result.stderr);
            LOG.debug("Stdout:\n {}", result.stdout);
            throw new CommandException
                    (
                            String.format("Unable to extract the tarball %s.\n%s", localTarBallPath, result.stderr)
                    );
        }
        LOG.info("Extract the tarball from {} succeeded.", localTarBallPath);
        return null;
    }
}
