/*
 * Wrapper holding one list of histogram bins, serialized as impalaUtilizationHistogram. Equality,
 * hash and string form all come from that single bins field, so two histograms match exactly when
 * their bin lists do.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaUtilizationHistogram")
public class ApiImpalaUtilizationHistogram {
  /**
   * Stays null until setBins runs, because no constructor here takes the bins.
   */
  private ApiImpalaUtilizationHistogramBinList bins;

  public ApiImpalaUtilizationHistogram() {
  }

  public ApiImpalaUtilizationHistogramBinList getBins() {
    return bins;
  }

  public void setBins(ApiImpalaUtilizationHistogramBinList bins) {
    this.bins = bins;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiImpalaUtilizationHistogram that = (ApiImpalaUtilizationHistogram) o;
    return Objects.equal(bins, that.bins);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(bins);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("bins", bins)
        .toString();
  }
}
