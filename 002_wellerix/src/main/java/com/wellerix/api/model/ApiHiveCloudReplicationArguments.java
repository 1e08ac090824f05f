/*
 * Holds the options for a cloud replication request, bound by JAXB to the
 * hiveCloudReplicationArguments root element. It adds a source account, destination account, cloud
 * root path and replication option to the inherited Hive replication arguments. Each field is a
 * plain property with no checks, so any of them may be null. Equality and hashing combine the
 * inherited fields, through the parent's equals and hashCode, with the four fields declared here.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hiveCloudReplicationArguments")
public class ApiHiveCloudReplicationArguments extends ApiHiveReplicationArguments {
  /**
   * Has a single constant, so a non-null replicationOption can only be METADATA_AND_DATA; null is
   * still possible and is compared like any other value.
   */
  public enum ReplicationOption {
    METADATA_AND_DATA;
  }

  private String sourceAccount;
  private String destinationAccount;
  private String cloudRootPath;
  private ReplicationOption replicationOption;

  public ApiHiveCloudReplicationArguments() {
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

  public String getCloudRootPath() {
    return cloudRootPath;
  }

  public void setCloudRootPath(String cloudRootPath) {
    this.cloudRootPath = cloudRootPath;
  }

  public ReplicationOption getReplicationOption() {
    return replicationOption;
  }

  public void setReplicationOption(ReplicationOption replicationOption) {
    this.replicationOption = replicationOption;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHiveCloudReplicationArguments that = (ApiHiveCloudReplicationArguments) o;
    // The parent's own exact-class check passes here because the classes were already found
    // identical above; it runs first, so a difference in inherited fields ends the comparison
    // early.
    return super.equals(o) &&
        Objects.equal(sourceAccount, that.sourceAccount) &&
        Objects.equal(destinationAccount, that.destinationAccount) &&
        Objects.equal(cloudRootPath, that.cloudRootPath) &&
        Objects.equal(replicationOption, that.replicationOption);
  }

  @Override
  public int hashCode() {
    // Feeds the parent's hash in as one element, so objects that are equal, inherited fields
    // included, hash alike.
    return Objects.hashCode(super.hashCode(), sourceAccount, destinationAccount, cloudRootPath, replicationOption);
  }

  @Override
  public String toString() {
    // Prints only the four fields declared in this class, so inherited values such as exportDir do
    // not appear.
    return MoreObjects.toStringHelper(this)
        .add("sourceAccount", sourceAccount)
        .add("destinationAccount", destinationAccount)
        .add("cloudRootPath", cloudRootPath)
        .add("replicationOption", replicationOption)
        .toString();
  }
}
