/*
 * A JAXB-mapped argument object holding a kube config string and a values YAML string. It has only
 * a no-argument constructor, so callers fill it through its setters. Equality and hashing compare
 * both strings.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "uninstallControlPlaneArgs")
public class ApiUninstallControlPlaneArgs {
  private String kubeConfig;
  private String valuesYaml;

  /**
   * This no-argument constructor is the only one, and JAXB needs it to create the object before it
   * sets the fields.
   */
  public ApiUninstallControlPlaneArgs() {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiUninstallControlPlaneArgs that = (ApiUninstallControlPlaneArgs) o;
    // Both strings are compared by content, and a null matches only another null.
    return Objects.equal(kubeConfig, that.kubeConfig) &&
        Objects.equal(valuesYaml, that.valuesYaml);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(kubeConfig, valuesYaml);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("kubeConfig", kubeConfig)
        .add("valuesYaml", valuesYaml)
        .toString();
  }
}
