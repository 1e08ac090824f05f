/*
 * Holds one endpoint host as a mutable bean bound to the XML element endPointHost: a uri string, a
 * type string and a list of ApiMapEntry configs. equals, hashCode and toString all cover the same
 * three fields, so two hosts match only when every one matches.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "endPointHost")
public class ApiEndPointHost {
  private String uri;
  private String type;
  private List<ApiMapEntry> endPointConfigs;

  /**
   * Leaves every field null; JAXB needs a no-argument constructor so it can create the object
   * before filling it through the setters.
   */
  public ApiEndPointHost() {
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public List<ApiMapEntry> getEndPointConfigs() {
    return endPointConfigs;
  }

  public void setEndPointConfigs(List<ApiMapEntry> endPointConfigs) {
    this.endPointConfigs = endPointConfigs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass means a subclass instance never equals an ApiEndPointHost, even with
    // identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEndPointHost that = (ApiEndPointHost) o;
    // endPointConfigs is compared with List.equals, so the configs must match in the same order,
    // and a null list equals only another null list.
    return Objects.equal(uri, that.uri) &&
        Objects.equal(type, that.type) &&
        Objects.equal(endPointConfigs, that.endPointConfigs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(uri, type, endPointConfigs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("uri", uri)
        .add("type", type)
        .add("endPointConfigs", endPointConfigs)
        .toString();
  }
}
