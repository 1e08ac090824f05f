/*
 * Describes one parcel in a usage report: its reference, whether it is activated, and a process
 * count. It is a leaf bean that JAXB binds to the parcelUsageParcel root element.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "parcelUsageParcel")
public class ApiParcelUsageParcel {
  private Boolean activated;
  /**
   * This boxed count is null until set, and nothing here rejects negative values.
   */
  private Integer processCount;
  private ApiParcelRef parcelRef;

  public ApiParcelUsageParcel() {
  }

  /**
   * Returns the boxed Boolean, which may be null. A test such as if (p.isActivated()) throws
   * NullPointerException when the value was never set.
   */
  public Boolean isActivated() {
    return activated;
  }

  public void setActivated(Boolean activated) {
    this.activated = activated;
  }

  public Integer getProcessCount() {
    return processCount;
  }

  public void setProcessCount(Integer processCount) {
    this.processCount = processCount;
  }

  public ApiParcelRef getParcelRef() {
    return parcelRef;
  }

  public void setParcelRef(ApiParcelRef parcelRef) {
    this.parcelRef = parcelRef;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiParcelUsageParcel that = (ApiParcelUsageParcel) o;
    return Objects.equal(activated, that.activated) &&
        Objects.equal(processCount, that.processCount) &&
        Objects.equal(parcelRef, that.parcelRef);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(activated, processCount, parcelRef);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("activated", activated)
        .add("processCount", processCount)
        .add("parcelRef", parcelRef)
        .toString();
  }
}
