package com.wellerix.server.cmf;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.components.StalenessChecker;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.AgentHostCollectionConfigData;
import com.wellerix.cmf.protocol.AgentProtocol;
import com.wellerix.cmf.protocol.ClientConfigData;
import com.wellerix.cmf.protocol.ClientConfigStatus;
import com.wellerix.cmf.protocol.FirehoseConnectionData;
import com.wellerix.cmf.protocol.HeartbeatRequest;
import com.wellerix.cmf.protocol.HeartbeatResponse;
import com.wellerix.cmf.protocol.HeartbeatResponseData;
import com.wellerix.cmf.protocol.HeartbeatStatus;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.cmf.service.mgmt.EventServerConfigs;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.parcel.AgentParcelProvider;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.wellerix.server.common.AgentAvroServlet;
import com.wellerix.server.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLException;
import javax.persistence.EntityManagerFactory;

import org.apache.avro.AvroRemoteException;
import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AgentProtocolImpl is the main class implementing the agent/server API.
 */
public class AgentProtocolImpl implements AgentProtocol {
  private final EntityManagerFactory emf;
  private final OperationsManager operationsManager;
  private final HeartbeatHandlerInfoCache infoCache;

  /**
   * The type names for which metric reporting is enabled: every subject type,
   * plus its associated service or role type.
   */
  private final ImmutableList<String> enabledMetricReporters;

  private final Semaphore commandRequests;

  private final AgentParcelProvider agentParcelProvider;

  private final ScmParamTrackerStore scmParamTrackerStore;

  private final DescriptorFactory descriptorFactory;

  private final ProcessStalenessInterceptor processStalenessInterceptor;
  private final StalenessChecker stalenessChecker;
  private final String scmGuid;
  // When true, it verifies that the client hostname matches the client
  // certificate. When false the hostname verification is skipped.
  private boolean verifyHostCertificate = false;

  private static final Logger LOG =
      LoggerFactory.getLogger(AgentProtocolImpl.class);

  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private static final HeartbeatLogger HB_LOGGER = new HeartbeatLogger();

  private static final Logger SHORT_DURATION_THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardSeconds(30));

  // Metric for number of heartbeats processed
  public static final String HEARTBEATS_PROCESSED_COUNTER_NAME =
      "heartbeatsProcessed";
  // Metric for number of heartbeats processed that failed for any reason.
  public static final String HEARTBEATS_FAILED_COUNTER_NAME = "heartbeatsFailed";
  // Metric for the duration of time it takes for a heartbeat to be processed
  public static final String HEARTBEATS_PROCESS_DURATION_NAME = "processingDuration";
  public static final String CLDR_JAVA_OPTS = "CLDR_JAVA_OPTS";
  public static final int FLOOD_SECONDARY_DELAY_SECONDS = 90;

  private final Counter heartbeatsProcessed =
      Metrics.newCounter(AgentProtocolImpl.class, HEARTBEATS_PROCESSED_COUNTER_NAME);

  private final Counter heartbeatsFailed =
      Metrics.newCounter(AgentProtocolImpl.class, HEARTBEATS_FAILED_COUNTER_NAME);

  private static final Histogram heartbeatsProcessDurationHistogram =
      Metrics.newHistogram(AgentProtocolImpl.class,
          HEARTBEATS_PROCESS_DURATION_NAME, true);

  // The highest protocol version this server can understand
  private static final long AGENT_PROTOCOL_VERSION =
      HeartbeatRequest.SCHEMA$.getField("version").defaultValue().getLongValue();

  private final HostRackGroupCache rackGroupCache = new HostRackGroupCache();

  public AgentProtocolImpl(
      EntityManagerFactory emf,
      OperationsManager operationsManager,
      HeartbeatHandlerInfoCache infoCache,
      Semaphore commandRequests,
      AgentParcelProvider agentParcelProvider,
      ScmParamTrackerStore scmParamTrackerStore,
      DescriptorFactory descriptorFactory,
      ProcessStalenessInterceptor processStalenessInterceptor,
      StalenessChecker stalenessChecker) {
    this(emf, operationsManager, infoCache, commandRequests,
         agentParcelProvider, scmParamTrackerStore, descriptorFactory,
         processStalenessInterceptor, stalenessChecker, null);
  }

  public AgentProtocolImpl(
      EntityManagerFactory emf,
      OperationsManager operationsManager,
      HeartbeatHandlerInfoCache infoCache,
      Semaphore commandRequests,
      AgentParcelProvider agentParcelProvider,
      ScmParamTrackerStore scmParamTrackerStore,
      DescriptorFactory descriptorFactory,
      ProcessStalenessInterceptor processStalenessInterceptor,
      StalenessChecker stalenessChecker,
      String scmGuid) {
    Preconditions.checkNotNull(infoCache);
    Preconditions.checkNotNull(operationsManager);
    Preconditions.checkNotNull(descriptorFactory);
    this.emf = emf;
    this.operationsManager = operationsManager;
    this.infoCache = infoCache;
    this.commandRequests = commandRequests;
    this.agentParcelProvider = agentParcelProvider;
    this.scmParamTrackerStore = scmParamTrackerStore;
    this.descriptorFactory = descriptorFactory;
    this.processStalenessInterceptor = processStalenessInterceptor;
    this.stalenessChecker = stalenessChecker;
    this.scmGuid = scmGuid;

    ImmutableList.Builder<String> b = ImmutableList.builder();
    for (SubjectType type : SubjectType.getAllTypes()) {
      b.add(type.toString());
      if (type.isServiceSubjectType()) {
        b.add(type.getAssociatedServiceType());
      } else if (type.isRoleSubjectType()) {
        b.add(type.getAssociatedRoleType());
      }
    }
    this.enabledMetricReporters = b.build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HeartbeatResponse heartbeat(HeartbeatRequest request)
      throws AvroRemoteException {
    Instant startInMillis = new Instant();
    long start = System.nanoTime();
    boolean success = false;
    heartbeatsProcessed.inc();
    try {
      // Refuse heartbeats from agents speaking a newer protocol than this
      // server understands.
      long hbVersion = request.getVersion();
      if (hbVersion > AGENT_PROTOCOL_VERSION) {
        String msg = String.format("Ignoring heartbeat from host '%s' which has protocol version %d. " +
                "The highest version understood by this server is %d",
            request.getHostId(), hbVersion, AGENT_PROTOCOL_VERSION);
        throw new AvroRemoteException(msg);
      }

      // look up the generation and reuse it across the entire heartbeat.
      long generation = agentParcelProvider.getGeneration();

      CmfEntityManager cmfEM = new CmfEntityManager(emf);

      try {
        cmfEM.begin();
        DbHost host = updateHostHeartbeat(cmfEM, request);
        if (host != null && host.getHeartbeat().getHostNameMismatch()) {
          // A known host reported a different host name. The heartbeat is
          // dropped and only a stub response is sent back.
          THROTTLED_LOG.error(
              String.format("Dropped heartbeat from a known host %s with bad incoming host name %s since %s.",
                  host.getName(),
                  host.getHeartbeat().getHostNameMismatchValue(),
                  host.getHeartbeat().getHostNameMismatchUpdated().toString()));
          cmfEM.commit();
          success = true;
          return buildStubResponse(request);
        }
        if (host == null) {
          cmfEM.rollback();
          success = true; // technically successful
          return buildStubResponse(request);
        }
        HeartbeatResponseData data = new HeartbeatResponseData();

        Map<String, String> configsMap = host.getConfigsMap();
        computeFloodConfig(host, data);
        try {
          data.setParcelsDirectory(
              HostParams.PARCELS_DIRECTORY.extractFromStringMapNoVersion(configsMap));
        } catch (ParamParseException e) {
          THROTTLED_LOG.error("Failed to extract parcels directory for host: " +
              host.getHostId(), e);
        }
        data.setActiveParcels(ParcelHelpers.releasesToMap(
            ParcelHelpers.getActiveReleases(host)));
        data.setCreateParcelSymlinks(
            scmParamTrackerStore.get(ScmParams.PARCEL_SYMLINKS));
        data.setServerManagesParcels(
            scmParamTrackerStore.get(ScmParams.MANAGES_PARCELS));
        data.setRetainParcelsInCache(scmParamTrackerStore.get(
            ScmParams.PARCEL_RETAIN_PARCELS_IN_CACHE));
        data.setApplyParcelUsersGroupsPermissions(
            scmParamTrackerStore.get(ScmParams.PARCEL_USERS_GROUPS_PERMISSIONS));
        try {
          data.setServerManagedParcels(
              agentParcelProvider.getParcelDownloadUrls(cmfEM, host, generation));
        } catch (IllegalStateException e) {
          // Fall back to not managing parcels on this host.
          data.setServerManagesParcels(false);
          data.setServerManagedParcels(Lists.<String>newArrayList());
        }

        // Resource Management fields
        try {
          data.setRmEnabled(
              ResourceManagementParams.ENABLED.extractFromStringMapNoVersion(configsMap));
        } catch (ParamParseException e) {
          THROTTLED_LOG.error("Failed to extract RM parameters for host: " +
              host.getHostId(), e);
        }

        try {
          EventServerConfigs eventServerConfigs = infoCache.getEventServerConfigs();
          if (eventServerConfigs != null) {
            data.setEventserverHost(eventServerConfigs.getHost());
            data.setEventserverPort(eventServerConfigs.getHttpPort());
          }
          data.setLogTailingConfig(
              MonitoringParams.HOST_LOG_TAILING_CONFIG
                  .extractFromStringMapNoVersion(configsMap));
        } catch (ParamParseException e) {
          THROTTLED_LOG.error("Failed to handle log tailing info for host: " +
              host.getName(), e);
        }

        List<com.wellerix.cmf.protocol.Process> processes = Lists.newArrayList();
        for (DbProcess process : host.getImmutableProcesses()) {
          processes.add(process.toAvroProcess());
        }
        data.setProcesses(processes);
        data.setHostId(request.getHostId());
        data.setClientConfigs(handleClientConfigs(host));
        data.setHeartbeatInterval(infoCache.getHeartbeatInterval());
        data.setEnabledMetricReporters(enabledMetricReporters);
        data.setFirehoses(Lists.<FirehoseConnectionData>newArrayList());
        List<MgmtServiceHandler.FirehoseListenInfo> firehoses = infoCache.getFirehoseInfo();
        if (firehoses != null) {
          for (MgmtServiceHandler.FirehoseListenInfo info : firehoses) {
            FirehoseConnectionData fcd = new FirehoseConnectionData();
            fcd.setRolename(info.roleName);
            fcd.setRoletype(info.roleType);
            fcd.setAddress(info.host);
            fcd.setPort(info.port);
            fcd.setReportInterval(info.reportingPeriod);
            data.getFirehoses().add(fcd);
          }
        }
        data.setHostCollectionConfigData(getAgentHostCollectionConfigUpdate(host));
        Map<String, String> extraConfigs = Maps.newHashMap();
        // Check if "JAVA_HOME" is set as a custom role config param
        extraConfigs.putAll(CommandHelpers.getJavaHomeOverride(host));
        extraConfigs.putAll(SecurityParams.getSecurityEnvVars());
        StringBuilder genericJavaOpts = new StringBuilder();
        SecurityParams.addGenericJavaOpts(genericJavaOpts);
        extraConfigs.put(CLDR_JAVA_OPTS, genericJavaOpts.toString());

        if (!extraConfigs.isEmpty()) {
          data.setExtraConfigs(extraConfigs);
        }

        data.setCmGuid(scmGuid != null ? scmGuid : null);
        HeartbeatResponse resp = new HeartbeatResponse();
        ByteBuffer statusHash = host.getHeartbeat().getStatusHash();
        resp.setLastRequestHash(statusHash != null ? statusHash : ByteBuffer.allocate(0));
        resp.setData(data);
        try {
          ByteBuffer data_hash = null;
          if (host.getHeartbeat() == null && request.getStatus() == null) {
            // the agent doesn't have any info for us to base the hash on so we
            // should send the data and set the hash to a fixed placeholder
            data_hash = ByteBuffer.wrap("0".getBytes());
          } else {
            data_hash = calculateHash(AvroUtil.specificToBinary(data));
          }
          resp.setDataHash(data_hash);
          if (data_hash.equals(request.getLastResponseHash())) {
            resp.setData(null); // this response is identical to the last one, so don't send it
            LOG.debug("Not sending data because hashes match");
          } else {
            LOG.debug("Sending data because hashes don't match");
          }
        } catch (NoSuchAlgorithmException e) {
          LOG.warn("No algorithm available for calculating hashes");
        }
        cmfEM.commit();
        // Timestamps are left unset.
        resp.setTsRecv(-1);
        resp.setTsSend(-1);
        // log *UNOPTIMIZED* heartbeat if requested.
        if (request.getStatus() != null && resp.getData() != null) {
          String logDir = scmParamTrackerStore.get(ScmParams.HEARTBEAT_LOGGING_DIR);
          if (logDir != null) {
            try {
              HB_LOGGER.log(logDir, request, resp);
              LOG.info("Logged heartbeat for host {}", host.getHostId());
            } catch (IOException e) {
              LOG.warn(String.format("Could not log heartbeat for host %s",
                  host.getHostId()), e);
            }
          }
        }
        success = true;
        return resp;
      } catch (RuntimeException e) {
        // Roll back so the entity manager is not left open and dirty.
        cmfEM.rollback();
        throw e;
      } finally {
        cmfEM.close();
      }
    } catch (RuntimeException e) {
      // Callers may only want to be aware of agent-related errors and not internal
      // errors related to CMF. Here, we're making CMF as opaque as possible
      THROTTLED_LOG.warn("Internal failure of Heartbeat processing for host id: {}",
          request.getHostId(), e);
      return buildStubResponse(request);
    } finally {
      // System.nanoTime is used for the elapsed time as it is not affected by
      // changes to the system clock.
      if (!success) {
        heartbeatsFailed.inc();
      }
      Duration processingDuration = new Duration(startInMillis, null);
      heartbeatsProcessDurationHistogram.update(processingDuration.getMillis());

      // Only build the log arguments when DEBUG is enabled.
      if (LOG.isDebugEnabled()) {
        long elapsed = System.nanoTime() - start;
        LOG.debug("Request from {} processed {} in {} seconds.  Request: {}",
                  new Object[] {
              request.getHostId(),
              (success ? "successfully" : "unsuccessfully"),
              ((double) elapsed) / Util.SECOND_IN_NANOSECONDS,
              request.toString() });
      }
    }
  }

  public boolean getVerifyHostCertificate() {
      return verifyHostCertificate;
  }

  public void setVerifyHostCertificate(boolean verify) {
      this.verifyHostCertificate = verify;
  }

  /**
   * Check whether hostname matches the client certificate from the heartbeat
   * request. Only done when host certificate verification is enabled.
   *
   * @param hostname the hostname reported by the host
   * @return true if hostname matches the client certificate, false otherwise
   *         (or no client certificate)
   */
  private boolean verifyHostIdentity(String hostname) {
      if (!getVerifyHostCertificate()) {
          return true;
      }

      // The client certificate of the current request is passed through
      // AgentAvroServlet's thread local variable.
      X509Certificate cert = AgentAvroServlet.REQUEST_CLIENT_CERT.get();
      if (cert == null) {
          LOG.error("Hostname validation failed: no client certificate present");
          return false;
      }

      if (hostname == null) {
          LOG.error("Hostname validation failed: no hostname in heartbeat request");
          return false;
      }

      StrictHostnameVerifier verifier = new StrictHostnameVerifier();
      try {
          verifier.verify(hostname, cert);
          return true;
      } catch (SSLException e) {
          LOG.error("Hostname validation failed: " + e);
          return false;
      }
  }

  /**
   * Check that the hostname reported in a heartbeat is not already known
   * under a different UUID.
   *
   * @param hostname the hostname reported by the host
   * @param uuid     the UUID reported by the host
   * @param cmfEM    the CmfEntityManager
   * @return true if no host has this hostname or its UUID matches.
   * false if hostname does not match UUID.
   */
  @VisibleForTesting
  static boolean checkUuidMatch(String hostname, String uuid, CmfEntityManager cmfEM) {
    // If request hostname is not present skip all checks.
    if (hostname == null) {
      return true;
    }

    // Check if hostname exists in stored hosts.
    DbHost host = cmfEM.findHostByHostName(hostname);

    // If a host with a different UUID already exists return false.
    // Else if a host does not exist. OR
    // If uuid matches exists already return true
    if (host == null) {
      return true;
    } else if (!host.getHostId().equals(uuid)) {
      THROTTLED_LOG.error(
          String.format(
              "Host validation failed for %s. Host's uuid does not match with the " +
                  "known uuid of %s.", hostname, host.getHostId()));
      return false;
    }
    return true;
  }

  private void computeFloodConfig(DbHost host, HeartbeatResponseData data) {
    HostRackGroupCache.HostState hs = rackGroupCache.updateHost(host);

    data.setFloodTorrentPort(hs.torrentPort);
    if (hs.torrentPort == 0) {
      return;
    }
    data.setFloodRackPeers(hs.rackGroup);
    if (hs.index == 0) {
      data.setFloodSeedTimeout(0L);
    } else {
      data.setFloodSeedTimeout((long)(FLOOD_SECONDARY_DELAY_SECONDS + 5 * hs.index));
    }
  }

  /**
   * Return the list of client configurations for the specified host. This
   * will always be non-null, but it could point to an empty list.
   * @param host the host
   * @return list of client configurations
   */
  @VisibleForTesting
  List<ClientConfigData> handleClientConfigs(DbHost host) {
    List<ClientConfigData> ret = Lists.newArrayList();

    for (DbClientConfig cc : getEffectiveClientConfigs(host)) {
      Map<String, String> md = cc.getMetadata();

      ClientConfigData cur = new ClientConfigData();
      cur.setCdhVersion(-1L);
      cur.setAltLink("");
      cur.setAltName("");
      cur.setPriority(-1L);
      cur.setParcels(Maps.<String, String>newHashMap());
      cur.setRequiredTags(Lists.<String>newArrayList());
      cur.setOptionalTags(Lists.<String>newArrayList());
      cur.setRunnerProgram("");
      cur.setRunnerArgs(Lists.<String>newArrayList());

      // Decide whether it's a cluster or a service configuration
      DbCluster cluster = cc.getCluster();
      DbService service = cc.getService();
      if (null != cluster) {
        Preconditions.checkArgument(null == service);
      } else {
        Preconditions.checkNotNull(service);
        cur.setCdhVersion(service.getServiceVersion().major());
        if (md.containsKey("alt_link")) {
          cur.setAltLink(md.get("alt_link"));
        }
        cur.setAltName(md.get("alt_name"));
        cur.setPriority(Long.valueOf(md.get("priority")));

        // Serialize information about required and optional parcels
        cur.setParcels(ParcelHelpers.releasesToMap(
            ParcelHelpers.getActiveReleases(host)));
        cur.setRequiredTags(ParcelHelpers.getRequiredParcelTags(service));
        cur.setOptionalTags(ParcelHelpers.getOptionalParcelTags(service));

        if (md.containsKey("runner_program")) {
          cur.setRunnerProgram(md.get("runner_program"));
          cur.setRunnerArgs(Arrays.asList(
              md.get("runner_args").split(" ")));
        }
      }

      cur.setData(ByteBuffer.wrap(cc.getConfigArchive()));
      cur.setDirectoryName(md.get("directory_name"));
      cur.setGeneration(cc.getGeneration());
      cur.setPath(md.get("dest_path"));
      Map<String, String> additionalEnv = Maps.newHashMap();

      for (String customKey : Sets.difference(md.keySet(), ClientConfigMetadata.METADATA_KEYS)) {
        additionalEnv.put(customKey, md.get(customKey));
      }
      cur.setAdditionalEnv(additionalEnv);
      cur.setRolename("");
      cur.setResources(cc.getResources());
      ret.add(cur);
    }

    return ret;
  }

  /**
   * Private key for client config hashMaps.
   */
  private static class ClientConfigKey {
    private final String altName;
    private final String path;

    private ClientConfigKey(String altName, String path) {
      this.altName = altName;
      this.path = path;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof ClientConfigKey)) {
        return false;
      }
      ClientConfigKey other = (ClientConfigKey)obj;
      return Objects.equal(altName, other.altName) &&
          Objects.equal(path, other.path);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(altName, path);
    }
  }

  /**
   * Update the DbClientConfigHeartbeat objects associated with a host based on
   * the ClientConfigStatus list sent in a heartbeat request.
   * @param now the current time
   * @param host the host to update the client config heartbeats for
   * @param statuses the list of client config statuses to update
   */
  @VisibleForTesting
  void updateClientConfigHeartbeats(CmfEntityManager cmfEM, Instant now, DbHost host, List<ClientConfigStatus> statuses) {
    // Index the host's client configs by (alt name, path) so each status can
    // be matched without a quadratic search.
    Map<ClientConfigKey, DbClientConfig> ccs = Maps.newHashMap();
    for (DbClientConfig cc : getEffectiveClientConfigs(host)) {
      // Cluster level client configs have no alt name.
      String altName = cc.getCluster() != null ? "" : cc.getMetadata().get(
          "alt_name");
      ClientConfigKey key =
          new ClientConfigKey(altName, cc.getMetadata().get("dest_path"));
      ccs.put(key, cc);
    }

    for (ClientConfigStatus status : statuses) {
      ClientConfigKey key =
          new ClientConfigKey(status.getAltName(), status.getPath());
      DbClientConfig cc = ccs.get(key);
      if (cc == null) {
        THROTTLED_LOG.warn("Received client config heartbeat for unknown client config. " +
            "Ignoring. name={} path={} host={}/{}", status.getAltName(), status.getPath(), host.getHostId(), host.getName());
        continue;
      }
      DbClientConfigHeartbeat hb = cc.getClientConfigHeartbeat(host);
      notifyOnClientConfigHeartbeatChange(cc, host, hb, status);
      if (hb == null) {
        hb = new DbClientConfigHeartbeat(cc.getId(), host.getId());
      }
      hb.setLastSeen(now);
      hb.setStatus(status);
      cc.setClientConfigHeartbeat(host, hb);
    }
  }

  /**
   * Return the list of *interesting* host collection config updates based on
   * the current configs of host. Interesting means a set value or a non-null
   * default parameter value.
   *
   * @param host represents the DbHost object.
   * @return the list of *non-null* agent host config updates
   */
  @VisibleForTesting
  public List<AgentHostCollectionConfigData> getAgentHostCollectionConfigUpdate(DbHost host) {
    List<AgentHostCollectionConfigData> hostConfigData = Lists.newArrayList();
    for (ParamSpec<?> param : HostParams.AGENT_HOST_HEARTBEATING_PARAMS) {
      DbConfig config = host.getConfig(param.getTemplateName());
      // Skip params that have neither a value nor a default.
      if (config == null && param.getDefaultValueNoVersion() == null) {
        continue;
      }
      String value = (config == null)
          ? param.getDefaultValueNoVersion().toString()
          : config.getValueCoercingNull();
      hostConfigData.add(AgentHostCollectionConfigData.newBuilder()
          .setConfigName(param.getTemplateName())
          .setConfigValue(value)
          .build());
    }
    // The diagnostic bundle redaction policy is a server setting that is
    // passed to every agent as well.
    String redactionPolicy =
        scmParamTrackerStore.get(ScmParams.DIAG_BUNDLE_REDACTION_POLICY);
    if (redactionPolicy != null) {
      hostConfigData.add(AgentHostCollectionConfigData.newBuilder()
              .setConfigName(ScmParams.DIAG_BUNDLE_REDACTION_POLICY.getTemplateName())
              .setConfigValue(redactionPolicy)
              .build());
    }
    return hostConfigData;
  }

  /**
   * Return the host's effective client configurations. Cluster client
   * configurations are only included when krb5.conf management is enabled.
   * @param host the host to get the configurations for
   * @return the list of effective client configs
   */
  @VisibleForTesting
  public List<DbClientConfig> getEffectiveClientConfigs(DbHost host) {
    List<DbClientConfig> retList = Lists.newLinkedList();
    for (DbClientConfig cc : host.getEffectiveClientConfigs()) {
      DbCluster cluster = cc.getCluster();
      if (cc.getService() == null
          && cc.getGateway() == null
          && cluster != null
          && !isKrb5ConfEnabled()) { // Skip cluster client configs unless krb5.conf is managed
        THROTTLED_LOG.info("Skipping sending cluster client config with path={}, host={}/{} as it is supposed to be unavailable",
            cc.getMetadata().get("dest_path"),
            host.getHostId(), host.getName());
        continue;
      }
      retList.add(cc);
    }
    return retList;
  }

  @VisibleForTesting
  boolean isKrb5ConfEnabled() {
    return scmParamTrackerStore.get(ScmParams.KRB_MANAGE_KRB5_CONF);
  }

  /**
   * updateHostHeartbeat returns the host that should be used in heartbeat handling.
   * If the host is known (this is a normal heartbeat), the host is the "old" host,
   * and will be updated. The request is the "new" host.
   * If the host ID is not known, the old host (by hostname) may be returned,
   * with the hostId updated to the one in the heartbeat. The host's heartbeat
   * will also be updated. If the hostname does not exist, new host will be added.
   *
   * @param cmfEM          the CmfEntityManager
   * @param request        the heartbeat request
   * @return the host that should be used in handling the heartbeat, or null
   * if the heartbeat should be dropped.
   */
  private DbHost updateHostHeartbeat(CmfEntityManager cmfEM, HeartbeatRequest request) {
    // In case of host name mismatch, do not update the heartbeat
    // baseline - otherwise revert to previous behavior.
    boolean updateHostName = true;
    DbHost host = getHostAndUpdateHostId(cmfEM, request);
    String hostname = null;
    String incomingHostName = null;

    if (host == null) {
      // Unknown hosts sending an optimized heartbeat carry no status;
      // those heartbeats are dropped.
      if (request.getStatus() == null) {
        return null;
      }
      if (request.getStatus().getHost() != null) {
        hostname = request.getStatus().getHost().getHostName();
      }
      // Verify that the uuid and hostname match.
      if (checkUuidMatch(hostname, request.getHostId(), cmfEM)) {
        // No existing host conflicts with this hostname and uuid.
        String rackId = guessRackId(cmfEM.findDistinctRackIds());
        LOG.info("Setting default rackId for host {}: {}", request.getHostId(),
            rackId);
        host = operationsManager.createHost(
            cmfEM, request.getHostId(), null, null, rackId, false);
        if (hostname == null) {
          LOG.error("Heartbeat did not contain host status");
          return null;
        }
      } else {
        host = cmfEM.findHostByHostName(hostname);
      }
    } else {
      hostname = host.getName();
      if (request.getStatus() != null &&
          !hostname.equals(request.getStatus().getHost().getHostName())) {
        // Do not update host name since there is host name mismatch
        updateHostName = false;
        incomingHostName = request.getStatus().getHost().getHostName();
      }
    }

    // Do not process this heartbeat if checking of the client certificate
    // against the hostname is enabled and it does not match.
    if (!verifyHostIdentity(hostname)) {
        return null;
    }

    Instant now = new Instant();
    DbHostHeartbeat hb = host.getHeartbeat();
    if (hb == null) {
      hb = new DbHostHeartbeat();
      //Initialize the bookkeeping variables used to track hostname
      // mismatch heartbeats.
      hb.clearHostNameMismatch();
    }
    hb.setAgentProtocolVersion(request.getVersion());
    hb.setHostId(host.getId());
    long hbInterval = scmParamTrackerStore.get(ScmParams.HEARTBEAT_INTERVAL).longValue();
    long hbBad = scmParamTrackerStore.get(ScmParams.MISSED_HB_BAD).longValue();
    // Update cached host name mismatch status only when it changes.
    updateHostNameMismatchStatus(host.getName(), hb, incomingHostName,
        updateHostName, hbInterval, hbBad);

    if (hb.getHostNameMismatch()) {
      // Heartbeats with mismatched host name are not applied, so we only
      // log here, without setting the last seen time.
      THROTTLED_LOG.error(
          String.format(
              "Received heartbeat from host %s, but incoming host name %s does " +
                  "not match the known host name.", hostname,
              hb.getHostNameMismatchValue()));
      host.setHeartbeat(hb);
      notifyOnPossibleStaleness(hb, request);
      return host;
    } else {
      hb.setHostStats(request.getHostStats());
      hb.setLastSeen(now);
      hb.setCpuUsage(request.getTotalCpu(), now);
      String lastKnownCmGuid = request.getCmGuid();
      if (!Objects.equal(lastKnownCmGuid, null) &&
          !Objects.equal(lastKnownCmGuid, scmGuid)) {
          hb.setCmGuidMismatch(true);
          THROTTLED_LOG.warn("Received heartbeat from host {} with CM GUID {}",
                  host.getName(), lastKnownCmGuid);
      } else {
          hb.setCmGuidMismatch(false);
      }
      if (!Objects.equal(request.getHostId(), host.getHostId())) {
        hb.setUuidMismatch(true);
        THROTTLED_LOG.error(
                String.format("Received heartbeat from host %s with uuid %s " +
                            "that does not match previously known uuid %s.",
                    host.getName(), request.getHostId(), host.getHostId()));
      } else {
        hb.setUuidMismatch(false);
      }

      // Heartbeat hashes match between server and agent. Hence the agent sent
      // an optimized heartbeat (devoid of host and process status) to the server.
      if (Objects.equal(hb.getStatusHash(), request.getStatusHash())) {
        LOG.debug("Received optimized heartbeat because hashes matched.");
      } else {
        // If agent sent an optimized heartbeat but the server has no
        // previous state (e.g. after a restart), log a warning.
        if (request.getStatus() == null) {
          SHORT_DURATION_THROTTLED_LOG.warn(
              "Received optimized heartbeat from {} even though we have no " +
                  "previous state. Master was probably restarted between " +
                  "requests. The next heartbeat will be complete.", host.getName());
        } else if (commandRequests != null) {
          // The status changed; release a command request permit once the
          // transaction commits.
          cmfEM.addPostCommitHandler(new CmfEntityManager.CmfEMEventHandler() {
            @Override
            public void handleCmfEmEvent(CmfEntityManager cmfEM) {
              commandRequests.release();
            }
          });
        }
      }

      // Only full heartbeats carry host status and client config status.
      if (request.getStatus() != null) {
        notifyOnPossibleStaleness(hb, request);
        hb.setHostStatus(request.getStatus().getHost());
        hb.setStatusHash(request.getStatusHash());
        if (request.getStatus().getClientConfigs() != null) {
          updateClientConfigHeartbeats(cmfEM, now, host, request.getStatus().getClientConfigs());
        }
      }

      host.setHeartbeat(hb);
      if (Constants.SCM_HA_MODE) {
          // Flush host state to DB so other servers looking at this
          // instance can see it's up to date.
          cmfEM.flush();
      }
    }

    host.updateFromHeartbeat(hb);

    Map<Long, DbProcess> processesById = Maps.newHashMap();
    for (DbProcess process : host.getImmutableProcesses()) {
      processesById.put(process.getId(), process);
    }

    for (int i = 0; i < request.getProcessStats().size(); i++) {
      ProcessStats stats = request.getProcessStats().get(i);
      DbProcess dbProcess = processesById.get(stats.getId());
      if (dbProcess == null) {
        String name = null;
        if (request.getStatus() != null &&
            request.getStatus().getProcesses() != null &&
            request.getStatus().getProcesses().size() > i) {
          name = request.getStatus().getProcesses().get(i).getName();
        }
        THROTTLED_LOG.warn("Received Process Heartbeat for unknown (or duplicate) process. " +
            "Ignoring. This is expected to happen once after old process eviction or process " +
            "deletion (as happens in restarts). id=" +
            stats.getId() + " name={} host={}/{}", name, host.getHostId(), host.getName());
      } else {
        ProcessStatus agentProcessStatus = null;

        HeartbeatStatus agentHeartbeatStatus = request.getStatus();
        if (agentHeartbeatStatus != null) {
          agentProcessStatus = agentHeartbeatStatus.getProcesses().get(i);
        }

        DbProcessHeartbeat phb = dbProcess.getProcessHeartbeat();
        notifyOnProcessHeartbeatChange(dbProcess, phb, agentProcessStatus);

        if (phb == null) {
          phb = new DbProcessHeartbeat();
        }
        phb.setTimestamp(now);
        phb.setStats(request.getProcessStats().get(i));

        if (agentHeartbeatStatus != null) {
          phb.setStatus(agentProcessStatus);
        }

        dbProcess.setProcessHeartbeat(phb);

        processesById.remove(stats.getId());
      }
    }

    return host;
  }

  /**
   * Detect a possible configuration staleness using host heartbeat.
   *
   * Configuration staleness detection is not completely accurate. We focus
   * on the major changes:
   * <ul>
   * <li>The active parcels changed.</li>
   * <li>The component info changed.</li>
   * <li>The CM GUID or the host uuid does not match.</li>
   * </ul>
   *
   */
  @VisibleForTesting
  void notifyOnPossibleStaleness(DbHostHeartbeat hb,
      HeartbeatRequest request) {

    // Optimized heartbeat processing. Changes to the config staleness
    // status can be detected only when there is a status change.
    if (request.getStatus() == null) {
      return;
    }

    HostStatus hostStatus = request.getStatus().getHost();

    if (hb.getHostStatus() == null ||
        !Objects.equal(hb.getHostStatus().getActiveParcels(),
                       hostStatus.getActiveParcels()) ||
        !Objects.equal(hb.getHostStatus().getComponentInfo(),
                       hostStatus.getComponentInfo()) ||
        hb.getCmGuidMismatch() ||
        hb.getUuidMismatch()) {
      processStalenessInterceptor.triggerStalenessEvent();
    }
  }

  /**
   * Set the mismatch status based on a comparison of the host's
   * current name and the incoming new name from the heartbeat.
   * @param hostname The name of the host
   * @param hb the host's existing heartbeat object
   * @param incomingHostName the new incoming host name in the heartbeat
   * @param updateHostName boolean indicating whether the host name mismatch
   *                       status is ok or not.
   * @param hbInterval the heartbeat interval (seconds).
   * @param hbBad the number of consecutive heartbeat intervals at which a
   *              host is considered as being in the BAD state.
   */
  static void updateHostNameMismatchStatus(String hostname, DbHostHeartbeat hb,
                                   String incomingHostName, boolean updateHostName,
                                   long hbInterval, long hbBad) {
    // Quiet the logs by caching the incoming bad host name state
    // the first time it is seen, and avoiding logging mismatch
    // of the new names seen in heartbeats subsequently.
    if (!updateHostName) {
      if (!(hb.getHostNameMismatch() &&
          hb.getHostNameMismatchValue().equals(incomingHostName))) {
        LOG.debug(String.format("Setting hostname mismatch for host %s, incoming host name is %s",
            hostname, incomingHostName));
        hb.setHostNameMismatch(incomingHostName);
      } else if (hb.getHostNameMismatch() &&
          hb.getHostNameMismatchValue().equals(incomingHostName)) {
        long badThreshold = hbInterval * hbBad * 1000;
        long diff =
            DateTimeUtils.currentTimeMillis() -
                hb.getHostNameMismatchUpdated().getMillis();
        if (diff >= badThreshold) {
          // The host has been heartbeating with the new name for
          // HB_INTERVAL*HB_BAD seconds. It is time to accept it.
          LOG.info(
              String.format(
                  "Host %s has been heartbeating with a new name %s since %s.",
                  hostname, incomingHostName,
                  hb.getHostNameMismatchUpdated().toString()));
          LOG.info(
              String.format("Accepting this heartbeat. The host name " +
                  "will subsequently reflect the new name %s.",
                  incomingHostName));
          LOG.info(String.format("Clearing host name mismatch situation for host %s.", hostname));
          hb.clearHostNameMismatch(); // Treat like old host renamed to new host.
        }
      }
    } else { // clear any prior knowledge of a recent hostname mismatch
      if (hb.getHostNameMismatch()) {
        LOG.info(String.format("Clearing host name mismatch situation for host %s.", hostname));
      }
      hb.clearHostNameMismatch();
    }
  }

  @VisibleForTesting
  String guessRackId(Collection<String> existingRackIds) {
    if (existingRackIds.isEmpty()) {
      return "/default";
    }
    // Does the cluster have heterogeneous rackIds, or homogeneous?
    // Check number of level-components in all rackIds; if all equal to N, assume rackIds are fully-specified to level N
    Set<Integer> components = Sets.newLinkedHashSet();
    for (String rackId : existingRackIds) {
      //  Subtract one for the leading "/"
      components.add(rackId.split("/").length - 1);
    }
    if (components.size() == 1) {
      // Every rackId is built from the same number of components. Use default rackId, with as
      // many components as we see.
      int cnt = Iterables.getOnlyElement(components);
      if (cnt < 1) {
        // There are no components in any of the rackIds. To this point, only "/" has been observed.
        return "/default";
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < cnt; i++) {
        sb.append("/default");
      }
      return sb.toString();
    } else {
      // rackIds are of varying # of components. Pick the default.
      LOG.warn("Hosts have varying rack component-levels, when adding a new host.");
      return "/default";
    }
  }

  /**
   * Decide whether to notify the config staleness design if there was any change
   * in the process heartbeat which necessitates a descriptor update.
   *
   * @param process represents the process state before overwriting with host
   *                heartbeat data
   * @param cachedProcessHeartbeat the most recent process heartbeat object
   * @param newProcessStatus a new process status
   */
  @VisibleForTesting
  void notifyOnProcessHeartbeatChange(DbProcess process,
      DbProcessHeartbeat cachedProcessHeartbeat,
      ProcessStatus newProcessStatus) {
    if (process.isOneOff()) {
      // One-off processes do not bump the descriptor generation.
      return;
    }

    if (newProcessStatus == null) {
      // The agent sent no status for this process.
      return;
    }

    boolean debugLogging = LOG.isDebugEnabled();

    if (cachedProcessHeartbeat == null || cachedProcessHeartbeat.getStatus() == null) {
      if (debugLogging) {
        LOG.debug("Generating staleness event because of empty cached process heartbeat" +
            "; process: {} {}",
            process.getId(), process.getName());
      }
      descriptorFactory.getDescriptorFragmentsCache().incrementCurrentConfigsAndStateGeneration();
      notifyStaleness(String.format("Process (id=%d) has a brand new heartbeat",
          process.getId()));

      return;
    }

    if (!cachedProcessHeartbeat.getStatus().getRunGeneration().equals(newProcessStatus.getRunGeneration())) {
      if (debugLogging) {
        LOG.debug("Generating staleness event because of changed process generation" +
            "; process: {} {}, ids: {} {}",
            process.getId(), process.getName(),
            cachedProcessHeartbeat.getStatus().getRunGeneration(),
            newProcessStatus.getRunGeneration());
      }

      descriptorFactory.getDescriptorFragmentsCache().incrementCurrentConfigsAndStateGeneration();
      notifyStaleness(String.format("Process (id=%d) run generation changed from %d to %d",
          process.getId(),
          cachedProcessHeartbeat.getStatus().getRunGeneration(),
          newProcessStatus.getRunGeneration()));

      return;
    }

    if (!StringUtils.equals(cachedProcessHeartbeat.getStatus().getStatus(),
        newProcessStatus.getStatus())) {
      if (debugLogging) {
        LOG.debug("Bumping descriptor generation because of changed process status" +
            "; process: {} {}; statuses: {} {}",
            process.getId(), process.getName(),
            cachedProcessHeartbeat.getStatus().getStatus(),
            newProcessStatus.getStatus());
      }

      // A status change only bumps the descriptor generation; no staleness
      // event is raised.
      descriptorFactory.getDescriptorFragmentsCache().incrementCurrentConfigsAndStateGeneration();
    }
  }

  /**
   * Decide whether to signal a staleness signal based on the new client config
   * status reported in a heartbeat.
   *
   * @param cc     the existing known client config (based on the hostId)
   * @param host   the host on which the heartbeat originated
   * @param hb     the existing known client config heartbeat (based on the hostId)
   * @param status the new client config status reported in a heartbeat
   */
  @VisibleForTesting
  void notifyOnClientConfigHeartbeatChange(
      DbClientConfig cc,
      DbHost host,
      DbClientConfigHeartbeat hb,
      ClientConfigStatus status) {
    String reason = null;

    if (hb == null || hb.getStatus() == null) {
      reason = String.format("Client config (id=%d, host id=%d) has a brand new heartbeat",
          cc.getId(), host.getId());
    } else if (!Objects.equal(hb.getStatus().getGeneration(), status.getGeneration())) {
      reason = String.format("Client config (id=%d, host id=%d) generation changed from %d to %d",
          cc.getId(), host.getId(), hb.getStatus().getGeneration(), status.getGeneration());
    }

    if (reason != null) {
      notifyStaleness(reason);
    }
  }

  private void notifyStaleness(String reason) {
    processStalenessInterceptor.triggerStalenessEvent();
    stalenessChecker.scheduleCheckIfNotScheduled(2L * infoCache.getHeartbeatInterval(), reason);
  }

  private static ByteBuffer calculateHash(byte[] bytes) throws NoSuchAlgorithmException {
    MessageDigest dig = MessageDigest.getInstance("SHA-1");
    return ByteBuffer.wrap(dig.digest(bytes));
  }

  /**
   * Extract host related to the heartbeat request and update its hostId. The host table currently has a unique
   * constraint on the hostId column. If the heartbeat refers to an existing host, the hostId is sure to be unique.
   *
   * @param em      the cmf entity manager
   * @param request the heartbeat request
   * @return host handled by the heartbeat request
   */
  @VisibleForTesting
  static DbHost getHostAndUpdateHostId(CmfEntityManager em, HeartbeatRequest request) {
    String hostId = request.getHostId();
    if(hostId.contains("\n")) {
      THROTTLED_LOG.warn("Host Id [{}] contains newline. It is recommended that " +
          "host ids are whitespace-less strings.", hostId);
    }
    DbHost host = em.findHostByHostId(hostId);
    if (host == null && request.getStatus() != null) {
      // Unknown host ID: look the host up by name, and adopt the new ID if
      // the host's current ID is its name.
      String hostname = request.getStatus().getHost().getHostName();
      host = em.findHostByHostName(hostname);
      if (host != null) {
        if (Objects.equal(host.getHostId(), host.getName())) {
          LOG.info("Updating host '{}' to use new host ID '{}'.", host.getName(), request.getHostId());
          host.setHostId(request.getHostId());
        } else {
          LOG.warn(String.format("New heartbeat with host ID '%s' and hostname '%s' detected. " +
              "An existing host with ID '%s' also has this hostname.",
              request.getHostId(), hostname, host.getHostId()));
          host = null;
        }
      }
    } else if (host == null && request.getStatus() == null) {
      LOG.warn("Received an optimized heartbeat for a host with ID '{}' that is not recognized", request.getHostId());
    }
    return host;
  }

  /**
   * Build an empty response for a new/unknown host.
   *
   * @param request the heartbeat request
   * @return the response with empty data
   */
  @VisibleForTesting
  static HeartbeatResponse buildStubResponse(HeartbeatRequest request) {
    HeartbeatResponse resp = new HeartbeatResponse();
    resp.setLastRequestHash(ByteBuffer.allocate(0));
    resp.setDataHash(ByteBuffer.allocate(0));
    // Timestamps are left unset.
    resp.setTsRecv(-1);
    resp.setTsSend(-1);
    return resp;
  }
}
