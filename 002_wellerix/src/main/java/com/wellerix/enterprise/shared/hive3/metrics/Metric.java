package com.wellerix.enterprise.shared.hive3.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A count of a stage of a replication run: how many of the total are done.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metric {
  private String name;
  private Long currentCount;
  private Long totalCount;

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
}
