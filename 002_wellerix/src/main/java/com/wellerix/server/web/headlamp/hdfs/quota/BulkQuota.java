/*
 * Jackson-mapped request body for the bulk quota endpoint: one namespace limit and one disk-space
 * limit that QuotaController applies to every path in the list, with a null limit sent as
 * Long.MAX_VALUE.
 */
package com.wellerix.server.web.headlamp.hdfs.quota;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents quota limits on multiple paths.
 */
public class BulkQuota {
  private List<String> paths;
  private Long nsLimit;
  private Long dsLimit;

  @JsonProperty
  public List<String> getPaths() {
    return paths;
  }

  public void setPaths(List<String> value) {
    this.paths = value;
  }

  @JsonProperty
  public Long getNsLimit() {
    return nsLimit;
  }

  public void setNsLimit(Long nsLimit) {
    this.nsLimit = nsLimit;
  }

  @JsonProperty
  public Long getDsLimit() {
    return dsLimit;
  }

  public void setDsLimit(Long dsLimit) {
    this.dsLimit = dsLimit;
  }
}
