/*
 * Holds three nullable strings and a nested ApiSimpleRollingRestartClusterArgs as the XML root
 * element enableSentryHaArgs. Accessors store and return references, so the nested object stays
 * shared with whoever set it. equals, hashCode and toString cover all four fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "enableSentryHaArgs")
public class ApiEnableSentryHaArgs {
  private String zkServiceName;
  private String newSentryHostId;
  private String newSentryRoleName;
  /**
   * Stored by reference. Changing the nested object after it has been set also changes this
   * object's equality and hash.
   */
  private ApiSimpleRollingRestartClusterArgs rrcArgs;

  public ApiEnableSentryHaArgs() {
  }

  public String getZkServiceName() {
    return zkServiceName;
  }

  public void setZkServiceName(String zkServiceName) {
    this.zkServiceName = zkServiceName;
  }

  public String getNewSentryHostId() {
    return newSentryHostId;
  }

  public void setNewSentryHostId(String newSentryHostId) {
    this.newSentryHostId = newSentryHostId;
  }

  public String getNewSentryRoleName() {
    return newSentryRoleName;
  }

  public void setNewSentryRoleName(String newSentryRoleName) {
    this.newSentryRoleName = newSentryRoleName;
  }

  public ApiSimpleRollingRestartClusterArgs getRrcArgs() {
    return rrcArgs;
  }

  public void setRrcArgs(ApiSimpleRollingRestartClusterArgs rrcArgs) {
    this.rrcArgs = rrcArgs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEnableSentryHaArgs that = (ApiEnableSentryHaArgs) o;
    // The nested rrcArgs is compared through its own equals, so two instances are equal only if
    // that type reports its two values equal, or both are null.
    return Objects.equal(zkServiceName, that.zkServiceName) &&
        Objects.equal(newSentryHostId, that.newSentryHostId) &&
        Objects.equal(newSentryRoleName, that.newSentryRoleName) &&
        Objects.equal(rrcArgs, that.rrcArgs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(zkServiceName, newSentryHostId, newSentryRoleName, rrcArgs);
  }

  @Override
  public String toString() {
    // The nested value prints through its own toString inside this one, as rrcArgs=..., or as
    // rrcArgs=null when it is absent.
    return MoreObjects.toStringHelper(this)
        .add("zkServiceName", zkServiceName)
        .add("newSentryHostId", newSentryHostId)
        .add("newSentryRoleName", newSentryRoleName)
        .add("rrcArgs", rrcArgs)
        .toString();
  }
}
