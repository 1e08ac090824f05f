package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.ArtifactDownloaderHelper;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.cmf.log.estimation.AgentEstimateAsyncHandler;
import com.wellerix.server.cmf.log.estimation.LogEstimateEventsCollectorImpl;
import com.wellerix.server.cmf.log.estimation.LogEstimateEventsCollectorWritable;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.codec.binary.Hex;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.AsyncHttpClientConfig;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estimates the size of the role's logs.
 * <p>
 * We return the sum of estimated bytes before compression of all role's
 * logs.
 * <p>
 * If the cluster size is large, this class could take a long time to
 * execute. The estimation is performed in parallel for all hosts in order
 * to reduce the waiting time. The maximum wait for the estimation to finish
 * is defined by {@link #MAX_ESTIMATE_TIMEOUT}.
 * <p>
 * If any of the hosts fail to respond, an error message is added to the
 * collector. However, the estimation proceeds as long as the failure rate
 * is not over {@link #ACCEPTABLE_FAILURE_RATE}, which defaults to
 * 10%. Otherwise it throws {@link CommandException}.
 */
public class RoleLogEstimator extends DataEstimator {
    private static final Logger LOG =
            LoggerFactory.getLogger(RoleLogEstimator.class);

    private static final String MAX_ESTIMATE_TIMEOUT_KEY =
            "com.wellerix.RoleLogEstimator.maxEstimateTimeoutSeconds";
    private static final String ESTIMATE_TIMEOUT_PER_HOST_KEY =
             "com.wellerix.RoleLogEstimator.estimateTimeoutPerHostSeconds";
    /**
     * Timeout in seconds for the whole estimation across all hosts, read from a system property
     * with a default of 90.
     */
    private final int MAX_ESTIMATE_TIMEOUT =
            Integer.getInteger(MAX_ESTIMATE_TIMEOUT_KEY, 90);
    @VisibleForTesting
    private static final int ESTIMATE_TIMEOUT_PER_HOST =
            Integer.getInteger(ESTIMATE_TIMEOUT_PER_HOST_KEY, 60);

    /**
     * The default acceptable failure rate is set to 0.1
     */
    private static final String ACCEPTABLE_FAILURE_RATE_KEY =
            "com.wellerix.RoleLogEstimator.acceptableFailureRate";
    /**
     * Parsed once at class load; a value outside [0, 1] is only rejected when an estimation runs.
     */
    private static final double ACCEPTABLE_FAILURE_RATE =
            Double.parseDouble(System.getProperty(ACCEPTABLE_FAILURE_RATE_KEY, "0.1"));

    /**
     * Supported log types for estimation
     */
    private static final ImmutableSet<LogSearcher.LogFileType> SUPPORTED_LOG_TYPES =
            ImmutableSet.of(LogSearcher.LogFileType.LOG4J, LogSearcher.LogFileType.LOGBACK,
                    LogSearcher.LogFileType.GLOG, LogSearcher.LogFileType.HUE);

    /**
     * We are trying to estimate the log size only for THIS time range
     */
    private final Instant startTime;
    private final Instant endTime;
    /**
     * The maximum accepted size of the bundle after compression.
     * This command estimates the bundle size without compression, so we
     * compensate for the mismatch by a compression factor of 12.
     */
    private final long maxBytes;
    /**
     * The target hosts for which we estimate the log sizes
     */
    private final Set<DbHost> hosts;

    /**
     * Writable collector for the estimates and error messages of all hosts
     */
    private final LogEstimateEventsCollectorWritable collector;

    /**
     * The logs to estimate for each host
     */
    private final Map<DbHost, Set<LogInfo>> searchParams;

    /**
     * The http client used to issue all the async requests
     */
    private final AsyncHttpClient asyncHttpClient;

    /**
     * Track whether the http client is created locally or it is passed in
     */
    private final boolean isInternalAsyncHttpClient;

    private final ObjectMapper mapper;

    /**
     * Service handler registry is used to check the health of the hosts
     */
    private final ServiceHandlerRegistry shr;

    /**
     * Entity Manager Factory used for creating EntityManager with read access
     */
    private final EntityManagerFactory emf;

    private RoleLogEstimator(Instant startTime,
                             Instant endTime,
                             long maxBytes,
                             Map<DbHost, Set<LogInfo>> searchParams,
                             Set<DbHost> hosts,
                             LogEstimateEventsCollectorWritable collector,
                             AsyncHttpClient asyncHttpClient,
                             boolean isInternalAsyncHttpClient,
                             ObjectMapper mapper,
                             ServiceHandlerRegistry shr,
                             EntityManagerFactory emf) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.maxBytes = maxBytes;
        this.searchParams = searchParams;
        this.hosts = hosts;
        this.collector = collector;
        this.asyncHttpClient = asyncHttpClient;
        this.isInternalAsyncHttpClient = isInternalAsyncHttpClient;
        this.mapper = mapper;
        this.shr = shr;
        this.emf = emf;
    }

    /**
     * Builder for the RoleLogEstimator
     */
    public static class Builder {
        private Instant startTime;
        private Instant endTime;
        private long maxBytes;
        private Set<DbHost> hosts;
        private LogEstimateEventsCollectorWritable collector;
        private Map<DbHost, Set<LogInfo>> searchParams;
        private ServiceHandlerRegistry shr;
        private AsyncHttpClient asyncHttpClient;
        private ObjectMapper mapper;
        private AsyncHttpClientConfig cfg;
        private EntityManagerFactory emf;

        private Builder() {
        }

        public Builder setStartTime(Instant startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setEndTime(Instant endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setMaxBytes(long maxBytes) {
            this.maxBytes = maxBytes;
            return this;
        }

        public Builder setHosts(Set<DbHost> hosts) {
            this.hosts = hosts;
            return this;
        }

        public Builder setCollector(LogEstimateEventsCollectorWritable collector) {
            this.collector = collector;
            return this;
        }

        public Builder setSearchParams(Map<DbHost, Set<LogInfo>> searchParams) {
            this.searchParams = searchParams;
            return this;
        }

        public Builder setShr(ServiceHandlerRegistry shr) {
            this.shr = shr;
            return this;
        }

        public Builder setEmf(EntityManagerFactory emf) {
            this.emf = emf;
            return this;
        }

        public Builder setAsyncHttpClient(AsyncHttpClient asyncHttpClient) {
            this.asyncHttpClient = asyncHttpClient;
            return this;
        }

        public Builder setMapper(ObjectMapper mapper) {
            this.mapper = mapper;
            return this;
        }

        public Builder setCfg(AsyncHttpClientConfig cfg) {
            this.cfg = cfg;
            return this;
        }

        private AsyncHttpClientConfig defaultAsyncHttpClientConfig() {
            SslContextFactory sslFactory = ConnectionUtils.getSSLContextFactory();
            DefaultAsyncHttpClientConfig.Builder b =
                    new DefaultAsyncHttpClientConfig.Builder();
            b.setFollowRedirect(true);
            b.setMaxRedirects(3);
            if (sslFactory != null) {
                b.setSslContext(
                        new ArtifactDownloaderHelper().wrapSslContext(
                                sslFactory.getSslContext()));
            }
            return b.build();
        }

        public RoleLogEstimator build() {
            Preconditions.checkNotNull(startTime);
            Preconditions.checkNotNull(endTime);
            // maxBytes is a primitive, so this check always passes; the positive check below is
            // the one that matters.
            Preconditions.checkNotNull(maxBytes);
            Preconditions.checkArgument(this.maxBytes > 0, "Target maximum size is less than 0 MB");
            Preconditions.checkNotNull(searchParams);
            Preconditions.checkNotNull(hosts);

            if (collector == null) {
                collector = new LogEstimateEventsCollectorImpl();
            }

            // Remembers whether the client was created here, because only an internally created
            // client is closed after estimating.
            boolean isInternalAsyncHttpClient = false; // track where the client was created internally or passed in
            if (asyncHttpClient == null) {
              // An explicit config is used only when the builder creates the client; it is ignored
              // if a client was passed in.
              asyncHttpClient = Dsl.asyncHttpClient(cfg != null ? cfg : defaultAsyncHttpClientConfig());
              isInternalAsyncHttpClient = true;
            }

            if (mapper == null) {
                mapper = new ObjectMapper();
            }

            return new RoleLogEstimator(startTime, endTime, maxBytes, searchParams,
                  hosts, collector, asyncHttpClient, isInternalAsyncHttpClient, mapper, shr, emf);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Uses {@link AgentEstimateAsyncHandler} to process the responses
     * from the agents. The responses are collected in the {@link #collector}.
     */
    @Override
    protected long estimate() throws CommandException {
        try {
            return estimateImpl();
        } finally {
            // A client supplied by the caller stays open so the caller can keep reusing it.
            if (isInternalAsyncHttpClient) {
              try {
                asyncHttpClient.close();
              } catch (IOException ex) {
                LOG.error("Failed to close HTTP Client: %s", ex);
              }
            }
        }
    }

    private long estimateImpl() throws CommandException {
        Preconditions.checkNotNull(collector);
        Preconditions.checkArgument(ACCEPTABLE_FAILURE_RATE >= 0.0 && ACCEPTABLE_FAILURE_RATE <= 1.0,
                "ACCEPTABLE_FAILURE_RATE should be in the range [0, 1]");

        /**
         * Setup the entity manager
         */
        CmfEntityManager em = createCmfEntityManager();
        try {
            em.beginForRollbackAndReadonly();

            // The latch wait is in milliseconds, so 90 seconds gives 90000.
            long countDownLatchMaxWait = MAX_ESTIMATE_TIMEOUT * 1000L;
            String baseQueryString = makeAgentBaseQuery(startTime, endTime);
            int targetHostsSize = hosts.size();
            // The latch starts at one count per host, and every path below must count down exactly
            // once per host. Skipped and failed hosts count down here, and the async handler
            // counts down for requests that were sent, so await can end before the timeout.
            CountDownLatch responseAvailable = createCountDownLatch(targetHostsSize);
            for (DbHost host : hosts) {
                Set<LogInfo> logs = searchParams.get(host);
                String hostname = host.getName();
                // If we have no logs to search, then no point in checking. Also check if the log is null.
                // This is an optimization to save us an HTTP request to the agent if there is no log
                // file for the role.
                if (logs == null || (logs != null && logs.isEmpty())) {
                  targetHostsSize--;
                  responseAvailable.countDown();
                } else {
                  Enums.ScmHealth health = shr.getHostHandler().health(host);
                  if (!health.equals(Enums.ScmHealth.GOOD)) {
                      LOG.warn(String.format("Cannot perform estimation for host '%s' due to '%s' health.",
                                             host.getDisplayName(), health.name()));
                      collector.addErrorMessage(hostname, I18n.t("message.sendDiagnostics.estimation.health.failure",
                          host.getDisplayName(), health.name()));
                      // Hosts that are not in GOOD health are also removed from the target count,
                      // so they never affect the failure rate even though an error message is
                      // recorded.
                      targetHostsSize--;
                      responseAvailable.countDown();
                      continue;
                  }
                  DbHostHeartbeat hb = host.getHeartbeat();
                  String agentHostUrl = hb.getHostStatus().getAgentUrl();
                  String agentUrl = makeAgentEstimateUrl(agentHostUrl, baseQueryString, logs);
                  Request request =
                      new RequestBuilder("GET").setUrl(agentUrl).addHeader(
                          "Cookie", "token=" + Hex.encodeHexString(hb.getHostStatus().getAgentToken().array())).build();
                  try {
                      /**
                       * We are using a CountDownLatch that waits on all the
                       * hosts to time out or respond. We must always update the
                       * collector. Such that possible failures are assessed.
                       */
                      asyncHttpClient.executeRequest(request,
                              new AgentEstimateAsyncHandler(collector, hostname, responseAvailable, mapper));
                  } catch (Exception e) {
                      /*
                       * Any failure to issue the request is recorded for this host
                       * and counts towards the failure rate.
                       */
                      LOG.warn("Unable to continue estimation due to timeout while waiting for a connection.", e);
                      // A host whose request could not be issued stays in the target count, so it
                      // raises the failure rate.
                      collector.addErrorMessage(hostname, I18n.t("message.sendDiagnostics.estimation.delays.failure"));
                      responseAvailable.countDown();
                  }
                }
            }

            try {
                /**
                 * We wait at most the max wait and proceed, regardless
                 * whether a timeout has occurred or not.
                 */
                responseAvailable.await(countDownLatchMaxWait, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new CommandException(I18n.t("message.sendDiagnostics.estimation.interrupted.failure"));
            }
            // The failure rate is measured only against hosts actually queried. For example, 10
            // targets with 9 successes is a 0.1 failure rate, which is accepted at the default
            // threshold.
            return checkRateAndEstimate(collector.getSucceededHostNames().size(), targetHostsSize);
        } finally {
            em.close();
        }
    }

    /**
     * Return the estimated size if we didn't reach the maximum failure rate.
     * Otherwise, throw a CommandException
     *
     * @param succeededHostsSize
     * @param targetHostsSize
     */
    private long checkRateAndEstimate(int succeededHostsSize, int targetHostsSize) {
        if (!isFailureRateAcceptable(succeededHostsSize, targetHostsSize)) {
            throw new CommandException(
                    I18n.t("message.sendDiagnostics.estimation.acceptableFailureRate.failure",
                            String.valueOf((targetHostsSize - succeededHostsSize)),
                            String.valueOf(targetHostsSize)));
        }

        // The factor 12 is the assumed compression ratio. For example, 1200 bytes before
        // compression is logged as 100 after.
        long estimatedBytes = collector.getEstimate(); // we want to log the size before compression
        LOG.info(String.format("Total estimated bytes before compression is '%d' and after compression is '%d'.",
                               estimatedBytes, estimatedBytes / 12L));

        return collector.getEstimate();
    }

    private boolean isFailureRateAcceptable(int succeededHostsSize, int targetHostsSize) {
        // No queried hosts means nothing could fail, so the estimate proceeds; it is then whatever
        // the collector holds.
        if (targetHostsSize == 0) {
            return true;
        }
        double actualFailureRate = ((double)(targetHostsSize - succeededHostsSize)) / targetHostsSize;
        return actualFailureRate <= ACCEPTABLE_FAILURE_RATE;
    }

    /**
     * Validate the aggregated size to allow us to proceed with the command
     * execution. If the validation fails, an exception is thrown.
     *
     * @param estimatedBytes the estimated logs bytes without compression
     */
    @Override
    protected void validate(long estimatedBytes) throws CommandException {
        // maxBytes is a compressed size, so it is scaled by 12 to compare with the uncompressed
        // estimate. For example, a 10 MB limit allows 120 MB of raw logs.
        long delta = (this.maxBytes * 12L) - estimatedBytes;
        if (delta < 0) { // we convert bytes to uncompressed in order to compute the actual size
            long maxBytesInMb = (this.maxBytes / 1048576L);
            long estimatedBytesInMb = DataCollectionUtils.bytesToCompressedMb(estimatedBytes);
            String helperMessage = I18n.t("message.sendDiagnostics.estimation.bundleSizeMB.failure",
                    String.valueOf(estimatedBytesInMb), String.valueOf(maxBytesInMb));
            throw new CommandException(helperMessage);
        }
    }

    @VisibleForTesting
    String makeAgentBaseQuery(Instant startTime, Instant endTime) {
        ImmutableMap.Builder<String, Object> params = ImmutableMap.<String, Object>builder()
                .put("start_time", startTime.getMillis())
                .put("end_time", endTime.getMillis())
                .put("estimate_timeout_millis",
                        ESTIMATE_TIMEOUT_PER_HOST * 1000L); // convert to millis
        // The result starts with "?" so the estimate URL can append it directly after the endpoint
        // name.
        return "?" + CmfPath.buildQueryString(params.build());
    }

    @VisibleForTesting
    String makeAgentEstimateUrl(String agentHostUrl,
            String baseQueryString,
            Set<LogInfo> logs) {
        StringBuilder agentUrlBuilder = new StringBuilder()
                .append(agentHostUrl)
                .append("estimate_logs")
                .append(baseQueryString);
        if (logs != null) {
            List<String> pathsList = Lists.newArrayList();
            List<String> typesList = Lists.newArrayList();
            for (LogInfo logInfo : logs) {
                // Log types not in the supported set are left out. If none are supported, both
                // lists are sent empty.
                if (SUPPORTED_LOG_TYPES.contains(logInfo.getType())) {
                    pathsList.add(CmfPath.urlEncode(logInfo.getPath()));
                    // Paths and types are added in pairs, so the two comma lists stay aligned
                    // index by index.
                    typesList.add(CmfPath.urlEncode(logInfo.getType().name()));
                }
            }
            Joiner commaJoiner = Joiner.on(",");
            agentUrlBuilder.append("&log_paths=");
            agentUrlBuilder.append(commaJoiner.join(pathsList));
            agentUrlBuilder.append("&log_types=");
            agentUrlBuilder.append(commaJoiner.join(typesList));
        }
        return agentUrlBuilder.toString();
    }

    @VisibleForTesting
    CmfEntityManager createCmfEntityManager() {
        return new CmfEntityManager(emf);
    }

    /**
     * Creates the latch that waits for the responses of all hosts
     *
     * @param count The target count for the countdown latch
     */
    @VisibleForTesting
    CountDownLatch createCountDownLatch(int count) {
        return new CountDownLatch(count);
    }
}
