/*
 * Wraps ping arguments under the XML element clusterPerfInspectorArgs. Its one field decides
 * equality and hashing, so two instances are equal exactly when their ApiPerfInspectorPingArgs are
 * equal or both null.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterPerfInspectorArgs")
public class ApiClusterPerfInspectorArgs {
  /**
   * Stays null after the no-argument constructor until setPingArgs is called.
   */
  private ApiPerfInspectorPingArgs pingArgs;

  public ApiClusterPerfInspectorArgs() {
  }

  public ApiPerfInspectorPingArgs getPingArgs() {
    return pingArgs;
  }

  public void setPingArgs(ApiPerfInspectorPingArgs pingArgs) {
    this.pingArgs = pingArgs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterPerfInspectorArgs that = (ApiClusterPerfInspectorArgs) o;
    return Objects.equal(pingArgs, that.pingArgs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(pingArgs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("pingArgs", pingArgs)
        .toString();
  }
}
