package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;

/**
 * Upgrade from YARN 4 to YARN 5.
 */
@RegisteredVersion("5.0.0")
public class Yarn4_5 extends AbstractUpgradeHandler {
  private final ServiceDataProvider sdp;

  public Yarn4_5(ServiceDataProvider sdp) {
    super("YARN");
    this.sdp = sdp;
  }

  /**
   * As for MapReduce, gateway role config groups whose client config priority is still at its
   * default keep the old release's priority.
   */
  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    UpgradeUtils.setGroupConfigsToOldValueIfDefault(sdp.getOperationsManager(),
        em, service,
        MR2Params.MAPREDUCE_CLIENT_CONFIG_PRIORITY,
        YarnServiceHandler.RoleNames.GATEWAY.name(), 4L);
  }
}
