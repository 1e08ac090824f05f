/*
 * Gathers upgrade arguments under the XML element cdhUpgradeArgs: a parcel version, a package
 * version and nested rolling-restart arguments. Each field is optional, and equals and hashCode
 * cover all three, with the nested object compared through its own equals.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cdhUpgradeArgs")
public class ApiCdhUpgradeArgs {
  /**
   * Stored as a plain string; this class neither parses the version nor checks its format.
   */
  private String cdhParcelVersion;
  private String cdhPackageVersion;
  /**
   * Typed ApiRollingUpgradeClusterArgs, but its getter and setter use the name rollingRestartArgs,
   * and that name is the bean property seen from outside.
   */
  private ApiRollingUpgradeClusterArgs rollingRestartArgs;

  public ApiCdhUpgradeArgs() {
  }

  public String getCdhParcelVersion() {
    return cdhParcelVersion;
  }

  public void setCdhParcelVersion(String cdhParcelVersion) {
    this.cdhParcelVersion = cdhParcelVersion;
  }

  public String getCdhPackageVersion() {
    return cdhPackageVersion;
  }

  public void setCdhPackageVersion(String cdhPackageVersion) {
    this.cdhPackageVersion = cdhPackageVersion;
  }

  public ApiRollingUpgradeClusterArgs getRollingRestartArgs() {
    return rollingRestartArgs;
  }

  public void setRollingRestartArgs(ApiRollingUpgradeClusterArgs rollingRestartArgs) {
    this.rollingRestartArgs = rollingRestartArgs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiCdhUpgradeArgs that = (ApiCdhUpgradeArgs) o;
    // All three fields must match, with nulls matching nulls, so two freshly constructed instances
    // are equal.
    return Objects.equal(cdhParcelVersion, that.cdhParcelVersion) &&
        Objects.equal(cdhPackageVersion, that.cdhPackageVersion) &&
        Objects.equal(rollingRestartArgs, that.rollingRestartArgs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(cdhParcelVersion, cdhPackageVersion, rollingRestartArgs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("cdhParcelVersion", cdhParcelVersion)
        .add("cdhPackageVersion", cdhPackageVersion)
        .add("rollingRestartArgs", rollingRestartArgs)
        .toString();
  }
}
