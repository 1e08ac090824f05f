/*
 * Pairs a product name with a version string, both free text with no parsing or ordering. JAXB
 * binds it to the productVersion root element.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "productVersion")
public class ApiProductVersion {
  private String product;
  private String version;

  public ApiProductVersion() {
  }

  public String getProduct() {
    return product;
  }

  public void setProduct(String product) {
    this.product = product;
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
    ApiProductVersion that = (ApiProductVersion) o;
    // Equality is an exact, case-sensitive string match on both fields. Versions written
    // differently, such as 1.0 and 1.0.0, are therefore unequal.
    return Objects.equal(product, that.product) &&
        Objects.equal(version, that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(product, version);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("product", product)
        .add("version", version)
        .toString();
  }
}
