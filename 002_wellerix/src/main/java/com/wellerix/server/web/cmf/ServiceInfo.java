package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds a service's id, name, display name and type, copied once at construction into public final
 * fields that Jackson serializes under those names.
 */
public class ServiceInfo {
  @JsonProperty
  public final Long id;
  @JsonProperty
  public final String name;
  @JsonProperty
  public final String displayName;
  @JsonProperty
  public final String serviceType;

  public ServiceInfo(DbService service) {
    this.id = service.getId();
    this.name = service.getName();
    this.displayName = service.getDisplayName();
    this.serviceType = service.getServiceType();
  }
}
