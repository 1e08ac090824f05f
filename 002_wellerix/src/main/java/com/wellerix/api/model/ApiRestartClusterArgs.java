/*
 * Holds the arguments for a cluster restart as an XML-bound bean: a flag and a list of service
 * names, both null until set, which equals, hashCode and toString all cover.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restartClusterArgs")
public class ApiRestartClusterArgs {
  private Boolean restartOnlyStaleServices;
  private List<String> restartServiceNames;

  public ApiRestartClusterArgs() {
  }

  public Boolean getRestartOnlyStaleServices() {
    return restartOnlyStaleServices;
  }

  public void setRestartOnlyStaleServices(Boolean restartOnlyStaleServices) {
    this.restartOnlyStaleServices = restartOnlyStaleServices;
  }

  public List<String> getRestartServiceNames() {
    return restartServiceNames;
  }

  /**
   * Stores the caller's list reference as is, so later changes to that list show through the
   * getter and shift hashCode.
   */
  public void setRestartServiceNames(List<String> restartServiceNames) {
    this.restartServiceNames = restartServiceNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRestartClusterArgs that = (ApiRestartClusterArgs) o;
    // List equality is element by element and order-sensitive: names [a, b] and [b, a] make two
    // args unequal, and a null list differs from an empty one.
    return Objects.equal(restartOnlyStaleServices, that.restartOnlyStaleServices) &&
        Objects.equal(restartServiceNames, that.restartServiceNames);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(restartOnlyStaleServices, restartServiceNames);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("restartOnlyStaleServices", restartOnlyStaleServices)
        .add("restartServiceNames", restartServiceNames)
        .toString();
  }
}
