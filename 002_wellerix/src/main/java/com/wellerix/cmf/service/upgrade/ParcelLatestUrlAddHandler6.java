package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

import java.util.List;

/*
 * Upgrade handler that adds the URL for the latest CDH 6.x parcel repo. This is added
 * regardless of whether we detect that the user has cm6 installed.
 */
@RegisteredVersion("6.0")
public class ParcelLatestUrlAddHandler6
  extends ParcelLatestUrlAddHandlerBase {

  public ParcelLatestUrlAddHandler6() {
    super(6);
  }

  /**
   * Each URL is added only if absent, so reruns do not duplicate entries.
   */
  private static final String ADD_URL = CDHResources.BASE_ARCHIVE_URL +  "/cdh6/" + "{latest_supported}" + "/parcels/";
  private static final String ADD_P6_URL = CDHResources.BASE_ARCHIVE_URL + "/p/cdh6/" + "{latest_supported}" + "/parcels/";
  private static final String ADD_P5_URL = CDHResources.BASE_ARCHIVE_URL + "/p/cdh5/parcels/latest";

  @Override
  protected void updateRemoteUrls(List<String> urls) {
    // Each insert goes to the front, so the final order starts with ADD_P6_URL, then ADD_P5_URL,
    // then ADD_URL, ahead of existing entries.
    if (!urls.contains(ADD_URL)) {
      urls.add(0, ADD_URL);
    }
    if (!urls.contains(ADD_P5_URL)) {
      urls.add(0, ADD_P5_URL);
    }
    if (!urls.contains(ADD_P6_URL)) {
      urls.add(0, ADD_P6_URL);
    }
  }
}
