/*
 * Decides whether MapReduce 2 client configuration can be created for a YARN service and supplies
 * fixed metadata, the service handler and the gateway role handler. Creation needs at least one
 * ResourceManager, a resolved DFS dependency, and agreement from that dependency's own client
 * config handler.
 */
package com.wellerix.cmf.service.yarn;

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

/**
 * Client configuration handler for MapReduce 2 on YARN.
 */
public class MR2ClientConfigHandler extends AbstractClientConfigHandler {

  /**
   * This metadata is shared for every service and role; its initializer sets the yarn-conf source
   * directory, the hadoop-conf alternative name linked at /etc/hadoop/conf, and the root dir and
   * priority from MR2Params.
   */
  private static final ClientConfigMetadata CCM = new ClientConfigMetadata() {
    {
      srcName = "yarn-conf";
      altName = "hadoop-conf";
      altLink = "/etc/hadoop/conf";
      rootDir = MR2Params.MAPREDUCE_CLIENT_CONFIG_ROOT;
      priority = MR2Params.MAPREDUCE_CLIENT_CONFIG_PRIORITY;
    }
  };

  private YarnServiceHandler sh;

  public MR2ClientConfigHandler(YarnServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em,
      DbService service) {
    if (sh.getResourceManagers(service).isEmpty()) {
      return false;
    }

    DfsConnector dfsConnector = DependencyUtils.getDfsConnectorForService(
        service, sdp.getServiceHandlerRegistry(), em);
    if (dfsConnector == null) {
      return false;
    }

    // The final answer comes from the DFS service's own handler, so client config is offered only
    // when it could also be created for that dependency.
    ClientConfigHandler handler = dfsConnector.getServiceHandler()
        .getClientConfigHandler();
    return handler.isCreateClientConfigAvailable(em, dfsConnector.getService());
  }

  @Override
  public ClientConfigMetadata getClientConfigMetadata(DbService service,
      DbRole role) {
    return CCM;
  }

  @Override
  protected ServiceHandler getServiceHandler() {
    return sh;
  }

  @Override
  protected RoleHandler getGatewayRoleHandler() {
    return sh.getMR2GatewayRoleHandler();
  }
}
