/*
 * Describes a control plane as a JAXB bean with root element controlPlane. It holds eight strings:
 * namespace, DNS suffix, uuid, remote repository URL, Kubernetes type, version, a manifest and a
 * values YAML text. With only a no-argument constructor, every field starts null and is filled by
 * setters. Equality, hashing and printing all cover the same eight fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "controlPlane")
public class ApiControlPlane {
  private String namespace;
  private String dnsSuffix;
  private String uuid;
  private String remoteRepoUrl;
  private String kubernetesType;
  private String version;
  /**
   * manifest and valuesYaml hold whole text bodies as plain strings, so toString prints them in
   * full and equals compares them character by character.
   */
  private String manifest;
  private String valuesYaml;

  public ApiControlPlane() {
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getDnsSuffix() {
    return dnsSuffix;
  }

  public void setDnsSuffix(String dnsSuffix) {
    this.dnsSuffix = dnsSuffix;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getRemoteRepoUrl() {
    return remoteRepoUrl;
  }

  public void setRemoteRepoUrl(String remoteRepoUrl) {
    this.remoteRepoUrl = remoteRepoUrl;
  }

  public String getKubernetesType() {
    return kubernetesType;
  }

  public void setKubernetesType(String kubernetesType) {
    this.kubernetesType = kubernetesType;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getManifest() {
    return manifest;
  }

  public void setManifest(String manifest) {
    this.manifest = manifest;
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
    // Only an object of the exact same class can be equal, and then all eight strings must match,
    // null matching null; two planes with the same uuid but a different version are unequal.
    ApiControlPlane that = (ApiControlPlane) o;
    return Objects.equal(namespace, that.namespace) &&
        Objects.equal(dnsSuffix, that.dnsSuffix) &&
        Objects.equal(uuid, that.uuid) &&
        Objects.equal(remoteRepoUrl, that.remoteRepoUrl) &&
        Objects.equal(kubernetesType, that.kubernetesType) &&
        Objects.equal(version, that.version) &&
        Objects.equal(manifest, that.manifest) &&
        Objects.equal(valuesYaml, that.valuesYaml);
  }

  /**
   * The hash follows the same eight fields, so a setter call on an instance held in a hash-based
   * collection moves it to another bucket.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(namespace, dnsSuffix, uuid, remoteRepoUrl, kubernetesType, version, manifest, valuesYaml);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("namespace", namespace)
        .add("dnsSuffix", dnsSuffix)
        .add("uuid", uuid)
        .add("remoteRepoUrl", remoteRepoUrl)
        .add("kubernetesType", kubernetesType)
        .add("version", version)
        .add("manifest", manifest)
        .add("valuesYaml", valuesYaml)
        .toString();
  }
}
