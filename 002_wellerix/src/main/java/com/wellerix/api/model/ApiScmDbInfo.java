/*
 * Reports a database type and whether an embedded database is in use, mapped to the XML element
 * scmDbInfo. The nested enum turns a lowercase type string into its constant.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "scmDbInfo")
public class ApiScmDbInfo {
  public enum ScmDbType {
    POSTGRESQL,
    MYSQL,
    ORACLE,
    HSQL,
    DERBY;

    /**
     * Maps a database type as written in the server's database properties ("postgresql",
     * "mysql", ...) to its constant.
     */
    public static ScmDbType convert(String dbPropertiesValue) {
      // Upper-cases the string before valueOf, so "mysql" becomes MYSQL. A null argument throws
      // NullPointerException, and a name matching no constant throws IllegalArgumentException.
      return valueOf(dbPropertiesValue.toUpperCase());
    }
  }

  private Boolean embeddedDbUsed;
  private ScmDbType scmDbType;

  public ApiScmDbInfo() {
  }

  public Boolean getEmbeddedDbUsed() {
    return embeddedDbUsed;
  }

  public void setEmbeddedDbUsed(Boolean embeddedDbUsed) {
    this.embeddedDbUsed = embeddedDbUsed;
  }

  public ScmDbType getScmDbType() {
    return scmDbType;
  }

  public void setScmDbType(ScmDbType scmDbType) {
    this.scmDbType = scmDbType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiScmDbInfo that = (ApiScmDbInfo) o;
    return Objects.equal(embeddedDbUsed, that.embeddedDbUsed) &&
        Objects.equal(scmDbType, that.scmDbType);
  }

  @Override
  public int hashCode() {
    // With both fields null the hash is 31 * 31 = 961. An enum's hash is its identity hash, so
    // once scmDbType is set the value can differ between JVM runs.
    return Objects.hashCode(embeddedDbUsed, scmDbType);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("embeddedDbUsed", embeddedDbUsed)
        .add("scmDbType", scmDbType)
        .toString();
  }
}
