/*
 * One histogram bucket, made of a start point, an end point and a count of daemons, serialized as
 * impalaUtilizationHistogramBin. The three fields are independent nullable boxes. Nothing here
 * checks that start is below end, that the count is non-negative, or that neighbouring bins meet.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaUtilizationHistogramBin")
public class ApiImpalaUtilizationHistogramBin {
  /**
   * The names set a half-open range convention. With bins starting at 0 ending at 10 and starting
   * at 10 ending at 20, a value of exactly 10 belongs only to the second, and code that assigns
   * values to bins has to follow that boundary rule.
   */
  private Double startPointInclusive;
  private Double endPointExclusive;
  private Long numberOfImpalaDaemons;

  public ApiImpalaUtilizationHistogramBin() {
  }

  public Double getStartPointInclusive() {
    return startPointInclusive;
  }

  public void setStartPointInclusive(Double startPointInclusive) {
    this.startPointInclusive = startPointInclusive;
  }

  public Double getEndPointExclusive() {
    return endPointExclusive;
  }

  public void setEndPointExclusive(Double endPointExclusive) {
    this.endPointExclusive = endPointExclusive;
  }

  public Long getNumberOfImpalaDaemons() {
    return numberOfImpalaDaemons;
  }

  public void setNumberOfImpalaDaemons(Long numberOfImpalaDaemons) {
    this.numberOfImpalaDaemons = numberOfImpalaDaemons;
  }

  /**
   * The bounds compare with Double.equals, so two bins that start at 0.0 and -0.0 count as
   * different. A null count matches only another null count.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiImpalaUtilizationHistogramBin that = (ApiImpalaUtilizationHistogramBin) o;
    return Objects.equal(startPointInclusive, that.startPointInclusive) &&
        Objects.equal(endPointExclusive, that.endPointExclusive) &&
        Objects.equal(numberOfImpalaDaemons, that.numberOfImpalaDaemons);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(startPointInclusive, endPointExclusive, numberOfImpalaDaemons);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("startPointInclusive", startPointInclusive)
        .add("endPointExclusive", endPointExclusive)
        .add("numberOfImpalaDaemons", numberOfImpalaDaemons)
        .toString();
  }
}
