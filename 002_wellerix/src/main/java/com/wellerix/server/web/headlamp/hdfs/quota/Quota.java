/*
 * Holds the quota limits of one path, either parsed from a JSON request by
 * QuotaController.setQuota or built from a FileSearchResult; a limit left null means none was
 * given.
 */
package com.wellerix.server.web.headlamp.hdfs.quota;

import com.wellerix.headlamp.api.FileSearchResult;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents the quota limits on a single path.
 */
public class Quota {
  private String path;
  private Long nsLimit;
  private Long dsLimit;

  public Quota() {
  };

  /**
   * A quota of -1 in the search result is not copied, so that limit stays null; the path is always
   * set.
   */
  public Quota(FileSearchResult fsr) {
    if (fsr.getDiskspaceQuota() != -1) {
      setDsLimit(fsr.getDiskspaceQuota());
    }
    if (fsr.getNamespaceQuota() != -1) {
      setNsLimit(fsr.getNamespaceQuota());
    }
    setPath(fsr.getPath());
  }

  @JsonProperty
  public String getPath() {
    return path;
  }

  public void setPath(String value) {
    this.path = value;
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
