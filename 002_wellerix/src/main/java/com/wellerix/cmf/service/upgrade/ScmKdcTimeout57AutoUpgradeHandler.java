/*
 * During the 5.7 upgrade, reads the raw manager-level settings and sets KRB_KDC_TIMEOUT to 0 only
 * when krb5.conf management is switched on.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

@RegisteredVersion("5.7")
public class ScmKdcTimeout57AutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {
  @VisibleForTesting
  static final String REV_MSG = "Set kdc_timeout to use default, pre-5.7 behavior";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClouderaManagerResourceV6Impl cmResource = apiRoot.getClouderaManagerResource();

    ApiConfigList existingConfigs = cmResource.getConfigRaw();
    for (ApiConfig c : existingConfigs.getConfigs()) {
      // Skips every setting except KRB_MANAGE_KRB5_CONF.
      if (!c.getName().equals("KRB_MANAGE_KRB5_CONF")) {
        continue;
      }

      // If krb5.conf is managed, force the KRB_KDC_TIMEOUT parameter to 0 to
      // keep the pre-5.7 behavior.
      if (Boolean.parseBoolean(c.getValue())) {
        // Reached only when parseBoolean sees the text true in any letter case. A null or any
        // other value skips the update.
        ApiConfigList updatedConfig = new ApiConfigList();
        // The update list holds only this one entry, so no other setting is rewritten.
        updatedConfig.add(new ApiConfig("KRB_KDC_TIMEOUT", "0"));
        cmResource.updateConfigRaw(updatedConfig);
      }
      // Stops at the first KRB_MANAGE_KRB5_CONF entry, whether or not the timeout was set.
      break;
    }
  }
}
