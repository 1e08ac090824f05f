/*
 * Writes replication history into the archive. For each cluster, and each of its services that
 * supports replication, it reads the replication schedules through the API layer with
 * REPLICATION_LIMITS and stores each schedule as JSON under replication/<cluster>/<service>. For
 * each failed command in a schedule's history, it also reads up to MAX_DISTCP_LOG_RECORDS DistCp
 * listing and status records and stores them next to that schedule. All database lookups share one
 * entity manager, which archive() opens at the start and closes in its finally block.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.v11.ReplicationsResourceV11;
import com.wellerix.api.v11.impl.ServicesResourceV11Impl;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DistCpLogFetcher;
import com.wellerix.enterprise.distcp.avro.FileCopyStatus;
import com.wellerix.enterprise.distcp.avro.InputPath;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An archiver for replication history.
 */
public class ReplicationHistoryArchiver extends DataArchiver {
  private static final Logger LOG =
      LoggerFactory.getLogger(ReplicationHistoryArchiver.class);

  /**
   * Bundled with the table and error caps into REPLICATION_LIMITS, which is the only limits object
   * passed to readSchedules.
   */
  @VisibleForTesting
  static final int MAX_COMMANDS_PER_SCHEDULE = 10;

  private static final int MAX_TABLES_PER_RESULT = 100;
  private static final int MAX_ERRORS_PER_RESULT = 100;

  @VisibleForTesting
  static final ApiReplicationScheduleDataLimits REPLICATION_LIMITS =
      new ApiReplicationScheduleDataLimits(MAX_COMMANDS_PER_SCHEDULE,
          MAX_TABLES_PER_RESULT, MAX_ERRORS_PER_RESULT);

  // Only archive the first N entries of the distcp-log files that contain
  // information about files that need to be copied or were copied.
  @VisibleForTesting
  static final int MAX_DISTCP_LOG_RECORDS = 1000;

  /**
   * A new CmfEntityManager is built from this factory on every archive() call, so no entity
   * manager outlives a run.
   */
  private final EntityManagerFactory emf;

  /**
   * Creates an instance of this data archiver.
   *
   * @param archiveDir The directory where archived files will be written.
   * @param emf EntityManagerFactory instance
   * @param sdp ServiceDataProvider instance
   */
  public ReplicationHistoryArchiver(File archiveDir,
      EntityManagerFactory emf, ServiceDataProvider sdp) {
    super(archiveDir, sdp);
    this.emf = emf;
  }

  /**
   * Archives the replication schedules of all supported services, along with
   * the DistCp logs of their failed commands.
   */
  @Override
  protected void archive() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The transaction has to be open before the first find call. The finally block only closes
      // the manager, so nothing is committed.
      cmfEM.beginForRollbackAndReadonly();

      ApiRootResourceImpl apiRootResource = new ApiRootResourceImpl(
          ScmDAOFactory.getSingleton());

      for (DbCluster cluster : cmfEM.findAllClusters()) {
        // Built once per cluster from its name and reused for every service found in that cluster.
        ServicesResourceV11Impl serviceResource =
            apiRootResource.getLatestRoot().getClustersResource()
                .getServicesResource(cluster.getName());
        for (DbService service : cmfEM.findServicesInCluster(cluster)) {
          // Replication support depends on whether the service handler registry reports DFS
          // connector support for this service. Services without it get no replication directory
          // at all.
          if (!ReplicationHandler.isSupported(service,
              sdp.getServiceHandlerRegistry().supportsServiceConnector(
                      DfsConnector.TYPE, service))) {
            continue;
          }

          // Replications supported, output the history here.
          ReplicationsResourceV11 replicationsResource =
              getReplicationsResource(serviceResource, service.getName());
          File serviceDir = getServiceDir(service);
          for (ApiReplicationSchedule schedule : replicationsResource
              .readSchedules(REPLICATION_LIMITS)
              .getSchedules()) {
            // For example, schedule id 7 in service hdfs1 of cluster c1 is stored as
            // replication/c1/hdfs1/7-history.json.
            String historyFilename =
                String.valueOf(schedule.getId()) + "-history.json";
            addApiObjectToArchive(new File(serviceDir,
                historyFilename).getPath(), schedule);

            // Read a copy of schedule history to inspect DistCp logs.
            for (ApiReplicationCommand command : schedule.getHistory()) {
              // This only inspects the logs for failed commands.
              if (command.getSuccess()) {
                continue;
              }

              // The DistCp fetcher needs the database command, so the command is looked up by the
              // id carried in the API history entry.
              DbCommand dbCommand = cmfEM.findCommand(command.getId());
              DistCpLogFetcher logFetcher =
                  getDistCpLogFetcher(sdp, dbCommand);

              // If the read fails, this stays null. The IOException is only logged at debug level,
              // and the status read below still runs, so one missing log does not stop the run.
              // Other exceptions leave archive(), but the manager is still closed.
              List<InputPath> listings = null;
              try {
                LOG.trace("Reading DistCp listing.");
                listings = logFetcher.readListing(0, MAX_DISTCP_LOG_RECORDS);
                LOG.trace("DistCp listing read successfully.");
              } catch (IOException ioe) {
                LOG.debug("Failed to read source.listing for command " +
                    command.getId() + "\nIOException with message:" +
                    ioe.getMessage());
              }

              if (listings != null) {
                // For example, schedule 7 with failed command 42 gives 7-42-listing.json, stored
                // beside 7-history.json.
                String listingFileName =
                    String.valueOf(schedule.getId()) + "-" + command.getId() +
                      "-listing.json";
                addToArchive(new File(serviceDir, listingFileName).getPath(),
                    listings);
              }

              // The status is read whether or not the listing read succeeded.
              List<FileCopyStatus> statuses = null;
              try {
                LOG.trace("Reading Distcp statuses.");
                statuses = logFetcher.readStatus(0, MAX_DISTCP_LOG_RECORDS);
                LOG.trace("DistCp statuses read successfully.");
              } catch (IOException ioe) {
                LOG.debug("Failed to read job.status for command " +
                    command.getId() + "\nIOException with message:" +
                    ioe.getMessage());
              }
              // A status file is written only when its read succeeded, so a failed command may end
              // up with a listing file, a status file, both or neither.
              if (statuses != null) {
                String statusFileName =
                    String.valueOf(schedule.getId()) + "-" + command.getId() +
                      "-status.json";
                addToArchive(new File(serviceDir, statusFileName).getPath(),
                    statuses);
              }
            }
          }
        }
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns a relative path, used as the entry location for every file this archiver adds for the
   * service.
   */
  private File getServiceDir(DbService service) {
    return new File(
        new File("replication", service.getCluster().getName()),
        service.getName());
  }

  // Visible for testing
  @VisibleForTesting
  DistCpLogFetcher getDistCpLogFetcher(ServiceDataProvider sdp,
    DbCommand cmd) {
    // A new fetcher is created for each failed command. Tests can override this to avoid reading
    // real DistCp logs.
    return new DistCpLogFetcher(sdp, cmd);
  }

  // Visible for testing
  @VisibleForTesting
  ReplicationsResourceV11 getReplicationsResource(
      ServicesResourceV11Impl serviceResource, String serviceName) {
    // Tests can override this to supply schedules without the real API resource tree.
    return serviceResource.getReplicationsResource(serviceName);
  }

}
