/*
 * Carries a single shutdown readiness state, READY or NOT_READY, mapped to the XML element
 * shutdownReadiness.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "shutdownReadiness")
public class ApiShutdownReadiness {
  public enum ShutdownReadinessState {
    READY,
    NOT_READY;
  }

  private ShutdownReadinessState state;

  public ApiShutdownReadiness() {
  }

  public ShutdownReadinessState getState() {
    return state;
  }

  public void setState(ShutdownReadinessState state) {
    this.state = state;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiShutdownReadiness that = (ApiShutdownReadiness) o;
    return Objects.equal(state, that.state);
  }

  @Override
  public int hashCode() {
    // The single value is wrapped in a varargs array, so an unset state hashes to 31 and a set one
    // to 31 plus the enum's identity hash.
    return Objects.hashCode(state);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("state", state)
        .toString();
  }
}
