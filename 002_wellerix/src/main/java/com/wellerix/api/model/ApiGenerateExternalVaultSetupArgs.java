/*
 * Carries three string arguments, a remote repository URL, a namespace and a vault address, bound
 * to the XML element generateExternalVaultSetupArgs. Equality, hashing and toString run over all
 * three.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "generateExternalVaultSetupArgs")
public class ApiGenerateExternalVaultSetupArgs {
  private String remoteRepoUrl;
  /**
   * A plain string, so null and empty are distinct values under equals.
   */
  private String namespace;
  /**
   * A free-form string; nothing here checks its form.
   */
  private String vaultAddr;

  public ApiGenerateExternalVaultSetupArgs() {
  }

  public String getRemoteRepoUrl() {
    return remoteRepoUrl;
  }

  public void setRemoteRepoUrl(String remoteRepoUrl) {
    this.remoteRepoUrl = remoteRepoUrl;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getVaultAddr() {
    return vaultAddr;
  }

  public void setVaultAddr(String vaultAddr) {
    this.vaultAddr = vaultAddr;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiGenerateExternalVaultSetupArgs that = (ApiGenerateExternalVaultSetupArgs) o;
    // Exact, case-sensitive string comparison on all three fields.
    return Objects.equal(remoteRepoUrl, that.remoteRepoUrl) &&
        Objects.equal(namespace, that.namespace) &&
        Objects.equal(vaultAddr, that.vaultAddr);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(remoteRepoUrl, namespace, vaultAddr);
  }

  @Override
  public String toString() {
    // All three fields are printed as is, since this class masks nothing.
    return MoreObjects.toStringHelper(this)
        .add("remoteRepoUrl", remoteRepoUrl)
        .add("namespace", namespace)
        .add("vaultAddr", vaultAddr)
        .toString();
  }
}
