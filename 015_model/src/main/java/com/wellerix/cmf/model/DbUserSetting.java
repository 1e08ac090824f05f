/*
 * Stores one named string value for one user. Its identity is the user plus attr, and the value is
 * excluded. The value can change while the setting sits in a hash set, but changing user or attr
 * moves its hash, which is why DbUser takes a setting out of its set before clearing the user.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The table that associates specific users with specific settings.
 */
public class DbUserSetting implements DbBase {

  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbUser user;
  private String attr;

  private String value;

  DbUserSetting() {
  }

  public DbUserSetting(String attr, String value) {
    this.attr = attr;
    // Goes through setValue so the constructor also rejects empty values.
    this.setValue(value);
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  public DbUser getUser() {
    return user;
  }

  public void setUser(DbUser user) {
    this.user = user;
  }

  public String getAttr() {
    return attr;
  }

  public void setAttr(String attr) {
    this.attr = attr;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    // Rejects both null and "".
    if (StringUtils.isEmpty(value)) {
      throw new IllegalArgumentException("User setting value must not be empty");
    }
    this.value = value;
  }

  @Override
  public int hashCode() {
    // The value is left out, so two settings differing only in value are equal.
    return Objects.hashCode(user, attr);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbUserSetting)) {
      return false;
    }
    DbUserSetting other = (DbUserSetting)obj;
    return Objects.equal(this.user, other.user)
        && Objects.equal(this.attr, other.attr);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("user", user != null ? user.getName() : null)
        .add("attr", attr)
        .add("value", value)
        .toString();
  }
}
