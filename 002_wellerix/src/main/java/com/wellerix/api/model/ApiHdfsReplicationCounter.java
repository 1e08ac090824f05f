/*
 * Holds one counter value identified by a group and a name, as a JAXB-bound bean with value-based
 * equality. All three fields may be null, and equals and hashCode use all three, so two counters
 * match only when group, name and value all match.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsReplicationCounter")
public class ApiHdfsReplicationCounter {
  private String group;
  private String name;
  /**
   * A boxed Long lets an absent value stay null; Long.equals makes 5L in two separate objects
   * compare equal here.
   */
  private Long value;

  public ApiHdfsReplicationCounter() {
  }

  public ApiHdfsReplicationCounter(String group, String name, Long value) {
    this.group = group;
    this.name = name;
    this.value = value;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getValue() {
    return value;
  }

  public void setValue(Long value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsReplicationCounter that = (ApiHdfsReplicationCounter) o;
    return Objects.equal(group, that.group) &&
        Objects.equal(name, that.name) &&
        Objects.equal(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(group, name, value);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("group", group)
        .add("name", name)
        .add("value", value)
        .toString();
  }
}
