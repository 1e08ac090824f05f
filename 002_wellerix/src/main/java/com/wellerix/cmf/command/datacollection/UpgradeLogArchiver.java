/*
 * Copies the stored result data of finished "GlobalHostInstall" commands into the archive. It
 * opens its own entity manager from the factory in a read-only transaction meant for rollback.
 * Each command becomes one entry under "installLogs/", named by the command's result data file
 * name.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies upgrade logs to the archive
 */
public class UpgradeLogArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(UpgradeLogArchiver.class);

  private static final TypeReference<Map<String, String>> RESULT_TYPE_TOKEN =
      new TypeReference<Map<String, String>>() {};

  private final EntityManagerFactory emf;

  public UpgradeLogArchiver(File archiveDir, EntityManagerFactory emf, ServiceDataProvider sdp) {
    super(archiveDir, sdp);
    this.emf = emf;
  }

  @Override
  protected void archive() throws Exception {
    // Created from the factory rather than reused, and closed in the finally block whether or not
    // reading or archiving fails.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<DbCommand> cmdList = cmfEM.findCommandsByName(
          "GlobalHostInstall", Enums.CommandState.FINISHED);
      for (DbCommand cmd : cmdList) {
        // Each command's result bytes are streamed from memory, so the whole log is already loaded
        // with the command.
        addToArchive("installLogs/" + cmd.getResultDataFilename(), new ByteArrayInputStream(
            cmd.getResultData()));
      }
    } finally {
      cmfEM.close();
    }
  }
}
