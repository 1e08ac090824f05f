/*
 * Upgrade handler for the QUEUEMANAGER service, registered for version 7.1.1. During config
 * conversion it finds the QUEUEMANAGER_WEBAPP role handler for the service and resolves two string
 * parameters from its config spec: the client login name and the password. It then deletes any
 * stored values for both through the operations manager, which is taken from the service data
 * provider once, at construction.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage upgrades to the QueueManager.
 */
@RegisteredVersion("7.1.1")
public class QueueManager71 extends AbstractUpgradeHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(QueueManager71.class);

  private final ServiceDataProvider sdp;
  private final OperationsManager om;

  /**
   * Package-visible so tests can use the same IDs. Both IDs are resolved against the webapp role's
   * config spec, not the service's.
   */
  @VisibleForTesting
  final static ParamSpecId<StringParamSpec> QUEUEMANAGER_CM_API_CLIENT_LOGIN_NAME =
      ParamSpecId.of("queuemanager_cm_api_client_login_name");

  @VisibleForTesting
  final static ParamSpecId<StringParamSpec> QUEUEMANAGER_CM_API_CLIENT_LOGIN_PASSWORD =
      ParamSpecId.of("queuemanager_cm_api_client_login_password");

  public QueueManager71(ServiceDataProvider sdp) {
    super("QUEUEMANAGER");
    this.sdp = sdp;
    // Fetched once here, so the provider must already supply an operations manager when the
    // handler is built.
    this.om = sdp.getOperationsManager();
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    RoleHandler rh = shr.getRoleHandler(service, "QUEUEMANAGER_WEBAPP");
    ConfigSpec configSpec = rh.getConfigSpec();
    StringParamSpec qmClientCmLogin =
        configSpec.getParam(QUEUEMANAGER_CM_API_CLIENT_LOGIN_NAME);
    StringParamSpec qmClientCmpwd =
        configSpec.getParam(QUEUEMANAGER_CM_API_CLIENT_LOGIN_PASSWORD);

    // Remove the CM API client login properties.
    om.deleteConfigIfFound(em, qmClientCmLogin, service, null, null, null, null);
    // The deletes pass null for every scope argument after the service. Deleting "if found" means
    // a service with neither value stored is left unchanged.
    om.deleteConfigIfFound(em, qmClientCmpwd, service, null, null, null, null);
  }
}
