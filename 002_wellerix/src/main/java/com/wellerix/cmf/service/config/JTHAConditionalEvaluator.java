package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;

import java.util.List;
import java.util.Map;

/**
 * Specialization of ConditionalEvaluator that checks whether JTHA is enabled for the MapReduce
 * service associated with the provided {@code RoleHandler}.
 */
public class JTHAConditionalEvaluator extends ConditionalEvaluator<String> {

  /**
   * @param nonHaEvals evaluators used when JobTracker HA is disabled
   * @param haEvals evaluators used when JobTracker HA is enabled
   */
  public JTHAConditionalEvaluator(List<ConfigEvaluator> nonHaEvals, List<ConfigEvaluator> haEvals) {
    // Condition true selects the HA evaluators, false the non-HA ones, in that argument order.
    super(MapReduceParams.JOB_TRACKER_NAME.getRoleTypesToEmitFor(),
        null,
        null,
        false,
        haEvals,
        nonHaEvals);
  }

  @Override
  public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs) throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {
    // Assumes the role handler belongs to a MapReduce service; any other type fails on the cast.
    MapReduceServiceHandler sh = (MapReduceServiceHandler) rh.getServiceHandler();
    return sh.isJobTrackerHA(service);
  }
}
