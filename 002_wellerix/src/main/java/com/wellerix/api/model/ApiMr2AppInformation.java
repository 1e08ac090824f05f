/*
 * Wraps a single job state string under the root element mr2AppInformation; equality, hashing and
 * the string form depend on that one field, so two instances whose job state is null are equal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * MapReduce-specific information about a YARN application.
 */
@XmlRootElement(name = "mr2AppInformation")
public class ApiMr2AppInformation {
  /**
   * Free-form string: the constructor and setter accept any value, including null, without checks.
   */
  private String jobState;

  public ApiMr2AppInformation() {
  }

  public ApiMr2AppInformation(String jobState) {
    this.jobState = jobState;
  }

  public String getJobState() {
    return jobState;
  }

  public void setJobState(String jobState) {
    this.jobState = jobState;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiMr2AppInformation that = (ApiMr2AppInformation) o;
    return Objects.equal(jobState, that.jobState);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(jobState);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("jobState", jobState)
        .toString();
  }
}
