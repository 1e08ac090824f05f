/*
 * Wraps one list of ApiMapEntryOfHostNameList entries as a JAXB-bound bean, with equality, hashing
 * and string form all taken from that list.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsUpgradeDomainList")
public class ApiHdfsUpgradeDomainList {
  /**
   * Stored and returned by reference. Equality is List.equals, so entry order matters, and a null
   * list matches only null, not an empty list.
   */
  private List<ApiMapEntryOfHostNameList> upgradeDomains;

  public ApiHdfsUpgradeDomainList() {
  }

  public ApiHdfsUpgradeDomainList(List<ApiMapEntryOfHostNameList> upgradeDomains) {
    this.upgradeDomains = upgradeDomains;
  }

  public List<ApiMapEntryOfHostNameList> getUpgradeDomains() {
    return upgradeDomains;
  }

  public void setUpgradeDomains(List<ApiMapEntryOfHostNameList> upgradeDomains) {
    this.upgradeDomains = upgradeDomains;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsUpgradeDomainList that = (ApiHdfsUpgradeDomainList) o;
    return Objects.equal(upgradeDomains, that.upgradeDomains);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(upgradeDomains);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("upgradeDomains", upgradeDomains)
        .toString();
  }
}
