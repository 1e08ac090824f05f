/*
 * Supplies the client configuration metadata for an HDFS service. The constructor builds a single
 * ClientConfigMetadata that names the config "hadoop-conf" and links it at /etc/hadoop/conf, with
 * root directory and priority taken from HdfsParams. The service handler and gateway role handler
 * passed in are handed back to the base class through the overridden getters.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;

public class HdfsClientConfigHandler extends AbstractClientConfigHandler {

  public static final String ALT_NAME = "hadoop-conf";
  public static final String ALT_LINK = "/etc/hadoop/conf";

  private final ClientConfigMetadata ccm;
  private final ServiceHandler sh;
  private final RoleHandler gateway;

  public HdfsClientConfigHandler(ServiceHandler sh, ServiceDataProvider sdp,
      RoleHandler gateway) {
    super(sdp);
    this.sh = sh;
    this.gateway = gateway;
    // The anonymous subclass fills the metadata fields in an instance initializer; this one object
    // is returned for every service and role, so changes here apply to all of them.
    ccm = new ClientConfigMetadata() {
      {
        srcName = ALT_NAME;
        altName = ALT_NAME;
        altLink = ALT_LINK;
        rootDir = HdfsParams.HDFS_CLIENT_CONFIG_ROOT;
        priority = HdfsParams.HDFS_CLIENT_CONFIG_PRIORITY;
      }
    };
  }

  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em,
      DbService service) {
    return true;
  }

  @Override
  public ClientConfigMetadata getClientConfigMetadata(DbService service,
      DbRole role) {
    return ccm;
  }

  @Override
  protected ServiceHandler getServiceHandler() {
    return sh;
  }

  @Override
  protected RoleHandler getGatewayRoleHandler() {
    return gateway;
  }
}
