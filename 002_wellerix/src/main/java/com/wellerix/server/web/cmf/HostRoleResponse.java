package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DisplayStatus;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * JSON row for one role on a host: which role and service it is, and its current display status
 * and commission state.
 */
public class HostRoleResponse {

  @JsonProperty
  private final long roleId;
  @JsonProperty
  private final String roleType;
  @JsonProperty
  private final long serviceId;
  @JsonProperty
  private final String serviceType;
  @JsonProperty
  private final DisplayStatus displayStatus;
  @JsonProperty
  private final CommissionState commissionState;

  public HostRoleResponse(long roleId, String roleType, long serviceId, String serviceType,
      DisplayStatus displayStatus, CommissionState commissionState) {
    this.roleId = roleId;
    this.roleType = roleType;
    this.serviceId = serviceId;
    this.serviceType = serviceType;
    this.displayStatus = displayStatus;
    this.commissionState = commissionState;
  }
}
