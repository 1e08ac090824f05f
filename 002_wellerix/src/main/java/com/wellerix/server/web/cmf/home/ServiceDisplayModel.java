/*
 * Builds the serialized row for one service. The id, display name and type are copied from the
 * DbService, while the status icon string comes from the caller; ClusterServiceState.add passes
 * ServiceStateModel.getStatus().
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.model.DbService;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ServiceDisplayModel {
  @JsonProperty
  private final Long id;
  @JsonProperty
  private final String displayName;
  @JsonProperty
  private final String statusIcon;
  @JsonProperty
  private final String serviceType;

  public ServiceDisplayModel(DbService service, String statusIcon) {
    this.id = service.getId();
    this.displayName = service.getDisplayName();
    this.statusIcon = statusIcon;
    this.serviceType = service.getServiceType();
  }

  public Long getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getStatusIcon() {
    return statusIcon;
  }

  public String getServiceType() {
    return serviceType;
  }
}
