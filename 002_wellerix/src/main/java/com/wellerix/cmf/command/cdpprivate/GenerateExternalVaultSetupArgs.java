/*
 * Fills the DownloadAndExecuteArgs hooks for a run of generate-external-vault-script.sh from the
 * install directory, which leaves external-vault-setup.sh in the working directory. The namespace,
 * the optional vault address and the repository URL are copied from the API request by the
 * factory. Only the namespace, the working directory and a non-empty vault address are exported.
 * No local files are written beforehand, and the database hooks do nothing.
 */
package com.wellerix.cmf.command.cdpprivate;

import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.CDP_PROJECT;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.CDP_WORKING_DIRECTORY;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.EXTERNAL_VAULT_SETUP_SCRIPT_FILENAME;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.GENERATE_EXTERNAL_VAULT_SETUP_PROGRAM;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.INSTALL_PROGRAM_DIR;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.PRODUCT_NAME;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.VAULT_ADDR;

import com.wellerix.api.model.ApiGenerateExternalVaultSetupArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteArgs;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class GenerateExternalVaultSetupArgs extends DownloadAndExecuteArgs {

    private String remoteRepoUrl;
    private String namespace;
    private String vaultAddr;

    /**
     * Values are copied without validation. A null namespace is detected only later, in
     * getEnvironmentVariables, and a null repository URL is not checked in this class.
     */
    public static GenerateExternalVaultSetupArgs of(ApiGenerateExternalVaultSetupArgs args) {
        Preconditions.checkNotNull(args);

        GenerateExternalVaultSetupArgs cmdArgs = new GenerateExternalVaultSetupArgs();
        cmdArgs.remoteRepoUrl = args.getRemoteRepoUrl();
        cmdArgs.namespace = args.getNamespace();
        cmdArgs.vaultAddr = args.getVaultAddr();
        return cmdArgs;
    }

    @Override
    @JsonIgnore
    protected String getMergedValuesYamlFileName() {
        return null;
    }

    @Override
    @JsonIgnore
    public String getResultFileName() {
        return getWorkingDirectory() + "/" + EXTERNAL_VAULT_SETUP_SCRIPT_FILENAME;
    }

    @Override
    protected String getRemoteRepoUrl() {
        return remoteRepoUrl;
    }

    @Override
    @JsonIgnore
    protected Map<String, String> getLocalFilesToBeGeneratedByName() {
        // This command needs no input files to be written into the working directory.
        return MapUtils.EMPTY_MAP;
    }

    @Override
    @JsonIgnore
    protected String getProductName() {
        return PRODUCT_NAME + " Vault Setup Template Generator";
    }

    @Override
    @JsonIgnore
    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this);
    }

    @Override
    @JsonIgnore
    protected Map<String, String> getEnvironmentVariables() {
        // The namespace is required here and not in the factory, so a missing value surfaces as a
        // NullPointerException when the environment is built.
        Preconditions.checkNotNull(namespace);
        Preconditions.checkNotNull(getWorkingDirectory());

        Map<String, String> env = Maps.newHashMap();

        env.put(CDP_PROJECT, namespace);
        env.put(CDP_WORKING_DIRECTORY, getWorkingDirectory());
        // A null or empty address leaves VAULT_ADDR out of the map entirely, rather than exporting
        // it as an empty value.
        if (StringUtils.isNotEmpty(vaultAddr)) {
            env.put(VAULT_ADDR, vaultAddr);
        }
        return env;
    }

    @Override
    @JsonIgnore
    protected String getProgramFileName() {
        return GENERATE_EXTERNAL_VAULT_SETUP_PROGRAM;
    }

    @Override
    @JsonIgnore
    protected String getProgramDir() {
        return INSTALL_PROGRAM_DIR;
    }

    /**
     * The template generator touches no stored control-plane rows at either start or finish.
     */
    @Override
    protected void updateDbOnStart(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
    }

    @Override
    protected void updateDbOnFinish(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
    }
}
