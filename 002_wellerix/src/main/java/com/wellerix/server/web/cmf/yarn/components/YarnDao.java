/*
 * YarnDao serves YARN application data to the web layer by calling the service-monitoring nozzle
 * over NozzleIPC for work lists, application details, stored application info and filter metadata,
 * and it wraps the Avro results for callers. It also kills an application: inside a read-write
 * database task it finds the service, builds a YARN client configuration with a short RPC timeout,
 * persists an audit row, registers a post-commit audit event, and then runs the kill through the
 * service client and waits for it. Beside the live path it builds sample "perfect beast" responses
 * from JSON fixtures. The static initializer loads those fixtures once, and both the details and
 * the work-list samples index into them.
 */
package com.wellerix.server.web.cmf.yarn.components;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.yarn.YarnClient;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataRequest;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsRequest;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.AuditServiceCommitHandler;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.CancelWorkResponse;
import com.wellerix.server.web.cmf.HistogramUtils;
import com.wellerix.server.web.cmf.work.AbstractWorkDao;
import com.wellerix.server.web.cmf.work.WorkDaoResponse;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.AvroRemoteException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * YarnDao is responsible for calling into the Yarn nozzle using
 * the NozzleIPC interface, etc.
 *
 */
@Component
public class YarnDao extends AbstractWorkDao<YarnApplication> {
  /**
   * Initialized before the static block further down, which relies on it because static
   * initializers run in textual order.
   */
  protected static final Logger LOG = LoggerFactory.getLogger(YarnDao.class);
  /**
   * Kill failures are logged through this wrapper over LOG, built with a five-minute Duration.
   * Close errors and fixture-loading messages go straight to LOG.
   */
  protected static final Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5));
  
  /**
   * Time in milliseconds that Yarn Client calls will have to complete before
   * the call times out
   */
  private static final String KILL_TIMEOUT =
      System.getProperty("com.wellerix.server.web.cmf.yarn.components.YarnDao.KILL_TIMEOUT_MILLIS",
          Long.toString(TimeUnit.SECONDS.toMillis(5)));
  
  /**
   * Property name for the YARN client RPC timeout.
   */
  private static final String YARN_CLIENT_RPC_TIMEOUT_CONFIG_NAME =
      "yarn.client.application-client-protocol.poll-timeout-ms";

  /**
   * CMF service data provider.
   */
  private final ServiceDataProvider serviceDataProvider;
  
  /**
   * Operations manager
   */
  private final OperationsManager operationsManager;

  /**
   * Server locale used for audit events.
   */
  private final SupportedLocale serverLocale;
  
  /**
   * Supplies the publish API handed to the audit commit handler when an application kill is
   * requested.
   */
  private final EventPublishClientFactory eventClientFactory;

  /**
   * Every nozzle lookup in this class uses this type, and it is also passed to the superclass.
   */
  public static final NozzleType NOZZLE_WITH_YARN_DATA =
    NozzleType.SERVICE_MONITORING;
  
  public static final String DEFAULT_PERFECT_BEAST_QUERY_ID = "DEFAULT_QUERY";

  /**
   * Records how many milliseconds each fetchFilterMetadata call takes. The true argument asks
   * Yammer metrics for a biased, exponentially decaying sample.
   */
  private final Histogram getFilterMetadataDuration =
          Metrics.newHistogram(getClass(), "get-filter-metadata-duration", true);

  /**
   * Spring entry point. It builds the service locator and database executor from the
   * EntityManagerFactory and then delegates to the full constructor.
   */
  @Autowired
  public YarnDao(EntityManagerFactory emf,
      ServiceDataProvider sdp,
      EventPublishClientFactory eventClientFactory,
      SupportedLocale serverLocale,
      CurrentUserManager currentUserMgr) {
    this(sdp,
        new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry()),
        new DatabaseExecutor(emf),
        eventClientFactory,
        serverLocale, currentUserMgr);
  }
  
  /**
   * Takes a ready locator and executor directly, so callers can supply their own instances.
   */
  public YarnDao(ServiceDataProvider serviceDataProvider,
      MgmtServiceLocator mgmtServiceLocator,
      DatabaseExecutor databaseExecutor,
      EventPublishClientFactory eventClientFactory,
      SupportedLocale serverLocale,
      CurrentUserManager currentUserMgr) {
    // The superclass receives the nozzle type and the non-admin and admin application-list
    // settings, in that order.
    super(currentUserMgr, databaseExecutor,
          mgmtServiceLocator,
          NOZZLE_WITH_YARN_DATA,
          MonitoringParams.YARN_NON_ADMIN_APPLICATION_LIST_SETTING,
          MonitoringParams.YARN_ADMIN_APPLICATION_LIST_SETTING);
    Preconditions.checkNotNull(serviceDataProvider);
    Preconditions.checkNotNull(eventClientFactory);
    Preconditions.checkNotNull(serverLocale);
    this.serviceDataProvider = serviceDataProvider;
    // Taken once from the provider. The null check above ensures a missing provider fails fast
    // with a clear error before this dereference.
    this.operationsManager = serviceDataProvider.getOperationsManager();
    this.eventClientFactory = eventClientFactory;
    this.serverLocale = serverLocale;
  }
  
  /**
   * populateDaoResponse fills the fields shared by all work types, and then each Avro application
   * is wrapped in input order. The list is presized to the incoming count.
   */
  @Override
  protected WorkDaoResponse<YarnApplication> toDaoResponse(GetWorkResponse response) {
    WorkDaoResponse<YarnApplication> ret = new WorkDaoResponse<YarnApplication>();
    populateDaoResponse(ret, response);
    List<YarnApplication> apps = Lists.newArrayListWithCapacity(response
        .getYarnApplications().size());
    for (AvroYarnApplication app : response.getYarnApplications()) {
      apps.add(new YarnApplication(app));
    }
    ret.setItems(apps);
    return ret;
  }

  public GetStoredWorkInfoResponse getStoredApplicationInfo() throws AvroRemoteException {
    NozzleIPC nozzle =
        mgmtServiceLocator.getNozzleIPC(NOZZLE_WITH_YARN_DATA, true);
    return nozzle.getYarnStoredApplicationInfo();
  }

  /**
   * A single id that starts with the sample prefix, in any letter case, short-circuits to fixture
   * data. An example is "Select The Perfect Beast 3". Any other input is forwarded to the nozzle
   * together with the current user name and whether that user holds ROLE_ADMIN.
   */
  public GetYarnApplicationDetailsResponse getApplicationDetails(List<String> applicationIds) throws IOException {
    if (applicationIds != null && applicationIds.size() == 1
        && applicationIds.get(0).toLowerCase().startsWith("select the perfect beast")) {
      return createThePerfectBeastDetails(applicationIds.get(0));
    }

    NozzleIPC nozzle =
        mgmtServiceLocator.getNozzleIPC(NOZZLE_WITH_YARN_DATA, true);
    return nozzle.getYarnApplicationDetails(
        GetYarnApplicationDetailsRequest.newBuilder()
            .setApplicationIds(applicationIds)
            .setUser(this.currentUserMgr.getUsername())
            .setIsAdmin(currentUserMgr.hasAuthority("ROLE_ADMIN"))
            .build());
  }

  /**
   * The index text starts one character past the prefix, which skips the separator, and is
   * trimmed. Non-numeric text leaves the index at 0. For example, "select the perfect beast 12"
   * gives 12, and with nine fixtures 12 % 9 selects the fourth fixture.
   */
  private GetYarnApplicationDetailsResponse createThePerfectBeastDetails(String applicationId) {
    int detailsIndex = 0;
    if (applicationId.length() > "select the perfect beast".length()) {
      String indexStr = applicationId.substring(("select the perfect beast").length() + 1).trim();
      if (StringUtils.isNumeric(indexStr)) {
        detailsIndex = Integer.parseInt(indexStr);
      }
    }
    AvroYarnApplicationDetails details = PERFECT_BEAST_DETAILS.get(detailsIndex % PERFECT_BEAST_DETAILS.size());
    AvroYarnApplication app = details.getApplication();
    // Both maps are keyed by the chosen application's id, so the response holds exactly one
    // application and its details.
    return GetYarnApplicationDetailsResponse.newBuilder().setApplications(ImmutableMap.of(app.getId(), app))
        .setDetails(ImmutableMap.of(app.getId(), details)).build();
  }

  @Override
  protected GetFilterMetadataResponse fetchFilterMetadata(String locale) throws AvroRemoteException {
    // Joda treats a null end instant as now, so the recorded duration covers the nozzle lookup and
    // call. If the call throws, the histogram is not updated.
    Instant start = new Instant();
    NozzleIPC nozzle = mgmtServiceLocator.getNozzleIPC(
            NOZZLE_WITH_YARN_DATA, true);
    GetFilterMetadataResponse response = nozzle.getYarnFilterMetadata(
            GetFilterMetadataRequest.newBuilder().setLocale(locale).build());
    getFilterMetadataDuration.update(
            new Duration(start, null).getMillis());
    return response;
  }

  /**
   * Builds a synthetic page. Counts come from filter parameters, and the continuation step comes
   * from continuationInfo.
   */
  @Override
  protected WorkDaoResponse<YarnApplication> createThePerfectBeast(String filter, long startTime, long endTime,
                                                                   int offset, int limit,
                                                                   Boolean isRunning, String continuationInfo) {
    Instant endInstant = new Instant(endTime);
    // The step spreads the synthetic start times back across the requested window. A window of
    // 10000 ms with limit 10 gives a step of 1000.
    long step = (endTime - startTime) / limit;
    WorkDaoResponse<YarnApplication> response = new WorkDaoResponse<YarnApplication>();

    // Defaults apply when a parameter is absent. For limit 10 they are three continuations,
    // continuation 0, no empty responses and a workCount of 5.
    int continuationCount = getIntParamFromFilter(filter, "continuationCount", 3);
    int currentContinuation = getIntParamFromFilter(continuationInfo, "currentContinuation", 0);
    int emptyResponseCount = getIntParamFromFilter(filter, "emptyResponseCount", 0);
    int workCount = getIntParamFromFilter(filter, "workCount", limit / 2);

    boolean emptyResponse = true;
    int appCount = 0;

    // Running requests always return workCount items. Finished requests stay empty until
    // currentContinuation reaches emptyResponseCount, and then they grow with each continuation.
    // With the defaults above the divider is 4, so continuation 0 yields max(1, 5/4*1) = 1 item
    // and continuation 1 yields 2. Integer division happens before the multiplication.
    if (isRunning) {
      emptyResponse = false;
      appCount = workCount;
    } else if (currentContinuation >= emptyResponseCount) {
      emptyResponse = false;
      int divider = Math.max(1, continuationCount + 1);
      appCount = Math.max(1, workCount/divider*(currentContinuation + 1));
    }

    List<YarnApplication> applications = Lists.newArrayList();
    for (int i = 0; i < appCount; ++i) {
      // Offset rotates through the fixture templates, so consecutive pages start from different
      // applications.
      Integer index = i + offset;
      AvroYarnApplication template = PERFECT_BEAST_APPS.get(index % PERFECT_BEAST_APPS.size());
      AvroYarnApplication.Builder builder = AvroYarnApplication.newBuilder(template);
      // With step 1000 and index 2, the start time is end minus 2003 ms and a finished application
      // ends at end minus 2 ms. Running items get no end time and 23.2 progress. The id appends
      // the loop position and yes or no, so ids differ within a page and between the running and
      // finished lists.
      applications.add(
          new YarnApplication(
              builder.setStartTimeMs(endInstant.minus(index + (step * index) + 1).getMillis())
                  .setEndTimeMs(isRunning ? null : endInstant.minus(index).getMillis())
                  .setProgress(isRunning ? 23.2 : 100.0)
                  .setId(template.getId()+i+(isRunning?"yes":"no"))
                  .build()));
    }

    response.setItems(applications);
    response.setErrors(Lists.newArrayList());
    response.setWarnings(Lists.newArrayList());
    // hasNext is always true. Histograms are attached only to finished, non-empty pages, and the
    // continuation info carries the current step and the total count forward.
    response.setHasNext(true);
    if (isRunning || emptyResponse) {
      response.setHistograms(null);
    } else {
      response.setHistograms(HistogramUtils.createThePerfectBeastHistograms(HistogramUtils.HistogramType.WORK));
    }
    response.setEncodedContinuationInfo(getPerfectBeastContinuationInfo(currentContinuation, continuationCount));
    return response;
  }

  /**
   * Any exception from the task, including a kill failure rethrown from inside it, is turned into
   * a generic internal-error response after a throttled warning. Callers never receive an
   * exception from this method.
   */
  public CancelWorkResponse killApplication(final String applicationId,
      final String serviceName) {
    Preconditions.checkNotNull(applicationId);
    Preconditions.checkNotNull(serviceName);
    try {
      return databaseExecutor
          .execReadWriteTask(new DatabaseTask<CancelWorkResponse>() {
            @Override
            public CancelWorkResponse run(CmfEntityManager cmfEntityManager)
                throws Exception {
              return runKillApplicationTask(serviceDataProvider,
                  cmfEntityManager, serviceName, applicationId);
            }
          });
    } catch (Exception e) {
      THROTTLING_LOGGER.warn("Error killing application ", e);
      return CancelWorkResponse
          .createErrorResponse(I18n.t("error.internalError"));
    }
  }

  private CancelWorkResponse runKillApplicationTask(ServiceDataProvider sdp,
      CmfEntityManager cmfEM, String serviceName, final String applicationId) {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(applicationId);

    // An unknown service name returns an error before any audit is written or any client is built.
    DbService service = cmfEM.findServiceByName(serviceName);
    if (service == null) {
      THROTTLING_LOGGER
          .warn("Could not find YARN service while killing job: " + serviceName);
      return CancelWorkResponse
          .createErrorResponse(I18n.t("error.internalError"));
    }

    // The client is tied to the RESOURCEMANAGER role of the found service.
    GenericServiceCdhClient client = new GenericServiceCdhClient(
        sdp, service, YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());

    // Starts from the client's configuration and adds the RPC poll timeout, so the kill call gives
    // up after KILL_TIMEOUT milliseconds (5000 by default).
    final ImmutableMap<String, String> conf = ImmutableMap.<String, String>builder()
        .putAll(client.getConfig().asStringMap())
        .put(YARN_CLIENT_RPC_TIMEOUT_CONFIG_NAME, KILL_TIMEOUT)
        .build();

    // Creates the YARN client from the current CdhContext, kills the application and always closes
    // the client. Failures are rethrown unchecked. Close failures are only logged at debug level.
    Runnable task = new Runnable() {
      @Override
      public void run() {
        YarnClient yarnClient = null;
        try {
          yarnClient = CdhContext.getCurrentContext().getHadoopFactory().createYarnClient(conf);
          yarnClient.killApplication(applicationId);
        } catch (Exception e) {
          throw Throwables.propagate(e);
        } finally {
          if (yarnClient != null) {
            try {
              yarnClient.close();
            } catch (IOException e) {
              LOG.debug("Error closing YarnClient.", e);
            }
          }
        }
      }
    };

    // The audit row and the post-commit event are registered before the kill is attempted, so they
    // record the request rather than its outcome.
    DbUser loggedInUser = operationsManager.getLoggedInUser(cmfEM);
    DbAudit audit = DbAuditDao.auditCancelWorkRequest(
        loggedInUser, operationsManager.getLoggedInUserIP(),
        service, applicationId, "application");
    cmfEM.persistAudit(audit);
    cmfEM.addPostCommitHandler(new AuditServiceCommitHandler(
        loggedInUser, service,
        EventCode.EV_YARN_KILL_APPLICATION_REQUEST,
        serverLocale,
        eventClientFactory.getPublishAPI(), applicationId));

    try {
      // Blocks on the result of runTask. The task's own exception arrives wrapped, so its cause is
      // rethrown when present.
      client.runTask(task).get();
    } catch (Exception e) {
      throw Throwables.propagate((e.getCause() != null) ? e.getCause() : e);
    }
    return CancelWorkResponse.createSuccessResponse();
  }

  public AvroYarnApplication getSampleYarnApplication() {
    return PERFECT_BEAST_APPS.get(0);
  }

  /**
   * Parallel to PERFECT_BEAST_APPS: entry i of the apps list is the application inside entry i of
   * this list.
   */
  private static final ImmutableList<AvroYarnApplicationDetails> PERFECT_BEAST_DETAILS;

  private static final ImmutableList<AvroYarnApplication> PERFECT_BEAST_APPS;

  static {
    // Tries details_1.json through details_9.json on the classpath. A file that is missing or
    // fails to parse is skipped with only a debug message, so the lists may hold fewer than nine
    // entries and later fixtures shift to lower indices.
    final ImmutableList.Builder<AvroYarnApplication> appsBuilder = new ImmutableList.Builder<>();
    final ImmutableList.Builder<AvroYarnApplicationDetails> detailsBuilder = new ImmutableList.Builder<>();
    for (int i = 1; i <= 9; ++i) {
      final InputStream is = YarnDao.class.getResourceAsStream("/yarn-fixtures/details_" + i + ".json");
      if (is == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Could not find \"/yarn-fixtures/details_" + i + ".json\"");
        }
        continue;
      }

      AvroYarnApplicationDetails details = null;
      try {
        // The whole stream is read as one string and parsed against the details schema into a
        // specific Avro record.
        details = AvroUtil.specificFromJson(new AvroYarnApplicationDetails().getSchema(), IOUtils.toString(is));
      } catch (IOException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Error loading details_" + i + ".json", e);
        }
      }
      if (details != null) {
        detailsBuilder.add(details);
        appsBuilder.add(details.getApplication());
      }
    }
    PERFECT_BEAST_DETAILS = detailsBuilder.build();
    PERFECT_BEAST_APPS = appsBuilder.build();
  }
}
