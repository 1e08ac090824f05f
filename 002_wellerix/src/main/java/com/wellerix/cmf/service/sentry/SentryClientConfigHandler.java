/*
 * Provides client configuration for a Sentry service. The configuration metadata is fixed: source
 * and alternative name sentry-conf, linked at /etc/sentry/conf. Creation is offered only when a
 * Sentry server exists and a DFS service found through the dependency chain can itself create
 * client configuration.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.DfsConnector;

public class SentryClientConfigHandler extends AbstractClientConfigHandler {

  /**
   * The metadata is built once, using an anonymous subclass whose instance initializer sets the
   * fields. Every service and role receives this same instance.
   */
  private static final ClientConfigMetadata CCM = new ClientConfigMetadata() {{
    srcName = "sentry-conf";
    altName = "sentry-conf";
    altLink = "/etc/sentry/conf";
    rootDir = SentryParams.SENTRY_CLIENT_CONFIG_ROOT;
    priority = SentryParams.SENTRY_CLIENT_CONFIG_PRIORITY;
  }};

  private SentryServiceHandler sh;

  public SentryClientConfigHandler(SentryServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em, DbService service) {
    // Return false if sentry server not set up.
    if (sh.getSentryServer(service) == null) {
      return false;
    }
    // Follows the service's dependency chain until it finds a connector of the DFS type. A null
    // result means no such dependency exists.
    DfsConnector dfsConnector = DependencyUtils.createDependencyConnectorFromChain(service,
        sdp.getServiceHandlerRegistry(), em,
        DfsConnector.TYPE);
    // Return false if there is no dependent DFS service
    if (dfsConnector == null) {
      return false;
    }
    // Return false if dependent DFS service cannot provide client configuration.
    ClientConfigHandler handler = dfsConnector.getServiceHandler().getClientConfigHandler();
    if (!handler.isCreateClientConfigAvailable(em, dfsConnector.getService())) {
      return false;
    }
    return true;
  }

  @Override
  public ClientConfigMetadata getClientConfigMetadata(DbService service, DbRole role) {
    return CCM;
  }

  @Override
  protected ServiceHandler getServiceHandler() {
    return sh;
  }

  @Override
  protected RoleHandler getGatewayRoleHandler() {
    return sh.getGatewayRoleHandler();
  }

}
