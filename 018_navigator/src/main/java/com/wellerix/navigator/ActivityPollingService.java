package com.wellerix.navigator;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.protocol.firehose.nozzle.TimeoutNozzleIPC;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesRequest;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polling service for the AMON activity firehose. For each MapReduce service, it retrieves
 * the new activities since the last poll and hands them to an {@link ActivityUpdateHandler}
 * which persists them in the navigator database.
 * 
 * Basic flow:
 *  - Look up the Amon Nozzle.
 *  - For each MapReduce service, fetch the list of new 'activities' (jobs, workflows)
 *    since the last poll time, page by page.
 *  - Map each activity to one or more database records.
 *  - For each new/modified activity, retrieve their parent activity, if any, and
 *    construct the activity trees.
 *  - Save the trees to the database.
 */
public class ActivityPollingService extends PeriodicEnterpriseService  {
  private static final Logger LOG =
    LoggerFactory.getLogger(ActivityPollingService.class);

  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  // Activity polling interval in milliseconds.
  private static final long POLL_PERIOD_MS = Long.getLong(
      "com.wellerix.navigator.ActivityPoller.POLL_PERIOD_MS",
      30000); // 30 seconds
  
  protected static final int AMON_QUERY_PAGINATION = 100;

  private final EntityManagerFactory emf;
  private final PollingScmProxy scmProxy;
  private Monitor mostRecentMonitor;

  public ActivityPollingService(EntityManagerFactory emf, PollingScmProxy scmProxy) {
    super(Duration.millis(POLL_PERIOD_MS),
        ActivityPollingService.class.getSimpleName());
    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(scmProxy);
    this.emf = emf;
    this.scmProxy = scmProxy;
  }

  @Override
  public void run() {
    Monitor monitor = new Monitor();
    monitor.open("Getting SCM descriptor");
    ReadOnlyScmDescriptorPlus scm = scmProxy.getScmDescriptor();
    monitor.close();
    if (scm == null) {
      return;
    }

    // Find the MAPREDUCE services. Note that the activity monitor may monitor multiple
    // mapreduce services.
    Map<String, ReadOnlyServiceDescriptor> services = scm.getServices();
    // filterEntries returns a live view. The key set is iterated once, inside this run, against
    // this snapshot of the descriptor.
    Set<String> mrServices = Maps.filterEntries(services,
        new Predicate<Map.Entry<String,ReadOnlyServiceDescriptor>>() {
      @Override
      public boolean apply(Map.Entry<String, ReadOnlyServiceDescriptor> input) {
        return "MAPREDUCE".equals(input.getValue().getServiceType());
      }
    }).keySet();

    monitor.open("Connecting to nozzle");
    TimeoutNozzleIPC amon = getAmonNozzle(scm);
    monitor.close();
    if (amon == null) {
      return;
    }
    // Each service gets its own try. An error on one service is recorded and does not stop polling
    // of the rest.
    for (String mrService : mrServices) {
      monitor.open("Polling " + mrService);
      try {
        ActivityUpdateHandler handler = ActivityUpdateHandler.of(mrService, emf);
        pollOneMapReduce(amon, mrService, handler);
      } catch (AvroRemoteException ex) {
        captureException(ex);
        THROTTLING_LOGGER.error("RPC error while querying activity monitor", ex);
      } catch (Exception ex) {
        captureException(ex);
      } finally {
        monitor.close();
      }
    }
    // Published only after every service has been tried, so reportState shows the last complete
    // run and not one in progress.
    mostRecentMonitor = monitor;
  }

  /**
   * Poll amon nozzle to get the activity update for a single mapreduce service.
   * 
   * @param amon nozzle client
   * @param mrService MAPREDUCE service name
   * @param handler handler for the service, also providing the last known poll time
   * @return The number of activities polled
   */
  @VisibleForTesting
  protected int pollOneMapReduce(NozzleIPC amon, String mrService,
      ActivityUpdateHandler handler) throws Exception {
    // GTE rather than GT, so activities modified in the same millisecond as the saved poll time
    // are fetched again. The handler upserts by activity and token id, so repeats overwrite
    // instead of duplicating.
    Filter filter = Filter.newBuilder()
        .setAttribute(MetricEnum.MOD_TIME.getUniqueMetricId())
        .setCompareType(CompareType.GTE)
        .setValue(String.valueOf(handler.getLastPollTime().getMillis())).build();

    GetActivitiesRequest req = new GetActivitiesRequest();
    req.setFilters(Arrays.asList(filter));
    req.setServiceName(mrService);
    req.setLimit(AMON_QUERY_PAGINATION);
    int nPolled = 0;
    int startOffset = 0;
    // Pages by offset. A short page ends the loop. If the last page holds exactly 100 reports, one
    // more request returns an empty page, which ends it.
    while (true) {
      req.setStartEntry(startOffset);
      GetActivitiesResponse resp = amon.getActivities(req);
      List<AvroContextReport> reports = resp.getSummary().getContextReports();
      // Each page is committed and advances the poll time on its own. A failure on a later page
      // keeps the earlier pages, and the next run resumes from their latest mod time.
      handler.handleActivityUpdates(reports);

      nPolled += reports.size();
      if (reports.size() < AMON_QUERY_PAGINATION) {
        LOG.debug("{}: Finish polling. Got {} activities.", mrService, nPolled);
        return nPolled;
      }

      // Offsets are 0, 100, 200 and so on. The filter value is read once before the loop, so the
      // paging is not disturbed when handleActivityUpdates moves the handler's poll time.
      startOffset += AMON_QUERY_PAGINATION;
    }
  }

  /**
   * Get the amon nozzle client.
   * 
   * @return the nozzle client, or null if it cannot be created
   */
  private TimeoutNozzleIPC getAmonNozzle(ReadOnlyScmDescriptorPlus scm) {
    // Get the Amon host and port
    ReadOnlyRoleDescriptor amonRole = scm.findMgmtServiceSingletonRole("ACTIVITYMONITOR");
    String hostname = scm.getHostname(amonRole);
    // The port comes back as a string and goes straight into the URL. A missing or bad value shows
    // up as a MalformedURLException or a connect failure below.
    String port = scm.getConfigForRole(amonRole.getName(), "MGMT", "ACTIVITYMONITOR",
        scm.getVersion(amonRole), "firehose_nozzle_port");

    URL nozzleURL;
    try {
      nozzleURL =  new URL(String.format("http://%s:%s/", hostname, port));
    } catch (MalformedURLException e) {
      captureException(e);
      THROTTLING_LOGGER.error("Activity monitor nozzle URL is invalid. "
          + "Host '{}', port '{}'.", hostname, port);
      return null;
    }
    NozzleType nozzleType = NozzleType.ACTIVITY_MONITORING;
    try {
      HttpTransceiver transceiver = new HttpTransceiver(nozzleURL);
      SpecificRequestor requestor =
        new SpecificRequestor(NozzleIPC.class, transceiver);

      NozzleIPC nozzleClient =
        SpecificRequestor.getClient(NozzleIPC.class, requestor);

      LOG.debug("Opened Nozzle channel to {}", nozzleURL);

      // Uses the timeouts of the activity-monitoring nozzle type, so a slow monitor cannot block
      // the run indefinitely.
      return new TimeoutNozzleIPC(transceiver, nozzleClient,
          nozzleType.getDefaultTimeout(),
          nozzleType.getTsTimeout(),
          nozzleType.getReportsTimeout(),
          nozzleType.getShortTimeout());
    } catch (IOException ioe) {
      captureException(ioe);
      THROTTLING_LOGGER.error("Failed to connect to activity monitor at {}: {}",
          nozzleURL, ioe);
      return null;
    }
  }

  @Override
  public synchronized void reportState(PrintWriter writer) {
    super.reportState(writer);
    if (mostRecentMonitor != null) {
      writer.println("<br>Most recent monitor:" + mostRecentMonitor.message());
    }
  }
}
