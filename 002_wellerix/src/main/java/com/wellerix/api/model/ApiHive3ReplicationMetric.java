/*
 * Holds one named counter pair as a mutable JAXB bean with the root element
 * hive3ReplicationMetric. Stage objects keep lists of these. equals, hashCode and toString all use
 * name, currentCount and totalCount.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hive3ReplicationMetric")
public class ApiHive3ReplicationMetric {
  private String name;
  /**
   * Both counts are boxed and start null. Nothing here checks that currentCount stays at or below
   * totalCount.
   */
  private Long currentCount;
  private Long totalCount;

  public ApiHive3ReplicationMetric() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getCurrentCount() {
    return currentCount;
  }

  public void setCurrentCount(Long currentCount) {
    this.currentCount = currentCount;
  }

  public Long getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(Long totalCount) {
    this.totalCount = totalCount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHive3ReplicationMetric that = (ApiHive3ReplicationMetric) o;
    // Counts compare by value; a null count equals only another null, so an unset count differs
    // from 0.
    return Objects.equal(name, that.name) &&
        Objects.equal(currentCount, that.currentCount) &&
        Objects.equal(totalCount, that.totalCount);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, currentCount, totalCount);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("currentCount", currentCount)
        .add("totalCount", totalCount)
        .toString();
  }
}
