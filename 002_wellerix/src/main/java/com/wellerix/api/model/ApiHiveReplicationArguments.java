/*
 * Holds the options for a Hive replication request, bound by JAXB to the hiveReplicationArguments
 * root element, and is the parent of ApiHiveCloudReplicationArguments. Flags, a thread count, an
 * export directory, nested HDFS arguments, a source service reference and a list of table filters
 * are stored as set, with no defaults or checks, so each may be null. Equality and hashing use all
 * ten fields, and the subclass builds its own equals and hashCode on top of these.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hiveReplicationArguments")
public class ApiHiveReplicationArguments {
  private String exportDir;
  private Boolean force;
  private Boolean dryRun;
  private Boolean replicateImpalaMetadata;
  /**
   * Boxed Integer, so null means no thread count was given; nothing here rejects zero or negative
   * values.
   */
  private Integer numThreads;
  private Boolean replicateData;
  private ApiHdfsReplicationArguments hdfsArguments;
  private ApiServiceRef sourceService;
  private Boolean runInvalidateMetadata;
  /**
   * Each entry names a database and a table; list equality is order-sensitive, so filters [a, b]
   * and [b, a] make two arguments unequal.
   */
  private List<ApiHiveTable> tableFilters;

  public ApiHiveReplicationArguments() {
  }

  public String getExportDir() {
    return exportDir;
  }

  public void setExportDir(String exportDir) {
    this.exportDir = exportDir;
  }

  public Boolean getForce() {
    return force;
  }

  public void setForce(Boolean force) {
    this.force = force;
  }

  public Boolean getDryRun() {
    return dryRun;
  }

  public void setDryRun(Boolean dryRun) {
    this.dryRun = dryRun;
  }

  public Boolean getReplicateImpalaMetadata() {
    return replicateImpalaMetadata;
  }

  public void setReplicateImpalaMetadata(Boolean replicateImpalaMetadata) {
    this.replicateImpalaMetadata = replicateImpalaMetadata;
  }

  public Integer getNumThreads() {
    return numThreads;
  }

  public void setNumThreads(Integer numThreads) {
    this.numThreads = numThreads;
  }

  public Boolean getReplicateData() {
    return replicateData;
  }

  public void setReplicateData(Boolean replicateData) {
    this.replicateData = replicateData;
  }

  public ApiHdfsReplicationArguments getHdfsArguments() {
    return hdfsArguments;
  }

  public void setHdfsArguments(ApiHdfsReplicationArguments hdfsArguments) {
    this.hdfsArguments = hdfsArguments;
  }

  public ApiServiceRef getSourceService() {
    return sourceService;
  }

  public void setSourceService(ApiServiceRef sourceService) {
    this.sourceService = sourceService;
  }

  public Boolean getRunInvalidateMetadata() {
    return runInvalidateMetadata;
  }

  public void setRunInvalidateMetadata(Boolean runInvalidateMetadata) {
    this.runInvalidateMetadata = runInvalidateMetadata;
  }

  public List<ApiHiveTable> getTableFilters() {
    return tableFilters;
  }

  /**
   * Keeps the caller's list reference rather than a copy, so later edits to that list change this
   * object and its hash code, which matters once it sits in a hash set.
   */
  public void setTableFilters(List<ApiHiveTable> tableFilters) {
    this.tableFilters = tableFilters;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class check means a base instance never equals an
    // ApiHiveCloudReplicationArguments, even when all ten shared fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHiveReplicationArguments that = (ApiHiveReplicationArguments) o;
    return Objects.equal(exportDir, that.exportDir) &&
        Objects.equal(force, that.force) &&
        Objects.equal(dryRun, that.dryRun) &&
        Objects.equal(replicateImpalaMetadata, that.replicateImpalaMetadata) &&
        Objects.equal(numThreads, that.numThreads) &&
        Objects.equal(replicateData, that.replicateData) &&
        Objects.equal(hdfsArguments, that.hdfsArguments) &&
        Objects.equal(sourceService, that.sourceService) &&
        Objects.equal(runInvalidateMetadata, that.runInvalidateMetadata) &&
        Objects.equal(tableFilters, that.tableFilters);
  }

  @Override
  public int hashCode() {
    // Covers the same fields as equals; hdfsArguments, sourceService and the table list contribute
    // through their own hashCode.
    return Objects.hashCode(exportDir, force, dryRun, replicateImpalaMetadata, numThreads, replicateData, hdfsArguments, sourceService, runInvalidateMetadata, tableFilters);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("exportDir", exportDir)
        .add("force", force)
        .add("dryRun", dryRun)
        .add("replicateImpalaMetadata", replicateImpalaMetadata)
        .add("numThreads", numThreads)
        .add("replicateData", replicateData)
        .add("hdfsArguments", hdfsArguments)
        .add("sourceService", sourceService)
        .add("runInvalidateMetadata", runInvalidateMetadata)
        .add("tableFilters", tableFilters)
        .toString();
  }
}
