/*
 * After the version change, writes a string from getRandomBase64String as the Kafka service's
 * delegation token master key. The password param spec is looked up from the handler of the
 * service's current version, and the value is set at service scope with no role or group.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

/**
 * Sets a random delegation token master key on the service.
 */
@RegisteredVersion("6.2.0")
class Kafka62 extends AbstractUpgradeHandler {
  private final ServiceDataProvider sdp;

  Kafka62(ServiceDataProvider sdp) {
    super("KAFKA");
    this.sdp = sdp;
  }

  /**
   * Each call generates its own key, so every service this runs on gets a separate value.
   */
  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    ServiceHandler kafkaServiceHandler = sdp.getServiceHandlerRegistry()
      .get(service);
    PasswordParamSpec paramSpec = kafkaServiceHandler
      .getConfigSpec()
      .getParam(FirstPartyCsdServiceTypes.RoleTypes.KAFKA_DELEGATION_TOKEN_MASTER_KEY);
    String key = getRandomBase64String();
    sdp.getOperationsManager()
      .setConfig(em, paramSpec, key, service, null, null, null, null);
  }
}
