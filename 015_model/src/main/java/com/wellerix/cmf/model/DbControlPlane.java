/*
 * Records one control plane deployment: a random UUID, the namespace and DNS suffix, the remote
 * repository URL, a type string, a version, and the manifest and values YAML text. The no-arg
 * constructor is package-private, so the static factory is the public way to build one. The
 * factory assigns a fresh random UUID and passes each argument through its setter. Equality and
 * hashing use only the UUID, so two objects with identical settings from separate factory calls
 * are not equal.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A control plane (a Kubernetes deployment of the management services) that this server set up.
 */
public class DbControlPlane implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String uuid;
  private String namespace;
  private String dnsSuffix;
  private String remoteRepoUrl;
  private String k8Type;
  private String version;
  private String manifest;
  private String valuesYaml;

  /**
   * Leaves every field null, the UUID included, until the setters or the factory fill them.
   */
  DbControlPlane() {
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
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

  public String getRemoteRepoUrl() {
    return remoteRepoUrl;
  }

  public void setRemoteRepoUrl(String remoteRepoUrl) {
    this.remoteRepoUrl = remoteRepoUrl;
  }

  public String getK8Type() {
    return k8Type;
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

  /**
   * Assigns the same field as setK8Type below.
   */
  public void setk8Type(String k8Type) {
    this.k8Type = k8Type;
  }

  public void setK8Type(String k8Type) {
    this.k8Type = k8Type;
  }

  public static DbControlPlane createDbControlPlaneFrom(String namespace, String dnsSuffix,
      String remoteRepoUrl, String k8Type, String version, String manifest, String valuesYaml) {
    DbControlPlane cp = new DbControlPlane();
    // A version 4 random UUID in its 36-character string form. It is the object's whole identity
    // for equals and hashCode.
    cp.setUuid(UUID.randomUUID().toString());
    cp.setNamespace(namespace);
    cp.setDnsSuffix(dnsSuffix);
    cp.setRemoteRepoUrl(remoteRepoUrl);
    cp.setK8Type(k8Type);
    cp.setVersion(version);
    cp.setManifest(manifest);
    cp.setValuesYaml(valuesYaml);
    return cp;
  }

  @Override
  public String toString() {
    // Leaves out the remote repository URL, the manifest and the values YAML.
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("uuid", uuid)
        .add("namespace", namespace)
        .add("dnsSuffix", dnsSuffix)
        .add("k8Type", k8Type)
        .add("version", version)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbControlPlane)) {
      return false;
    }
    DbControlPlane other = (DbControlPlane) obj;
    // A null UUID on both sides counts as equal, which is the case for two objects left as the
    // no-arg constructor made them.
    return Objects.equal(uuid, other.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(uuid);
  }
}
