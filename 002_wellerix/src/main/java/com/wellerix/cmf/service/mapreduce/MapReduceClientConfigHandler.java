/*
 * Supplies client configuration metadata for a MapReduce service and decides whether its client
 * configuration can be created. Creation requires at least one JobTracker and an HDFS service
 * found through the dependency chain. After those checks, the answer comes from that HDFS
 * service's own client config handler. The metadata is a single object built in the constructor
 * and returned for every service and role.
 */
package com.wellerix.cmf.service.mapreduce;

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

public class MapReduceClientConfigHandler extends AbstractClientConfigHandler {

  private final MapReduceServiceHandler sh;

  public MapReduceClientConfigHandler(MapReduceServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
    // An anonymous ClientConfigMetadata subclass fills its fields in an instance initializer;
    // hadoop-conf is used as both the source name and the alternative name.
    this.ccm = new ClientConfigMetadata() { {
      srcName = "hadoop-conf";
      altName = "hadoop-conf";
      altLink = "/etc/hadoop/conf";
      rootDir = MapReduceParams.MAPREDUCE_CLIENT_CONFIG_ROOT;
      priority = MapReduceParams.MAPREDUCE_CLIENT_CONFIG_PRIORITY;
    } };
  }

  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em, DbService service) {
    if (sh.getJobTrackers(service).isEmpty()) {
      return false;
    }

    // First find the HDFS associated with the MR service. Then ask the
    // ClientConfigHandler of that HDFS service.
    DfsConnector dfsConnector = DependencyUtils.createDependencyConnectorFromChain(service,
        sdp.getServiceHandlerRegistry(), em, DfsConnector.TYPE);
    // Without an HDFS dependency there is no client config, and no handler is asked.
    if (dfsConnector == null) {
      return false;
    }
    ClientConfigHandler handler = dfsConnector.getServiceHandler()
        .getClientConfigHandler();
    return handler.isCreateClientConfigAvailable(em, dfsConnector.getService());
  }

  @Override
  public ClientConfigMetadata getClientConfigMetadata(DbService service,
      DbRole role) {
    // The arguments are ignored; every caller gets the same instance.
    return ccm;
  }

  private final ClientConfigMetadata ccm;

  @Override
  protected ServiceHandler getServiceHandler() {
    return sh;
  }

  @Override
  protected RoleHandler getGatewayRoleHandler() {
    return sh.getGatewayRoleHandler();
  }


}
