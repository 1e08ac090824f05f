/*
 * Argument bundle for a control plane install, serialized as installControlPlaneArgs. It carries
 * the Kubernetes config and values YAML as raw strings, plus a namespace, a Kubernetes type, an
 * override flag and a repository URL. It only holds these values; none of them is parsed,
 * validated or defaulted here, so content checks belong to whatever consumes the object.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "installControlPlaneArgs")
public class ApiInstallControlPlaneArgs {
  /**
   * kubeConfig and valuesYaml each hold a whole document as one string. They are compared by exact
   * String equality, so two argument sets whose YAML differs only in whitespace or key order are
   * unequal.
   */
  private String kubeConfig;
  private String valuesYaml;
  private String namespace;
  private String kubernetesType;
  /**
   * This boxed Boolean has three states, and null (not provided) is distinct from an explicit
   * false. The getter is named getIsOverrideAllowed, so JavaBeans-based binding sees the property
   * as isOverrideAllowed rather than overrideAllowed.
   */
  private Boolean isOverrideAllowed;
  private String remoteRepoUrl;

  public ApiInstallControlPlaneArgs() {
  }

  public String getKubeConfig() {
    return kubeConfig;
  }

  public void setKubeConfig(String kubeConfig) {
    this.kubeConfig = kubeConfig;
  }

  public String getValuesYaml() {
    return valuesYaml;
  }

  public void setValuesYaml(String valuesYaml) {
    this.valuesYaml = valuesYaml;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getKubernetesType() {
    return kubernetesType;
  }

  public void setKubernetesType(String kubernetesType) {
    this.kubernetesType = kubernetesType;
  }

  public Boolean getIsOverrideAllowed() {
    return isOverrideAllowed;
  }

  public void setIsOverrideAllowed(Boolean isOverrideAllowed) {
    this.isOverrideAllowed = isOverrideAllowed;
  }

  public String getRemoteRepoUrl() {
    return remoteRepoUrl;
  }

  public void setRemoteRepoUrl(String remoteRepoUrl) {
    this.remoteRepoUrl = remoteRepoUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiInstallControlPlaneArgs that = (ApiInstallControlPlaneArgs) o;
    return Objects.equal(kubeConfig, that.kubeConfig) &&
        Objects.equal(valuesYaml, that.valuesYaml) &&
        Objects.equal(namespace, that.namespace) &&
        Objects.equal(kubernetesType, that.kubernetesType) &&
        Objects.equal(isOverrideAllowed, that.isOverrideAllowed) &&
        Objects.equal(remoteRepoUrl, that.remoteRepoUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(kubeConfig, valuesYaml, namespace, kubernetesType, isOverrideAllowed, remoteRepoUrl);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("kubeConfig", kubeConfig)
        .add("valuesYaml", valuesYaml)
        .add("namespace", namespace)
        .add("kubernetesType", kubernetesType)
        .add("isOverrideAllowed", isOverrideAllowed)
        .add("remoteRepoUrl", remoteRepoUrl)
        .toString();
  }
}
