/*
 * A JAXB-mapped argument object holding a kube config, a values YAML and a remote repo URL. It is
 * filled through the setters after the no-argument constructor. Equality, hashing and toString
 * each use all three fields in the same order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "upgradeControlPlaneArgs")
public class ApiUpgradeControlPlaneArgs {
  private String kubeConfig;
  private String valuesYaml;
  private String remoteRepoUrl;

  public ApiUpgradeControlPlaneArgs() {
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
    ApiUpgradeControlPlaneArgs that = (ApiUpgradeControlPlaneArgs) o;
    // All three fields must match for two objects to be equal. An object with only the kube config
    // set equals another only if both of its other fields are also null.
    return Objects.equal(kubeConfig, that.kubeConfig) &&
        Objects.equal(valuesYaml, that.valuesYaml) &&
        Objects.equal(remoteRepoUrl, that.remoteRepoUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(kubeConfig, valuesYaml, remoteRepoUrl);
  }

  @Override
  public String toString() {
    // Prints every field with its full text, so the whole kube config and YAML contents appear in
    // the output.
    return MoreObjects.toStringHelper(this)
        .add("kubeConfig", kubeConfig)
        .add("valuesYaml", valuesYaml)
        .add("remoteRepoUrl", remoteRepoUrl)
        .toString();
  }
}
