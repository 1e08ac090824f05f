/*
 * Writes a small JSON metadata file named bundle-meta.json into the bundle, recording the archive
 * type this archiver was built with.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

/**
 * An archiver that generates metadata about the diagnostic bundle, such as
 * the type of support bundle.
 */
public class DiagnosticsBundleMetadataArchiver extends DataArchiver {

  private DiagnosticsDataUploadHelper.ArchiveType archiveType;

  protected DiagnosticsBundleMetadataArchiver(File archiveDir, ServiceDataProvider sdp,
      DiagnosticsDataUploadHelper.ArchiveType archiveType) {
    super(archiveDir, sdp);
    this.archiveType = archiveType;
  }

  @Override
  protected void archive() throws Exception {
    Map<String, String> metaData = Maps.newHashMap();
    // name() gives the enum constant's name, so archiveType must be non-null; the map becomes one
    // JSON object with a single archiveType key.
    metaData.put("archiveType", archiveType.name());

    addToArchive("bundle-meta.json", JsonUtil.valueAsString(metaData));
  }

}
