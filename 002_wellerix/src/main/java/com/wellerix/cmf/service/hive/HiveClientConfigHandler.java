/*
 * Supplies client configuration for Hive. Creation is always allowed, and every service and role
 * gets the same static metadata. The service handler and the gateway role handler both come from
 * the HiveServiceHandler passed to the constructor.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;

public class HiveClientConfigHandler extends AbstractClientConfigHandler {

  /**
   * A single instance for all callers, filled in by an instance initializer of an anonymous
   * subclass: hive-conf as both names, /etc/hive/conf as the link, and root directory and priority
   * from HiveParams.
   */
  private static final ClientConfigMetadata CCM = new ClientConfigMetadata() {
    {
      this.srcName = "hive-conf";
      this.altName = "hive-conf";
      this.altLink = "/etc/hive/conf";
      this.rootDir = HiveParams.HIVE_CLIENT_CONFIG_ROOT;
      this.priority = HiveParams.HIVE_CLIENT_CONFIG_PRIORITY;
    }
  };

  private HiveServiceHandler sh;

  public HiveClientConfigHandler(HiveServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em, DbService service) {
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
    // Delegates on each call, so the result is whatever the Hive service handler returns at that
    // moment.
    return sh.getGatewayRoleHandler();
  }
}
