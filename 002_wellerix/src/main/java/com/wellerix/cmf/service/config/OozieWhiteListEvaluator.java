/*
 * Produces the value of one Oozie whitelist property, selected by the WhiteListType fixed at
 * construction. For DFS_CONNECTOR it comma-joins every filesystem the service's DFS connector
 * dependency reports. For MAPREDUCE and YARN it builds a comma-separated host:port list for the
 * role across the cluster. When that dependency runs in HA mode, it appends the logical HA name so
 * both physical and logical addresses are accepted. The property is bound to the
 * SERVICE_VERSIONS_SINCE_CDH4 range passed to the superclass.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;
import java.util.Map;

/**
 * Evaluator for Oozie's whitelist fields
 *
 */
public class OozieWhiteListEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {

  /**
   * Same shape as the default evaluator's enum. DFS_CONNECTOR carries null port spec and role type
   * because its branch reads neither.
   */
  public enum WhiteListType {
    DFS_CONNECTOR(null, null),
    MAPREDUCE(MapReduceParams.JOB_TRACKER_PORT, MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
    YARN(YarnParams.RM_PORT, YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());

    private final PortNumberParamSpec ps;
    private final String roleType;


    WhiteListType(PortNumberParamSpec ps, String roleType) {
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
  private WhiteListType whitelistType;

  /**
   * Constructor
   * @param whitelistType this type of whitelist
   * @param propertyName the property used in the oozie config.
   */
  public OozieWhiteListEvaluator(WhiteListType whitelistType, String propertyName) {
    super(null,
        ImmutableRangeMap.of(
            Constants.SERVICE_VERSIONS_SINCE_CDH4,
            propertyName));
    this.whitelistType = whitelistType;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
                                              DbService service, DbRole role,
                                              RoleHandler rh, Map<String,
          Object> configs,
                                              String propertyName)
      throws ConfigGenException {
    String value;
    if (this.whitelistType == WhiteListType.DFS_CONNECTOR) {
      // Looks up the connector by connector type among the service's dependencies, which is a
      // different route from the DependencyUtils lookup in the default evaluator.
      DfsConnector dfsConnector =
          ConfigEvaluatorHelpers.getDependencyConnector(sdp.getServiceHandlerRegistry(),
              service, DfsConnector.TYPE);

      // With no DFS dependency there is nothing to whitelist, so generation fails with an
      // exception instead of emitting an empty list.
      if (dfsConnector == null) {
        throw new ConfigGenException("Unable to find service dependency with " +
            "connector type DfsConnector");
      }
      // For example, available filesystems a and b yield "a,b"; the values come out in the order
      // getAllAvailableFs returns them.
      value = Joiner.on(',').join(dfsConnector.getAllAvailableFs());
    } else {
      value = ConfigEvaluatorHelpers.getHostPortForRoleInCluster(
          CmfEntityManager.currentCmfEntityManager(),
          whitelistType.getRoleType(),
          whitelistType.getPs(),
          service.getCluster(), sdp, ",", false);
      if (whitelistType == WhiteListType.MAPREDUCE) {
        DbService mr = ConfigEvaluatorHelpers.getDependencyService(sdp.getConfigHelper(),
            service, "MAPREDUCE");
        // The cast assumes the registry returns a MapReduceServiceHandler for the MAPREDUCE
        // dependency; any other handler type throws ClassCastException.
        MapReduceServiceHandler mrSH = (MapReduceServiceHandler) sdp.getServiceHandlerRegistry().get(mr);
        if (mrSH.isJobTrackerHA(mr)) {
          // Appends rather than replaces. For example, host list "h1:p,h2:p" with logical name jt
          // becomes "h1:p,h2:p,jt".
          value = value + "," + mrSH.getLogicalJTName(mr);
        }
      } else if (whitelistType == WhiteListType.YARN) {
        DbService yarn = ConfigEvaluatorHelpers.getDependencyService(sdp.getConfigHelper(),
            service, "YARN");
        YarnServiceHandler yarnSH = (YarnServiceHandler) sdp.getServiceHandlerRegistry().get(yarn);
        if (yarnSH.isResourceManagerHA(yarn)) {
          // Appends the YARN RM HA id the same way, so both the individual resource managers and
          // the HA id are whitelisted.
          value = value + "," + yarnSH.getRmHaId(yarn);
        }
      }
    }

    // Returns a one-element immutable list holding only this evaluator's property.
    return ImmutableList.of(new EvaluatedConfig(propertyName, value));
  }

}
