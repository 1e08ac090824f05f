/*
 * Collects the server GUID, the license state and, when a license is loaded, its identifying
 * fields, dates and features into an ordered string map. archive() writes that map as
 * license_metadata.json through JsonUtil.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores what the server knows of its license (not the license file itself) with the server's
 * GUID.
 */
public class LicenseMetadataArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(LicenseMetadataArchiver.class);

  private final ScmDbValueStore scmStore;

  public LicenseMetadataArchiver(File archiveDir, ServiceDataProvider sdp,
      ScmDbValueStore scmDbValueStore) {
    super(archiveDir, sdp);
    this.scmStore = scmDbValueStore;
  }

  @Override
  protected void archive() throws Exception {
    LOG.info("Adding license metadata to archive");
    // The linked map keeps the insertion order, so keys appear in the JSON in the order they are
    // put.
    Map<String, String> resultMap = Maps.newLinkedHashMap();
    // String.valueOf turns a null value into the text "null" rather than leaving the entry out.
    resultMap.put("guid", String.valueOf(scmStore.getCMGUID()));
    resultMap.put("state", String.valueOf(LicenseData.getState()));
    License license = LicenseData.getLicense();
    // Without a loaded license, the file holds only guid and state.
    if (license != null) {
      // The name goes in as returned, so unlike the other fields it may be a JSON null.
      resultMap.put("name", license.getName());
      resultMap.put("uuid", String.valueOf(license.getUUID()));
      resultMap.put("version", String.valueOf(license.getVersion()));
      resultMap.put("startDate", String.valueOf(license.getStartDate()));
      resultMap.put("expirationDate", String.valueOf(license.getExpirationDate()));
      resultMap.put("deactivationDate", String.valueOf(license.getDeactivationDate()));
      // Null features become an empty string, and a list such as [a, b] becomes "a,b".
      resultMap.put("features", license.getFeatures() == null ? ""
          : Joiner.on(",").join(license.getFeatures()));
    }
    addToArchive("license_metadata.json", JsonUtil.mapToJsonString(resultMap));
  }
}
