package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.scm.ScmDbValueStore;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data archiver for the CM GUID.
 */
public class GUIDDataArchiver extends DataArchiver {
  private static final Logger LOG =
    LoggerFactory.getLogger(GUIDDataArchiver.class);

  protected GUIDDataArchiver(File archiveDir) {
    super(archiveDir);
  }

  @Override
  protected void archive() throws Exception {
    LOG.info("Adding CM GUID to archive.");
    // The value is written with a trailing newline so the archived "guid" entry ends as a complete
    // text line.
    addToArchive("guid", ScmDbValueStore.getInstance().getCMGUID() + "\n");
  }
}
