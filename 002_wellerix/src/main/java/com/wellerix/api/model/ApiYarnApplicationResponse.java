/*
 * Bundles a list of application beans with a list of warning strings as the
 * yarnApplicationResponse root element. Both lists may be null and are held by reference.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "yarnApplicationResponse")
public class ApiYarnApplicationResponse {
  private List<ApiYarnApplication> applications;
  private List<String> warnings;

  public ApiYarnApplicationResponse() {
  }

  /**
   * Stores the two list references as given, with no copying and no null checks.
   */
  public ApiYarnApplicationResponse(List<ApiYarnApplication> applications, List<String> warnings) {
    this.applications = applications;
    this.warnings = warnings;
  }

  public List<ApiYarnApplication> getApplications() {
    return applications;
  }

  public void setApplications(List<ApiYarnApplication> applications) {
    this.applications = applications;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiYarnApplicationResponse that = (ApiYarnApplicationResponse) o;
    // A null list and an empty list are not equal here, so a response built with null warnings
    // differs from one built with an empty warnings list.
    return Objects.equal(applications, that.applications) &&
        Objects.equal(warnings, that.warnings);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(applications, warnings);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("applications", applications)
        .add("warnings", warnings)
        .toString();
  }
}
