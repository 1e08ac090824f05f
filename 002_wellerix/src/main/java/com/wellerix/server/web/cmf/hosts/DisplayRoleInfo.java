/*
 * Immutable holder for a role's short type, service type and title. It has no getters, so its
 * values reach callers only through JSON serialization of the three fields.
 */
package com.wellerix.server.web.cmf.hosts;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DisplayRoleInfo {
  @JsonProperty
  private final String shortRoleType;

  @JsonProperty
  private final String serviceType;

  @JsonProperty
  private final String title;

  public DisplayRoleInfo(String shortRoleType, String serviceType,
      String title) {
    this.shortRoleType = shortRoleType;
    this.serviceType = serviceType;
    this.title = title;
  }
}
