package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

import java.util.List;

/*
 * Upgrade handler that adds the URL for the latest CDH 7.x parcel repo. This is added
 * regardless of whether we detect that the user has cm7 installed.
 */
@RegisteredVersion("7.0")
public class ParcelLatestUrlAddHandler7
  extends ParcelLatestUrlAddHandlerBase {

  public ParcelLatestUrlAddHandler7() {
    super(7);
  }

  private static final String ADD_URL = CDHResources.BASE_ARCHIVE_URL +  "/cdh7/" + "{latest_supported}" + "/parcels/";
  private static final String ADD_P7_URL = CDHResources.BASE_ARCHIVE_URL + "/p/cdh7/" + "{latest_supported}" + "/parcels/";

  @Override
  protected void updateRemoteUrls(List<String> urls) {
    // Both inserts go to index 0, so ADD_P7_URL ends up first and ADD_URL second, before existing
    // URLs.
    if (!urls.contains(ADD_URL)) {
      urls.add(0, ADD_URL);
    }
    if (!urls.contains(ADD_P7_URL)) {
      urls.add(0, ADD_P7_URL);
    }
  }
}
