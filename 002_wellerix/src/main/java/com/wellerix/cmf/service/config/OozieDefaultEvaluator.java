/*
 * Computes one Oozie config value that points at a default filesystem, a MapReduce job tracker or
 * a YARN resource manager, chosen by the DefaultType fixed at construction. For DFS_CONNECTOR it
 * asks the service's DFS connector dependency for its default filesystem. For the other two types
 * it builds a comma-separated host:port list for the role across the cluster, then swaps in the
 * dependency's logical HA name when that dependency runs in HA mode. The property is bound only to
 * the SERVICE_VERSIONS_SINCE_CDH5_5_0 range passed to the superclass.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;
import java.util.Map;

/**
 * Evluator for Oozie's default properties
 *
 */
public class OozieDefaultEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {

  /**
   * Each constant pairs the port spec and role type name that the non-DFS branch needs;
   * DFS_CONNECTOR carries nulls because its branch never reads either getter.
   */
  public enum DefaultType {
    DFS_CONNECTOR(null, null),
    MAPREDUCE(MapReduceParams.JOB_TRACKER_PORT, MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
    YARN(YarnParams.RM_PORT, YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());

    private final PortNumberParamSpec ps;
    private final String roleType;


    DefaultType(PortNumberParamSpec ps, String roleType) {
      this.ps = ps;
      this.roleType = roleType;
    }

    PortNumberParamSpec getPs() {
      return ps;
    }

    String getRoleType() {
      return roleType;
    }
  }
  private DefaultType defaultType;

  /**
   * Constructor
   * @param defaultType this type of default
   * @param propertyName the property used in the oozie config.
   */
  public OozieDefaultEvaluator(DefaultType defaultType, String propertyName) {
    // Binds the single property name given by the caller to one version range, so a separate
    // evaluator instance is built for each Oozie property.
    super(null,
        ImmutableRangeMap.of(
            Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0,
            propertyName));
    this.defaultType = defaultType;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs,
      String propertyName)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    String value;
    if (this.defaultType == DefaultType.DFS_CONNECTOR) {
      DfsConnector dfsConnector =
          DependencyUtils.getDfsConnectorForService(service,
              sdp.getServiceHandlerRegistry(),
              CmfEntityManager.currentCmfEntityManager());
      // A missing DFS dependency aborts config generation instead of emitting an empty or null
      // value.
      if (dfsConnector == null) {
        throw new ConfigGenException("Unable to find service dependency with " +
            "connector type DfsConnector");
      }
      value = dfsConnector.getDefaultFS();
    } else {
      // Computed for both MAPREDUCE and YARN, and it remains the result unless the HA checks below
      // replace it.
      value = ConfigEvaluatorHelpers.getHostPortForRoleInCluster(
          CmfEntityManager.currentCmfEntityManager(),
          defaultType.getRoleType(),
          defaultType.getPs(),
          service.getCluster(), sdp, ",", false);
      if (defaultType == DefaultType.MAPREDUCE) {
        DbService mr = ConfigEvaluatorHelpers.getDependencyService(sdp.getConfigHelper(),
            service, "MAPREDUCE");
        // The cast assumes the registry returns a MapReduceServiceHandler for the MAPREDUCE
        // dependency; any other handler type throws ClassCastException.
        MapReduceServiceHandler mrSH = (MapReduceServiceHandler) sdp.getServiceHandlerRegistry().get(mr);
        // In HA mode the host:port list is thrown away and only the logical name is kept, unlike
        // the whitelist evaluator, which appends the name to the list.
        if (mrSH.isJobTrackerHA(mr)) {
          value = mrSH.getLogicalJTName(mr);
        }
      } else if (defaultType == DefaultType.YARN) {
        DbService yarn = ConfigEvaluatorHelpers.getDependencyService(sdp.getConfigHelper(),
            service, "YARN");
        YarnServiceHandler yarnSH = (YarnServiceHandler) sdp.getServiceHandlerRegistry().get(yarn);
        if (yarnSH.isResourceManagerHA(yarn)) {
          value = yarnSH.getRmHaId(yarn);
        }
      }
    }

    return ImmutableList.of(new EvaluatedConfig(propertyName, value));
  }

}
