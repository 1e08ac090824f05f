/*
 * Holds an ApiOsDistributionType plus name and version strings under the XML root element
 * osDistribution. It has only the no-argument constructor, so every field starts null and is
 * filled through setters. Equality, hashing and the string form use all three fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "osDistribution")
public class ApiOsDistribution {
  private ApiOsDistributionType distributionType;
  private String name;
  /**
   * Kept as an opaque string; equality is an exact text match, so two spellings of the same
   * version compare unequal, and nothing here orders versions.
   */
  private String version;

  public ApiOsDistribution() {
  }

  public ApiOsDistributionType getDistributionType() {
    return distributionType;
  }

  public void setDistributionType(ApiOsDistributionType distributionType) {
    this.distributionType = distributionType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiOsDistribution that = (ApiOsDistribution) o;
    return Objects.equal(distributionType, that.distributionType) &&
        Objects.equal(name, that.name) &&
        Objects.equal(version, that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(distributionType, name, version);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("distributionType", distributionType)
        .add("name", name)
        .add("version", version)
        .toString();
  }
}
