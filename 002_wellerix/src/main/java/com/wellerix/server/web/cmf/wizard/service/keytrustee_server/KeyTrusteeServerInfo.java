/*
 * JSON-serialized snapshot of one KeyTrustee Server service for the wizard, with each field
 * exposed through Jackson's @JsonProperty. The constructor fills every field once from the service
 * and its cluster. It throws NullPointerException through Preconditions if either is null.
 */
package com.wellerix.server.web.cmf.wizard.service.keytrustee_server;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HostUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Set;

/**
 * Stores the minimum information necessary for displaying and using an existing KTS service.
 */
public class KeyTrusteeServerInfo {
  @JsonProperty
  long clusterId;

  @JsonProperty
  String displayName;

  @JsonProperty
  long serviceId;

  @JsonProperty
  String activeServerHostName;

  @JsonProperty
  String passiveServerHostName;

  @JsonProperty
  boolean hasKeyTrusteeServerComponent;

  public KeyTrusteeServerInfo(DbService ktsService) {
    Preconditions.checkNotNull(ktsService);
    Preconditions.checkNotNull(ktsService.getCluster());
    this.clusterId = ktsService.getCluster().getId();
    this.displayName = ktsService.getDisplayName();
    this.serviceId = ktsService.getId();
    // A missing role type yields an empty string here, whereas the helper's lookup returns null.
    this.activeServerHostName = getFirstHostName(ktsService, "KEYTRUSTEE_ACTIVE_SERVER");
    this.passiveServerHostName = getFirstHostName(ktsService, "KEYTRUSTEE_PASSIVE_SERVER");
    // The flag covers all hosts of the service's cluster, not only the hosts carrying the server
    // roles.
    this.hasKeyTrusteeServerComponent = HostUtils.hasComponent(ktsService.getCluster().getHosts(), "keytrustee-server", true);
  }

  private String getFirstHostName(DbService service, String serviceType) {
    Set<DbRole> roles = service.getRolesWithType(serviceType);
    for (DbRole role : roles) {
      // Returns on the first iteration, so only the first role in set order counts.
      return role.getHost().getPublicNameIfAvailable();
    }
    return "";
  }
}
