/*
 * Fills the DownloadAndExecuteArgs hooks for a run of generate-copy-docker-script.sh from the
 * install directory, which produces copy-docker.sh in the working directory. The factory captures
 * the repository URL, the docker registry, the paywall user info, and optional text of a previous
 * values YAML and manifest. Each previous text that is non-empty is both listed as a local file
 * (prev-manifest.json or prev-values.yaml) and exported as a path (PREV_MANIFEST or
 * PREV_VALUES_YAML). Both places use the same isNotEmpty test, so a path is exported exactly when
 * its file is listed. MANIFEST, the registry, the paywall info and the working directory are
 * always exported. Neither database hook changes anything.
 */
package com.wellerix.cmf.command.cdpprivate;

import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.CDP_WORKING_DIRECTORY;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.COPY_DOCKER_SCRIPT_FILENAME;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.DOCKER_REGISTRY;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.GENERATE_COPY_DOCKER_PROGRAM;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.INSTALL_PROGRAM_DIR;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.MANIFEST;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.PAYWALL_USER_INFO;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.PREV_MANIFEST;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.PREV_MANIFEST_FILENAME;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.PREV_VALUES_YAML;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.PREV_VALUES_YAML_FILENAME;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.PRODUCT_NAME;

import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteHelper;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class GenerateCopyDockerArgs extends DownloadAndExecuteArgs {

    private String remoteRepoUrl;
    private String dockerRegistry;
    private String paywallUserInfo;
    /**
     * This field and the next may be null. Because both are tested with isNotEmpty, an empty
     * string is treated the same as null.
     */
    private String oldValuesYamlContent;
    private String oldManifestContent;

    /**
     * Throws NullPointerException if any of the first three arguments is null. The two
     * previous-content arguments are stored as given.
     */
    public static GenerateCopyDockerArgs of(String remoteRepoUrl, String dockerRegistry, String paywallUserInfo, @Nullable String oldValuesYamlContent, @Nullable String oldManifestContent) {
        Preconditions.checkNotNull(remoteRepoUrl);
        Preconditions.checkNotNull(dockerRegistry);
        Preconditions.checkNotNull(paywallUserInfo);

        GenerateCopyDockerArgs cmdArgs = new GenerateCopyDockerArgs();
        cmdArgs.remoteRepoUrl = remoteRepoUrl;
        cmdArgs.dockerRegistry = dockerRegistry;
        cmdArgs.paywallUserInfo = paywallUserInfo;
        cmdArgs.oldValuesYamlContent = oldValuesYamlContent;
        cmdArgs.oldManifestContent = oldManifestContent;

        return cmdArgs;
    }

    @JsonIgnore
    private String getManifestFileName() {
        // The manifest path is derived from the working directory by a fresh
        // DownloadAndExecuteHelper on each call, rather than by joining a fixed file name.
        return new DownloadAndExecuteHelper().getManifestUrlFromPath(getWorkingDirectory());
    }

    @JsonIgnore
    private String getOldManifestFileName() {
        // For a working directory "/w", this gives "/w/prev-manifest.json".
        return getWorkingDirectory() + "/" + PREV_MANIFEST_FILENAME;
    }

    @JsonIgnore
    private String getOldValuesYamlFileName() {
        return getWorkingDirectory() + "/" + PREV_VALUES_YAML_FILENAME;
    }

    @Override
    @JsonIgnore
    protected String getMergedValuesYamlFileName() {
        // Returning null means this command has no merged values file.
        return null;
    }

    @JsonIgnore
    @Override
    public String getResultFileName() {
        return getWorkingDirectory() + "/" + COPY_DOCKER_SCRIPT_FILENAME;
    }

    @Override
    protected String getRemoteRepoUrl() {
        return remoteRepoUrl;
    }

    @Override
    @JsonIgnore
    protected Map<String, String> getLocalFilesToBeGeneratedByName() {
        Map<String, String> result = Maps.newHashMap();
        // The map is mutable and starts empty. With both previous texts empty or null, nothing is
        // written before the program runs.
        if (StringUtils.isNotEmpty(oldManifestContent)) {
            result.put(getOldManifestFileName(), oldManifestContent);
        }
        if (StringUtils.isNotEmpty(oldValuesYamlContent)) {
            result.put(getOldValuesYamlFileName(), oldValuesYamlContent);
        }
        return result;
    }

    @JsonIgnore
    @Override
    protected String getProductName() {
        return PRODUCT_NAME + " Copy Docker Script Generator";
    }

    @JsonIgnore
    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this);
    }

    @JsonIgnore
    @Override
    protected Map<String, String> getEnvironmentVariables() {
        // These checks throw NullPointerException before any entry is added when the registry, the
        // paywall info or the working directory is unset.
        Preconditions.checkNotNull(dockerRegistry);
        Preconditions.checkNotNull(paywallUserInfo);
        Preconditions.checkNotNull(getWorkingDirectory());

        Map<String, String> env = Maps.newHashMap();

        env.put(DOCKER_REGISTRY, dockerRegistry);
        env.put(PAYWALL_USER_INFO, paywallUserInfo);
        env.put(CDP_WORKING_DIRECTORY, getWorkingDirectory());
        // MANIFEST is exported unconditionally, while the two PREV_ entries below depend on their
        // content being non-empty.
        env.put(MANIFEST, getManifestFileName());
        if (StringUtils.isNotEmpty(oldManifestContent)) {
            env.put(PREV_MANIFEST, getOldManifestFileName());
        }
        if (StringUtils.isNotEmpty(oldValuesYamlContent)) {
            env.put(PREV_VALUES_YAML, getOldValuesYamlFileName());
        }

        return env;
    }

    @JsonIgnore
    @Override
    protected String getProgramFileName() {
        return GENERATE_COPY_DOCKER_PROGRAM;
    }

    @JsonIgnore
    @Override
    protected String getProgramDir() {
        return INSTALL_PROGRAM_DIR;
    }

    /**
     * Generating the script leaves stored control-plane data alone, so both hooks are empty.
     */
    @Override
    protected void updateDbOnStart(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
    }

    @Override
    protected void updateDbOnFinish(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
    }
}
