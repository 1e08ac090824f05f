package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

/**
 * The service a pre-upgrade check result belongs to, as it is keyed and written in the report.
 * The summary is filled in after merging and takes no part in equality or ordering, since it is
 * set on keys already stored in a sorted map.
 */
public class ServiceInfo implements Comparable<ServiceInfo> {
  @JsonProperty
  public String name;
  @JsonProperty
  public String displayName;
  @JsonProperty
  public String serviceType;
  @JsonProperty
  public SummaryInfo summary;

  public ServiceInfo(DbService service) {
    this.name = service.getName();
    this.displayName = service.getDisplayName();
    this.serviceType = service.getServiceType();
  }

  /**
   * No-arg constructor so JSON deserialization can build an instance and fill the public fields.
   */
  public ServiceInfo() {
  }

  public static ServiceInfo of(DbService service) {
    return new ServiceInfo(service);
  }

  public void setSummary(SummaryInfo summary) {
    this.summary = summary;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ServiceInfo that = (ServiceInfo) o;
    return Objects.equal(name, that.name)
        && Objects.equal(displayName, that.displayName)
        && Objects.equal(serviceType, that.serviceType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, displayName, serviceType);
  }

  /**
   * Orders by service type, then display name, then name; nulls sort last.
   */
  @Override
  public int compareTo(ServiceInfo that) {
    return ComparisonChain.start()
        .compare(serviceType, that.serviceType, Ordering.natural().nullsLast())
        .compare(displayName, that.displayName, Ordering.natural().nullsLast())
        .compare(name, that.name, Ordering.natural().nullsLast())
        .result();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("displayName", displayName)
        .add("serviceType", serviceType)
        .add("summary", summary)
        .toString();
  }
}
