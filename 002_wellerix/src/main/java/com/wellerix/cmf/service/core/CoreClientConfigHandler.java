/*
 * Supplies client config metadata for the core settings service. A single ClientConfigMetadata is
 * built once in the constructor. It names the hadoop-conf alternatives entry linked to
 * /etc/hadoop/conf and takes its root directory and priority from CoreSettingsParams. Client
 * config creation is always reported as available. The service handler and gateway role handler
 * passed in are handed back to the abstract base through the overrides.
 */
package com.wellerix.cmf.service.core;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;

public class CoreClientConfigHandler extends AbstractClientConfigHandler {

  public static final String ALT_NAME = "hadoop-conf";
  public static final String ALT_LINK = "/etc/hadoop/conf";

  private final ClientConfigMetadata ccm;

  private final ServiceHandler sh;

  private final RoleHandler gateway;

  public CoreClientConfigHandler(ServiceHandler sh,
      ServiceDataProvider sdp,
      RoleHandler gateway) {
    super(sdp);
    this.sh = sh;
    this.gateway = gateway;
    // An anonymous subclass with an instance initializer sets the inherited fields. The source and
    // alternatives names are the same value. The one object is returned for every service and
    // role.
    ccm = new ClientConfigMetadata() {
      {
        srcName = ALT_NAME;
        altName = ALT_NAME;
        altLink = ALT_LINK;
        rootDir = CoreSettingsParams.CORE_CLIENT_CONFIG_ROOT;
        priority = CoreSettingsParams.CORE_CLIENT_CONFIG_PRIORITY;
      }
    };
  }

  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em, DbService service) {
    return true;
  }

  @Override
  public ClientConfigMetadata getClientConfigMetadata(DbService service, DbRole role) {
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
