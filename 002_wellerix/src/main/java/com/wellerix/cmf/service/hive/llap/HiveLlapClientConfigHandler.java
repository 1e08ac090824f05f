/*
 * Supplies the client-configuration behaviour for the Hive LLAP service. Creating a client config
 * is always offered. Every service and role gets the same metadata, which deploys the files as
 * "hive-conf" linked at /etc/hive/conf, using Hive's root directory and priority. The service
 * handler given to the constructor answers both the service-handler and gateway-role-handler
 * lookups.
 */
package com.wellerix.cmf.service.hive.llap;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;

public class HiveLlapClientConfigHandler extends AbstractClientConfigHandler {
  /**
   * One shared instance is returned for every service and role; the instance initializer of the
   * anonymous subclass sets the inherited fields.
   */
  private static final ClientConfigMetadata CCM = new ClientConfigMetadata() {
    {
      srcName = "hive-conf";
      altName = "hive-conf";
      altLink = "/etc/hive/conf";
      rootDir = HiveParams.HIVE_CLIENT_CONFIG_ROOT;
      priority = HiveParams.HIVE_CLIENT_CONFIG_PRIORITY;
    }
  };
  private HiveLlapServiceHandler sh;


  public HiveLlapClientConfigHandler(HiveLlapServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isCreateClientConfigAvailable(
      CmfEntityManager cem, DbService service) {
    // Returns true whatever the entity manager or service, including null.
    return true;
  }

  @Override
  public ClientConfigMetadata getClientConfigMetadata(
      DbService dbService, DbRole dbRole) {
    return CCM;
  }

  @Override
  protected ServiceHandler getServiceHandler() {
    return sh;
  }

  @Override
  protected RoleHandler getGatewayRoleHandler() {
    // Asked of sh on each call, so sh must be non-null by the time the base class uses it.
    return sh.getGatewayRoleHandler();
  }
}
