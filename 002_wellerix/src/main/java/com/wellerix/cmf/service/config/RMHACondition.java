/*
 * Holds when the role handler's YARN service handler reports ResourceManager high availability for
 * the service; the data provider, role and configs are not read.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;

import java.util.Map;

/**
 * Holds while the YARN service of the role has ResourceManager high availability.
 */
public class RMHACondition implements ConfigEvaluationPredicate {

  @Override
  public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs) {
    // The cast fails with ClassCastException for a handler that is not a YARN handler.
    return ((YarnServiceHandler) rh.getServiceHandler()).isResourceManagerHA(service);
  }
}
