/*
 * Extends the HDFS replication arguments with a source account and a destination account for cloud
 * replication, bound by JAXB as hdfsCloudReplicationArguments. The eight-argument constructor
 * fills the inherited values through the superclass setters and then sets the two accounts.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsCloudReplicationArguments")
public class ApiHdfsCloudReplicationArguments extends ApiHdfsReplicationArguments {
  private String sourceAccount;
  private String destinationAccount;

  public ApiHdfsCloudReplicationArguments() {
  }

  /**
   * Uses the inherited setters instead of a superclass constructor, so whatever those setters do
   * also runs when this constructor is called.
   */
  public ApiHdfsCloudReplicationArguments(ApiServiceRef sourceService, String sourcePath, String destinationPath, String mapreduceServiceName, Integer numMaps, String userName, String sourceAccount, String destinationAccount) {
    setSourceService(sourceService);
    setSourcePath(sourcePath);
    setDestinationPath(destinationPath);
    setMapreduceServiceName(mapreduceServiceName);
    setNumMaps(numMaps);
    setUserName(userName);
    this.sourceAccount = sourceAccount;
    this.destinationAccount = destinationAccount;
  }

  public String getSourceAccount() {
    return sourceAccount;
  }

  public void setSourceAccount(String sourceAccount) {
    this.sourceAccount = sourceAccount;
  }

  public String getDestinationAccount() {
    return destinationAccount;
  }

  public void setDestinationAccount(String destinationAccount) {
    this.destinationAccount = destinationAccount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsCloudReplicationArguments that = (ApiHdfsCloudReplicationArguments) o;
    // The class check comes first, so super.equals is reached only for the same concrete type;
    // super.equals decides the inherited part, and then both accounts must match.
    return super.equals(o) &&
        Objects.equal(sourceAccount, that.sourceAccount) &&
        Objects.equal(destinationAccount, that.destinationAccount);
  }

  @Override
  public int hashCode() {
    // Folds the superclass hash in as one value alongside the two accounts, matching the parts
    // that equals compares.
    return Objects.hashCode(super.hashCode(), sourceAccount, destinationAccount);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("sourceAccount", sourceAccount)
        .add("destinationAccount", destinationAccount)
        .toString();
  }
}
