/*
 * Describes one external account as a mutable bean bound to the XML element externalAccount: a
 * name, a display name, a type name, an ApiConfigList of account configs, and created and
 * last-modified timestamps. All six fields take part in equals, hashCode and toString, so two
 * copies that differ only in lastModifiedTime are unequal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "externalAccount")
public class ApiExternalAccount {
  private String name;
  private String displayName;
  private ApiConfigList accountConfigs;
  private String typeName;
  /**
   * Date is mutable, and the getter and setter pass the same instance through, so changing a
   * returned Date also changes this account.
   */
  private Date createdTime;
  private Date lastModifiedTime;

  public ApiExternalAccount() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public ApiConfigList getAccountConfigs() {
    return accountConfigs;
  }

  public void setAccountConfigs(ApiConfigList accountConfigs) {
    this.accountConfigs = accountConfigs;
  }

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public Date getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(Date createdTime) {
    this.createdTime = createdTime;
  }

  public Date getLastModifiedTime() {
    return lastModifiedTime;
  }

  public void setLastModifiedTime(Date lastModifiedTime) {
    this.lastModifiedTime = lastModifiedTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The getClass check above means only exact ApiExternalAccount instances get this far to the
    // field comparison.
    ApiExternalAccount that = (ApiExternalAccount) o;
    return Objects.equal(name, that.name) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(accountConfigs, that.accountConfigs) &&
        Objects.equal(typeName, that.typeName) &&
        Objects.equal(createdTime, that.createdTime) &&
        Objects.equal(lastModifiedTime, that.lastModifiedTime);
  }

  @Override
  public int hashCode() {
    // Guava's Objects.hashCode hashes the fields in order through Arrays.hashCode. Because it uses
    // the same six fields that equals compares, equal accounts always share a hash.
    return Objects.hashCode(name, displayName, accountConfigs, typeName, createdTime, lastModifiedTime);
  }

  @Override
  public String toString() {
    // accountConfigs is printed through its own toString, and null fields show up as null.
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("displayName", displayName)
        .add("accountConfigs", accountConfigs)
        .add("typeName", typeName)
        .add("createdTime", createdTime)
        .add("lastModifiedTime", lastModifiedTime)
        .toString();
  }
}
