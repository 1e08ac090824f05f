/*
 * Supplies HBase's client-config metadata and decides whether a client config can be created.
 * Creation needs at least one Master and a DFS service, found through the dependency chain, whose
 * own client-config handler also allows creation; the service and gateway role handlers both come
 * from the HBase service handler.
 */
package com.wellerix.cmf.service.hbase;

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
 * Client configuration for HBase, deployed as hbase-conf and linked at /etc/hbase/conf.
 */
public class HbaseClientConfigHandler extends AbstractClientConfigHandler {

  /**
   * One instance, built once by an anonymous subclass's instance initializer, is returned for
   * every service and role.
   */
  private static final ClientConfigMetadata CCM = new ClientConfigMetadata() {{
    srcName = "hbase-conf";
    altName = "hbase-conf";
    altLink = "/etc/hbase/conf";
    rootDir = HbaseParams.HBASE_CLIENT_CONFIG_ROOT;
    priority = HbaseParams.HBASE_CLIENT_CONFIG_PRIORITY;
  }};

  private final HbaseServiceHandler sh;

  public HbaseClientConfigHandler(HbaseServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  /**
   * Client config needs a Master and a DFS service reached through the dependency chain whose
   * own client config can be made: the HBase client config carries the DFS one.
   */
  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em, DbService service) {
    if (sh.getMasters(service).isEmpty()) {
      return false;
    }
    // Null when no DFS service is reachable through the dependencies, which makes creation
    // unavailable.
    DfsConnector dfsConnector = DependencyUtils.createDependencyConnectorFromChain(service,
        sdp.getServiceHandlerRegistry(), em, DfsConnector.TYPE);
    if (dfsConnector == null) {
      return false;
    }
    // The answer is delegated to the DFS service's own handler, checked against that DFS service
    // rather than the HBase one.
    ClientConfigHandler handler = dfsConnector.getServiceHandler().getClientConfigHandler();
    return handler.isCreateClientConfigAvailable(em, dfsConnector.getService());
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
    // The gateway role type therefore always follows the HBase service handler passed to the
    // constructor.
    return sh.getGatewayRoleHandler();
  }
}
