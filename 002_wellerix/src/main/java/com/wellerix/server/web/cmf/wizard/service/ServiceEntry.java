/*
 * Holds one service's type, names and counts, serialized to JSON from its public final fields.
 * count and maxInstanceCount are boxed, so either may be null.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ServiceEntry {
  @JsonProperty
  public final String serviceType;
  @JsonProperty
  public final String displayName;
  @JsonProperty
  public final String description;
  @JsonProperty
  public final Integer count;
  @JsonProperty
  public final Integer maxInstanceCount;

  public ServiceEntry(String serviceType, String displayName, String description, Integer count, Integer maxInstanceCount) {
    this.serviceType = serviceType;
    this.displayName = displayName;
    this.description = description;
    this.count = count;
    this.maxInstanceCount = maxInstanceCount;
  }
}
