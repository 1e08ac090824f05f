/*
 * Holds usage counts in two maps under the XML root element licensedFeatureUsage: totals maps a
 * string key to a count, and clusters maps a string key to a further map of such counts. Both maps
 * are stored and returned by reference without copying, so changes a caller makes to them after
 * construction show through the getters and alter the hash code. Equality and hashing compare the
 * maps by content, so entry order does not matter but every nested count must match.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "licensedFeatureUsage")
public class ApiLicensedFeatureUsage {
  private Map<String, Integer> totals;
  private Map<String, Map<String, Integer>> clusters;

  public ApiLicensedFeatureUsage() {
  }

  public ApiLicensedFeatureUsage(Map<String, Integer> totals, Map<String, Map<String, Integer>> clusters) {
    this.totals = totals;
    this.clusters = clusters;
  }

  public Map<String, Integer> getTotals() {
    return totals;
  }

  public void setTotals(Map<String, Integer> totals) {
    this.totals = totals;
  }

  public Map<String, Map<String, Integer>> getClusters() {
    return clusters;
  }

  public void setClusters(Map<String, Map<String, Integer>> clusters) {
    this.clusters = clusters;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiLicensedFeatureUsage that = (ApiLicensedFeatureUsage) o;
    return Objects.equal(totals, that.totals) &&
        Objects.equal(clusters, that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(totals, clusters);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("totals", totals)
        .add("clusters", clusters)
        .toString();
  }
}
