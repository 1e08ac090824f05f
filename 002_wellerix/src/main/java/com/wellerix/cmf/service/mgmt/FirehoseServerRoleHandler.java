/*
 * Shared base for firehose role handlers. Subclasses supply ports, debug port specs and extra
 * config files through abstract hooks, while this class builds the files all firehoses share and
 * hands them to the subclass hook. It also holds host-count sizing tables for heap and non-Java
 * memory, reads YARN counter metadata from the service monitor role's configuration, and uses the
 * TLS setting to choose which debug port is inactive and which one backs the status link.
 * getListenInfo combines the role's host, parsed listen port and the service's reporting period.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.firehose.YarnApplicationFilterHandlerFactory;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The common role handler logic for any firehose/common.
 */
public abstract class FirehoseServerRoleHandler
  extends BaseMgmtRoleHandler
  implements RoleHandler {

  /**
   * This file name is also added to the non-idempotent set in getNonIdempotentConfigFilesForRole,
   * so both uses must stay in step.
   */
  private static final String CM_AUTH_FILENAME = "cmon-cm-auth.conf";

  public static double TIME_SERIES_CACHE_BYTES_PER_HOST_PER_MINUTE = 17476;


  /**
   * Keytab file, when using Kerberos.
   */
  public static final String KEYTAB_FILE = "cmon.keytab";

  private static final String KEYCLOAK_ADAPTER_CONFIG_FILENAME = "sso-config.json";
  private static final Logger LOG = LoggerFactory.getLogger(FirehoseServerRoleHandler.class);

  private final MgmtServiceHandler mgmtServiceHandler;

  public FirehoseServerRoleHandler(
      final MgmtServiceHandler mgmtServiceHandler,
      final ServiceDataProvider serviceProvider) {
    super(mgmtServiceHandler, serviceProvider);
    this.mgmtServiceHandler = mgmtServiceHandler;
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(
      DbRole role, Map<String, Object> configData) {

    // The returned environment holds exactly one entry, FIREHOSE_JAVA_OPTS.
    Map<String, String> m = Maps.newHashMap();

    String javaOpts = HadoopCommonHelpers.makeJavaOpts(
            MgmtParams.FIREHOSE_ACTIVITY_MONITOR_HEAPSIZE,
            MgmtParams.FIREHOSE_ACTIVITY_MONITOR_JAVA_OPTS,
            getHeapDumpFile(role), configData,
            this, role, role.getService(), serviceProvider);

    m.put("FIREHOSE_JAVA_OPTS", javaOpts.toString());
    return m;
  }

  protected abstract PortNumberParamSpec getNozzlePort();

  protected abstract PortNumberParamSpec getListenPort();

  /**
   * Return a health check validity period (secs) based on a reportingPeriod.
   * We return at least two consecutive reports worth of validity.
   */
  public static int computeHealthCheckValidityPeriod(int reportingPeriod) {
    // For example, a 30 second reporting period gives a 60 second validity window, long enough to
    // span two reports.
    return 2 * reportingPeriod;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    // We need credentials if any of our clusters require credentials.
    // It would be nicer to know the specific clusters that we need credentials for.
    ServiceHandlerRegistry shr = this.serviceProvider.getServiceHandlerRegistry();
    // Returns true at the first cluster whose handler needs credentials; with no clusters the loop
    // is skipped and the result is false.
    for (DbCluster c : cmfEM.findAllClusters()) {
      if (shr.get(c).requiresCredentials(shr, cmfEM, c)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Final, so subclasses can only add files through getFirehoseConfigFileGenerators and cannot
   * drop the three common ones.
   */
  @Override
  protected final Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {

    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();

    cfgs.add(new XMLConfigFileGenerator(
      MgmtConfigFileDefinitions.FIREHOSE_CONF, "cmon.conf"));
    cfgs.add(new XMLConfigFileGenerator(
      MgmtConfigFileDefinitions.FIREHOSE_CM_AUTH_CONF, CM_AUTH_FILENAME));
    cfgs.add(new TextConfigFileGenerator(
      MgmtConfigFileDefinitions.MGMT_KEYCLOAK_ADAPTER_CONFIG_EVALUATORS, KEYCLOAK_ADAPTER_CONFIG_FILENAME));

    // The union of the common files and proposed is copied into an immutable set before the hook
    // sees it, and whatever the hook returns becomes the result.
    return getFirehoseConfigFileGenerators(ImmutableSet.copyOf(Sets.union(cfgs, proposed)));
  }

  /**
   * The firehose requires running an internal user.
   */
  @Override
  public boolean requiresInternalUser(DbRole role) {
    // True for every role, whatever its configuration.
    return true;
  }

  @Override
  public Set<String> getNonIdempotentConfigFilesForRole(Set<String> proposed, DbRole role) {
    // the sequence file for cmon-cm-auth.conf gets incremented every time the
    // file is distributed. so we need to mark that file non-idempotent. marking
    // it here means that all firehose roles will have cmon-cm-auth.conf marked
    // as non-idempotent, regardless of whether or not they have credentials
    // configured for them. that's fine for now.
    return new ImmutableSet.Builder<String>()
        .addAll(proposed)
        .add(CM_AUTH_FILENAME)
        .build();
  }

  protected abstract Set<ConfigFileGenerator> getFirehoseConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed);

  /**
   * Limits are inclusive: 100 hosts gives 1073741824 bytes, 101 hosts gives 2147483648 bytes.
   */
  protected static long getDefaultHeapRecommendation(long numHosts) {
    return numHosts <= 100L ? 1073741824L : 2147483648L;
  }

  /**
   * Each size pairs a non-Java memory minimum with a recommendation, in bytes; for example MEDIUM
   * gives a minimum of 2147483648 and a recommendation of 6442450944.
   */
  private enum ClusterSize {
    SMALL(805306368L, 2147483648L),
    MEDIUM(2147483648L, 6442450944L),
    LARGE(6442450944L, 12884901888L),
    VERY_LARGE(10737418240L, 21474836480L);

    private long nonJavaMemoryMinimum;
    private long nonJavaMemoryRecommendation;

    private ClusterSize(long nonJavaMemoryMinimum, long nonJavaMemoryRecommendation) {
      this.nonJavaMemoryMinimum = nonJavaMemoryMinimum;
      this.nonJavaMemoryRecommendation = nonJavaMemoryRecommendation;
    }

    /**
     * Bounds are inclusive: 10 hosts is SMALL, 11 is MEDIUM, 500 is LARGE and 501 is VERY_LARGE;
     * zero or negative counts fall into SMALL.
     */
    private static ClusterSize fromNumberOfHosts(long numberOfHosts) {
      if (numberOfHosts <= 10) {
        return SMALL;
      } else if (numberOfHosts <= 100) {
        return MEDIUM;
      } else if (numberOfHosts <= 500) {
        return LARGE;
      }
      return VERY_LARGE;
    }
  }

  protected static long getDefaultNonJavaMemoryMinimum(long numHosts) {
    return ClusterSize.fromNumberOfHosts(numHosts).nonJavaMemoryMinimum;
  }

  protected static long getDefaultNonJavaMemoryRecommendation(long numHosts) {
    return ClusterSize.fromNumberOfHosts(numHosts).nonJavaMemoryRecommendation;
  }

  /**
   * Entries are keyed by attribute name, so a later entry with the same name replaces an earlier
   * one.
   */
  public static Map<String, AttributeMetadata> getDefaultYarnMapreduceCountersMetadataMap() {
    List<YarnCounterDescription> counters = YarnCounterDescription.getDefaultCounterDescriptions();
    Map<String, AttributeMetadata> counterMetadata = Maps.newHashMap();
    for (AttributeMetadata metadata :
        YarnApplicationFilterHandlerFactory.getCounterAttributeMetadata(counters)) {
      counterMetadata.put(metadata.getName(), metadata);
    }
    return counterMetadata;
  }

  public static Map<String, AttributeMetadata> getYarnMapreduceCountersMetadataMap(CmfEntityManager em)
      throws ParamParseException {
    // A null manager throws NullPointerException and a closed one throws IllegalStateException
    // before any query runs.
    Preconditions.checkNotNull(em);
    Preconditions.checkState(em.isOpen());
    // Stays empty when the counter parameter is unset, so that case does not fall back to the
    // default counters the way a missing role does.
    List<YarnCounterDescription> counters = Lists.newArrayList();

    // Retrieve the monitor's role to get the counter definition
    List<DbRole> roles = em.findRolesByType(
      "MGMT",
      "SERVICEMONITOR");
    // With no service monitor role there is no configuration to read, so the default counter
    // descriptions are used.
    if (roles.isEmpty()) {
      return getDefaultYarnMapreduceCountersMetadataMap();
    }
    // getOnlyElement throws IllegalArgumentException if more than one service monitor role is
    // found.
    DbRole role = Iterables.getOnlyElement(roles);

    // Get the counter definition
    String json = MonitoringParams.YARN_MAPREDUCE_COUNTERS_DESCRIPTION.
      extractFromStringMap(role.getConfigsMap(), role.getService().getServiceVersion());

    // Use the counter definition only if it has been set
    if (json != null) {
      counters = JsonUtil2.valueFromString(
        new TypeReference<List<YarnCounterDescription>>() {},
        json);
    }

    Map<String, AttributeMetadata> counterMetadata = Maps.newHashMap();
    for (AttributeMetadata metadata :
        YarnApplicationFilterHandlerFactory.getCounterAttributeMetadata(counters)) {
      counterMetadata.put(metadata.getName(), metadata);
    }
    return counterMetadata;
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // Keeps every method the parent supports and adds servlet collection.
    return ImmutableSet. <String>builder()
        .addAll(super.getSupportedStacksCollectionMethods())
        .add("servlet")
        .build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    // Stack dumps are fetched through the URL from the CM debug server evaluator.
    return getCMDebugServerStacksServletURLConfigEvaluator();
  }

  protected abstract PortNumberParamSpec getDebugTLSPortParamSpec();

  /**
   * defaultValue is used only when the TLS parameter fails to parse; that failure is logged with
   * the role type and name instead of being thrown.
   */
  protected boolean isTLSEnabled(DbRole role, boolean defaultValue) {
    boolean tlsEnabled;
    try {
      tlsEnabled = MgmtParams.FIREHOSE_TLS_ENABLED.extractFromStringMap(role.getConfigsMap(),
          role.getService().getServiceVersion()).booleanValue();
    } catch (ParamParseException e) {
      tlsEnabled = defaultValue;
      LOG.warn(String.format("Unable to determine if TLS is enabled for %s: %s ",
          role.getRoleType(), role.getName()), e);
    }
    return tlsEnabled;
  }

  @Override
  protected Set<PortNumberParamSpec> getInactivePorts(DbRole role) {
    // Defaulting to true here means a parse failure keeps the TLS debug port active rather than
    // marking it inactive.
    boolean tlsEnabled = isTLSEnabled(role, true); // No TLS check may not get updated port so assume TLS to be on
    // The TLS port is added to the set the parent returns, so that set must be mutable.
    Set<PortNumberParamSpec> inactivePorts = super.getInactivePorts(role);
    if (!tlsEnabled) {
      inactivePorts.add(getDebugTLSPortParamSpec());
    }
    return inactivePorts;
  }

  public MgmtServiceHandler.FirehoseListenInfo getListenInfo(
      DbRole role) {

    Preconditions.checkNotNull(role);
    // The role must belong to this handler's role type, otherwise IllegalArgumentException is
    // thrown.
    Preconditions.checkArgument(role.getRoleType().equals(getRoleName()));

    String host = role.getHost().getName();
    int port;
    try {
      // A parse failure here is rethrown as an unchecked RuntimeException.
      port = getListenPort().extract(role).intValue();
    } catch (ParamParseException e) {
      // the configuration will be validated so by the time
      // this method gets called we need not worry about
      // throwing parsing exceptions
      throw new RuntimeException(e);
    }

    return new MgmtServiceHandler.FirehoseListenInfo(
      role.getName(),
      role.getRoleType(),
      host,
      port,
      mgmtServiceHandler.getMetricReportingPeriodSeconds(role.getService()));

  }

  @Override
  public Map<String, String> getStatusLinks(DbRole role) {
    // Defaulting to false here means a parse failure falls back to the plain debug port for the
    // status link.
    boolean tlsEnabled = isTLSEnabled(role, false);
    Map<String, String> statusLinks = super.getStatusLinks(role);
    PortNumberParamSpec debugParam = tlsEnabled?getDebugTLSPortParamSpec():getDebugPortParamSpec();
    // Not all firehoses have debug tls port so there is a possibility that the debugParam might be null
    if (debugParam != null) {
      Integer debugPort;
      try {
        debugPort = debugParam.extract(role).intValue();
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
      // s.port = -1; -> HTTP server is disabled
      if (debugPort != -1L) {
        // tlsEnabled is passed through so the link matches the port chosen above; a port of -1
        // adds no status entry.
        statusLinks.put("status", HandlerUtil.formatHttpStatusLink(role, debugPort, tlsEnabled));
      }
    }
    return statusLinks;
  }
}
