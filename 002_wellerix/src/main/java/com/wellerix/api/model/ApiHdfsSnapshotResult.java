/*
 * Summarises one snapshot run as a JAXB-bound bean. It records the paths processed and left
 * unprocessed, the snapshots created and deleted, and the errors raised while creating or deleting
 * them. Each outcome is held twice, as an Integer count and as a list, and the two are set
 * separately through their own setters. equals, hashCode and toString all cover the twelve fields,
 * so any new field belongs in all three.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsSnapshotResult")
public class ApiHdfsSnapshotResult {
  /**
   * No code here ties a count to the size of its list; processedPathCount may be 3 while
   * processedPaths holds two entries or is null, so readers should not assume the two agree.
   */
  private Integer processedPathCount;
  private List<String> processedPaths;
  private Integer unprocessedPathCount;
  private List<String> unprocessedPaths;
  /**
   * createdSnapshotCount and deletedSnapshotCount pair with the createdSnapshots and
   * deletedSnapshots lists below in the same loose way.
   */
  private Integer createdSnapshotCount;
  private Integer deletedSnapshotCount;
  /**
   * The error counts pair with creationErrors and deletionErrors, again with no check between a
   * count and its list.
   */
  private Integer creationErrorCount;
  private Integer deletionErrorCount;
  /**
   * Holds ApiHdfsSnapshot values, whose equals includes creationTime, so the same snapshot with
   * and without a time makes two lists differ.
   */
  private List<ApiHdfsSnapshot> createdSnapshots;
  private List<ApiHdfsSnapshot> deletedSnapshots;
  /**
   * ApiHdfsSnapshotError entries compare on path, snapshot name and error text together.
   */
  private List<ApiHdfsSnapshotError> creationErrors;
  private List<ApiHdfsSnapshotError> deletionErrors;

  /**
   * The sole constructor; every field starts null, so getters return null rather than zero or an
   * empty list until set.
   */
  public ApiHdfsSnapshotResult() {
  }

  public Integer getProcessedPathCount() {
    return processedPathCount;
  }

  public void setProcessedPathCount(Integer processedPathCount) {
    this.processedPathCount = processedPathCount;
  }

  public List<String> getProcessedPaths() {
    return processedPaths;
  }

  public void setProcessedPaths(List<String> processedPaths) {
    this.processedPaths = processedPaths;
  }

  public Integer getUnprocessedPathCount() {
    return unprocessedPathCount;
  }

  public void setUnprocessedPathCount(Integer unprocessedPathCount) {
    this.unprocessedPathCount = unprocessedPathCount;
  }

  public List<String> getUnprocessedPaths() {
    return unprocessedPaths;
  }

  public void setUnprocessedPaths(List<String> unprocessedPaths) {
    this.unprocessedPaths = unprocessedPaths;
  }

  public Integer getCreatedSnapshotCount() {
    return createdSnapshotCount;
  }

  public void setCreatedSnapshotCount(Integer createdSnapshotCount) {
    this.createdSnapshotCount = createdSnapshotCount;
  }

  public Integer getDeletedSnapshotCount() {
    return deletedSnapshotCount;
  }

  public void setDeletedSnapshotCount(Integer deletedSnapshotCount) {
    this.deletedSnapshotCount = deletedSnapshotCount;
  }

  public Integer getCreationErrorCount() {
    return creationErrorCount;
  }

  public void setCreationErrorCount(Integer creationErrorCount) {
    this.creationErrorCount = creationErrorCount;
  }

  public Integer getDeletionErrorCount() {
    return deletionErrorCount;
  }

  public void setDeletionErrorCount(Integer deletionErrorCount) {
    this.deletionErrorCount = deletionErrorCount;
  }

  public List<ApiHdfsSnapshot> getCreatedSnapshots() {
    return createdSnapshots;
  }

  public void setCreatedSnapshots(List<ApiHdfsSnapshot> createdSnapshots) {
    this.createdSnapshots = createdSnapshots;
  }

  public List<ApiHdfsSnapshot> getDeletedSnapshots() {
    return deletedSnapshots;
  }

  public void setDeletedSnapshots(List<ApiHdfsSnapshot> deletedSnapshots) {
    this.deletedSnapshots = deletedSnapshots;
  }

  public List<ApiHdfsSnapshotError> getCreationErrors() {
    return creationErrors;
  }

  public void setCreationErrors(List<ApiHdfsSnapshotError> creationErrors) {
    this.creationErrors = creationErrors;
  }

  public List<ApiHdfsSnapshotError> getDeletionErrors() {
    return deletionErrors;
  }

  public void setDeletionErrors(List<ApiHdfsSnapshotError> deletionErrors) {
    this.deletionErrors = deletionErrors;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsSnapshotResult that = (ApiHdfsSnapshotResult) o;
    // Lists compare positionally through List.equals, so the same snapshots in another order make
    // two results unequal.
    return Objects.equal(processedPathCount, that.processedPathCount) &&
        Objects.equal(processedPaths, that.processedPaths) &&
        Objects.equal(unprocessedPathCount, that.unprocessedPathCount) &&
        Objects.equal(unprocessedPaths, that.unprocessedPaths) &&
        Objects.equal(createdSnapshotCount, that.createdSnapshotCount) &&
        Objects.equal(deletedSnapshotCount, that.deletedSnapshotCount) &&
        Objects.equal(creationErrorCount, that.creationErrorCount) &&
        Objects.equal(deletionErrorCount, that.deletionErrorCount) &&
        Objects.equal(createdSnapshots, that.createdSnapshots) &&
        Objects.equal(deletedSnapshots, that.deletedSnapshots) &&
        Objects.equal(creationErrors, that.creationErrors) &&
        Objects.equal(deletionErrors, that.deletionErrors);
  }

  @Override
  public int hashCode() {
    // Hashes the same twelve fields as equals, keeping equal results at equal hash codes.
    return Objects.hashCode(processedPathCount, processedPaths, unprocessedPathCount, unprocessedPaths, createdSnapshotCount, deletedSnapshotCount, creationErrorCount, deletionErrorCount, createdSnapshots, deletedSnapshots, creationErrors, deletionErrors);
  }

  @Override
  public String toString() {
    // Prints all twelve fields, nulls included, using each list element's own toString.
    return MoreObjects.toStringHelper(this)
        .add("processedPathCount", processedPathCount)
        .add("processedPaths", processedPaths)
        .add("unprocessedPathCount", unprocessedPathCount)
        .add("unprocessedPaths", unprocessedPaths)
        .add("createdSnapshotCount", createdSnapshotCount)
        .add("deletedSnapshotCount", deletedSnapshotCount)
        .add("creationErrorCount", creationErrorCount)
        .add("deletionErrorCount", deletionErrorCount)
        .add("createdSnapshots", createdSnapshots)
        .add("deletedSnapshots", deletedSnapshots)
        .add("creationErrors", creationErrors)
        .add("deletionErrors", deletionErrors)
        .toString();
  }
}
