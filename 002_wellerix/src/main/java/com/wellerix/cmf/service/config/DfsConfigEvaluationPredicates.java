/*
 * Holds shared predicates that gate config generation on the DFS a service depends on. Each check
 * looks up the dependency connector again through the service handler registry.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsConnector;

import java.util.Map;

/**
 * Collection of predicates related to DFS services.
 */
public class DfsConfigEvaluationPredicates {
  /**
   * Whether the DFS the service depends on supports short-circuit reads.
   */
  public static final ConfigEvaluationPredicate SHORT_CIRCUIT_READ =
      new ConfigEvaluationPredicate() {
        @Override
        public boolean checkCondition(ServiceDataProvider sdp, DbService service,
            DbRole role, RoleHandler rh, Map<String, Object> configs)
                throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
          // The role, role handler and configs arguments are not consulted; the result depends
          // only on the service's dependencies.
          DfsConnector dfs = ConfigEvaluatorHelpers
              .getDependencyConnector(sdp.getServiceHandlerRegistry(), service,
                  DfsConnector.TYPE);
          // Having no DFS dependency counts as no short-circuit support rather than as an error.
          return dfs == null ? false : dfs.supportsShortCircuitRead();
        }
      };

  /**
   * Whether the service depends on an HDFS service. Fails if the service does
   * not depend on any DFS.
   */
  public static final ConfigEvaluationPredicate DFS_IS_HDFS =
      new ConfigEvaluationPredicate() {
        @Override
        public boolean checkCondition(ServiceDataProvider sdp, DbService service,
            DbRole role, RoleHandler rh, Map<String, Object> configs)
                throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
          DfsConnector dfs = ConfigEvaluatorHelpers
              .getDependencyConnector(sdp.getServiceHandlerRegistry(), service,
                  DfsConnector.TYPE);
          // Unlike SHORT_CIRCUIT_READ, a missing DFS dependency is an error here rather than a
          // false result.
          if (dfs == null) {
            throw new ConfigGenException(service.getDisplayName() +
                " does not depend on any DFS");
          }
          // A second lookup by the HDFS connector type decides the answer, so a DFS that is
          // present but not HDFS yields false.
          return ConfigEvaluatorHelpers
              .getDependencyConnector(sdp.getServiceHandlerRegistry(), service,
                  HdfsConnector.TYPE) != null;
        }
      };
}
