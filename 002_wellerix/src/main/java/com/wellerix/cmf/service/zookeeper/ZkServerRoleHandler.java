/*
 * Builds and configures the ZooKeeper server daemon. When a role is created it gets the lowest
 * free server ID. When a process is made, the role's configuration is prepared once and drives the
 * user, group, environment, script arguments, generated files and resources. The environment
 * carries JVM options built from log settings, optional JMX agent and TLS flags, and heap and Java
 * options. Which config files are generated depends on the service version. Static and public
 * helpers give the jute.maxbuffer option to client services and read the data directories straight
 * from a role's raw configs.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.KeyValueConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RoleCountValidation;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.ZookeeperConfigFileDefinitions;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role handler for ZooKeeper server
 */
public class ZkServerRoleHandler extends AbstractDaemonRoleHandler {

  public static final String ZOOKEEPER_USER = "zookeeper";
  public static final String ZOOKEEPER_GROUP = "zookeeper";
  /**
   * Filled in by formatLogName. The same name is used for the -Dzookeeper.log.file option and for
   * getLogFileName, so the two always match.
   */
  private static final String LOG_FILE_FORMAT = "zookeeper-cmf-%s-%s-%s.log";

  // The suggested min and max value of a zookeeper quorum size.
  public static final int ZK_QUORUM_SIZE_SUGGESTED_MIN = 3;
  /**
   * Passed to RoleCountValidation as suggested bounds, separate from the hard minimum and maximum
   * instance counts.
   */
  public static final int ZK_QUORUM_SIZE_SUGGESTED_MAX = 5;

  // Versions for which the ZooKeeper Java security properties file is
  // generated and passed to the server when JMX TLS is enabled.
  public static final Range<Release> KEYSTORE_TYPE_SINCE = Constants.SERVICE_VERSIONS_SINCE_CDH7_1_5;

  private static final Logger LOG
          = LoggerFactory.getLogger(ZkServerRoleHandler.class);

  ZkServerRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);

    // Registers the cleanup and init commands on every server role this handler manages.
    addRoleCommands(new ZkCleanupCommand(this, serviceProvider));
    addRoleCommands(new ZkInitCommand(this, serviceProvider));
    // Ensure the minInstanceCount at least 1
    minInstanceCount = 1;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    // The list returned by the superclass is changed in place, so it must be a mutable list.
    validators.add(new UniqueServerIdValidator());
    return validators;
  }

  @Override
  protected void onCreateForRole(CmfEntityManager cmfEM, DbRole role) {
    // A server ID will be assigned to every role that gets added.
    // According to ZkServer's configuration:
    //  "Must be set separately (in the dataDir, there is a file
    //  called “myid” that contains the server id as an ASCII decimal value.)"
    // The default value is 1.
    Set<ZkQuorumPeer> peers = getQuorumPeers(role.getService());
    // Only non-null IDs are collected, and the TreeSet merges duplicates, so a repeated ID counts
    // once.
    TreeSet<Long> assignedIds = Sets.newTreeSet();
    for (ZkQuorumPeer p : peers) {
      Long sid = p.getServerId();
      if (sid == null) {
        continue;
      }
      assignedIds.add(sid);
    }
    // Now that we've got the set of existing ids, find the
    // the first available one. If none are available, then use
    // the size of the set + 1.
    Long sid = (long) (assignedIds.size() + 1);

    // See if we can assign a lower id to the server, starting from 1.
    for (long i = 1; i < assignedIds.size() + 1; i++) {
      // With n distinct IDs, a gap in 1..n exists unless the IDs are exactly 1..n, so n+1 is
      // chosen only then. Example: {1,2,4} gives n=3 and a default of 4; the loop finds 3 missing
      // and picks 3. {1,2,3} has no gap, so the result is 4. {5,6} gives n=2 and picks 1.
      if (!assignedIds.contains(i)) {
        sid = i;
        break;
      }
    }

    OperationsManager om = serviceProvider.getOperationsManager();
    // Stored as an auto-config value on this role. The flush right after pushes the new server ID
    // through before onCreateForRole returns.
    om.setConfig(cmfEM, ZooKeeperParams.SERVER_ID, sid, role.getService(), role, null,
        null, null, Enums.ConfigUpdateContext.AUTO_CONFIG);
    cmfEM.flush();
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
                               throws DaemonRoleHandler.ProcessSupplierException {

    // The server takes no extra arguments; a non-empty list throws IllegalArgumentException.
    Preconditions.checkArgument(arguments.isEmpty());
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setProgram("zookeeper/zkserver.sh");

    // One configuration map feeds every later step, so user, group, environment, arguments and
    // generated files all see the same values.
    Map<String, Object> configData = prepareConfiguration(role);
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setEnvironment(getEnvironment(role, configData));

    // Both values are required, and a missing one throws RuntimeException with its display name.
    // They become the two arguments of zkserver.sh: ID 3 and data dir /data/zk give ["3",
    // "/data/zk"].
    Long id = ZooKeeperParams.SERVER_ID.extract(configData);
    if (id == null) {
      throw new RuntimeException(ZooKeeperParams.SERVER_ID.getDisplayName()
          + " must be specified");
    }
    String dataDir = ZooKeeperParams.DATA_DIR.extract(configData);
    if (dataDir == null) {
      throw new RuntimeException(ZooKeeperParams.DATA_DIR.getDisplayName()
          + " must be specified");
    }
    process.setArguments(Lists.newArrayList(id.toString(), dataDir));

    process.setConfigurationData(generateConfiguration(role, configData));
    process.setResources(makeResources(role, configData));
    process.initWithRole(role);
    process.setStatusLinks(getStatusLinks(role));
    process.setRefreshFiles(getRefreshableConfigFiles());
    return process;
  }

  @Override
  public String makeProcessName(DbRole role) {
    // valueOf throws IllegalArgumentException if the role type is not a RoleNames constant. The
    // name is the constant lowercased, prefixed with "zookeeper-".
    ZooKeeperServiceHandler.RoleNames r
        = ZooKeeperServiceHandler.RoleNames.valueOf(ZooKeeperServiceHandler.RoleNames.class,
            role.getRoleType());
    return "zookeeper-" + r.toString().toLowerCase();
  }

  /**
   * @return the set of quorum peer objects for all the quorum peer roles in this service.
   */
  Set<ZkQuorumPeer> getQuorumPeers(DbService service) {
    // Every role in the service is included, whatever its type. Values missing from a role's
    // configuration come through as null, and onCreateForRole skips a peer whose server ID is
    // null.
    Set<ZkQuorumPeer> peers = Sets.newHashSet();
    for (DbRole role : service.getRoles()) {
      Map<String, Object> props = prepareConfiguration(role);
      peers.add(new ZkQuorumPeer(
              role,
              (Long) props.get(ZooKeeperParams.SERVER_ID.getTemplateName()),
              (Long) props.get(ZooKeeperParams.CLIENT_PORT.getTemplateName()),
              (Long) props.get(ZooKeeperParams.SECURE_CLIENT_PORT.getTemplateName()),
              (Long) props.get(ZooKeeperParams.QUORUM_PORT.getTemplateName()),
              (Long) props.get(ZooKeeperParams.ELECTION_PORT.getTemplateName()),
              (Boolean) props.get(ZooKeeperParams.ZOOKEEPER_TLS_ENABLED.getTemplateName())));
    }
    return peers;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return ZooKeeperServiceHandler.RoleNames.SERVER;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    env.put("ZOOKEEPER_SERVER_OPTS", getZooKeeperServerOpts(role, configData));
    StringEnumParamSpec logThreshPS =
      (StringEnumParamSpec)getConfigSpec().getParam("log_threshold");
    String logThreshold = logThreshPS.extract(configData);
    // Gives the log threshold plus the RFA appender, e.g. "INFO,RFA".
    env.put("ZOO_LOG4J_PROP", String.format("%s,%s", logThreshold, "RFA"));
    if (serviceHandler.requiresCredentials(CmfEntityManager.currentCmfEntityManager(),
                                          role.getService())) {
      // jaas.conf is one of the files written by getConfigFileGenerators, so the variable names a
      // file that is generated.
      env.put("JAAS_FILE", "jaas.conf");
    }

    // Set JMX env variables if JMX agent is enabled
    Boolean jmxAgentEnabled = ZooKeeperParams.ENABLE_JMX_AGENT.extract(configData);
    if (jmxAgentEnabled) {
      Boolean jmxAuthenticationEnabled = ZooKeeperParams.ENABLE_JMX_AUTHENTICATION.extract(configData);
      if (jmxAuthenticationEnabled) {
        // These names match the jmxremote.password and jmxremote.access files generated in
        // getConfigFileGenerators.
        env.put("JMX_AUTH_PASSWORD_FILE", "jmxremote.password");
        env.put("JMX_AUTH_ACCESS_FILE", "jmxremote.access");
      }
    }
    return env;
  }

  private String getZooKeeperServerOpts(DbRole role,
      Map<String, Object> configData) {
    // Builds one space-separated option string. Log options come first, then JMX options when the
    // agent is on, then buffer and autocreate settings, and the heap and Java options last.
    String logFile = formatLogName(LOG_FILE_FORMAT, role);
    StringBuilder serverOpts = new StringBuilder();
    serverOpts.append("-Dzookeeper.log.file=");
    serverOpts.append(logFile);
    serverOpts.append(" -Dzookeeper.log.dir=");
    serverOpts.append(ZooKeeperParams.SERVER_LOG_DIR.extract(configData));

    // Set JMX opts if JMX agent is enabled
    Boolean jmxAgentEnabled = ZooKeeperParams.ENABLE_JMX_AGENT.extract(configData);
    if (jmxAgentEnabled) {
      Boolean jmxAuthenticationEnabled = ZooKeeperParams.ENABLE_JMX_AUTHENTICATION.extract(configData);
      Long jmxAgentPort = ZooKeeperParams.JMX_AGENT_PORT.extract(configData);
      Long jmxRmiPort = ZooKeeperParams.JMX_RMI_PORT.extract(configData);

      serverOpts.append(" -Dcom.sun.management.jmxremote.port=");
      serverOpts.append(jmxAgentPort);

        // RMI port rules: none configured reuses the agent port (e.g. agent 9010 gives rmi.port
        // 9010); a positive value is used as is; zero or a negative value leaves the rmi.port
        // option out.
        if(null == jmxRmiPort) {
          // No RMI port configured, use the agent port for RMI as well
          serverOpts.append(" -Dcom.sun.management.jmxremote.rmi.port=");
          serverOpts.append(jmxAgentPort);
        } else if (jmxRmiPort > 0L) {
          serverOpts.append(" -Dcom.sun.management.jmxremote.rmi.port=");
          serverOpts.append(jmxRmiPort);
        }
      serverOpts.append(" -Dcom.sun.management.jmxremote.authenticate=");
      serverOpts.append(jmxAuthenticationEnabled);

      Boolean jmxTlsEnabled = ZooKeeperParams.JMX_TLS_ENABLED.extract(configData);
      // The ssl flag is written whenever the agent is on, whether true or false. The TLS-only
      // options below follow it only when it is true.
      serverOpts.append(" -Dcom.sun.management.jmxremote.ssl=" + jmxTlsEnabled);
      if (jmxTlsEnabled) {
        serverOpts.append(" -Dcom.sun.management.jmxremote.registry.ssl=true");

        Boolean jmxTlsClientAuthEnabled = ZooKeeperParams.JMX_TLS_CLIENT_AUTH_ENABLED.extract(configData);
        serverOpts.append(" -Dcom.sun.management.jmxremote.ssl.need.client.auth=");
        serverOpts.append(jmxTlsClientAuthEnabled);

        // JMX SSL settings are read from the generated properties file
        serverOpts.append(" -Dcom.sun.management.jmxremote.ssl.config.file=jmxremote.properties.key");

        // Point the JVM at the generated Java security properties file
        if (KEYSTORE_TYPE_SINCE.contains(serviceHandler.getVersion())) {
          // Uses the same version range as the zookeeper_java.security generator, so this option
          // only appears for versions where that file is written.
          serverOpts.append(" -Djava.security.properties=zookeeper_java.security");
        }
      }
    }

    serverOpts.append(" -Djute.maxbuffer=");
    serverOpts.append(ZooKeeperParams.JUTE_MAX_BUFFER.extract(configData));
    serverOpts.append(" -Dzookeeper.datadir.autocreate=");
    serverOpts.append(ZooKeeperParams.ZOOKEEPER_DATADIR_AUTOCREATE.extract(configData));
    serverOpts.append(" ");
    serverOpts.append(HadoopCommonHelpers.makeJavaOpts(
        ZooKeeperParams.SERVER_JAVA_HEAPSIZE,
        ZooKeeperParams.ZOOKEEPER_SERVER_JAVA_OPTS, getHeapDumpFile(role),
        configData, this, role, role.getService(), serviceProvider));
    return serverOpts.toString();
  }

  public static String getZooKeeperClientJvmOpts(ServiceDataProvider sdp,
      DbService zkClient) {
    // Meant for services that depend on ZooKeeper; passing a ZOOKEEPER service throws
    // IllegalArgumentException.
    Preconditions.checkArgument(!zkClient.getServiceType().equals("ZOOKEEPER"));

    DbService zk;
    try {
      zk = ConfigEvaluatorHelpers.getDependencyService(sdp.getConfigHelper(),
          zkClient, "ZOOKEEPER");
    } catch (ConfigGenException e) {
      // No ZooKeeper dependency could be resolved, so null is returned and no option is added.
      return null;
    }
    // The system property name depends on the ZooKeeper service's version. The result looks like
    // "-D<property>=<bytes>".
    String juteMaxBufProp = ZooKeeperParams.JUTE_MAX_BUFFER.getPropertyName(zk.getServiceVersion());
    try {
      return String.format("-D%s=%d", juteMaxBufProp,
          ZooKeeperParams.JUTE_MAX_BUFFER.extract(zk));
    } catch (ParamParseException e) {
      LOG.error("Unable to obtain value for " + juteMaxBufProp, e);
      return null;
    }
  }

  public String getDataDirectory(DbRole role) {
    try {
      // Reads from the role's raw config map rather than prepared configuration. A parse failure
      // is logged and gives null.
      return ZooKeeperParams.DATA_DIR.extractFromStringMap(
          role.getConfigsMap(), role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      LOG.warn("Could not parse ZooKeeper Server data directory " + role.getName(), e);
      return null;
    }
  }

  public String getDataLogDirectory(DbRole role) {
    try {
      // Same lookup as getDataDirectory, applied to the data log directory.
      return ZooKeeperParams.DATA_LOG_DIR.extractFromStringMap(
          role.getConfigsMap(), role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      LOG.warn(
          "Could not parse ZooKeeper Server data log directory " + role.getName(),
          e);
      return null;
    }
  }

  @Override
  public String getLogFileName(DbRole role) {
    return formatLogName(LOG_FILE_FORMAT, role);
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion,
                                                  DbRole role) {
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                           serviceHandler
                                      .getKerberosPrincipalName(role.getService()));
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // The result is a live union view of the server parameters and the proposed set.
    return Sets.union(ZooKeeperParams.SERVER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    // A fresh set is built on each call, and the proposed generators are merged in at the end.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();

    cfgs.add(new PropertiesConfigFileGenerator(
      ZookeeperConfigFileDefinitions.ZOO_CFG, "zoo.cfg"));

    cfgs.add(new PropertiesConfigFileGenerator(
      ZookeeperConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));

    cfgs.add(new TextConfigFileGenerator(
      ZookeeperConfigFileDefinitions.ZK_JAAS_CONF_EVALUATOR, "jaas.conf"));

    cfgs.add(new KerberosKeytabGenerator("zookeeper.keytab"));

    cfgs.add(new TextConfigFileGenerator(
            ZookeeperConfigFileDefinitions.ZOOKEEPER_SERVER_WHITELIST_EVALUATOR,
            "event-filter-rules.json"));

    // Since CDH 7.0.2 the JMX password and access files are written as
    // key-value files; older versions get properties files.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2.contains(serviceHandler.getVersion())) {
      // Same file names in both branches; only the writer changes. Versions in the range get
      // key-value output, and older ones get properties output.
      cfgs.add(new KeyValueConfigFileGenerator(
        ZookeeperConfigFileDefinitions.ZOOKEEPER_SERVER_JMX_USER_PASSWD_EVALUATOR,
        "jmxremote.password"));
      cfgs.add(new KeyValueConfigFileGenerator(
        ZookeeperConfigFileDefinitions.ZOOKEEPER_SERVER_JMX_USER_ACCESS_EVALUATOR,
        "jmxremote.access"));
    } else {
      cfgs.add(new PropertiesConfigFileGenerator(
        ZookeeperConfigFileDefinitions.ZOOKEEPER_SERVER_JMX_USER_PASSWD_EVALUATOR,
        "jmxremote.password"));
      cfgs.add(new PropertiesConfigFileGenerator(
        ZookeeperConfigFileDefinitions.ZOOKEEPER_SERVER_JMX_USER_ACCESS_EVALUATOR,
        "jmxremote.access"));
    }
    // Written only when JMX_TLS_ENABLED_PREDICATE holds. This matches the ssl.config.file option
    // added in getZooKeeperServerOpts.
    cfgs.add(new PropertiesConfigFileGenerator(
            ImmutableList.of(ZookeeperConfigFileDefinitions.ZOOKEEPER_SERVER_JMX_PROPERTIES_EVALUATOR),
            "jmxremote.properties.key", ZookeeperConfigFileDefinitions.JMX_TLS_ENABLED_PREDICATE));
    if (KEYSTORE_TYPE_SINCE.contains(serviceHandler.getVersion())) {
      cfgs.add(new PropertiesConfigFileGenerator(
              ImmutableList.of(ZookeeperConfigFileDefinitions.ZOOKEEPER_SERVER_SECURITY_CONFIG),
              "zookeeper_java.security", ZookeeperConfigFileDefinitions.JMX_TLS_ENABLED_PREDICATE));
    }
    return Sets.union(cfgs, proposed);
  }

  @Override
  public Validator makeRoleCountValidator() {
    // Hard instance bounds come from the handler, with at least 1 set in the constructor. The
    // suggested bounds are 3 and 5.
    return new RoleCountValidation(serviceProvider.getFeatureManager(),
        getRoleName(), getMinInstanceCount(), getMaxInstanceCount(),
        ZK_QUORUM_SIZE_SUGGESTED_MIN, ZK_QUORUM_SIZE_SUGGESTED_MAX, false);
  }

  @Override
  protected boolean shouldAutoRestartByDefault() {
    // Server roles are set to restart automatically by default.
    return true;
  }
}
