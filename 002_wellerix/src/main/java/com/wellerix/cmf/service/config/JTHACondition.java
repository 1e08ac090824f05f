/*
 * Decides whether a config applies by asking the MapReduce service handler whether JobTracker high
 * availability is enabled.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;

import java.util.Map;

/**
 * Holds while the MapReduce service of the role has JobTracker high availability.
 */
public class JTHACondition implements ConfigEvaluationPredicate {

  @Override
  public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs) {
    // This uses only the service and the role handler's service handler. The cast works only for
    // roles of a MapReduce service.
    return ((MapReduceServiceHandler) rh.getServiceHandler()).isJobTrackerHA(service);
  }
}
