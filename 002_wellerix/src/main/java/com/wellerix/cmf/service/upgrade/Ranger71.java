/*
 * Ranger upgrade handler registered for 7.1.1. It adds the post-upgrade, post-start command
 * SetupPluginServices only when the upgrade session records that KMS is present.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.collect.ImmutableList;

import java.util.List;

@RegisteredVersion("7.1.1")
class Ranger71 extends AbstractUpgradeHandler {

  private final ServiceDataProvider sdp;

  Ranger71(ServiceDataProvider sdp) {
    super("RANGER");
    this.sdp = sdp;
  }

  @Override
  public List<String> getPostUpgradePostStartCommandNames(CmfEntityManager em,
      DbService service) {
    UpgradeStateManager usm =
        sdp.getUpgradeHandlerRegistry().getUpgradeStateManager();
    // Boolean.valueOf is true only for "true" in any case. A missing key or any other text gives
    // false, so no command is returned.
    if (Boolean.valueOf(usm.getSession()
        .getValue("KT_KMS_PRESENT"))) {
      // If KMS is present, set up the plugin services again
      return ImmutableList.of("SetupPluginServices");
    } else {
      return ImmutableList.of();
    }
  }
}
