/*
 * Holds one global setting as an attribute name and a string value, plus id and
 * optimistic-lock-version fields. The value can never be set to null or empty, whether through the
 * constructor or later. Identity rests on the attribute alone: equals and hashCode use only attr,
 * so two settings with the same attr but different values are equal.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

public class DbGlobalSetting implements DbBase, DbAttrVal {
  private Long id;

  // optimistic locking field
  @JsonIgnore
  private Long optimisticLockVersion;

  // The attr.
  private String attr;

  // The attr value.
  private String value;

  DbGlobalSetting() {
  }

  public DbGlobalSetting(String attr, String value) {
    this.attr = attr;
    // Goes through setValue so the constructor rejects a bad value by the same rule as a later
    // update.
    setValue(value);
  }

  @Override
  public Long getId() {
    return this.id;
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
    return this.optimisticLockVersion;
  }

  @Override
  public String getAttr() {
    return attr;
  }

  public void setAttr(String attr) {
    this.attr = attr;
  }

  @Override
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    // StringUtils.isEmpty is true for both null and "", so either one throws
    // IllegalArgumentException and the previous value stays in place.
    if (StringUtils.isEmpty(value)) {
      throw new IllegalArgumentException("Global setting value must not be empty");
    }
    this.value = value;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(attr);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbGlobalSetting)) {
      return false;
    }

    DbGlobalSetting other = (DbGlobalSetting) obj;
    return Objects.equal(attr, other.attr);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("attr", attr)
        .add("value", value)
        .toString();
  }
}
