/*
 * Extends the replication args with the settings needed to create an HBase snapshot from remote
 * storage. HBaseRemoteCreateSnapshotCmdWork reads these fields. It maps cloudName to the snapshot
 * name and passes externalName, schedulerPoolName and numMappers straight to the remote API.
 * equals, hashCode and toStringHelper each extend the parent's version with the same six fields.
 */
package com.wellerix.cmf.service.hbase;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class HBaseRemoteCreateSnapshotCmdArgs extends HBaseReplicationCmdArgs {
  private String tableName;
  private String cloudName;
  private String storageLocation;
  private String externalName;
  private String schedulerPoolName;
  /**
   * Boxed, so null is allowed and is passed on unchanged.
   */
  private Integer numMappers;

  @Override
  public boolean equals(Object obj) {
    // The cast below is reached only when super.equals returned true. It therefore depends on the
    // parent rejecting null and objects of other types.
    if (!super.equals(obj)) {
      return false;
    }

    HBaseRemoteCreateSnapshotCmdArgs that = (HBaseRemoteCreateSnapshotCmdArgs) obj;

    return Objects.equal(tableName, that.tableName) && Objects.equal(cloudName, that.cloudName) &&
            Objects.equal(storageLocation, that.storageLocation) && Objects.equal(externalName, that.externalName)
            && Objects.equal(schedulerPoolName, that.schedulerPoolName) && Objects.equal(numMappers, that.numMappers);

  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper()
            .add("tableName", tableName)
            .add("cloudName", cloudName)
            .add("storageLocation", storageLocation)
            .add("externalName", externalName)
            .add("schedulerPoolName", schedulerPoolName)
            .add("numMappers", numMappers);
  }

  @Override
  public int hashCode() {
    // The parent's hash is folded in, so objects that are equal under the equals above also hash
    // equally.
    return Objects.hashCode(super.hashCode(), tableName, cloudName, storageLocation, externalName, schedulerPoolName, numMappers);
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getCloudName() {
    return cloudName;
  }

  public void setCloudName(String cloudName) {
    this.cloudName = cloudName;
  }

  public String getStorageLocation() {
    return storageLocation;
  }

  public void setStorageLocation(String storageLocation) {
    this.storageLocation = storageLocation;
  }

  public String getExternalName() {
    return externalName;
  }

  public void setExternalName(String externalName) {
    this.externalName = externalName;
  }

  public String getSchedulerPoolName() {
    return schedulerPoolName;
  }

  public void setSchedulerPoolName(String schedulerPoolName) {
    this.schedulerPoolName = schedulerPoolName;
  }

  public Integer getNumMappers() {
    return numMappers;
  }

  public void setNumMappers(Integer numMappers) {
    this.numMappers = numMappers;
  }
}
