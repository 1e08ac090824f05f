/*
 * Builds the arguments for running install/get-cdp-values-yaml.sh against one control plane. The
 * static of() copies the control plane, plus the remote repo URL and kubeconfig text from the API
 * request. The overridden hooks then give DownloadAndExecuteArgs the paths under the working
 * directory, the file to generate, the script location and its environment. When the command
 * finishes, updateDbOnFinish stores the returned values YAML on the matching control plane row.
 */
package com.wellerix.cmf.command.cdpprivate;

import com.wellerix.api.model.ApiControlPlane;
import com.wellerix.api.model.ApiUpdateControlPlaneValuesYamlArgs;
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
 * Contains the necessary information to invoke the command to update Control Plane Values yaml.
 */
public class UpdateControlPlaneValuesYamlArgs extends DownloadAndExecuteArgs {

  private ApiControlPlane controlPlane;

  private String remoteRepoUrl;

  /**
   * Marked for Jackson to skip, so the raw kubeconfig content stays out of the serialized form of
   * these arguments.
   */
  @JsonIgnore
  private String kubeConfig;

  public static UpdateControlPlaneValuesYamlArgs of(ApiControlPlane controlPlane,
      ApiUpdateControlPlaneValuesYamlArgs args) {
    Preconditions.checkNotNull(controlPlane);
    Preconditions.checkNotNull(args);
    UpdateControlPlaneValuesYamlArgs cmdArgs = new UpdateControlPlaneValuesYamlArgs();
    cmdArgs.controlPlane = controlPlane;
    cmdArgs.remoteRepoUrl = args.getRemoteRepoUrl();
    cmdArgs.kubeConfig = args.getKubeConfig();
    return cmdArgs;
  }

  @JsonIgnore
  private String getKubeConfigFileName() {
    return getWorkingDirectory() + "/" + "kubeconfig";
  }

  @Override
  @JsonIgnore
  protected String getMergedValuesYamlFileName() {
    return getWorkingDirectory() + "/" + "values.yaml.merged";
  }

  @Override
  @JsonIgnore
  public String getResultFileName() {
    return getWorkingDirectory() + "/" + "get-cdp-values-yaml.log";
  }

  @Override
  @JsonIgnore
  protected Map<String, String> getLocalFilesToBeGeneratedByName() {
    // Guava's ImmutableMap.of rejects null values, so a request without a kubeconfig makes this
    // call throw NullPointerException.
    return ImmutableMap.of(getKubeConfigFileName(), kubeConfig);
  }

  @Override
  @JsonIgnore
  protected String getProductName() {
    return "Cloudera Data Platform (Private Cloud) Get CDP Information";
  }

  @Override
  protected String getRemoteRepoUrl() {
    return remoteRepoUrl;
  }

  @Override
  @JsonIgnore
  protected Map<String, String> getEnvironmentVariables() {
    // Each value put below must be non-null; a missing Kubernetes type, namespace or working
    // directory throws NullPointerException before the map is built.
    Preconditions.checkNotNull(controlPlane);
    Preconditions.checkNotNull(controlPlane.getKubernetesType());
    Preconditions.checkNotNull(controlPlane.getNamespace());
    Preconditions.checkNotNull(getWorkingDirectory());
    Preconditions.checkNotNull(getKubeConfigFileName());

    Map<String, String> env = Maps.newHashMap();
    env.put("KUBERNETES_TYPE", controlPlane.getKubernetesType());
    env.put("CDP_PROJECT", controlPlane.getNamespace());
    env.put("CDP_WORKING_DIRECTORY", getWorkingDirectory());
    // With a working directory of /tmp/cmd, for example, the script sees
    // KUBECONFIG=/tmp/cmd/kubeconfig, the same path keyed to the kubeconfig text in
    // getLocalFilesToBeGeneratedByName.
    env.put("KUBECONFIG", getKubeConfigFileName());

    return env;
  }

  @Override
  @JsonIgnore
  protected String getProgramFileName() {
    return "get-cdp-values-yaml.sh";
  }

  @Override
  @JsonIgnore
  protected String getProgramDir() {
    return "install";
  }

  @Override
  @JsonIgnore
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add("controlPlaneUuid", controlPlane.getUuid())
        .add("remoteRepoUrl", remoteRepoUrl);
  }
  @Override
  protected void updateDbOnStart(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
    // Nothing to do in this case
  }

  @Override
  protected void updateDbOnFinish(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
    // If no control plane row has this UUID, nothing is written. The row is persisted even when
    // valuesYaml is null, and in that case the stored YAML is left unchanged.
    DbControlPlane cp = cmfEM.findControlPlaneByUuid(controlPlane.getUuid());
    if (cp != null) {
      if(valuesYaml!=null)
      {
        cp.setValuesYaml(valuesYaml);
      }
      cmfEM.persistControlPlane(cp);
    }
  }
}
