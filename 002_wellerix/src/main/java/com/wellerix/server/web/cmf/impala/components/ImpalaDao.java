/*
 * Serves Impala query data to the web layer. Query lists and profiles come from the
 * service-monitoring nozzle over IPC, and cancels go straight to the Impala daemon that received
 * the query. Listing runs through the inherited work-DAO logic, which hands each nozzle
 * GetWorkResponse to toDaoResponse, where statements are cut to a maximum length. Cancelling first
 * looks the query up through getQueryProfiles. Then, inside a read-write database task, it
 * resolves host, role, port, SSL and Kerberos settings, records an audit, and runs a
 * CancelQueryTask over Thrift. A lone query id starting with "select the perfect beast" is
 * answered from a bundled profile resource, and createThePerfectBeast builds generated query
 * lists.
 */
package com.wellerix.server.web.cmf.impala.components;

import com.wellerix.beeswax.api.BeeswaxException;
import com.wellerix.beeswax.api.QueryHandle;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmon.ImpalaHumanize;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.firehose.CmonAvroUtil;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.ImpalaQueryUtils;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataRequest;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaStoredQueryInfoResponse;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.impala.thrift.ImpalaService;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.impala.thrift.TStatus;
import com.wellerix.impala.thrift.TStatusCode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.wellerix.server.cmf.AuditServiceCommitHandler;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.CancelWorkResponse;
import com.wellerix.server.web.cmf.HistogramUtils;
import com.wellerix.server.web.cmf.impala.ImpalaGetProfileResponse;
import com.wellerix.server.web.cmf.impala.ProfileFormat;
import com.wellerix.server.web.cmf.work.AbstractWorkDao;
import com.wellerix.server.web.cmf.work.WorkDaoResponse;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.net.HostAndPort;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.net.SocketFactory;
import javax.persistence.EntityManagerFactory;

import org.apache.avro.AvroRemoteException;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed DAO bound to ImpalaQuery. The base class holds currentUserMgr and
 * mgmtServiceLocator, which the methods below use to name the caller and reach the nozzle.
 */
@Component
public class ImpalaDao extends AbstractWorkDao<ImpalaQuery> {

  protected static final Logger LOG = LoggerFactory.getLogger(ImpalaDao.class);
  /**
   * Wraps LOG and limits repeated messages to one per five-minute window. Cancel failures go
   * through it so a burst of failing requests does not flood the log.
   */
  protected static final Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(5));

  /**
   * Connect and read timeout for every cancel connection, read once at class load.
   * Integer.parseInt throws here if the property is set to a non-number, so the class would fail
   * to initialise.
   */
  private static final int CANCEL_TIMEOUT_MS = Integer.parseInt(System.getProperty(
      "com.wellerix.server.web.cmf.impala.components.ImpalaDao.CANCEL_TIMEOUT_MILLIS",
      Integer.toString(5000)));

  /**
   * When true, SSL cancel connections use the helper's accept-all-certificates socket factory
   * instead of normal verification. It is read once at class load, so changing the property later
   * has no effect.
   */
  private static final boolean SKIP_SSL_CERTIFICATE_VERIFICATION =
      Boolean.parseBoolean(System.getProperty(
          "com.wellerix.server.web.cmf.impala.components.ImpalaDao.SKIP_SSL_CERTIFICATE_VERIFICATION",
          "false"));

  /**
   * Unlike parseInt above, Integer.getInteger falls back to 10000 when the property is missing or
   * not a number. Only the autowired constructor uses it; the other constructor takes its length
   * as an argument.
   */
  private static int IMPALA_SQL_STATEMENT_MAX_DISPLAY_LENGTH = Integer.getInteger(
      "com.wellerix.server.web.cmf.impala.components.ImpalaDao.IMPALA_SQL_STATEMENT_MAX_DISPLAY_LENGTH",
      10000);

  private final ServiceDataProvider serviceDataProvider;
  private final DatabaseExecutor databaseExecutor;
  private final EventPublishClientFactory eventClientFactory;
  private final SupportedLocale serverLocale;
  private final OperationsManager operationsManager;
  private final SslHelper sslHelper;

  /**
   * Upper bound, in characters, on statement text returned to clients; trimImpalaQuery enforces
   * it.
   */
  private final int queryStatementMaxLength;

  /**
   * Every nozzle lookup in this class asks for this nozzle type, and the same value goes to the
   * base class.
   */
  public static final NozzleType NOZZLE_WITH_IMPALA_DATA =
      NozzleType.SERVICE_MONITORING;

  /**
   * Fixture resource name used when a "select the perfect beast" id has nothing after the prefix.
   */
  public static final String DEFAULT_PERFECT_BEAST_QUERY_ID = "DEFAULT_QUERY";

  /**
   * Biased histogram of filter-metadata fetch times in milliseconds, fed by fetchFilterMetadata.
   */
  private final Histogram getFilterMetadataDuration =
      Metrics.newHistogram(getClass(), "get-filter-metadata-duration", true);

  @Autowired
  public ImpalaDao(EntityManagerFactory emf,
                   ServiceDataProvider sdp,
                   EventPublishClientFactory eventClientFactory,
                   SupportedLocale serverLocale,
                   CurrentUserManager currentUserMgr,
                   SslHelper sslHelper) {
    // Builds the locator and executor from the entity manager factory and uses the system-property
    // statement limit. The second constructor lets callers supply their own collaborators and
    // limit.
    this(sdp, new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry()),
        new DatabaseExecutor(emf), eventClientFactory,
        serverLocale, currentUserMgr, sslHelper,
        IMPALA_SQL_STATEMENT_MAX_DISPLAY_LENGTH);
  }

  public ImpalaDao(ServiceDataProvider serviceDataProvider,
                   MgmtServiceLocator mgmtServiceLocator,
                   DatabaseExecutor databaseExecutor,
                   EventPublishClientFactory eventClientFactory,
                   SupportedLocale serverLocale,
                   CurrentUserManager currentUserMgr,
                   SslHelper sslHelper,
                   int queryStatementMaxLength) {
    // Passes the two monitoring settings for non-admin and admin query lists to the base class,
    // along with the nozzle type.
    super(currentUserMgr,
        databaseExecutor,
        mgmtServiceLocator,
        NOZZLE_WITH_IMPALA_DATA,
        MonitoringParams.IMPALA_NON_ADMIN_QUERY_LIST_SETTING,
        MonitoringParams.IMPALA_ADMIN_QUERY_LIST_SETTING
    );

    // databaseExecutor is not checked here, but runCancelQueryTask dereferences it through
    // cancelQuery.
    Preconditions.checkNotNull(serviceDataProvider);
    Preconditions.checkNotNull(eventClientFactory);
    Preconditions.checkNotNull(serverLocale);
    Preconditions.checkNotNull(sslHelper);

    this.serviceDataProvider = serviceDataProvider;
    this.databaseExecutor = databaseExecutor;
    // Taken from the data provider once; runCancelQueryTask uses it to find the logged-in user and
    // IP for audits.
    this.operationsManager = serviceDataProvider.getOperationsManager();
    this.eventClientFactory = eventClientFactory;
    this.serverLocale = serverLocale;
    this.sslHelper = sslHelper;
    this.queryStatementMaxLength = queryStatementMaxLength;
  }

  /**
   * Get the profiles and details of the given queries.
   */
  public GetImpalaQueryProfilesResponse getQueryProfiles(
      List<String> queryIds) throws IOException {
    // The prefix test lower-cases the id, so any casing matches, and it only applies when exactly
    // one id is requested. A null list skips this branch and goes to the nozzle unchanged.
    if (queryIds != null &&
        queryIds.size() == 1 &&
        queryIds.get(0).toLowerCase().startsWith("select the perfect beast")) {
      return createThePerfectBeastDetails(queryIds.get(0));
    }

    // Sends the ids together with the current user's name and whether they hold ROLE_ADMIN. The
    // nozzle therefore receives the caller's identity with every profile request.
    NozzleIPC nozzle = mgmtServiceLocator.getNozzleIPC(
        NOZZLE_WITH_IMPALA_DATA, true);
    return nozzle.getImpalaQueryProfiles(
        GetImpalaQueryProfilesRequest
            .newBuilder()
            .setQueryIds(queryIds)
            .setUser(currentUserMgr.getUsername())
            .setIsAdmin(currentUserMgr.hasAuthority("ROLE_ADMIN"))
            .build()
    );
  }

  @Override
  protected WorkDaoResponse<ImpalaQuery> toDaoResponse(
      GetWorkResponse response) {

    // populateDaoResponse copies the shared fields from the nozzle response before the items are
    // set.
    WorkDaoResponse<ImpalaQuery> ret = new WorkDaoResponse<>();
    populateDaoResponse(ret, response);

    // Do the conversion.
    ret.setItems(
        Lists.transform(response.getImpalaQueries(),
            new Function<AvroImpalaQuery, ImpalaQuery>() {
              @Override
              public ImpalaQuery apply(final AvroImpalaQuery input) {
                return trimImpalaQuery(input);
              }
            }));

    return ret;
  }

  @Override
  protected WorkDaoResponse<ImpalaQuery> createThePerfectBeast(String filter,
                                                               long startTime, long endTime,
                                                               int offset, int limit,
                                                               Boolean isRunning, String continuationInfo) {
    // Query times are laid out backwards from the requested end time.
    Instant endInstant = new Instant(endTime);

    // Time spacing between generated queries. For example, startTime 0, endTime 1000 and limit 10
    // give step 100.
    long step = (endTime - startTime) / limit;
    WorkDaoResponse<ImpalaQuery> response = new WorkDaoResponse<>();

    // Continuation settings come from the filter text, except currentContinuation, which comes
    // from the continuation info passed back by the client. The defaults are 3 continuations, no
    // empty pages first, and half of limit as the total work.
    int continuationCount = getIntParamFromFilter(filter, "continuationCount", 3);
    int currentContinuation = getIntParamFromFilter(continuationInfo, "currentContinuation", 0);
    int emptyResponseCount = getIntParamFromFilter(filter, "emptyResponseCount", 0);
    int workCount = getIntParamFromFilter(filter, "workCount", limit / 2);
    // If it's running it shouldn't be an empty response and we should always return fully things
    boolean emptyResponse = true;
    int appCount = 0;
    // Running requests return the whole workCount at once. Completed requests return nothing until
    // currentContinuation reaches emptyResponseCount, so the first pages can be made to come back
    // empty.
    if (isRunning) {
      emptyResponse = false;
      appCount = workCount;
    } else if (currentContinuation >= emptyResponseCount) {
      // Completed queries
      emptyResponse = false;
      // Evenly divide up the workCount over the number of continuations. Also, never ever
      // divide by a number smaller than 1.
      int divider = Math.max(1, continuationCount + 1);
      // Count grows with each continuation. With workCount 20 and continuationCount 3, divider is
      // 4: continuation 0 gives 5 queries and continuation 3 gives 20. With workCount 5, 5/4 is 1,
      // so continuation 0 gives 1 query and continuation 2 gives 3. The outer max keeps at least
      // one query on a non-empty page.
      appCount = Math.max(1, (workCount / divider) * (currentContinuation + 1));
    }
    List<ImpalaQuery> queries = Lists.newArrayList();
    for (int i = 0; i < appCount; i++) {
      Integer index = i + offset;
      AvroImpalaQuery.Builder builder = AvroImpalaQuery.newBuilder();
      // Even positions get a short statement and odd positions a long join statement, so both
      // short and long statement display can be checked.
      if (i % 2 == 0) {
        builder.setStatement("SELECT the perfect short beast " + Integer.toString(index));
      } else {
        builder.setStatement("SELECT the perfect beast completed query " + Integer.toString(index) +
            ", R12.RWRD_PGM_ID, R12.SNDR_BUS_ID, R12.SNDR_SUB_BUS_ID, R12.ACCT_PROD_ID_ENR, R11.ACCT_NUM_ODS ACCT_NUM " +
            "FROM osvmain R11 JOINTVNC_ACCT_PGM_STA R12 ON (R11.acct_num_ods = R12.ACCT_NUM) " +
            "where r11.mrch_catg_cd <= 2500 and r12.sndr_bus_id < 9000 and R11.TRAN_CD in ('11', '00', '10', '20', '30', '40', '50', '60', '70', '80', '90') " +
            "AND (R11.ACCT_NUM_CTRY_CD = 0 OR R11.ACCT_NUM_CTRY_CD <= 900) " +
            "AND (R11.MRCH_CTRY_CD_ENR = 0 OR R11.MRCH_CTRY_CD_ENR <= 900) " +
            "AND (R11.USAGE_CD_ENR = '1' OR R11.USAGE_CD_ENR in ('0', '1', '2', '3', '')) " +
            "AND ( (R12.REC_ACTIVE_IND = '111111' AND R12.ACCT_STA_CD = 8028) OR " +
            "(R12.REC_ACTIVE_IND in ('000', '10000000', '1000000', '000000', '10000', '1000') AND R12.ACCT_STA_CD = 0) " +
            ") GROUP BY R12.RWRD_PGM_ID, R12.SNDR_BUS_ID, R12.SNDR_SUB_BUS_ID, R12.ACCT_PROD_ID_ENR, R11.ACCT_NUM_ODS");
      }
      // Times are measured back from endTime. With index 2 and step 100, the start is end minus
      // 203 ms and the end is end minus 2 ms. Running queries have no end time and no runtime
      // profile.
      builder.setQueryId(UUID.randomUUID().toString())
          .setQueryType("QUERY")
          .setStartTimeMillis(endInstant.minus(index + (step * index) + 1).getMillis())
          .setEndTimeMillis(isRunning ? null : endInstant.minus(index).getMillis())
          .setQueryState(isRunning ? "RUNNING" : "FINISHED")
          .setRowsProduced(new Long(index))
          .setServiceName("IMPALA1")
          .setFrontEndHostId("myhost")
          .setUser("The Beast")
          .setDefaultDatabase("perfect_db")
          .setRuntimeProfileAvailable(!isRunning)
          .setDurationMillis(10000l)
          .setEstimatedTimes(false)
          .setSyntheticAttributes(ImmutableMap.<String, String>of());
      queries.add(new ImpalaQuery(builder.build()));
    }

    response.setItems(queries);
    response.setErrors(Lists.<String>newArrayList());
    response.setWarnings(Lists.<String>newArrayList());
    // hasNext is always true, so paging is driven only by the encoded continuation info.
    response.setHasNext(true);

    // Don't calculate histograms on running queries, nor for empty responses.
    if (isRunning || emptyResponse) {
      response.setHistograms(null);
    } else {
      response.setHistograms(HistogramUtils.createThePerfectBeastHistograms(HistogramUtils.HistogramType.WORK));
    }

    // The continuation info returned here is what the next call reads back as currentContinuation.
    response.setEncodedContinuationInfo(
        getPerfectBeastContinuationInfo(currentContinuation, continuationCount));

    return response;
  }

  private GetImpalaQueryProfilesResponse createThePerfectBeastDetails(String queryId) throws IOException {
    String id = DEFAULT_PERFECT_BEAST_QUERY_ID;
    // Takes the text after the prefix plus one separator character. "select the perfect beast q1"
    // gives "q1", and an id equal to the prefix alone keeps DEFAULT_QUERY. The substring uses the
    // id's own casing.
    if (queryId.length() > "select the perfect beast".length()) {
      id = queryId.substring("select the perfect beast".length() + 1);
    }
    // The name is checked before it becomes part of a classpath resource path below.
    if (!isFixtureName(id)) {
      throw new IOException("Invalid query fixture: " + id);
    }
    // Load the fixture named after the text following the prefix, or the default one.
    URL url = ImpalaDao.class.getResource("/impala-fixtures/" + id);

    // The profile resource is parsed with fixed service and host ids. The query built from it gets
    // fixed service and host names and the current instant for both times.
    ImpalaRuntimeProfile profile =
        ImpalaQueryUtils.getRuntimeProfile(url, "IMPALA-SERVICE", "FRONTEND-HOSTID");
    ImpalaQuery query = ImpalaQuery.fromProfile(
        profile.generateThriftProfile(),
        "IMPALA1",
        "myHost",
        new Instant(),
        new Instant(),
        ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS,
        profile.getMillisecondTimeFormatter());
    // Also add some synthetic attributes to exercise that logic
    query.setSyntheticAttributes(ImmutableMap.of("attribute1", "attribute1value", "attribute2", "attribute2value"));
    // Both maps are keyed by the query id read from the profile, not by the text the caller
    // passed. As a result, cancelQuery's containsKey test on such an id only finds it when the two
    // happen to match.
    return GetImpalaQueryProfilesResponse.newBuilder()
        .setProfiles(ImmutableMap.of(profile.getQueryId(), CmonAvroUtil.toAvroImpalaRuntimeProfile(profile)))
        .setQueries(ImmutableMap.of(profile.getQueryId(), query.getAvroImpalaQuery(true)))
        .build();
  }

  private static boolean isFixtureName(String id) {
    // Accepts a name only if it contains none of "..", a backslash or a percent sign. An empty
    // string passes this check.
    return !id.contains("..") && !id.contains("\\") && !id.contains("%");
  }

  /**
   * Cancel a particular query.
   *
   * @param queryId the query id of the query to cancel
   * @param serviceName an impala service name. Necessary for determining the appropriate
   *                    information about the beeswax server status.
   * @return the cancel response to send to the client.
   */
  public CancelWorkResponse cancelQuery(String queryId, String serviceName)
      throws IOException, TException {
    Preconditions.checkNotNull(queryId);
    Preconditions.checkNotNull(serviceName);

    // The nozzle lookup checks that the query exists and supplies the front-end host id needed to
    // reach the right daemon.
    GetImpalaQueryProfilesResponse response =
        getQueryProfiles(Lists.newArrayList(queryId));
    if (!response.getQueries().containsKey(queryId)) {
      return CancelWorkResponse.createErrorResponse(
          I18n.t("error.impala.invalidQueryId"));
    }

    final ImpalaQuery impalaQuery =
        new ImpalaQuery(response.getQueries().get(queryId));

    // Completed queries get a warning rather than an error, and no connection to Impala is made.
    if (impalaQuery.isCompleted()) {
      return CancelWorkResponse.createWarningResponse(
          I18n.t("error.impala.queryAlreadyCompleted"));
    }

    try {
      // Host, role and config lookups, plus the audit write, all run in one read-write
      // transaction. Any exception thrown from it is logged and turned into a generic
      // internal-error response.
      return databaseExecutor.execReadWriteTask(
          new DatabaseTask<CancelWorkResponse>() {
            @Override
            public CancelWorkResponse run(CmfEntityManager cmfEntityManager) throws Exception {
              return runCancelQueryTask(
                  serviceDataProvider, cmfEntityManager, serviceName, queryId,
                  impalaQuery.getFrontEndHostId());
            }
          });
    } catch (Exception e) {
      THROTTLING_LOGGER.warn("Error canceling query ", e);
      return CancelWorkResponse.createErrorResponse(
          I18n.t("error.internalError"));
    }
  }

  private CancelWorkResponse runCancelQueryTask(ServiceDataProvider sdp,
      CmfEntityManager cmfEM, String serviceName, String queryId,
      String frontEndHostId) {

    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(queryId);
    Preconditions.checkNotNull(frontEndHostId);

    // The front-end host id recorded on the query picks the daemon to contact; a cancel must go to
    // that host.
    DbHost host = cmfEM.findHostByHostId(frontEndHostId);
    if (host == null) {
      THROTTLING_LOGGER
          .warn("Could not find impala host while canceling: " + frontEndHostId);
      return CancelWorkResponse.createErrorResponse(
          I18n.t("error.internalError"));
    }

    DbRole role = null;
    // Takes the first IMPALAD role on that host that belongs to the named service. Other services'
    // daemons on the same host are skipped.
    for (DbRole r : cmfEM.findRolesOnHosts(
        ImpalaServiceHandler.RoleNames.IMPALAD.name(), ImmutableList.of(host.getName()))) {
      if (StringUtils.equals(r.getService().getName(), serviceName)) {
        role = r;
        break;
      }
    }

    if (role == null) {
      THROTTLING_LOGGER
          .warn("Could not find impala role while canceling: " + frontEndHostId);
      return CancelWorkResponse.createErrorResponse(
          I18n.t("error.internalError"));
    }

    Long beeswaxPort = null;
    boolean sslEnabled;
    try {
      // The beeswax port comes from the role's own config, but the SSL flag below comes from the
      // service-wide config. Both are read for the service's version.
      beeswaxPort =
          ImpalaParams.IMPALAD_BEESWAX_PORT.extractFromStringMap(
              role.getConfigsMap(), role.getService().getServiceVersion());
      sslEnabled = false;
    } catch (ParamParseException e) {
      THROTTLING_LOGGER.warn("Unable to extract beeswax port host: " +
          frontEndHostId + ", service: " + serviceName, e);
      return CancelWorkResponse.createErrorResponse(
          I18n.t("error.internalError"));
    }
    try {
      sslEnabled = ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED.extractFromStringMap(role.getService().getServiceConfigsMap(),
          role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      THROTTLING_LOGGER.warn("Unable to extract ssl enabled flag: service: " + serviceName, e);
      return CancelWorkResponse.createErrorResponse(
          I18n.t("error.internalError"));
    }

    final String apiQueryIdFormat = queryId;
    if (apiQueryIdFormat == null) {
      return CancelWorkResponse
          .createErrorResponse(I18n.t("error.impala.invalidQueryId"));
    }

    // Kerberos is used only when the service handler says the service needs credentials. In that
    // case the principal service name comes from the daemon role handler.
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ServiceHandler sh = shr.get(role.getService());
    boolean secured = sh.requiresCredentials(cmfEM, role.getService());
    String impalaPrincipalServiceName = null;
    String impalaPrincipalHostName = null;
    if (secured) {
      impalaPrincipalServiceName =
          ((DaemonRoleHandler) shr.getRoleHandler(role)).getKerberosPrincipalName(role);
      impalaPrincipalHostName = host.getName();
      // If we have a load balancer configured we pass the host of the
      // load balancer for the host in the impala principal. Otherwise,
      // we pass the name of the "host" -- ie we connect to.
      String loadBalancer = null;
      try {
        loadBalancer = ImpalaParams.IMPALAD_LOAD_BALANCER
            .extractFromStringMap(role.getConfigsMap(), role.getService().getServiceVersion());
      } catch (ParamParseException e) {
        THROTTLING_LOGGER.warn("Unable to extract load balancer for: " +
            " role: " + role.getName(), e);
      }
      // A load balancer value such as "lb.example:21000" contributes only its host part to the
      // principal, and the port is dropped. If the value fails to parse, a warning is logged and
      // the daemon's own host name is used.
      if (loadBalancer != null) {
        HostAndPort hp = HostAndPort.fromString(loadBalancer);
        impalaPrincipalHostName = hp.getHostText();
      }
    }

    DbUser loggedInUser = operationsManager.getLoggedInUser(cmfEM);
    // The audit row and the post-commit event are recorded before the cancel is attempted.
    // Failures below are returned rather than thrown, so the transaction still commits and the
    // request stays audited whatever Impala answers.
    DbAudit audit = DbAuditDao.auditCancelWorkRequest(loggedInUser,
        operationsManager.getLoggedInUserIP(), role.getService(), queryId, "query");
    cmfEM.persistAudit(audit);
    cmfEM.addPostCommitHandler(new AuditServiceCommitHandler(loggedInUser,
        role.getService(), EventCode.EV_IMPALA_CANCEL_QUERY_REQUEST, serverLocale,
        eventClientFactory.getPublishAPI(), queryId));

    GenericServiceCdhClient impalaClient = createImpalaClient(sdp, role.getService());
    // The task connects to the host name found in the database, not the load balancer, even when
    // the principal uses the load balancer host.
    CancelQueryTask task = createTask(apiQueryIdFormat, host.getName(), beeswaxPort.intValue(),
        secured, sslEnabled, sslHelper, impalaPrincipalServiceName, impalaPrincipalHostName);
    try {
      // Blocks until the task finishes. Exceptions the task throws, including connection failures
      // wrapped by Throwables.propagate, end up here as a warning response, not an error.
      return impalaClient.runTask(task).get();
    } catch (Exception e) {
      THROTTLING_LOGGER.warn("Error running task to cancel query " + queryId, e);
      return CancelWorkResponse.createWarningResponse(I18n.t("error.internalError"));
    }
  }


  @VisibleForTesting
  GenericServiceCdhClient createImpalaClient(ServiceDataProvider sdp, DbService service) {
    return new GenericServiceCdhClient(sdp, service,
        ImpalaServiceHandler.RoleNames.IMPALAD.name());
  }

  @VisibleForTesting
  CancelQueryTask createTask(String apiQueryIdFormat,
      String hostname, int beeswaxPort, boolean secured, boolean sslEnabled, SslHelper sslHelper,
      String impalaPrincipalServiceName, String impalaPrincipalHostName) {
    return new CancelQueryTask(apiQueryIdFormat, hostname, beeswaxPort, secured,
        sslEnabled, sslHelper, impalaPrincipalServiceName, impalaPrincipalHostName);
  }


  @VisibleForTesting
  static
  class CancelQueryTask implements Callable<CancelWorkResponse> {

    final String apiQueryIdFormat;
    final String hostname;
    final int beeswaxPort;
    final boolean secured;
    final SslHelper sslHelper;
    final boolean sslEnabled;
    final String impalaPrincipalServiceName;
    final String impalaPrincipalHostName;

    CancelQueryTask(String apiQueryIdFormat, String hostname, int beeswaxPort,
                    boolean secured, boolean sslEnabled, SslHelper sslHelper,
                    String impalaPrincipalServiceName,  String impalaPrincipalHostName) {

      Preconditions.checkNotNull(apiQueryIdFormat);
      Preconditions.checkNotNull(hostname);

      this.apiQueryIdFormat = apiQueryIdFormat;
      this.hostname = hostname;
      this.beeswaxPort = beeswaxPort;
      this.secured = secured;
      this.sslHelper = sslHelper;
      this.sslEnabled = sslEnabled;
      this.impalaPrincipalServiceName = impalaPrincipalServiceName;
      this.impalaPrincipalHostName = impalaPrincipalHostName;
    }

    @Override
    public CancelWorkResponse call() {
      try {
        TTransport transport;
        // Four ways to build the transport. Without SSL, a plain TSocket with the cancel timeout.
        // With SSL and verification skipped, a socket from the accept-all factory. With the
        // helper's SSL factory present, a plain socket upgraded by createLayeredSocket, which
        // closes the plain socket when the layered one closes. Otherwise, Thrift's default SSL
        // client socket.
        if (!sslEnabled) {
          transport = new TSocket(hostname, beeswaxPort, CANCEL_TIMEOUT_MS);
        } else {
          if (SKIP_SSL_CERTIFICATE_VERIFICATION) {
            SocketFactory socketFactory = sslHelper.getAcceptAllCertificates().getSocketFactory();
            Socket socket = socketFactory.createSocket(hostname, beeswaxPort);
            TSocket tSocket = new TSocket(socket);
            // TSocket built around an existing Socket does not get the timeout from a constructor,
            // so it is set afterwards. It governs reads on the already-connected socket.
            tSocket.setTimeout(CANCEL_TIMEOUT_MS);
            transport = tSocket;
          } else if (sslHelper.getSslSocketFactory() != null) {
            Socket socket = new Socket(hostname, beeswaxPort);
            socket = sslHelper.getSslSocketFactory().createLayeredSocket(socket, hostname, beeswaxPort, true);
            TSocket tSocket = new TSocket(socket);
            tSocket.setTimeout(CANCEL_TIMEOUT_MS);
            transport = tSocket;
          } else {
            transport =
                TSSLTransportFactory.getClientSocket(hostname, beeswaxPort, CANCEL_TIMEOUT_MS);
          }
        }

        try {
          // With Kerberos, the transport is wrapped in a GSSAPI SASL transport using the
          // principal's service and host names. The wrapper is then what gets opened and closed.
          if (secured) {
            transport = new TSaslClientTransport("GSSAPI",
                null, impalaPrincipalServiceName, impalaPrincipalHostName,
                ImmutableMap.<String, String> of(),
                null, transport);
          }
          // Sockets passed in already connected report open, so only unopened transports such as
          // the plain TSocket or the SASL wrapper are opened here.
          if (!transport.isOpen()) {
            transport.open();
          }

          TProtocol protocol = new TBinaryProtocol(transport);
          ImpalaService.Client client = new ImpalaService.Client(protocol);

          QueryHandle handle = new QueryHandle();
          handle.setId(apiQueryIdFormat);
          TStatus result = client.Cancel(handle);
          if (result != null) {
            TStatusCode statusCode = result.getStatusCode();
            // After a successful cancel the query handle is also closed on the server. A failure
            // there is ignored so that it cannot turn a successful cancel into an error.
            if (statusCode == TStatusCode.SUCCESS_STATUS ||
                statusCode == TStatusCode.SUCCESS_WITH_INFO_STATUS) {
              // Close the query once it has been cancelled.
              try {
                client.close(handle);
              } catch (Exception e) {
                // Ignore any errors here
              }
            }
          }

          return convertTStatusToResponse(result);
        } catch (BeeswaxException e) {
          THROTTLING_LOGGER.info("Error response from the Impala server on host: " +
              hostname + " to our cancel request", e);
          // Beeswax errors are sorted by message. An empty message gives a generic server error.
          // The exact text "Invalid or unknown query handle" means the query had already ended, so
          // it becomes a warning. Anything else is passed on with its message.
          if(StringUtils.isEmpty(e.getMessage())) {
            return CancelWorkResponse.createErrorResponse(
                I18n.t("error.impala.impalaServerErrorOnCancel"));
          } else if(StringUtils.equals(e.getMessage(), "Invalid or unknown query handle")) {
            return CancelWorkResponse.createWarningResponse(
                I18n.t("error.impala.queryAlreadyCompleted"));
          } else {
            return CancelWorkResponse.createErrorResponse(
                I18n.t("error.impala.impalaServerErrorOnCancelWithMessage", e.getMessage()));
          }
        } catch (TTransportException e) {
          // Only timeouts get their own message; every other transport failure is logged and
          // reported as a communication error.
          if (e.getType() == TTransportException.TIMED_OUT) {
            return CancelWorkResponse.createErrorResponse(
                I18n.t("error.impala.requestTimedOut"));
          }

          THROTTLING_LOGGER.warn("Error communicating with the impala server " +
              "on host: " + hostname, e);
          return CancelWorkResponse.createErrorResponse(
              I18n.t("error.impala.errorCommunicatingWithImpalaServer"));
        } finally {
          // Runs on every outcome of the inner block, closing whichever transport, wrapped or not,
          // was last assigned.
          transport.close();
        }

      } catch (Exception e) {
        // Failures while building the transport, and any other checked exceptions, are rethrown
        // unchecked. The caller in runCancelQueryTask catches them.
        throw Throwables.propagate(e);
      }
    }
  }

  /**
   * Convert the TStatus object to an appropriate response.
   */
  private static CancelWorkResponse convertTStatusToResponse(TStatus result) {
    // A null status gives a warning, not an error. call passes null straight through when the
    // server returned no status.
    if (result == null) {
      return CancelWorkResponse
          .createWarningResponse(I18n.t("error.internalError"));
    }

    // Both success codes mean the cancel went through, and a still-executing status gives a
    // warning. Error, invalid-handle and any other code give an error response. An error status
    // with a null message falls back to the generic text.
    switch (result.getStatusCode()) {
      case SUCCESS_STATUS:
      case SUCCESS_WITH_INFO_STATUS:
        return CancelWorkResponse.createSuccessResponse();
      case STILL_EXECUTING_STATUS:
        THROTTLING_LOGGER.warn("Returned still executing from cancel query");
        return CancelWorkResponse.createWarningResponse(
            I18n.t("error.impala.inProgress"));
      case ERROR_STATUS:
        if (result.getErrorMessage() != null) {
          return CancelWorkResponse.createErrorResponse(
              I18n.t("error.impala.impalaError", result.getErrorMessage()));
        }
        THROTTLING_LOGGER.warn("Impala returned a null error message");
        return CancelWorkResponse.createErrorResponse(
            I18n.t("error.internalError"));
      case INVALID_HANDLE_STATUS:
        return CancelWorkResponse.createErrorResponse(
            I18n.t("error.impala.invalidQueryId"));
    }
    THROTTLING_LOGGER.warn("Unknown status code returned: " +
        result.getStatusCode());
    return CancelWorkResponse.createErrorResponse(
        I18n.t("error.internalError"));
  }

  /**
   * Get the information on the stored work objects.
   */
  public GetStoredWorkInfoResponse getStoredQueryInfo() throws
      AvroRemoteException {
    // Reduces the Impala-specific stored-query info to the generic work-info pair: earliest query
    // time in milliseconds and total count.
    NozzleIPC nozzle = mgmtServiceLocator.getNozzleIPC(
        NOZZLE_WITH_IMPALA_DATA, true);
    GetImpalaStoredQueryInfoResponse info = nozzle.getImpalaStoredQueryInfo();
    return new GetStoredWorkInfoResponse(info.getEarliestQueryTimeMs(), info.getTotalQueries());
  }

  /**
   * Get the query profile in the desired format.
   */
  public ImpalaGetProfileResponse getFormattedProfile(String queryId,
                                                      ProfileFormat profileFormat) {
    Preconditions.checkNotNull(queryId);
    Preconditions.checkNotNull(profileFormat);
    try {
      // Goes through getQueryProfiles, so "select the perfect beast" ids are served from the
      // bundled profiles as well.
      GetImpalaQueryProfilesResponse detailsResponse = getQueryProfiles(
          ImmutableList.of(queryId));
      if (detailsResponse.getProfiles().isEmpty()) {
        return ImpalaGetProfileResponse.createErrorResponse(
            I18n.t("error.impala.unknownProfile"));
      }
      // More than one profile fails this check. The resulting exception is caught below and turned
      // into the same internal-error response as any other failure, without logging.
      Preconditions.checkState(detailsResponse.getProfiles().size() == 1);
      AvroImpalaRuntimeProfile avroProfile = detailsResponse.getProfiles()
          .values().iterator().next();
      // Profiles are stored compressed. THRIFT_ENCODED returns the decompressed Thrift bytes as
      // Base64. Every other format parses those bytes into a tree and returns its human-readable
      // text.
      byte[] decompressedProfile = ImpalaRuntimeProfileUtils.decompressProfile(
          avroProfile.getCompressedRuntimeProfile().array());
      if (profileFormat.equals(ProfileFormat.THRIFT_ENCODED)) {
        return ImpalaGetProfileResponse.createSuccessResponse(
          Base64.getEncoder().encodeToString(decompressedProfile));
      } else {
        TRuntimeProfileTree thriftProfile =
            ImpalaRuntimeProfile.generateThriftProfile(decompressedProfile);
        ImpalaRuntimeProfileTree tree =
            ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftProfile);
        return ImpalaGetProfileResponse.createSuccessResponse(
            tree.getPrettyProfile(new ImpalaHumanize()));
      }
    } catch (Exception e) {
      return ImpalaGetProfileResponse.createErrorResponse(
          I18n.t("error.internalError"));
    }
  }

  /**
   * Fetch the filter metadata from the nozzle and record how long it took.
   */
  @Override
  protected GetFilterMetadataResponse fetchFilterMetadata(String locale) throws
      AvroRemoteException {
    Instant start = new Instant();
    NozzleIPC nozzle = mgmtServiceLocator.getNozzleIPC(
            NOZZLE_WITH_IMPALA_DATA, true);
    GetFilterMetadataResponse response = nozzle.getImpalaFilterMetadata(GetFilterMetadataRequest.newBuilder().setLocale(locale).build());
    // Joda treats a null end instant as now, so this records the elapsed time of the lookup and
    // the nozzle call. If the call throws, no duration is recorded.
    getFilterMetadataDuration.update(new Duration(start, null).getMillis());
    return response;
  }

  private ImpalaQuery trimImpalaQuery(AvroImpalaQuery avroImpalaQuery) {
    Preconditions.checkNotNull(avroImpalaQuery);

    String statement = avroImpalaQuery.getStatement();
    // Changes the Avro object in place rather than copying it, so the shortened statement also
    // appears in the source response's list. With a limit of 10000, a 12000-character statement
    // keeps its first 10000 characters.
    if (statement.length() > queryStatementMaxLength) {
      statement = statement.substring(0, queryStatementMaxLength);
      avroImpalaQuery.setStatement(statement);
    }
    return new ImpalaQuery(avroImpalaQuery);
  }

}
