/*
 * Archives the result files of chosen child commands of one command. The constructor records the
 * ids of the children whose name equals childName. archive() opens a read-only transaction meant
 * for rollback and always closes the entity manager. It then looks up each recorded id again and
 * adds the result file of every child that has finished, succeeded and has a result path.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives the result files of the finished, successful subcommands of the given name, such as
 * the monitor metrics collections of a "collect host statistics" command.
 */
public class MetricsCommandResultsArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(MetricsCommandResultsArchiver.class);

  private final String childName;
  private final List<Long> childIds;

  public MetricsCommandResultsArchiver(File archiveDir, ServiceDataProvider sdp,
      DbCommand command, String childName) {
    super(archiveDir, sdp);
    this.childName = childName;
    ImmutableList.Builder<Long> ids = ImmutableList.builder();
    for (DbCommand child : command.getChildren()) {
      // Children with a null name never match, because equals returns false for null.
      if (childName.equals(child.getName())) {
        ids.add(child.getId());
      }
    }
    // Only ids are kept; the state of each child is checked later, when the archive is built.
    this.childIds = ids.build();
  }

  @Override
  protected void archive() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(sdp.getEntityManagerFactory());
    try {
      cmfEM.beginForRollbackAndReadonly();
      internalArchive(cmfEM);
    } finally {
      IOUtils.closeQuietly(cmfEM);
    }
  }

  @VisibleForTesting
  void internalArchive(CmfEntityManager cmfEM) throws IOException {
    for (Long id : childIds) {
      DbCommand child = cmfEM.findCommand(id);
      // A child that was deleted, is still running, failed or kept no result file is logged and
      // skipped, so one missing result does not stop the others.
      if (child == null || child.isActive() || !child.isSuccess()
          || child.getResultDataPath() == null) {
        LOG.info("No result of {} command {} to archive", childName, id);
        continue;
      }
      File result = new File(child.getResultDataPath());
      // The stored result filename is preferred; without it the file's own name is used, so a path
      // ending in "abc.zip" is archived as "abc.zip".
      String name = child.getResultDataFilename() != null
          ? child.getResultDataFilename() : result.getName();
      addToArchive(name, new FileInputStream(result));
    }
  }
}
