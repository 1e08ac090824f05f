/*
 * Holds a health summary and a subject status for each nameservice name, plus a timedOut flag. The
 * constructor checks only that both maps are non-null and have the same size, and it keeps the
 * given maps as they are. emptyNameserviceHealthAndState builds a placeholder in which every name
 * is unavailable, and lookups go through getSubjectStatus.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Contains the health and status of the nameservices of an HDFS service, keyed by nameservice
 * name.
 */
public class NameserviceHealthAndState {
  private final Map<String, HealthTestResult.Summary> healthByNameservice;
  private final Map<String, SubjectStatus> statusByNameservice;
  private final boolean timedOut;

  public NameserviceHealthAndState(Map<String, HealthTestResult.Summary> healthByNameservice,
      Map<String, SubjectStatus> statusByNameservice, boolean timedOut) {
    Preconditions.checkNotNull(healthByNameservice);
    Preconditions.checkNotNull(statusByNameservice);
    // Throws IllegalArgumentException when the counts differ, for example two health entries and
    // one status entry.
    Preconditions.checkArgument(healthByNameservice.size() == statusByNameservice.size());
    this.healthByNameservice = healthByNameservice;
    this.statusByNameservice = statusByNameservice;
    this.timedOut = timedOut;
  }

  /**
   * Every nameservice NOT_AVAIL, with the no-status subject status of the service's type and
   * version.
   */
  public static NameserviceHealthAndState emptyNameserviceHealthAndState(DbService service,
      Set<String> nameservices) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(nameservices);
    // Linked maps keep names in the order the set yields them. An empty set gives two empty maps,
    // which still pass the size check.
    Map<String, HealthTestResult.Summary> health = Maps.newLinkedHashMap();
    Map<String, SubjectStatus> status = Maps.newLinkedHashMap();
    for (String ns : nameservices) {
      health.put(ns, HealthTestResult.Summary.NOT_AVAIL);
      status.put(ns, SubjectStatusFactory.createNoStatus(service.getServiceType(),
          service.getServiceVersion(), AbstractSubjectStatus.USABLE_BITS));
    }
    return new NameserviceHealthAndState(health, status, false);
  }

  /**
   * Returns null for a name that is not in the map.
   */
  public SubjectStatus getSubjectStatus(String nameservice) {
    return statusByNameservice.get(nameservice);
  }
}
