/*
 * Serves the web layer's Impala pages by relaying query listings, query details, stored-query info
 * and filter metadata from the service-monitoring nozzle, and by cancelling running queries. Query
 * lists first look up the service's admin or non-admin list setting in the database, which can
 * suppress the list or narrow it to the current user. Cancelling fetches the query's details, then
 * runs a read-write database task that writes an audit and a post-commit event and sends a Beeswax
 * Cancel RPC to the coordinator host over Thrift, optionally wrapped in Kerberos SASL. Filter
 * metadata and the auto-completer built from it are cached in volatile fields and refetched once
 * five minutes have passed. Any filter or query id that starts with "select the perfect beast" is
 * answered locally from generated rows or classpath fixtures and never reaches the nozzle.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.beeswax.api.BeeswaxException;
import com.wellerix.beeswax.api.QueryHandle;
import com.wellerix.cmf.cdhclient.cdh4.CDH4ClientTask;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.impala.ImpalaQuery;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmon.ImpalaRuntimeProfileUtils;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.CmonAvroUtil;
import com.wellerix.cmon.firehose.ImpalaQueryUtils;
import com.wellerix.cmon.firehose.ImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueriesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueriesResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryDetailsRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryDetailsResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaStoredQueryInfoResponse;
import com.wellerix.cmon.firehose.nozzle.GetQueryMetadataRequest;
import com.wellerix.cmon.firehose.nozzle.GetQueryMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.impala.thrift.ImpalaService;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.impala.thrift.TStatus;
import com.wellerix.impala.thrift.TStatusCode;
import com.wellerix.server.cmf.AuditServiceCommitHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.AutoCompleter;
import com.wellerix.server.web.cmf.FilterPredicateAutoCompleter;
import com.wellerix.server.web.cmf.ImpalaCancelQueryResponse;
import com.wellerix.server.web.cmf.TypeaheadCompletion;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ning.http.util.Base64;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.AvroRemoteException;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpalaDao {
  protected static final Logger LOG = LoggerFactory.getLogger(ImpalaDao.class);
  protected static final Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration
      .standardMinutes(5));  // log at most once per 5 minutes
  /**
   * Passed to TSocket as its timeout, so connecting and each read in a cancel RPC wait at most
   * 5000 ms; a read that runs out surfaces as a TIMED_OUT transport exception.
   */
  private static final int CANCEL_TIMEOUT_MS = 5000;
  private final ServiceDataProvider serviceDataProvider;
  private final MgmtServiceLocator mgmtServiceLocator;
  private final DatabaseExecutor databaseExecutor;
  private final EventPublishClientFactory eventClientFactory;
  private final SupportedLocale serverLocale;
  private final OperationsManager operationsManager;
  /**
   * Every nozzle lookup in this class asks for this nozzle type, so all Impala data comes from the
   * service-monitoring role.
   */
  public final static NozzleType NOZZLE_WITH_IMPALA_DATA = NozzleType.SERVICE_MONITORING;
  /**
   * Has the same value as the default fixture id that createThePerfectBeastDetails uses when no
   * fixture name follows the phrase.
   */
  public static final String DEFAULT_PERFECT_BEAST_QUERY_ID = "DEFAULT_QUERY";

  /**
   * Records how many milliseconds each metadata fetch in getAndUpdateAutoCompleter takes.
   */
  private final Histogram getFilterMetadataDuration =
      Metrics.newHistogram(getClass(), "impala-get-filter-metadata-duration", true);
  /**
   * Together with the next two fields, this is a cache shared across threads. It is read without a
   * lock and replaced as a whole on each refresh, and it stays null until the first refresh
   * succeeds.
   */
  private volatile ImmutableList<AvroFilterMetadata> filterMetadata = null;
  private volatile AutoCompleter autoCompleter = null;
  private volatile Instant lastTimeGotFilterMetadata = null;
  /**
   * How old the cached filter metadata may get before needToFetchMetadata reports it stale.
   */
  private static final Duration AUTO_COMPLETER_REFRESH = Duration.standardMinutes(5);

  public ImpalaDao(
    EntityManagerFactory emf,
    ServiceDataProvider sdp,
    EventPublishClientFactory eventClientFactory,
    SupportedLocale serverLocale) {
    // Convenience constructor: builds its own nozzle locator and database executor from the entity
    // manager factory, sharing the provider's service handler registry.
    this(sdp, new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry()), new DatabaseExecutor(emf),
      eventClientFactory, serverLocale);
  }

  public ImpalaDao(
    ServiceDataProvider serviceDataProvider,
    MgmtServiceLocator mgmtServiceLocator,
    DatabaseExecutor databaseExecutor,
    EventPublishClientFactory eventClientFactory,
    SupportedLocale serverLocale) {
    // All collaborators must be non-null, so the methods below never check them again.
    Preconditions.checkNotNull(serviceDataProvider);
    Preconditions.checkNotNull(mgmtServiceLocator);
    Preconditions.checkNotNull(databaseExecutor);
    Preconditions.checkNotNull(eventClientFactory);
    Preconditions.checkNotNull(serverLocale);
    this.serviceDataProvider = serviceDataProvider;
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.databaseExecutor = databaseExecutor;
    // The operations manager is read once here and is later used to find the logged-in user and IP
    // for cancel audits.
    this.operationsManager = serviceDataProvider.getOperationsManager();
    this.eventClientFactory = eventClientFactory;
    this.serverLocale = serverLocale;
  }

  public GetImpalaQueryDetailsResponse getQueryDetails(List<String> queryIds)
    throws IOException {
    // Case-insensitive match, taken only when exactly one id is requested; such an id is answered
    // from a classpath fixture.
    if (queryIds != null &&
      queryIds.size() == 1 &&
      queryIds.get(0).toLowerCase().startsWith("select the perfect beast")) {
      return createThePerfectBeastDetails(queryIds.get(0));
    }

    // The boolean is passed through to the locator on every lookup in this class.
    NozzleIPC nozzle =
      mgmtServiceLocator.getNozzleIPC(NOZZLE_WITH_IMPALA_DATA, true);
    return nozzle.getImpalaQueryDetails(GetImpalaQueryDetailsRequest.newBuilder()
      .setQueryIds(queryIds)
      .build());
  }

  /**
   * Lists.transform returns a lazy view, so each AvroImpalaQueryWrapper is created when an element
   * is read, not once up front. The nozzle's haveNext flag becomes hasNext.
   */
  private ImpalaDaoQueryResponse toImpalaDaoQueryResponse(GetImpalaQueriesResponse response) {
    ImpalaDaoQueryResponse ret = new ImpalaDaoQueryResponse();
    ret.setQueries(
      Lists.transform(response.getQueries(), new Function<AvroImpalaQuery, AvroImpalaQueryWrapper>() {
        @Override
        public AvroImpalaQueryWrapper apply(AvroImpalaQuery input) {
          return new AvroImpalaQueryWrapper(input);
        }
      })
    );
    ret.setErrors(response.getErrors());
    ret.setWarnings(response.getWarnings());
    ret.setHasNext(response.getHaveNext());
    ret.setSkipped(response.getSkipped());
    return ret;
  }

  /**
   * Lists running queries in the time window, using the same setting checks as
   * findCompletedQueries; the two methods differ only in the nozzle call and the log text, so a
   * change to one usually belongs in both.
   */
  public ImpalaDaoQueryResponse findExecutingQueries(
    String filter, long startTime, long endTime, int offset, int limit,
    String locale, String serviceName)
    throws IOException, MgmtServiceLocatorException {
    // A filter starting with the phrase, in any case, returns generated running queries instead of
    // asking the nozzle.
    if (filter != null &&
      filter.toLowerCase().startsWith("select the perfect beast")) {
      return createThePerfectBeast(filter, startTime, endTime, offset, limit, true);
    }
    String filterUser = null;
    // Admins and other users get separate settings, chosen by CurrentUser.isAdmin().
    MonitoringParams.ImpalaQueryListSetting setting = getQueryListSetting(CurrentUser.isAdmin(), serviceName);
    // A null setting means the lookup failed (unknown service, parse error or database error),
    // which the user sees as an internal error.
    if (setting == null) {
      // couldn't look up the setting
      ImpalaDaoQueryResponse response = new ImpalaDaoQueryResponse();
      response.getErrors().add(I18n.t("error.impala.internalError"));
      return response;
    } else if (setting.equals(MonitoringParams.ImpalaQueryListSetting.NONE)) {
      return new ImpalaDaoQueryResponse();
    } else if (setting.equals(MonitoringParams.ImpalaQueryListSetting.USER_ONLY)) {
      filterUser = CurrentUser.getUsername();
    }  // else ALL is the default, good, leave filterUser = null

    // The nozzle lookup is outside the try below, so its failures propagate to the caller instead
    // of becoming an error response.
    NozzleIPC nozzle =
      mgmtServiceLocator.getNozzleIPC(NOZZLE_WITH_IMPALA_DATA, true);
    try {
      return toImpalaDaoQueryResponse(nozzle.getExecutingImpalaQueries(
        GetImpalaQueriesRequest.newBuilder()
          .setFilter(filter)
          .setStartTimeMillis(startTime)
          .setEndTimeMillis(endTime)
          .setOffset(offset)
          .setLimit(limit)
          .setLocale(locale)
          .setServiceName(serviceName)
          .setUser(filterUser)
          .build()
      ));
    } catch(Throwable t) {
      // Any Throwable from the query call, including Errors, becomes a localized service-monitor
      // error in the response.
      THROTTLING_LOGGER.warn("Error getting executing Impala queries", t);
      ImpalaDaoQueryResponse response = new ImpalaDaoQueryResponse();
      response.getErrors().add(I18n.t("error.impala.errorCommunicatingWithServiceMonitor"));
      return response;
    }
  }

  /**
   * Lists finished queries; same flow as findExecutingQueries apart from the nozzle method called.
   */
  public ImpalaDaoQueryResponse findCompletedQueries(
    String filter, long startTime, long endTime, int offset, int limit,
    String locale, String serviceName)
    throws IOException, MgmtServiceLocatorException {
    // Matching filters return generated finished queries, with runtime profiles marked available
    // and end times set.
    if (filter != null &&
      filter.toLowerCase().startsWith("select the perfect beast")) {
      return createThePerfectBeast(filter, startTime, endTime, offset, limit, false);
    }
    String filterUser = null;
    MonitoringParams.ImpalaQueryListSetting setting = getQueryListSetting(CurrentUser.isAdmin(), serviceName);
    if (setting == null) {
      // couldn't look up the setting
      ImpalaDaoQueryResponse response = new ImpalaDaoQueryResponse();
      response.getErrors().add(I18n.t("error.impala.internalError"));
      return response;
    } else if (setting.equals(MonitoringParams.ImpalaQueryListSetting.NONE)) {
      return new ImpalaDaoQueryResponse();
    } else if (setting.equals(MonitoringParams.ImpalaQueryListSetting.USER_ONLY)) {
      filterUser = CurrentUser.getUsername();
    }  // else ALL is the default, good, leave filterUser = null

    // As in findExecutingQueries, only the query call itself is guarded by the catch.
    NozzleIPC nozzle =
      mgmtServiceLocator.getNozzleIPC(NOZZLE_WITH_IMPALA_DATA, true);
    try {
      return toImpalaDaoQueryResponse(nozzle.getCompletedImpalaQueries(
        GetImpalaQueriesRequest.newBuilder()
          .setFilter(filter)
          .setStartTimeMillis(startTime)
          .setEndTimeMillis(endTime)
          .setOffset(offset)
          .setLimit(limit)
          .setLocale(locale)
          .setServiceName(serviceName)
          .setUser(filterUser)
          .build()
      ));
    } catch(Throwable t) {
      THROTTLING_LOGGER.warn("Error getting completed Impala queries", t);
      ImpalaDaoQueryResponse response = new ImpalaDaoQueryResponse();
      response.getErrors().add(I18n.t("error.impala.errorCommunicatingWithServiceMonitor"));
      return response;
    }
  }

  /**
   * Gets the Impala query list setting (admin or non-admin) of the given
   * service from the DB. Returns null if it cannot be looked up.
   * @param serviceName cannot be null
   */
  public MonitoringParams.ImpalaQueryListSetting getQueryListSetting(
    final boolean adminSetting, final String serviceName) {
    try {
      // Inside the try, so a null serviceName throws here, is caught and logged below, and turns
      // into a null result.
      Preconditions.checkNotNull(serviceName);
      return databaseExecutor.execReadonlyTask(new DatabaseTask<MonitoringParams.ImpalaQueryListSetting>() {
        @Override
        public MonitoringParams.ImpalaQueryListSetting run(CmfEntityManager em) {
          // An unknown service gives null, which callers report as an internal error.
          DbService service = em.findServiceByName(serviceName);
          if (service == null) {
            THROTTLING_LOGGER.warn("Couldn't find service: " + serviceName);
            return null;
          }

          try {
            // Both branches parse the setting from the service's string config map; a value that
            // cannot be parsed is logged and returns null.
            if (adminSetting) {
              return MonitoringParams.IMPALA_ADMIN_QUERY_LIST_SETTING
                  .extractFromStringMap(service.getServiceConfigsMap());
            } else {
              return MonitoringParams.IMPALA_NON_ADMIN_QUERY_LIST_SETTING
                  .extractFromStringMap(service.getServiceConfigsMap());
            }
          } catch (ParamParseException e) {
            THROTTLING_LOGGER.warn("Unable to extract beeswax port ", e);
            return null;
          }
        }
      });
    } catch (Exception e) {
      // Database or task failures are also turned into null, so callers handle every failure in
      // one branch.
      THROTTLING_LOGGER.warn("Error getting the impala query view settings", e);
      return null;
    }
  }

  /**
   * Builds limit / 2 query rows with indexes offset, offset+1 and so on, all ending near endTime.
   * Example: offset 20 and limit 10 give five rows with indexes 20 to 24.
   */
  private ImpalaDaoQueryResponse createThePerfectBeast(String filter,
    long startTime, long endTime, int offset, int limit, Boolean isRunning) {
    Instant endInstant = new Instant(endTime);
    // The window is split into limit steps. Example: startTime 0, endTime 1000 and limit 10 give
    // step 100.
    long step = (endTime - startTime) / limit;
    ImpalaDaoQueryResponse response = new ImpalaDaoQueryResponse();
    List<AvroImpalaQueryWrapper> queries = Lists.newArrayList();
    for (int i = 0; i < limit / 2; i++) {
      Integer index = i + offset;
      // Start time is endTime minus (index + step*index + 1). With step 100 and index 20 that is
      // 1000 - 2021 = -1021. Finished rows end index ms before endTime; running rows get a null
      // end time and no runtime profile.
      queries.add(new AvroImpalaQueryWrapper(AvroImpalaQuery.newBuilder()
        .setQueryId(UUID.randomUUID().toString())
        .setStatement(
          "SELECT the perfect beast completed query " +
            Integer.toString(index) + ", " +
            "R12.RWRD_PGM_ID, " +
            "R12.SNDR_BUS_ID, " +
            "R12.SNDR_SUB_BUS_ID, " +
            "R12.ACCT_PROD_ID_ENR, " +
            "R11.ACCT_NUM_ODS ACCT_NUM " +
            "FROM osvmain R11 JOIN" +
            "TVNC_ACCT_PGM_STA R12 ON (R11.acct_num_ods = R12.ACCT_NUM) " +
            "wher" +
            "e r11.mrch_catg_cd <= 2500 and r12.sndr_bus_id < 9000 and R11." +
            "TRAN_CD in ('11', '00', '10', '20', '30', '40', '50', '60', '70'" +
            ", '80', '90') AND (R11.ACCT_NUM_CTRY_CD = 0 OR R11.ACCT_NUM_CTR" +
            "Y_CD <= 900) AND (R11.MRCH_CTRY_CD_ENR = 0 OR R11.MRCH_CTRY_CD_" +
            "ENR <= 900) AND (R11.USAGE_CD_ENR = '1' OR R11.USAGE_CD_ENR in " +
            "('0', '1', '2', '3', '')) AND ( (R12.REC_ACTIVE_IND = '111111' " +
            "AND R12.ACCT_STA_CD = 8028) OR (R12.REC_ACTIVE_IND in ('000', '" +
            "10000000', '1000000', '000000', '10000', '1000') AND R12.ACCT_S" +
            "TA_CD = 0) ) GROUP BY R12.RWRD_PGM_ID, R12.SNDR_BUS_ID, R12.SND" +
            "R_SUB_BUS_ID, R12.ACCT_PROD_ID_ENR, R11.ACCT_NUM_ODS"
        )
        .setQueryType("QUERY")
        .setStartTimeMillis(endInstant.minus(index + step * index + 1).getMillis())
        .setEndTimeMillis(isRunning ? null : endInstant.minus(index).getMillis())
        .setQueryState(isRunning ? "RUNNING" : "FINISHED")
        .setRowsProduced(new Long((long) index))
        .setServiceName("IMPALA1")
        .setFrontEndHostId("myhost")
        .setUser("The Beast")
        .setDefaultDatabase("perfect_db")
        .setRuntimeProfileAvailable(!isRunning)
        .setDurationMillis(10000l)
        .setEstimatedTimes(false)
        .setSyntheticAttributes(ImmutableMap.<String, String>of())
        .build()
      ));
    }
    response.setQueries(queries);
    response.setErrors(Lists.<String>newArrayList());
    response.setWarnings(Lists.<String>newArrayList());
    // Always reports another page, so paging through these rows never reaches an end.
    response.setHasNext(true);
    return response;
  }

  /**
   * Loads a runtime profile from the classpath under /impala-fixtures/ and answers with that
   * profile and a query derived from it, both keyed by the profile's own query id.
   */
  private GetImpalaQueryDetailsResponse createThePerfectBeastDetails(String queryId) throws IOException {
    final String impalaServiceName = "IMPALA-SERVICE";
    final String impalaServerHost = "FRONTEND-HOSTID";

    // The phrase "select the perfect beast" is 24 characters long. Anything after it, minus one
    // separating character, names the fixture. Example: "select the perfect beast q1" selects
    // "q1". The bare phrase selects DEFAULT_QUERY.
    String id = "DEFAULT_QUERY";  // default
    if (queryId.length() > "select the perfect beast".length()) {
      id = queryId.substring("select the perfect beast".length() + 1);
    }
    // Ids with a ".." path segment are refused before the resource lookup.
    if (!isFixtureName(id)) {
      throw new IOException("Unknown fixture: " + id);
    }
    URL url = ImpalaDao.class.getResource("/impala-fixtures/" + id);
    ImpalaRuntimeProfile profile = ImpalaQueryUtils.getRuntimeProfile(url, impalaServiceName, impalaServerHost);
    // The derived query gets the current instant as both start and end time, under service IMPALA1
    // on host myHost.
    ImpalaQuery query = ImpalaRuntimeProfileUtils.generateImpalaQueryFromProfile(profile.generateThriftProfile(),
        "IMPALA1", "myHost", new Instant(), new Instant(), ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS);
    query.setSyntheticAttributes(ImmutableMap.of("attribute1", "attribute1value",
        "attribute2", "attribute2value"));

    // Both maps use the id read from the fixture, which can differ from the string the caller
    // asked for.
    return GetImpalaQueryDetailsResponse.newBuilder()
        .setProfiles(ImmutableMap.of(profile.getQueryId(), CmonAvroUtil.toAvroImpalaRuntimeProfile(profile)))
        .setQueries(ImmutableMap.of(profile.getQueryId(), CmonAvroUtil.toAvroImpalaQuery(query, true)))
        .build();
  }

  /**
   * Splits on both forward and back slashes and returns false if any segment is exactly "..".
   * Example: "a/../b" gives false, while "a..b" and "q1" give true.
   */
  private static boolean isFixtureName(String id) {
    for (String part : id.split("[/\\\\]")) {
      if (part.equals("..")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Cancels a query in three stages: look up its details through the nozzle, check it exists and
   * is still running, then run the audit and the RPC in one read-write database task.
   */
  public ImpalaCancelQueryResponse cancelQuery(
      final String queryId, final String serviceName)
      throws IOException, TException {
    Preconditions.checkNotNull(queryId);
    Preconditions.checkNotNull(serviceName);
    // Fetch the query details with the nozzle.
    GetImpalaQueryDetailsResponse response = getQueryDetails(
        Lists.newArrayList(queryId));

    // The nozzle does not know the id, so the user gets an invalid-id error before any database
    // work is done.
    if (!response.getQueries().containsKey(queryId)) {
      return ImpalaCancelQueryResponse.createErrorResponse(
          I18n.t("error.impala.invalidQueryId"));
    }

    final AvroImpalaQueryWrapper impalaQuery = new AvroImpalaQueryWrapper(response.getQueries().get(queryId));

    // A finished query is reported as a warning, not an error, and no RPC is sent.
    if (impalaQuery.isCompleted()) {
      return ImpalaCancelQueryResponse.createWarningResponse(
          I18n.t("error.impala.queryAlreadyCompleted"));
    }

    try {
      // The front-end host id recorded with the query picks which impalad gets the cancel RPC.
      return databaseExecutor.execReadWriteTask(new DatabaseTask<ImpalaCancelQueryResponse>() {
        @Override
        public ImpalaCancelQueryResponse run(CmfEntityManager cmfEntityManager) throws Exception {
          return runCancelQueryTask(serviceDataProvider, cmfEntityManager, serviceName,
              queryId, impalaQuery.getFrontEndHostId());
        }
      });
    } catch(Exception e) {
      // Exceptions thrown inside the task, such as a bad hex id in convertToApiQueryFormat, end up
      // here as an internal error.
      THROTTLING_LOGGER.warn("Error canceling query ", e);
      return ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.impala.internalError"));
    }
  }

  /*
   * Finds the role and host for the front end (based on the service name),
   * and gets the models. Then builds a task to cancel the query and sends
   * the task to the client to executed.
   */
  private ImpalaCancelQueryResponse runCancelQueryTask(ServiceDataProvider sdp, CmfEntityManager cmfEM,
      String serviceName, final String queryId, String frontEndHostId) {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(queryId);
    Preconditions.checkNotNull(frontEndHostId);
    // Converted before any lookups, so an id without exactly two colon-separated parts fails
    // quickly with an invalid-id error.
    final String apiQueryIdFormat = convertToApiQueryFormat(queryId);
    if (apiQueryIdFormat == null) {
      return ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.impala.invalidQueryId"));
    }
    DbHost host = cmfEM.findHostByHostId(frontEndHostId);
    if (host == null) {
      THROTTLING_LOGGER.warn("Could not find impala host while canceling: " + frontEndHostId);
      return ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.internalError"));
    }

    DbRole role = null;
    List<DbRole> roles = cmfEM.findRolesOnHosts(ImpalaServiceHandler.RoleNames.IMPALAD.name(),
        ImmutableList.of(host.getName()));
    // A host can run impalad roles for several services, so the role whose service name matches is
    // chosen; the first match wins.
    for (DbRole r : roles) {
      if (StringUtils.equals(r.getService().getName(), serviceName)) {
        role = r;
        break;
      }
    }
    if (role == null) {
      THROTTLING_LOGGER.warn("Could not find impala role while canceling: " + frontEndHostId);
      return ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.internalError"));
    }

    Long beeswaxPort = null;
    try {
      // The Beeswax port comes from the matched role's own config; a value that cannot be parsed
      // ends the cancel with an internal error.
      beeswaxPort = ImpalaParams.IMPALAD_BEESWAX_PORT.extractFromStringMap(role.getConfigsMap());
    } catch (ParamParseException e) {
      THROTTLING_LOGGER.warn("Unable to extract beeswax port host: " + frontEndHostId + ", service: " + serviceName, e);
      return ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.internalError"));
    }

    // add an audit so we know who canceled a query
    ServiceHandler sh = sdp.getServiceHandler(role.getService());
    // When the service requires credentials, the RPC below goes over Kerberos SASL instead of a
    // plain socket.
    boolean secured = sh.requiresCredentials(cmfEM, role.getService());

    DbUser loggedInUser = operationsManager.getLoggedInUser(cmfEM);
    DbAudit audit = DbAuditDao.auditCancelImpalaQueryRequest(
      loggedInUser, operationsManager.getLoggedInUserIP(), role.getService(), queryId);
    // The audit is written inside this read-write task before the RPC. RPC failures below are only
    // logged, not thrown, so the audit is kept even when the cancel itself fails.
    cmfEM.persistAudit(audit);  // persist in DB

    // The event is published by a handler that runs after the transaction commits, not at this
    // point.
    cmfEM.addPostCommitHandler(new AuditServiceCommitHandler(
      loggedInUser, role.getService(),
      EventCode.EV_IMPALA_CANCEL_QUERY_REQUEST, serverLocale, eventClientFactory.getPublishAPI(), queryId));

    GenericServiceCdhClient impalaClient = new GenericServiceCdhClient(sdp, role.getService(),
        ImpalaServiceHandler.RoleNames.IMPALAD.name());
    CancelQueryTask task = new CancelQueryTask(apiQueryIdFormat, host.getName(), beeswaxPort.intValue(), secured);
    try {
      // Blocks until the task finishes. Any failure is logged, and the reply is whatever the task
      // last set in its response field.
      impalaClient.runTask(task).get();
    } catch (Exception e) {
      THROTTLING_LOGGER.warn("Error running task to cancel query " + queryId, e);
    }

    // If run threw before assigning a result, this is still the constructor's default warning.
    return task.response;
  }

  /*
   * Task that runs in the client and attempts to cancel the query by
   * contacting the coordinator front end using beeswax RPC's, waits for the result
   * and then translates the result to a ImpalaCancelQueryResponse we can serialize
   * over the wire.
   */
  private static class CancelQueryTask extends CDH4ClientTask {
    /**
     * Id already in the decimal "first second" form that the Beeswax RPC takes.
     */
    final String apiQueryIdFormat;
    final String hostname;
    final int beeswaxPort;
    final boolean secured;
    /**
     * Written by run and read by runCancelQueryTask after the task completes.
     */
    ImpalaCancelQueryResponse response;

    CancelQueryTask(String apiQueryIdFormat, String hostname, int beeswaxPort, boolean secured) {
      Preconditions.checkNotNull(apiQueryIdFormat);
      Preconditions.checkNotNull(hostname);
      this.apiQueryIdFormat = apiQueryIdFormat;
      this.hostname = hostname;
      this.beeswaxPort = beeswaxPort;
      this.secured = secured;
      // Default result, returned unchanged if run ends with an exception it does not turn into a
      // response.
      this.response = ImpalaCancelQueryResponse.createWarningResponse(I18n.t("error.internalError"));
    }

    @Override
    public void run() {
      TSocket socket = new TSocket(hostname, beeswaxPort, CANCEL_TIMEOUT_MS);
      TTransport transport = socket;

      try {
        // With security on, the socket is wrapped in a GSSAPI SASL transport for the "impala"
        // service on the target host; otherwise the raw socket is used.
        if(secured) {
          transport = new TSaslClientTransport(
              "GSSAPI", // Kerberos mechanism
              null,
              "impala", // impala's kerberos principal name
              hostname, // the impala host
              ImmutableMap.<String, String>of(), // default Sasl properties
              null,
              socket); // wrap the socket
        }
        transport.open();

        TProtocol protocol = new TBinaryProtocol(transport);
        ImpalaService.Client client = new ImpalaService.Client(protocol);

        // The handle carries the decimal id produced by convertToApiQueryFormat.
        QueryHandle handle = new QueryHandle();
        handle.setId(apiQueryIdFormat);
        TStatus result = client.Cancel(handle);
        // Close the query if the cancel was successful.
        if (result != null) {
          TStatusCode statusCode = result.getStatusCode();
          // Only a successful cancel is followed by a close of the query handle; errors from that
          // close are ignored, as the comment above explains.
          if (statusCode == TStatusCode.SUCCESS_STATUS ||
              statusCode == TStatusCode.SUCCESS_WITH_INFO_STATUS) {
            try {
              client.close(handle);
            } catch (Exception e) {
              // The client connection may be closed because the query is done.
              // Swallow this exception because we don't need to retry.
            }
          }
        }
        // The cancel status alone decides the reply; whether the close succeeded does not change
        // it.
        response = convertTStatusToResponse(result);
      } catch (BeeswaxException e) {
        THROTTLING_LOGGER.warn("Error communicating with the impala server", e);
        this.response = ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.impala.errorCommunicatingWithImpalaServer"));
      } catch (TTransportException e) {
        // A timeout gets its own message; other transport failures are logged and reported as
        // communication errors.
        if (e.getType() == TTransportException.TIMED_OUT) {
          this.response = ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.impala.requestTimedOut"));
        } else {
          THROTTLING_LOGGER.warn("Error communicating with the impala server", e);
          this.response = ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.impala.errorCommunicatingWithImpalaServer"));
        }
      } catch (Exception e) {
        // Anything else escapes as an unchecked exception, leaving response at its default.
        throw Throwables.propagate(e);
      } finally {
        // Runs on every path, including when open() failed.
        transport.close();
      }
    }
  }

  /*
   * Converts a TStatus thrift type returned by the cancel RPC and converts
   * it to an error code and message.
   */
  private static ImpalaCancelQueryResponse convertTStatusToResponse(TStatus result) {
    // A null status gives a warning, not an error.
    if (result == null) {
      // Shouldn't happen, but just in case.
      return ImpalaCancelQueryResponse.createWarningResponse(I18n.t("error.impala.error.internalError"));
    }
    // Success and success-with-info count as a cancelled query, still-executing is a warning, and
    // error, invalid-handle and any other code are errors.
    switch (result.getStatusCode()) {
      case SUCCESS_STATUS:
      case SUCCESS_WITH_INFO_STATUS:
        return ImpalaCancelQueryResponse.createSuccessResponse();
      case STILL_EXECUTING_STATUS:
        THROTTLING_LOGGER.warn("Returned still executing from cancel query");
        return ImpalaCancelQueryResponse.createWarningResponse(I18n.t("error.impala.inProgress"));
      case ERROR_STATUS:
        // Impala's own error text is passed into the localized message when present.
        if (result.getErrorMessage() != null) {
          return ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.impala.impalaError", result.getErrorMessage()));
        } else {
          THROTTLING_LOGGER.warn("Impala returned a null error message");
          return ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.impala.internalError"));
        }
      case INVALID_HANDLE_STATUS:
        return ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.impala.invalidQueryId"));
      default:
        THROTTLING_LOGGER.warn("Unknown status code returned: " + result.getStatusCode());
        return ImpalaCancelQueryResponse.createErrorResponse(I18n.t("error.impala.internalError"));
    }
  }

  /*
   * The UI retrieves the queries in the format "hex:hex"; the Beeswax RPC
   * expects "first second", where both numbers are in decimal format.
   * Returns null if the id does not have exactly two parts.
   */
  @VisibleForTesting
  String convertToApiQueryFormat(String queryId) {
    // String.split drops trailing empty strings, so "abc:" yields one part and returns null.
    String[] split = queryId.split(":");
    if (split.length != 2) {
      return null;
    }
    // convert to base 10 from hex
    long first = new BigInteger(split[0], 16).longValue();
    long second = new BigInteger(split[1], 16).longValue();
    return first + " " + second;
  }

  /**
   * Returns up to limit completions for the text at the cursor, using the cached auto-completer.
   */
  public List<TypeaheadCompletion> getCompletions(String query, int cursor, int limit, String locale) {
    try {
      AutoCompleter autoCompleter = getAndUpdateAutoCompleter(locale);
      return autoCompleter.getCompletions(query, cursor, limit);
    } catch (Exception e) {
      // Any failure, including a failed metadata fetch or a completer that was never built, yields
      // an empty list.
      return Lists.newArrayList();
    }
  }

  /**
   * Refreshes the cache if it is stale, then returns the shared list. The locale only matters on a
   * call that triggers a fetch, so all callers share that locale's metadata for the next five
   * minutes.
   */
  public ImmutableList<AvroFilterMetadata> getFilterMetadata(String locale) {
    try {
      getAndUpdateAutoCompleter(locale);
      return filterMetadata;
    } catch (Exception e) {
      // A failed refresh gives an empty list.
      return ImmutableList.of();
    }
  }

  // Refreshes the filter metadata and the auto-completer when they are stale.
  private AutoCompleter getAndUpdateAutoCompleter(String locale) throws AvroRemoteException {
    // There is no lock here, so callers that find the cache stale at the same time may each fetch.
    // Each fetch replaces the fields one after another.
    if (needToFetchMetadata()) {
      Instant start = new Instant();
      NozzleIPC nozzle =
        mgmtServiceLocator.getNozzleIPC(NOZZLE_WITH_IMPALA_DATA, true);
      GetQueryMetadataResponse response =
        nozzle.getQueryMetadata(GetQueryMetadataRequest.newBuilder()
          .setLocale(locale)
          .build()
      );
      // A null end instant in Joda means now, so this records the time spent on the fetch.
      getFilterMetadataDuration.update(new Duration(start, null).getMillis());
      filterMetadata = ImmutableList.copyOf(response.getFilters());
      autoCompleter = new FilterPredicateAutoCompleter(response.getFilters());
      // The timestamp is set last, so if the fetch or build above throws, the cache stays stale
      // and the next call tries again.
      lastTimeGotFilterMetadata = new Instant();
    }
    return autoCompleter;
  }

  private boolean needToFetchMetadata() {
    // True before the first fetch or once the last fetch is more than five minutes old. Example:
    // after a fetch at 12:00:00, a call at 12:05:01 refetches and one at 12:04:59 does not.
    return lastTimeGotFilterMetadata == null
      || new Instant().minus(AUTO_COMPLETER_REFRESH).isAfter(lastTimeGotFilterMetadata);
  }

  /**
   * Passes the nozzle's stored-query info through unchanged.
   */
  public GetImpalaStoredQueryInfoResponse getStoredQueryInfo()
      throws AvroRemoteException {
    NozzleIPC nozzle = mgmtServiceLocator.getNozzleIPC(NOZZLE_WITH_IMPALA_DATA, true);
    return nozzle.getImpalaStoredQueryInfo();
  }

  /**
   * Returns the query's runtime profile either as Base64 of the decompressed Thrift bytes or as a
   * pretty-printed text tree.
   */
  public ImpalaGetProfileResponse getFormattedProfile(String queryId, ProfileFormat profileFormat) {
    Preconditions.checkNotNull(queryId);
    Preconditions.checkNotNull(profileFormat);

    try {
      // Fetch the profile bytes.
      GetImpalaQueryDetailsResponse detailsResponse = getQueryDetails(
          ImmutableList.of(queryId));

      // No profile for the id, for example an unknown query, gives an unknown-profile error.
      if (detailsResponse.getProfiles().isEmpty()) {
        return ImpalaGetProfileResponse.createErrorResponse(I18n.t("error.impala.unknownProfile"));
      }

      // One id was requested, so exactly one profile is expected. Otherwise the
      // IllegalStateException is caught below and reported as an internal error.
      Preconditions.checkState(detailsResponse.getProfiles().size() == 1);
      AvroImpalaRuntimeProfile avroProfile =
          detailsResponse.getProfiles().values().iterator().next();

      // Decompress the profileBytes.
      byte[] decompressedProfile = ImpalaRuntimeProfileUtils.decompressProfile(
          avroProfile.getCompressedRuntimeProfile().array());

      // Thrift-encoded output skips parsing and returns the raw decompressed bytes as Base64.
      if (profileFormat.equals(ProfileFormat.THRIFT_ENCODED)) {
        return ImpalaGetProfileResponse.createSuccessResponse(Base64.encode(decompressedProfile));
      }
      // Attempt to convert the profile to the pretty formatted string.
      TRuntimeProfileTree thriftProfile = ImpalaRuntimeProfile.generateThriftProfile(decompressedProfile);
      ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftProfile);
      return ImpalaGetProfileResponse.createSuccessResponse(tree.getPrettyProfile());
    } catch (Exception e) {
      // Decompression, parsing and nozzle failures all end up as the same internal error.
      return ImpalaGetProfileResponse.createErrorResponse(I18n.t("error.impala.internalError"));
    }
  }
}
