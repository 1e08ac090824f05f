/*
 * Reads the CM GUID from the SCM database value store through the data provider held by the
 * DataArchiver base class, and writes it into the archive as an entry named "guid".
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data archiver for the CM GUID.
 */
public class GUIDDataArchiver extends DataArchiver {
  private static final Logger LOG =
    LoggerFactory.getLogger(GUIDDataArchiver.class);

  protected GUIDDataArchiver(File archiveDir, ServiceDataProvider sdp) {
    super(archiveDir, sdp);
  }

  @Override
  protected void archive() throws Exception {
    LOG.info("Adding CM GUID to archive.");
    // The value is joined to a newline with string concatenation, so a null GUID would be written
    // as the text "null".
    addToArchive("guid", sdp.getScmDbValueStore().getCMGUID() + "\n");
  }
}
