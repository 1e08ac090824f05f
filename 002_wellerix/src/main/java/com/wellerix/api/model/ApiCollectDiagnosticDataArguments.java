/*
 * Holds the parameters for collecting diagnostic data, bound under collectDiagnosticDataArguments:
 * start and end time strings, two bundle size fields, a cluster name, a list of role names, a
 * comment and a flag for monitor metrics collection. The class stores whatever it is given. It
 * does not parse the times, check that the start comes before the end, or reconcile the two size
 * fields. All eight fields feed equals, hashCode and toString in the same order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "collectDiagnosticDataArguments")
public class ApiCollectDiagnosticDataArguments {
  /**
   * bundleSize and bundleSizeBytes are separate nullable Longs, and nothing here keeps them
   * consistent.
   */
  private Long bundleSize;
  /**
   * The time bounds are raw strings, so equality is textual: two strings for the same instant
   * written in different formats are unequal.
   */
  private String endTime;
  private String comments;
  private Long bundleSizeBytes;
  private String startTime;
  private String clusterName;
  /**
   * Null, true and false are three distinct states for equals.
   */
  private Boolean enableMonitorMetricsCollection;
  /**
   * List.equals compares element by element, so order matters: roles [a, b] and [b, a] make two
   * argument objects unequal.
   */
  private List<String> roles;

  public ApiCollectDiagnosticDataArguments() {
  }

  public Long getBundleSize() {
    return bundleSize;
  }

  public void setBundleSize(Long bundleSize) {
    this.bundleSize = bundleSize;
  }

  public String getEndTime() {
    return endTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public String getComments() {
    return comments;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  public Long getBundleSizeBytes() {
    return bundleSizeBytes;
  }

  public void setBundleSizeBytes(Long bundleSizeBytes) {
    this.bundleSizeBytes = bundleSizeBytes;
  }

  public String getStartTime() {
    return startTime;
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public Boolean getEnableMonitorMetricsCollection() {
    return enableMonitorMetricsCollection;
  }

  public void setEnableMonitorMetricsCollection(Boolean enableMonitorMetricsCollection) {
    this.enableMonitorMetricsCollection = enableMonitorMetricsCollection;
  }

  public List<String> getRoles() {
    return roles;
  }

  public void setRoles(List<String> roles) {
    this.roles = roles;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiCollectDiagnosticDataArguments that = (ApiCollectDiagnosticDataArguments) o;
    return Objects.equal(bundleSize, that.bundleSize) &&
        Objects.equal(endTime, that.endTime) &&
        Objects.equal(comments, that.comments) &&
        Objects.equal(bundleSizeBytes, that.bundleSizeBytes) &&
        Objects.equal(startTime, that.startTime) &&
        Objects.equal(clusterName, that.clusterName) &&
        Objects.equal(enableMonitorMetricsCollection, that.enableMonitorMetricsCollection) &&
        Objects.equal(roles, that.roles);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(bundleSize, endTime, comments, bundleSizeBytes, startTime, clusterName, enableMonitorMetricsCollection, roles);
  }

  @Override
  public String toString() {
    // Prints every field, including the comment text and the roles, with nulls shown.
    return MoreObjects.toStringHelper(this)
        .add("bundleSize", bundleSize)
        .add("endTime", endTime)
        .add("comments", comments)
        .add("bundleSizeBytes", bundleSizeBytes)
        .add("startTime", startTime)
        .add("clusterName", clusterName)
        .add("enableMonitorMetricsCollection", enableMonitorMetricsCollection)
        .add("roles", roles)
        .toString();
  }
}
