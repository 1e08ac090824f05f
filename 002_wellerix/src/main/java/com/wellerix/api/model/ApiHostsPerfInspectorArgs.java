/*
 * A JAXB bean, the hostsPerfInspectorArgs element, that pairs a source list of host names with a
 * target list and a set of ping arguments. The two lists are ApiHostNameList wrappers rather than
 * bare lists. All three parts are optional and are compared with null-safe equality.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hostsPerfInspectorArgs")
public class ApiHostsPerfInspectorArgs {
  /**
   * To equals, null and an empty ApiHostNameList are different values.
   */
  private ApiHostNameList sourceHostList;
  private ApiHostNameList targetHostList;
  private ApiPerfInspectorPingArgs pingArgs;

  public ApiHostsPerfInspectorArgs() {
  }

  public ApiHostNameList getSourceHostList() {
    return sourceHostList;
  }

  public void setSourceHostList(ApiHostNameList sourceHostList) {
    this.sourceHostList = sourceHostList;
  }

  public ApiHostNameList getTargetHostList() {
    return targetHostList;
  }

  public void setTargetHostList(ApiHostNameList targetHostList) {
    this.targetHostList = targetHostList;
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
    ApiHostsPerfInspectorArgs that = (ApiHostsPerfInspectorArgs) o;
    // Each part is compared with Guava's Objects.equal, so two nulls match; the list comparison
    // itself rests on ApiHostNameList's own equals.
    return Objects.equal(sourceHostList, that.sourceHostList) &&
        Objects.equal(targetHostList, that.targetHostList) &&
        Objects.equal(pingArgs, that.pingArgs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(sourceHostList, targetHostList, pingArgs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("sourceHostList", sourceHostList)
        .add("targetHostList", targetHostList)
        .add("pingArgs", pingArgs)
        .toString();
  }
}
