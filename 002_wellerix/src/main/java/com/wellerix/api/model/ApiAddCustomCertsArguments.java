/*
 * Holds the arguments of a request to add custom certificates as a mutable JAXB bean: a flag, a
 * location string and a list of per-host certificate entries. equals, hashCode and toString all
 * use the three fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "addCustomCertsArguments")
public class ApiAddCustomCertsArguments {
  /**
   * Boxed Boolean, so it has three states; an unset flag is null and Objects.equal does not treat
   * it as equal to false.
   */
  private Boolean interpretAsFilenames;
  private String location;
  /**
   * A list, so equals depends on entry order: the same entries in another order make two argument
   * objects unequal.
   */
  private List<ApiHostCertInfo> hostCerts;

  public ApiAddCustomCertsArguments() {
  }

  public Boolean isInterpretAsFilenames() {
    return interpretAsFilenames;
  }

  public void setInterpretAsFilenames(Boolean interpretAsFilenames) {
    this.interpretAsFilenames = interpretAsFilenames;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public List<ApiHostCertInfo> getHostCerts() {
    return hostCerts;
  }

  public void setHostCerts(List<ApiHostCertInfo> hostCerts) {
    this.hostCerts = hostCerts;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiAddCustomCertsArguments that = (ApiAddCustomCertsArguments) o;
    return Objects.equal(interpretAsFilenames, that.interpretAsFilenames) &&
        Objects.equal(location, that.location) &&
        Objects.equal(hostCerts, that.hostCerts);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(interpretAsFilenames, location, hostCerts);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("interpretAsFilenames", interpretAsFilenames)
        .add("location", location)
        .add("hostCerts", hostCerts)
        .toString();
  }
}
