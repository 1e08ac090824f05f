/*
 * Upgrade handler registered for 5.14 that gives the authorization backend order a default based
 * on the authentication backend order. It reads the raw configs through the v6 API root, looks for
 * AUTH_BACKEND_ORDER, and writes a single AUTHORIZATION_BACKEND_ORDER value: DB_ONLY if
 * authentication is DB_ONLY, and EXTERNAL_AND_DB for any other value.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

/**
 * This sets external authorization configs to a default determined by the Authentication
 * config.
 */
@RegisteredVersion("5.14")
public class ExternalAuthorizationConfig514 extends AbstractApiAutoUpgradeHandler {

  /**
   * Returned as the revision message for the config change made by this upgrade.
   */
  @VisibleForTesting
  static final String REV_MSG =
      "Set Authorization Backend Configs on Upgrade.";
  static final String AUTHN_TEMPLATE_NAME = "AUTH_BACKEND_ORDER";
  static final String AUTHZ_TEMPLATE_NAME = "AUTHORIZATION_BACKEND_ORDER";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClouderaManagerResourceV6Impl cmr = apiRoot.getClouderaManagerResource();
    // Let's find existing configs.
    ApiConfigList configs = cmr.getConfigRaw();
    // If no config has the authentication name, nothing is written.
    for (ApiConfig c : configs.getConfigs()) {
      // The name match ignores case, and the loop stops at the first match.
      if (c.getName().equalsIgnoreCase(AUTHN_TEMPLATE_NAME)) {
        String value = c.getValue();
        ApiConfig authz = new ApiConfig();
        authz.setName(AUTHZ_TEMPLATE_NAME);
        // Compared ignoring case, so "db_only" also maps to DB_ONLY, and every other
        // authentication value maps to EXTERNAL_AND_DB.
        if (value.equalsIgnoreCase("DB_ONLY")) {
          authz.setValue("DB_ONLY");
        } else {
          authz.setValue("EXTERNAL_AND_DB");
        }
        // Only the new authorization config is sent in the update list.
        ApiConfigList updated = new ApiConfigList();
        updated.add(authz);
        cmr.updateConfigRaw(updated);
        // Once found we can return, no need to scan the entire list.
        break;
      }
    }
  }

}
