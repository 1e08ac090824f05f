/*
 * After the version change, rewrites the Streams Replication Manager service config from
 * semicolon-separated to pipe-separated form, then runs the parent post-version step.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

@RegisteredVersion("7.1.1")
public class SRM711 extends AbstractUpgradeHandler {

  @VisibleForTesting
  static final String STREAMS_REPLICATION_MANAGER_CONFIG = "streams.replication.manager.config";

  /**
   * Supplies the service handler registry for the parameter spec and the operations manager for
   * the write.
   */
  private final ServiceDataProvider sdp;

  SRM711(ServiceDataProvider sdp) {
    super("STREAMS_REPLICATION_MANAGER");
    this.sdp = sdp;
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    // The spec is looked up before the null checks, so the registry must know the service even
    // when no config value is stored.
    StringListParamSpec paramSpec =
      sdp.getServiceHandlerRegistry().get(service)
        .getConfigSpec().getParam(ParamSpecId.of(STREAMS_REPLICATION_MANAGER_CONFIG));
    DbConfig serviceConfig = service.getServiceConfig(STREAMS_REPLICATION_MANAGER_CONFIG);
    if (serviceConfig != null) {
      String oldConfig = serviceConfig.getValue();
      if (oldConfig != null) {
        // Replaces every semicolon, so a;b;c becomes a|b|c. A value with no semicolons is written
        // back unchanged.
        String pipeSeparatedConfig = oldConfig.replace(";", "|");
        sdp.getOperationsManager().setConfigUnsafe(em, paramSpec,
          pipeSeparatedConfig, service, null, null, null, null);
      }
    }
    // The parent step runs whether or not a value was converted.
    super.convertPostVersionChange(em, service);
  }
}
