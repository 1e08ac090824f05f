package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The large columns of a process (its configuration data and resources), read apart from the
 * process row they belong to; it shares the process id and goes with the process.
 */
public class DbProcessDetail implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  @JsonIgnore
  private byte[] configurationData;
  private String resources;
  @JsonIgnore
  private DbProcess process;

  DbProcessDetail() {
  }

  DbProcessDetail(DbProcess process) {
    this.process = process;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public byte[] getConfigurationData() {
    return configurationData;
  }

  public void setConfigurationData(byte[] configurationData) {
    this.configurationData = configurationData;
  }

  public String getResources() {
    return resources;
  }

  public void setResources(String resources) {
    this.resources = resources;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .toString();
  }
}
