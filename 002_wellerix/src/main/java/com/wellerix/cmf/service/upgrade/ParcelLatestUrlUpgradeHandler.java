/*
 * Replaces the fixed latest CDH 5 parcel URL with its {latest_supported} form inside the manager's
 * REMOTE_PARCEL_REPO_URLS setting. The setting is found by name among the raw configs and written
 * back only when it contains the old URL.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

/**
 * Upgrade handler that updates the latest parcel url to also contain the version
 */
@RegisteredVersion("5.4")
public class ParcelLatestUrlUpgradeHandler
  extends AbstractApiAutoUpgradeHandler {

  @VisibleForTesting
  static final String REV_MSG = "Update Latest CDH Repository URL";

  static final String TEMPLATE_NAME = "REMOTE_PARCEL_REPO_URLS";

  static final String OLD_URL = CDHResources.BASE_ARCHIVE_URL + "/cdh5/parcels/latest";

  static final String NEW_URL = CDHResources.BASE_ARCHIVE_URL + "/cdh5/parcels/{latest_supported}";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClouderaManagerResourceV6Impl cmr =
      apiRoot.getClouderaManagerResource();
    ApiConfigList configs = cmr.getConfigRaw();
    for (ApiConfig c : configs.getConfigs()) {
      if (!c.getName().equals(TEMPLATE_NAME)) {
        continue;
      }
      String value = c.getValue();
      // Every occurrence is replaced; a value holding only the new form does not contain OLD_URL,
      // so it is not rewritten and a rerun does nothing.
      if (value.contains(OLD_URL)) {
        c.setValue(value.replaceAll(OLD_URL, NEW_URL));
        ApiConfigList updated = new ApiConfigList();
        updated.add(c);
        cmr.updateConfig(updated);
      }
      // The loop ends after the first config with this name, whether or not it was changed.
      break;
    }
  }
}
