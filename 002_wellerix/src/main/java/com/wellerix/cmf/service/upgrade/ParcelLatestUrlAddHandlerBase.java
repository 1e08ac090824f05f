/*
 * Adds repository URLs for a CDH major version to the REMOTE_PARCEL_REPO_URLS manager setting.
 * upgrade reads the raw configs and splits the matching comma-separated value into a list. It lets
 * the subclass's updateRemoteUrls edit that list in place and writes the joined result back. When
 * the setting is not present among the raw configs, nothing is changed.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

/*
 * Upgrade handler that adds the URL for the latest CDH parcel repo. This is added
 * regardless of whether we detect that the user has cdh installed.
 */
public abstract class ParcelLatestUrlAddHandlerBase
  extends AbstractApiAutoUpgradeHandler {

  /**
   * Used only in the revision message; for example, 6 gives "Add Latest CDH 6 Repository URL".
   */
  private int majorVersion;

  ParcelLatestUrlAddHandlerBase(int version) {
    majorVersion = version;
  }

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return String.format("Add Latest CDH %s Repository URL", majorVersion);
  }

  protected static final String TEMPLATE_NAME = "REMOTE_PARCEL_REPO_URLS";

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
      // Example: " u1 , ,u2" becomes [u1, u2]; the value is written back in this trimmed form even
      // when the subclass adds nothing.
      Splitter split = Splitter.on(",").trimResults().omitEmptyStrings();
      List<String> urls = Lists.newArrayList(split.split(value));
      updateRemoteUrls(urls);
      String newValue = String.join(",", urls);
      c.setValue(newValue);
      ApiConfigList updated = new ApiConfigList();
      updated.add(c);
      // Only the single edited config is sent, and the break stops the scan after the first match.
      cmr.updateConfig(updated);
      break;
    }
  }

  /**
   * Subclasses mutate the list in place; the join keeps list order, so URLs inserted at index 0
   * end up first.
   */
  protected abstract void updateRemoteUrls(List<String> urls);
}
