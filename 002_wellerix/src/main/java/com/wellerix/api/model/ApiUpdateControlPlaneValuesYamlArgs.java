/*
 * A JAXB-mapped argument object carrying a remote repo URL and a kube config string. It is built
 * through the no-argument constructor and the setters. Both fields take part in equality, hashing
 * and the string form.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateControlPlaneValuesYamlArgs")
public class ApiUpdateControlPlaneValuesYamlArgs {
  private String remoteRepoUrl;
  private String kubeConfig;

  /**
   * This is the only constructor, so both fields stay null until a setter or JAXB fills them.
   */
  public ApiUpdateControlPlaneValuesYamlArgs() {
  }

  public String getRemoteRepoUrl() {
    return remoteRepoUrl;
  }

  public void setRemoteRepoUrl(String remoteRepoUrl) {
    this.remoteRepoUrl = remoteRepoUrl;
  }

  public String getKubeConfig() {
    return kubeConfig;
  }

  public void setKubeConfig(String kubeConfig) {
    this.kubeConfig = kubeConfig;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiUpdateControlPlaneValuesYamlArgs that = (ApiUpdateControlPlaneValuesYamlArgs) o;
    // Both fields are compared as strings. For example, two objects whose repo URLs differ only in
    // a trailing slash are unequal.
    return Objects.equal(remoteRepoUrl, that.remoteRepoUrl) &&
        Objects.equal(kubeConfig, that.kubeConfig);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(remoteRepoUrl, kubeConfig);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("remoteRepoUrl", remoteRepoUrl)
        .add("kubeConfig", kubeConfig)
        .toString();
  }
}
