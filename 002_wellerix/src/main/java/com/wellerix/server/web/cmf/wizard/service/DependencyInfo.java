/*
 * Turns sets of candidate services into a Jackson-serializable form. candidateTypes gathers every
 * service type seen, kept sorted by the tree set. candidates holds one map per candidate set, from
 * service type to that service's name, type and display name. A null argument leaves both
 * collections empty.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class DependencyInfo {
  @JsonProperty
  public final Set<Map<String, Service>> candidates = Sets.newHashSet();

  @JsonProperty
  public final Set<String> candidateTypes = Sets.newTreeSet();

  public DependencyInfo(Set<Set<DbService>> dbCandidates) {
    if (dbCandidates != null) {
      for (Set<DbService> dbCandidate : dbCandidates) {
        for (DbService s : dbCandidate) {
          candidateTypes.add(s.getServiceType());
        }
      }
      for (Set<DbService> dbCandidate : dbCandidates) {
        Map<String, Service> candidate = Maps.newHashMap();
        for (DbService dbService : dbCandidate) {
          // Within one candidate set, services sharing a type share a key, so the one met later in
          // iteration replaces the earlier.
          candidate.put(dbService.getServiceType(), new Service(dbService));
        }
        candidates.add(candidate);
      }
    }
  }

  /**
   * Copies a service's name, type and display name at construction; later changes to the DbService
   * are not reflected.
   */
  public static class Service {
    @JsonProperty
    public final String serviceName;
    @JsonProperty
    public final String serviceType;
    @JsonProperty
    public final String displayName;

    public Service(DbService service) {
      this.serviceName = service.getName();
      this.serviceType = service.getServiceType();
      this.displayName = service.getDisplayName();
    }
  }
}
