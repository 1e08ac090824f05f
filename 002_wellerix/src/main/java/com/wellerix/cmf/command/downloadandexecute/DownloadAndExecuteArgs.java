/*
 * Arguments shared by every download-and-execute command: subclasses supply the remote repository
 * URL, product name, files to write before running, environment variables, program location,
 * result file name and the database hooks run at start and finish. The command assigns the working
 * directory before any phase runs, and later phases and cleanup read it back from these arguments.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.Map;

public abstract class DownloadAndExecuteArgs extends CmdArgs {

    /**
     * Absolute path of the per-run directory where the manifest, tarball and generated files are
     * placed; it stays null until set.
     */
    private String workingDir;

    public String getWorkingDirectory() {
        return workingDir;
    }

    public void setWorkingDirectory(String workingDir) {
        this.workingDir = workingDir;
    }

    protected abstract String getRemoteRepoUrl();

    protected abstract String getProductName();

    protected abstract String getMergedValuesYamlFileName();

    protected abstract Map<String, String> getLocalFilesToBeGeneratedByName();

    protected abstract Map<String, String> getEnvironmentVariables();

    protected abstract String getProgramFileName();

    protected abstract String getProgramDir();

    public abstract String getResultFileName();

    protected abstract void updateDbOnStart(CmfEntityManager cmfEM, String version,
                                            String buildNumber, String tarballPath);

    protected abstract void updateDbOnFinish(CmfEntityManager cmfEM, String version,
                                             String buildNumber, String tarballPath);
}
