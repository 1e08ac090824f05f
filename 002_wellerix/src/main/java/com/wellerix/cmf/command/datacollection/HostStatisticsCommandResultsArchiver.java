/*
 * Archives the outcome of each collectHostStatistics child of one command. It writes a JSON
 * summary with each host's success flag and error message plus success and failure counts, and it
 * copies the result data file of every successful child. archive reloads the command by ID in a
 * read-only transaction and passes it to internalArchive; if the command is no longer found,
 * nothing is written.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives subcommand results from "collect host statistics" commands, along with the result data
 * of each successful subcommand.
 */
public class HostStatisticsCommandResultsArchiver extends DataArchiver {

  private static final Logger LOG = LoggerFactory.getLogger(HostStatisticsCommandResultsArchiver.class);

  /**
   * Only the ID is kept, so the command is reloaded inside the transaction.
   */
  private final Long commandId;

  public HostStatisticsCommandResultsArchiver(File archiveDir, ServiceDataProvider sdp,
      DbCommand command) {
    super(archiveDir, sdp);
    this.commandId = command.getId();
  }

  private static class CommandResultReport {
    public List<HostResult> hosts = Lists.newArrayList();
    public int successes = 0;
    public int failures = 0;
  }

  private static class HostResult {
    public String hostName;
    public boolean isSuccess;
    public String error;
  }

  @Override
  public void archive() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(sdp.getEntityManagerFactory());
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCommand command = cmfEM.findCommand(commandId);
      if (command == null) {
        return;
      }
      internalArchive(command);
    } finally {
      IOUtils.closeQuietly(cmfEM);
    }
  }

  private void internalArchive(DbCommand command) throws FileNotFoundException {
    LOG.info("Fetching data from child collect host statistics commands.");
    CommandResultReport metadata = new CommandResultReport();
    for (DbCommand child : command.getChildren()) {
      // Children with any other name are ignored and count toward neither total.
      if (child.getName().equals("collectHostStatistics")) {
        HostResult r = new HostResult();
        r.hostName = child.getHost().getName();
        r.isSuccess = child.isSuccess();
        if (child.isSuccess()) {
          metadata.successes++;
        } else {
          metadata.failures++;
          // Only failed children carry an error message; for successes the field stays null.
          r.error = child.getResultMessage();
        }
        metadata.hosts.add(r);

        if (child.isSuccess()) {
          // Stored under the child's result data filename; a missing file at the result data path
          // throws FileNotFoundException, which ends the method before the summary is written.
          addToArchive(child.getResultDataFilename(), new FileInputStream(child.getResultDataPath()));
        }
      }
    }
    // The summary is written under a fixed name only after all result files have been added.
    addToArchive("cluster-stats-subcommand-results.json", JsonUtil.valueAsString(metadata, true));
  }
}
