/*
 * Fills the DownloadAndExecuteArgs hooks for a run of uninstall-cdp.sh against an existing control
 * plane. The factory keeps the ApiControlPlane along with the kubeconfig and values YAML texts
 * from the request. The Kubernetes type, namespace and repository URL come from the stored control
 * plane, not from the request. The two texts are listed as files in the working directory, and
 * their paths are exported. Nothing changes in the database at start. At finish, the row with the
 * control plane's UUID is deleted if it still exists. The result file is the uninstall log.
 */
package com.wellerix.cmf.command.cdpprivate;

import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.CDP_PROJECT;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.CDP_VALUES_YAML;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.CDP_WORKING_DIRECTORY;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.INSTALL_PROGRAM_DIR;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.KUBECONFIG;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.KUBECONFIG_FILENAME;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.KUBERNETES_TYPE;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.PRODUCT_NAME;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.UNINSTALL_PROGRAM;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.UNINSTALL_PROGRAM_LOG;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.VALUES_YAML_FILENAME;

import com.wellerix.api.model.ApiControlPlane;
import com.wellerix.api.model.ApiUninstallControlPlaneArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteArgs;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class UninstallControlPlaneArgs extends DownloadAndExecuteArgs {

    private ApiControlPlane controlPlane;
    @JsonIgnore
    private String kubeConfig;
    @JsonIgnore
    private String valuesYaml;

    /**
     * Both objects are required. kubeConfig and valuesYaml are not checked here, but
     * ImmutableMap.of in getLocalFilesToBeGeneratedByName throws if either is null.
     */
    public static UninstallControlPlaneArgs of(ApiControlPlane controlPlane, ApiUninstallControlPlaneArgs args) {
        Preconditions.checkNotNull(controlPlane);
        Preconditions.checkNotNull(args);

        UninstallControlPlaneArgs cmdArgs = new UninstallControlPlaneArgs();
        cmdArgs.controlPlane = controlPlane;
        cmdArgs.kubeConfig = args.getKubeConfig();
        cmdArgs.valuesYaml = args.getValuesYaml();

        return cmdArgs;
    }

    @JsonIgnore
    private String getKubeConfigFileName() {
        return getWorkingDirectory() + "/" + KUBECONFIG_FILENAME;
    }

    @JsonIgnore
    private String getValuesYamlFileName() {
        return getWorkingDirectory() + "/" + VALUES_YAML_FILENAME;
    }

    @Override
    @JsonIgnore
    protected String getMergedValuesYamlFileName() {
        return null;
    }

    @JsonIgnore
    @Override
    public String getResultFileName() {
        return getWorkingDirectory() + "/" + UNINSTALL_PROGRAM_LOG;
    }

    @Override
    @JsonIgnore
    protected Map<String, String> getLocalFilesToBeGeneratedByName() {
        return ImmutableMap.of(
                getKubeConfigFileName(), kubeConfig,
                getValuesYamlFileName(), valuesYaml);
    }

    @JsonIgnore
    @Override
    protected String getProductName() {
        return PRODUCT_NAME + " Uninstaller";
    }

    @JsonIgnore
    @Override
    protected String getRemoteRepoUrl() {
        // The repository is taken from the stored control plane, so the uninstaller is fetched
        // from the same location the control plane records.
        return controlPlane.getRemoteRepoUrl();
    }

    @JsonIgnore
    @Override
    protected Map<String, String> getEnvironmentVariables() {
        // The type and namespace must be set on the control plane; a missing value throws
        // NullPointerException before the map is built.
        Preconditions.checkNotNull(controlPlane);
        Preconditions.checkNotNull(controlPlane.getKubernetesType());
        Preconditions.checkNotNull(controlPlane.getNamespace());
        Preconditions.checkNotNull(getWorkingDirectory());
        Preconditions.checkNotNull(getKubeConfigFileName());

        Map<String, String> env = Maps.newHashMap();

        env.put(KUBERNETES_TYPE, controlPlane.getKubernetesType());
        env.put(CDP_PROJECT, controlPlane.getNamespace());
        env.put(CDP_WORKING_DIRECTORY, getWorkingDirectory());
        env.put(KUBECONFIG, getKubeConfigFileName());
        // Unlike the installer, no IS_OVERRIDE_ALLOWED variable is exported for this command.
        env.put(CDP_VALUES_YAML, getValuesYamlFileName());

        return env;
    }

    @JsonIgnore
    @Override
    protected String getProgramFileName() {
        return UNINSTALL_PROGRAM;
    }

    @JsonIgnore
    @Override
    protected String getProgramDir() {
        return INSTALL_PROGRAM_DIR;
    }

    @JsonIgnore
    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        // The log text identifies the run by the control plane's UUID.
        return MoreObjects.toStringHelper(this)
                .add("controlPlaneUuid", controlPlane.getUuid());
    }

    @Override
    protected void updateDbOnStart(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
    }

    @Override
    protected void updateDbOnFinish(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
        // The row is found by UUID here, whereas the install command looks it up by namespace and
        // DNS suffix.
        DbControlPlane cp = cmfEM.findControlPlaneByUuid(controlPlane.getUuid());

        // If the row is already gone, the deletion is skipped instead of failing.
        if (cp != null) {
            cmfEM.deleteControlPlane(cp);
        }
    }
}
