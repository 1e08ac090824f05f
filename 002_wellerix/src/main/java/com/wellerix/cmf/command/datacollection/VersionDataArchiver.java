/*
 * Adds the long version string from VersionData to the archive as an entry named "version", ending
 * in a newline.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.VersionData;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data archiver for the SCM version.
 *
 */
public class VersionDataArchiver extends DataArchiver {
  private static final Logger LOG =
    LoggerFactory.getLogger(VersionDataArchiver.class);

  /**
   * Only the archive directory goes to the base class; the version comes from a static call, so no
   * ServiceDataProvider is needed.
   */
  public VersionDataArchiver(File archiveDir) {
    super(archiveDir);
  }

  @Override
  public void archive() throws Exception {
    LOG.info("Adding SCM version # to archive.");
    addToArchive("version", VersionData.getLongVersion() + "\n");
  }
}
