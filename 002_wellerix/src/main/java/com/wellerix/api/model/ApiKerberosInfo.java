/*
 * Kerberos settings serialized as the kerberosInfo XML root: a kerberized flag, the KDC host and
 * type, a realm, a list of domains and an admin host. The one-argument constructor sets only the
 * flag, so for example new ApiKerberosInfo(false) yields an object whose other five fields are
 * null. All six fields feed equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "kerberosInfo")
public class ApiKerberosInfo {
  /**
   * Boxed Boolean, so null means the flag was never set, which is separate from false.
   */
  private Boolean kerberized;
  private String kdcHost;
  private String kdcType;
  private String kerberosRealm;
  /**
   * The setter stores the caller's list by reference. equals relies on List.equals, so order
   * matters: a domain list holding a then b is unequal to one holding b then a.
   */
  private List<String> domain;
  private String adminHost;

  public ApiKerberosInfo() {
  }

  public ApiKerberosInfo(Boolean kerberized) {
    this.kerberized = kerberized;
  }

  /**
   * Returns Boolean rather than boolean, so a condition written as if (info.isKerberized()) throws
   * NullPointerException when the flag was never set.
   */
  public Boolean isKerberized() {
    return kerberized;
  }

  public void setKerberized(Boolean kerberized) {
    this.kerberized = kerberized;
  }

  public String getKdcHost() {
    return kdcHost;
  }

  public void setKdcHost(String kdcHost) {
    this.kdcHost = kdcHost;
  }

  public String getKdcType() {
    return kdcType;
  }

  public void setKdcType(String kdcType) {
    this.kdcType = kdcType;
  }

  public String getKerberosRealm() {
    return kerberosRealm;
  }

  public void setKerberosRealm(String kerberosRealm) {
    this.kerberosRealm = kerberosRealm;
  }

  public List<String> getDomain() {
    return domain;
  }

  public void setDomain(List<String> domain) {
    this.domain = domain;
  }

  public String getAdminHost() {
    return adminHost;
  }

  public void setAdminHost(String adminHost) {
    this.adminHost = adminHost;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiKerberosInfo that = (ApiKerberosInfo) o;
    return Objects.equal(kerberized, that.kerberized) &&
        Objects.equal(kdcHost, that.kdcHost) &&
        Objects.equal(kdcType, that.kdcType) &&
        Objects.equal(kerberosRealm, that.kerberosRealm) &&
        Objects.equal(domain, that.domain) &&
        Objects.equal(adminHost, that.adminHost);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(kerberized, kdcHost, kdcType, kerberosRealm, domain, adminHost);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("kerberized", kerberized)
        .add("kdcHost", kdcHost)
        .add("kdcType", kdcType)
        .add("kerberosRealm", kerberosRealm)
        .add("domain", domain)
        .add("adminHost", adminHost)
        .toString();
  }
}
