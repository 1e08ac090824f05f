/*
 * Builds the arguments for running install/upgrade-cdp.sh on one control plane. The static of()
 * copies the control plane and the request's remote repo URL, kubeconfig and values YAML. The
 * overridden hooks then give DownloadAndExecuteArgs the two files to generate under the working
 * directory, the script location, and the log and merged-values paths. They also supply the
 * environment that points the script at those files. On finish, updateDbOnFinish records the repo
 * URL, new version, manifest and values YAML on the matching control plane row.
 */
package com.wellerix.cmf.command.cdpprivate;

import com.wellerix.api.model.ApiControlPlane;
import com.wellerix.api.model.ApiUpgradeControlPlaneArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteArgs;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Container for the data required to upgrade a Control Plane.
 */
public class UpgradeControlPlaneArgs extends DownloadAndExecuteArgs {

  private ApiControlPlane controlPlane;

  private String remoteRepoUrl;

  @JsonIgnore
  private String kubeConfig;

  /**
   * Kept out of the Jackson form like kubeConfig; its text is keyed to the values.yaml path, and
   * the script receives that path in CDP_VALUES_YAML.
   */
  @JsonIgnore
  private String valuesYaml;

  public static UpgradeControlPlaneArgs of(ApiControlPlane controlPlane,
      ApiUpgradeControlPlaneArgs args) {
    Preconditions.checkNotNull(controlPlane);
    Preconditions.checkNotNull(args);
    UpgradeControlPlaneArgs cmdArgs = new UpgradeControlPlaneArgs();
    cmdArgs.controlPlane = controlPlane;
    cmdArgs.remoteRepoUrl = args.getRemoteRepoUrl();
    cmdArgs.kubeConfig = args.getKubeConfig();
    cmdArgs.valuesYaml = args.getValuesYaml();
    return cmdArgs;
  }

  @JsonIgnore
  private String getKubeConfigFileName() {
    return getWorkingDirectory() + "/" + "kubeconfig";
  }

  @JsonIgnore
  private String getValuesYamlFileName() {
    return getWorkingDirectory() + "/" + "values.yaml";
  }

  @Override
  @JsonIgnore
  protected String getMergedValuesYamlFileName() {
    return getWorkingDirectory() + "/" + "values.yaml.merged";
  }

  @Override
  @JsonIgnore
  public String getResultFileName() {
    return getWorkingDirectory() + "/" + "upgrade-cdp.log";
  }

  @Override
  @JsonIgnore
  protected Map<String, String> getLocalFilesToBeGeneratedByName() {
    // ImmutableMap.of throws NullPointerException on a null value, so both kubeConfig and
    // valuesYaml must be present in the request.
    return ImmutableMap.of(
            getKubeConfigFileName(), kubeConfig,
            getValuesYamlFileName(), valuesYaml);
  }

  @Override
  @JsonIgnore
  protected String getProductName() {
    return "Cloudera Data Platform (Private Cloud) Upgrade";
  }

  @Override
  protected String getRemoteRepoUrl() {
    return remoteRepoUrl;
  }

  @Override
  @JsonIgnore
  protected Map<String, String> getEnvironmentVariables() {
    // Each environment value must be non-null; a missing Kubernetes type, namespace or working
    // directory throws before the map is built.
    Preconditions.checkNotNull(controlPlane);
    Preconditions.checkNotNull(controlPlane.getKubernetesType());
    Preconditions.checkNotNull(controlPlane.getNamespace());
    Preconditions.checkNotNull(getWorkingDirectory());
    Preconditions.checkNotNull(getKubeConfigFileName());
    Preconditions.checkNotNull(getValuesYamlFileName());

    Map<String, String> env = Maps.newHashMap();
    env.put("KUBERNETES_TYPE", controlPlane.getKubernetesType());
    env.put("CDP_PROJECT", controlPlane.getNamespace());
    env.put("CDP_WORKING_DIRECTORY", getWorkingDirectory());
    env.put("KUBECONFIG", getKubeConfigFileName());
    // With working directory /tmp/cmd, this gives /tmp/cmd/values.yaml, the same path keyed to
    // valuesYaml in getLocalFilesToBeGeneratedByName.
    env.put("CDP_VALUES_YAML", getValuesYamlFileName());

    return env;
  }

  @Override
  @JsonIgnore
  protected String getProgramFileName() {
    return "upgrade-cdp.sh";
  }

  @Override
  @JsonIgnore
  protected String getProgramDir() {
    return "install";
  }

  @Override
  @JsonIgnore
  protected MoreObjects.ToStringHelper toStringHelper() {
    // The kubeconfig appears only as a fixed placeholder string, never its content, while
    // namespace and DNS suffix identify the control plane.
    return MoreObjects.toStringHelper(this)
        .add("kubeConfig", "(redacted)")
        .add("namespace", controlPlane.getNamespace())
        .add("dnsSuffix", controlPlane.getDnsSuffix());
  }

  @Override
  protected void updateDbOnStart(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
    // Nothing to do in this case
  }

  @Override
  protected void updateDbOnFinish(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
    // Unlike the values-update command, every field here is overwritten, even with null, and a
    // missing row means nothing is saved.
    DbControlPlane cp = cmfEM.findControlPlaneByUuid(controlPlane.getUuid());
    if (cp != null) {
      cp.setRemoteRepoUrl(remoteRepoUrl);
      cp.setVersion(newVersion);
      cp.setManifest(manifest);
      cp.setValuesYaml(valuesYaml);
      cmfEM.persistControlPlane(cp);
    }
  }
}
