/*
 * Gathers the outcome of an HBase snapshot operation: which tables were processed or not, which
 * snapshots were created or deleted, and which creations or deletions failed. Each of these is a
 * list with a separate Integer count beside it. JAXB binds the class as hBaseSnapshotResult
 * through the no-argument constructor and setters. Every list and count is set on its own, and
 * nothing here derives a count from its list or checks that the two agree, so whoever builds a
 * result must set both. Equality, hashing and the string form cover all twelve fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hBaseSnapshotResult")
public class ApiHBaseSnapshotResult {
  /**
   * Names of the tables the operation handled, kept by reference, so later changes to the caller's
   * list show up here and in equals and hashCode.
   */
  private List<String> processedTables;
  private List<String> unprocessedTables;
  private List<ApiHBaseSnapshot> createdSnapshots;
  private List<ApiHBaseSnapshot> deletedSnapshots;
  /**
   * Failures recorded while creating snapshots, as ApiHBaseSnapshotError entries kept apart from
   * deletionErrors, so a caller must read both lists to see every failure.
   */
  private List<ApiHBaseSnapshotError> creationErrors;
  private List<ApiHBaseSnapshotError> deletionErrors;
  /**
   * Counts are Integer rather than int, so an unset count stays null instead of reading as zero,
   * and a count can be set while its list stays null; for example, processedTableCount 3 with
   * processedTables null is accepted here.
   */
  private Integer processedTableCount;
  private Integer unprocessedTableCount;
  private Integer createdSnapshotCount;
  private Integer deletedSnapshotCount;
  private Integer creationErrorCount;
  private Integer deletionErrorCount;

  public ApiHBaseSnapshotResult() {
  }

  public List<String> getProcessedTables() {
    return processedTables;
  }

  public void setProcessedTables(List<String> processedTables) {
    this.processedTables = processedTables;
  }

  public List<String> getUnprocessedTables() {
    return unprocessedTables;
  }

  public void setUnprocessedTables(List<String> unprocessedTables) {
    this.unprocessedTables = unprocessedTables;
  }

  public List<ApiHBaseSnapshot> getCreatedSnapshots() {
    return createdSnapshots;
  }

  public void setCreatedSnapshots(List<ApiHBaseSnapshot> createdSnapshots) {
    this.createdSnapshots = createdSnapshots;
  }

  public List<ApiHBaseSnapshot> getDeletedSnapshots() {
    return deletedSnapshots;
  }

  public void setDeletedSnapshots(List<ApiHBaseSnapshot> deletedSnapshots) {
    this.deletedSnapshots = deletedSnapshots;
  }

  public List<ApiHBaseSnapshotError> getCreationErrors() {
    return creationErrors;
  }

  public void setCreationErrors(List<ApiHBaseSnapshotError> creationErrors) {
    this.creationErrors = creationErrors;
  }

  public List<ApiHBaseSnapshotError> getDeletionErrors() {
    return deletionErrors;
  }

  public void setDeletionErrors(List<ApiHBaseSnapshotError> deletionErrors) {
    this.deletionErrors = deletionErrors;
  }

  public Integer getProcessedTableCount() {
    return processedTableCount;
  }

  public void setProcessedTableCount(Integer processedTableCount) {
    this.processedTableCount = processedTableCount;
  }

  public Integer getUnprocessedTableCount() {
    return unprocessedTableCount;
  }

  public void setUnprocessedTableCount(Integer unprocessedTableCount) {
    this.unprocessedTableCount = unprocessedTableCount;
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHBaseSnapshotResult that = (ApiHBaseSnapshotResult) o;
    // Compares all twelve fields, lists by ordered element equality and counts by value, so two
    // results holding the same entries in a different order are unequal, and a null count never
    // equals a count of 0.
    return Objects.equal(processedTables, that.processedTables) &&
        Objects.equal(unprocessedTables, that.unprocessedTables) &&
        Objects.equal(createdSnapshots, that.createdSnapshots) &&
        Objects.equal(deletedSnapshots, that.deletedSnapshots) &&
        Objects.equal(creationErrors, that.creationErrors) &&
        Objects.equal(deletionErrors, that.deletionErrors) &&
        Objects.equal(processedTableCount, that.processedTableCount) &&
        Objects.equal(unprocessedTableCount, that.unprocessedTableCount) &&
        Objects.equal(createdSnapshotCount, that.createdSnapshotCount) &&
        Objects.equal(deletedSnapshotCount, that.deletedSnapshotCount) &&
        Objects.equal(creationErrorCount, that.creationErrorCount) &&
        Objects.equal(deletionErrorCount, that.deletionErrorCount);
  }

  @Override
  public int hashCode() {
    // Hashing covers every list, so each call walks all of their elements; changing a list after
    // storing this result in a hash-based collection changes the value.
    return Objects.hashCode(processedTables, unprocessedTables, createdSnapshots, deletedSnapshots, creationErrors, deletionErrors, processedTableCount, unprocessedTableCount, createdSnapshotCount, deletedSnapshotCount, creationErrorCount, deletionErrorCount);
  }

  @Override
  public String toString() {
    // Prints every list in full, so the string grows with the number of tables, snapshots and
    // errors.
    return MoreObjects.toStringHelper(this)
        .add("processedTables", processedTables)
        .add("unprocessedTables", unprocessedTables)
        .add("createdSnapshots", createdSnapshots)
        .add("deletedSnapshots", deletedSnapshots)
        .add("creationErrors", creationErrors)
        .add("deletionErrors", deletionErrors)
        .add("processedTableCount", processedTableCount)
        .add("unprocessedTableCount", unprocessedTableCount)
        .add("createdSnapshotCount", createdSnapshotCount)
        .add("deletedSnapshotCount", deletedSnapshotCount)
        .add("creationErrorCount", creationErrorCount)
        .add("deletionErrorCount", deletionErrorCount)
        .toString();
  }
}
