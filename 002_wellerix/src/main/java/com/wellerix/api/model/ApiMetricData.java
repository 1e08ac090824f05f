/*
 * One timestamped sample, a Date and a Double value, bound as the XML root element metricData.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "metricData")
public class ApiMetricData {
  /**
   * Date equality compares millisecond instants, and the stored Date is the caller's mutable
   * object rather than a copy.
   */
  private Date timestamp;
  /**
   * Compared with Double.equals, so two NaN values count as equal while 0.0 and -0.0 do not; null
   * is allowed and equals only null.
   */
  private Double value;

  public ApiMetricData() {
  }

  public ApiMetricData(Date timestamp, Double value) {
    this.timestamp = timestamp;
    this.value = value;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public Double getValue() {
    return value;
  }

  public void setValue(Double value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiMetricData that = (ApiMetricData) o;
    return Objects.equal(timestamp, that.timestamp) &&
        Objects.equal(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(timestamp, value);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("timestamp", timestamp)
        .add("value", value)
        .toString();
  }
}
