/*
 * Supplies client-configuration metadata for Hive on Tez and links it to the owning service
 * handler. Every service and role gets the same static metadata, client config creation is offered
 * unconditionally, and the gateway role handler is looked up from the service handler on each
 * call.
 */
package com.wellerix.cmf.service.hive.ontez;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;

public class HiveOnTezClientConfigHandler extends AbstractClientConfigHandler {

  /**
   * Built once and shared by every caller; the instance initializer sets the inherited fields:
   * both names are hive-conf, the alternative link is /etc/hive/conf, and root directory and
   * priority come from the Hive parameter classes.
   */
  private static final ClientConfigMetadata CCM =
      new ClientConfigMetadata() {
        {
          srcName = "hive-conf";
          altName = "hive-conf";
          altLink = "/etc/hive/conf";
          rootDir = HiveParams.HIVE_CLIENT_CONFIG_ROOT;
          priority = HiveOnTezParams.HIVE_CLIENT_CONFIG_PRIORITY;
        }
      };
  private HiveOnTezServiceHandler sh;

  public HiveOnTezClientConfigHandler(HiveOnTezServiceHandler sh,
                                      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em, DbService service) {
    // Returns true for any service without looking at em or service.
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
