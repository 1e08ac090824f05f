/*
 * Finds, for an Impala daemon, the YARN NodeManager that runs on the same host and belongs to the
 * YARN service Impala is configured to use. It asks that NodeManager's role handler for its status
 * links and emits the "status" link as local_nodemanager_url. The result is an empty list when no
 * matching NodeManager exists or it has no status link.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.yarn.NodeManagerRoleHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Evaluator used on an Impalad role config group, to generate the local nodemanager web url
 */
public class ImpaladNodeManagerUrlEvaluator extends AbstractConfigEvaluator {

  public ImpaladNodeManagerUrlEvaluator() {
    super(EnumSet.of(ImpalaServiceHandler.RoleNames.IMPALAD), null);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole impalad, RoleHandler rh, Map<String, Object> configs,
      String propertyName) throws ConfigGenException {
    // impalad --> host --> nodemanager
    DbService yarnDependency = ImpalaParams.YARN_FOR_RM.extract(configs);
    // A YARN dependency must be configured; without one this throws NullPointerException instead
    // of returning an empty result.
    Preconditions.checkNotNull(yarnDependency);
    Set<DbRole> nodeManagersOnHost = impalad.getHost().getRolesOfType("YARN",
        YarnServiceHandler.RoleNames.NODEMANAGER.name());
    for (DbRole nodeManager : nodeManagersOnHost) {
      // NodeManagers on this host that belong to other YARN services are skipped; the first one
      // that matches the dependency decides the result.
      if (nodeManager.getService().equals(yarnDependency)) {
        return calculateNodeManagerWebUrl(sdp, yarnDependency, nodeManager);
      }
    }
    return Collections.emptyList();
  }

  private List<EvaluatedConfig> calculateNodeManagerWebUrl(ServiceDataProvider sdp,
      DbService yarnDependency, DbRole nodeManager)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // This will get the impalad's nodemanager url status link value from the corresponding nodemanager
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(nodeManager);
    // The handler must be a NodeManagerRoleHandler for the cast that follows; any other handler
    // type throws IllegalStateException.
    Preconditions.checkState(rh instanceof NodeManagerRoleHandler);
    NodeManagerRoleHandler nmRh = (NodeManagerRoleHandler) rh;
    String url = nmRh.getStatusLinks(nodeManager).get("status");
    if (url == null) {
      return Collections.emptyList();
    }
    // chomp strips a single trailing slash, if present, so a URL ending in "/" is emitted without
    // it.
    url = StringUtils.chomp(url, "/");
    return ImmutableList.<EvaluatedConfig> of(new EvaluatedConfig("local_nodemanager_url", url));
  }
}
