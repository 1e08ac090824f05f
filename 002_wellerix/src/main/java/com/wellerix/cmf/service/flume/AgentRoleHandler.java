/*
 * Builds and configures the Flume agent process. makeProcess computes the role's configuration
 * data once and passes it to the user, group, config file, environment and resource steps. The
 * environment step gathers JVM options, plugin directories and SSL settings that depend on the
 * service version. Whether the agent needs Kerberos credentials is decided by scanning the agent's
 * flume.conf text line by line. A line must start with the agent name and end with a Kerberos
 * principal marker or a Solr or Kafka component name. For Solr and Kafka, the linked service must
 * also require authentication.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.FlumeConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RoleHandler for Flume Agent.
 */
public class AgentRoleHandler extends AbstractDaemonRoleHandler {
  /**
   * The three placeholders are filled in by formatLogName for the given role.
   */
  private static final String LOG_FILE_FORMAT =
      "flume-cmf-%s-%s-%s.log";
  public static final String FLUME_USER = "flume";
  public static final String FLUME_GROUP = "flume";
  /**
   * Matched against line endings. For agent a1, the line "a1.sinks.k1.type = MorphlineSolrSink"
   * counts as a Solr sink.
   */
  final static String MORPHLINE_SINK = "MorphlineSolrSink";

  private static Logger LOG = LoggerFactory
      .getLogger(AgentRoleHandler.class);

  AgentRoleHandler(FlumeServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);

    minInstanceCount = 1;
    // Registers the agent-only refresh command. Its work factory rejects roles that are not
    // agents, so it belongs on this handler.
    addRoleCommands(
        new AgentConfigRefreshCommand(serviceProvider)
    );
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return FlumeServiceHandler.RoleNames.AGENT;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Agents shouldn't have any arguments
    Preconditions.checkArgument(arguments.isEmpty());

    // The configuration data is computed once and shared by every step below, so user, group,
    // files, environment and resources all see the same parameter values.
    Map<String, Object> configData = prepareConfiguration(role);

    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("flume/flume.sh");
    process.setConfigurationData(generateConfiguration(role, configData));
    process.setEnvironment(getEnvironment(role, configData));
    process.setResources(makeResources(role, configData));
    // The refreshable files include flume.conf (see getRefreshableConfigFiles), so a config
    // refresh can resend the agent definition.
    process.setRefreshFiles(getRefreshableConfigFiles());
    process.initWithRole(role);
    process.setStatusLinks(getStatusLinks(role));
    return process;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    env.put("FLUME_AGENT_NAME",
        FlumeParams.AGENT_NAME.extract(configData));
    env.put("FLUME_HOME_DIR",
        FlumeParams.AGENT_HOME_DIR.extract(configData));

    // Options are appended in a fixed order into one string: standard heap and dump options, HTTP
    // monitoring, then the optional JAAS option and the pre-6.1 truststore options. The result is
    // exported at the end as FLUME_AGENT_JAVA_OPTS.
    StringBuilder javaOpts = new StringBuilder();

    // The standard java opts, derived from this role, including heapsize,
    // heapdump opts, etc.
    javaOpts.append(HadoopCommonHelpers.makeJavaOpts(
        FlumeParams.AGENT_HEAPSIZE,
        FlumeParams.FLUME_AGENT_JAVA_OPTS, getHeapDumpFile(role), configData,
        this, role, role.getService(), serviceProvider));

    // Agent-specific java opts
    javaOpts.append(" -Dflume.monitoring.type=HTTP");
    // With an agent HTTP port of 41414, this appends " -Dflume.monitoring.port=41414".
    javaOpts.append(" -Dflume.monitoring.port=");
    javaOpts.append(FlumeParams.AGENT_HTTP_PORT.extract(configData));

    String pluginDirs = FlumeParams.FLUME_AGENT_PLUGINS_DIRS
        .extractToConfigFileString(configData);
    // The variable is exported only when plugin directories resolve to a non-null string.
    if (pluginDirs != null) {
      env.put("FLUME_AGENT_PLUGINS_DIRS", pluginDirs);
    }

    // The ZooKeeper flag and the credential check are skipped for services in the CDH3 major line.
    if (!role.getService().getServiceVersion().sameMajor(CdhReleases.CDH3_0_0)) {
      if (FlumeParams.FLUME_AGENT_DISABLE_ZOO_CFG.extract(configData)) {
        env.put("FLUME_AGENT_DISABLE_ZOO_CFG", "true");
      }

      String agentName = FlumeParams.AGENT_NAME
          .extract(configData);
      String confFileString = FlumeParams.AGENT_CONFIG_FILE
          .extract(configData);
      try {
        // The check short-circuits: the Kafka check runs only when the Solr check returns false.
        // Unlike requiresCredentials, a $KERBEROS_PRINCIPAL line alone does not add the JAAS
        // option here.
        boolean requiresCreds =
            requiresCredentialsForSolr(role, agentName, confFileString) ||
            requiresCredentialsForKafka(role, agentName, confFileString);
        if (requiresCreds) {
          // The relative name matches the "jaas.conf" file produced in getConfigFileGenerators.
          // That file is generated only when the service version value is not 3.
          javaOpts.append(" -Djava.security.auth.login.config=jaas.conf");
        }
      } catch (ParamParseException ppe) {
        // Parse failures are rethrown unchecked, so environment building fails instead of silently
        // leaving out the JAAS option.
        throw new RuntimeException (ppe);
      }
    }


    // Only the truststore is passed before 6.1. Keystore settings are exported only in the 6.1+
    // branch.
    if (role.getService().getServiceVersion().lessThan(CdhReleases.CDH6_1_0)) {
      // Handle the ssl parameters
      HadoopCommonHelpers
          .addTrustStoreParams(
              javaOpts,
              AutoTLSPathParamSpecEvaluator.getOverriddenPath(
                  FlumeParams.FLUME_TRUSTSTORE_FILE,
                  configData),
              AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(
                  FlumeParams.FLUME_TRUSTSTORE_PASSWORD,
                  configData));
    } else {
      // As of CDH6.1, the ssl settings are passed to flume through the
      // FLUME_SSL_* environment variables.

      // keystore path (with autotls awareness)
      String keystorePath = AutoTLSPathParamSpecEvaluator.getOverriddenPath(
          FlumeParams.FLUME_KEYSTORE_FILE, configData);
      // Null or empty values are skipped, so the launch environment never gets an empty SSL
      // variable. The same rule applies to the three checks below.
      if (keystorePath != null && !keystorePath.isEmpty()) {
        env.put("FLUME_SSL_KEYSTORE_PATH", keystorePath);
      }

      // keystore password  (with autotls awareness)
      String keystorePassword =
          AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(
          FlumeParams.FLUME_KEYSTORE_PASSWORD, configData);
      if (keystorePassword != null && !keystorePassword.isEmpty()) {
        env.put("FLUME_SSL_KEYSTORE_PASSWORD", keystorePassword);
      }

      // truststore path (with autotls awareness)
      String truststorePath = AutoTLSPathParamSpecEvaluator.getOverriddenPath(
          FlumeParams.FLUME_TRUSTSTORE_FILE, configData);
      if (truststorePath != null && !truststorePath.isEmpty()) {
        env.put("FLUME_SSL_TRUSTSTORE_PATH", truststorePath);
      }

      // truststore password (with autotls awareness)
      String truststorePassword = null;
      truststorePassword =
          AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(
              FlumeParams.FLUME_TRUSTSTORE_PASSWORD,
              configData);
      if (truststorePassword != null && !truststorePassword.isEmpty()) {
        env.put("FLUME_SSL_TRUSTSTORE_PASSWORD", truststorePassword);
      }
    }
    // This is set last so that every option appended above, including the JAAS and truststore
    // options, is included.
    env.put("FLUME_AGENT_JAVA_OPTS", javaOpts.toString());

    return env;
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    // Adds flume.conf to the inherited refreshable list without changing that list.
    return ImmutableList.<String>builder()
        .addAll(super.getRefreshableConfigFiles())
        .add("flume.conf")
        .build();
  }

  @Override
  public String getLogFileName(DbRole role) {
    return formatLogName(LOG_FILE_FORMAT, role);
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion,
      DbRole role) {
    // Maps a single Kerberos role principal key to the service handler's principal name for this
    // role's service.
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        serviceHandler.getKerberosPrincipalName(role.getService()));
  }

  /**
   * Check to see if this agent requires kerberos credentials.
   * It only requires them if:
   * <ul>
   *  <li> The configuration contains lines with:
   *      $KERBEROS_PRINCIPAL <br/>
   *    <b>Or</b>
   *  <li> if it is configured to use Solr as a sink and solr
   *      is kerberized <br/>
   *    <b>Or</b>
   *  <li>If it is configured to use Kafka (either as a source/channel/sink)
   *      and Kafka is kerberized
   * </ul>
   */
  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    // Reads the agent name and flume.conf text from the role's own config map. It returns true on
    // the first rule that matches: a $KERBEROS_PRINCIPAL line, then Solr, then Kafka.
    LOG.debug("Starting AgentRoleHandler.requiresCredentials for role "
        + role.getId() + " on host " + role.getHost().getName());
    long startTime = System.currentTimeMillis();
    try {
      Map<String, String> configs = role.getConfigsMap();
      Release serviceVersion = role.getService().getServiceVersion();
      String agentName = FlumeParams.AGENT_NAME
          .extractFromStringMap(configs, serviceVersion);
      String confFileString = FlumeParams.AGENT_CONFIG_FILE
          .extractFromStringMap(configs, serviceVersion);

      // The prefix limits matches to this agent's lines. For agent "a1", the line
      // "a1.sinks.k1.kerberosPrincipal = $KERBEROS_PRINCIPAL" matches, but the same line for "a2."
      // does not.
      String prefix = agentName + ".";
      if (stringContainsLineWithPrefixAndSuffix(confFileString,
          prefix, "$KERBEROS_PRINCIPAL")) {
        return true;
      }
      return requiresCredentialsForSolr(role, agentName, confFileString) ||
          requiresCredentialsForKafka(role, agentName, confFileString);

    } catch (ParamParseException ppe) {
      // Parse failures become unchecked exceptions. The finally block still logs the elapsed time.
      throw new RuntimeException(ppe);
    } finally {
      // This runs after the return as well as after a throw, so every call logs how long it took
      // in milliseconds.
      LOG.debug("Ended AgentRoleHandler.requiresCredentials in "
          + (System.currentTimeMillis() - startTime) +
          " ms for role " + role.getId() + " on host " + role.getHost().getName());
    }
  }

  private boolean requiresCredentialsForSolr(DbRole role,
      String agentName, String confFileString) throws ParamParseException {
    DbService flume = role.getService();
    // The Solr dependency is consulted only for service versions of CDH 4.0.0 and above. Older
    // versions report false.
    if (flume.getServiceVersion().atLeast(CdhReleases.CDH4_0_0)) {
      DbService solr =
          FlumeParams.SOLR.extractFromStringMap(
              flume.getServiceConfigsMap(), flume.getServiceVersion());
      // A Flume service with no Solr dependency configured never needs Solr credentials.
      if (solr == null) {
        return false;
      }

      // The registry entry for the Solr service is cast to SolrServiceHandler so that its
      // authentication requirement can be queried.
      SolrServiceHandler sh = (SolrServiceHandler)serviceProvider.getServiceHandlerRegistry()
          .get(solr);

      // If solr requires authentication and this agent uses a SolrSink
      // then this agent requires credentials.
      if (sh.requiresAuthentication(solr) &&
          usesSolrSink(agentName, confFileString)) {
        return true;
      }
    }

    return false;
  }

  private boolean requiresCredentialsForKafka(DbRole role, String agentName,
      String confFileString) throws ParamParseException {
    DbService flume = role.getService();
    // The Kafka dependency is consulted only from the version at which Flume supports inheriting
    // Kafka configuration.
    if (flume.getServiceVersion().atLeast(
        FlumeServiceHandler.KAFKA_CONFIG_INHERITANCE_SUPPORTED_SINCE)) {
      DbService kafkaDbService = FlumeParams.KAFKA.extract(flume);
      if (kafkaDbService == null) {
        return false;
      }

      DynamicServiceHandler sh = (DynamicServiceHandler)serviceProvider.getServiceHandlerRegistry().get(kafkaDbService);
      // The Kafka handler's config spec may lack the broker Kerberos parameter. In that case
      // Kerberos counts as disabled and the method returns false.
      ParamSpec<Boolean> kafkaKerberosEnabledPS = sh.getConfigSpec().getParam(
          FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED);
      boolean kafkaKerberosEnabled = false;
      if (null != kafkaKerberosEnabledPS) {
        kafkaKerberosEnabled = kafkaKerberosEnabledPS.extract(kafkaDbService);
      }

      // Kerberos on Kafka alone is not enough: the agent must also use a Kafka source, channel or
      // sink.
      if (kafkaKerberosEnabled && usesKafkaComponent(agentName, confFileString)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Determine if the agent's configuration includes any components that
   * might require Kafka credentials.
   * <p/>
   * This method does <b>NOT</b> verify that credentials are necessary. Only
   * that Kafka components are enabled.
   */
  private boolean usesKafkaComponent(String agentName, String confFileString) {

    // Any Kafka source, channel or sink counts.
    String prefix = agentName + ".";
    // Any one of the three Kafka class names at the end of an agent-prefixed line is enough. For
    // example, "a1.channels.c1.type = org.apache.flume.channel.kafka.KafkaChannel" matches.
    return
        stringContainsLineWithPrefixAndSuffix(
            confFileString, prefix, "org.apache.flume.source.kafka.KafkaSource") ||
        stringContainsLineWithPrefixAndSuffix(
            confFileString, prefix, "org.apache.flume.channel.kafka.KafkaChannel") ||
        stringContainsLineWithPrefixAndSuffix(
            confFileString, prefix, "org.apache.flume.sink.kafka.KafkaSink");
  }

  /**
   * Determine if the agent's configuration includes any components that
   * might require Solr credentials.
   * <p/>
   * This method does <b>NOT</b> verify that credentials are necessary. Only
   * that Solr components are enabled.
   */
  private boolean usesSolrSink(String agentName, String confFileString) {
    String prefix = agentName + ".";
    return stringContainsLineWithPrefixAndSuffix(confFileString,
        prefix, MORPHLINE_SINK);
  }

  /**
   * Checks the toTest text for whether there is a line that begins
   * with the given prefix and ends with the given suffix.
   */
  private boolean stringContainsLineWithPrefixAndSuffix(String toTest,
      String prefix, String suffix) {
    BufferedReader br = null;
    try {
      // Each line is trimmed before matching, so indentation and trailing spaces are ignored. A
      // commented line starting with "#" never matches a name prefix. Prefix and suffix must
      // appear on the same line.
      br =  new BufferedReader(new StringReader(toTest));
      String line;
      while ((line = br.readLine()) != null) {
        line = line.trim();
        if (line.startsWith(prefix) && line.endsWith(suffix)) {
          return true;
        }
      }
    } catch (IOException e) {
      // A read error is logged and the method falls through to false. The reader is still closed
      // in finally.
      LOG.warn(e.getMessage(), e);
    } finally {
      try {
        if (null != br) {
          br.close();
        }
      } catch (IOException e) {
        LOG.warn(e.getMessage(), e);
      }
    }
    return false;

  }

  /**
   * Public entry point that looks at the role's own config. Roles that are not of this handler's
   * type return false without any config being parsed.
   */
  public boolean usesSolrSink(CmfEntityManager cmfEM, DbRole role) {
    Preconditions.checkNotNull(role);
    if (!getRoleName().equals(role.getRoleType())) {
      return false;
    }

    try {
      Map<String, String> configs = role.getConfigsMap();
      Release serviceVersion = role.getService().getServiceVersion();
      String agentName = FlumeParams.AGENT_NAME
          .extractFromStringMap(configs, serviceVersion);
      String confFileString = FlumeParams.AGENT_CONFIG_FILE
          .extractFromStringMap(configs, serviceVersion);
      return usesSolrSink(agentName, confFileString);
    } catch (ParamParseException ppe) {
      // Parse failures are rethrown unchecked, as in requiresCredentials.
      throw new RuntimeException(ppe);
    }
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Agent parameters are added to the proposed set as a union view rather than replacing it.
    return Sets.union(FlumeParams.AGENT_PARAMS, proposed);
  }


  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // Generators for log4j.properties, flume.conf, the event filter rules and the flume.keytab are
    // always produced. The file names given here are the names the agent process reads.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new PropertiesConfigFileGenerator(
        FlumeConfigFileDefinitions.LOG4J_PROPERTIES,
            "log4j.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(
        FlumeConfigFileDefinitions.FLUME,
            "flume.conf"));
    cfgs.add(new TextConfigFileGenerator(
        FlumeConfigFileDefinitions.FLUME_AGENT_WHITELIST_EVALUATOR,
            "event-filter-rules.json"));
    cfgs.add(new KerberosKeytabGenerator(
        "flume.keytab"));
    // Custom MIME types, morphlines, the grok dictionary and jaas.conf are generated only when the
    // service version value is not 3. The JAAS option in getEnvironmentForRole relies on that
    // jaas.conf.
    if (getServiceHandler().getServiceVersion().longValue() != 3L) {
      cfgs.add(new TextConfigFileGenerator(
          FlumeConfigFileDefinitions.FLUME_AGENT_CUSTOM_MIMETYPES_EVALUATOR,
              "custom-mimetypes.xml"));
      cfgs.add(new TextConfigFileGenerator(
          FlumeConfigFileDefinitions.FLUME_AGENT_MORPHLINES_EVALUATOR,
              "morphlines.conf"));
      cfgs.add(new TextConfigFileGenerator(
          FlumeConfigFileDefinitions.FLUME_AGENT_GROK_DICIONARY_EVALUATOR,
              "grok-dictionary.conf"));
      cfgs.add(new TextConfigFileGenerator(
          FlumeConfigFileDefinitions.FLUME_JAAS_CONF_EVALUATOR,
              "jaas.conf"));
    }
    // The returned set is a union of these generators and the proposed ones.
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    // Copies the inherited listeners into a mutable set so the Flume security listener can be
    // added.
    Set<ConfigUpdateListener> culs = Sets.newHashSet(
        super.getConfigUpdateListeners());

    culs.add(new FlumeSecurityConfigUpdateListener(serviceProvider,
        getRoleName()));

    return culs;
  }

  @Override
  public Map<? extends ServiceParamSpec, ConfigFilesTransform> 
  getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    // DFS and HBase client configs are requested for the agent, both with the NULL transform.
    return ImmutableMap.of(FlumeParams.DFS_CONNECTOR, ConfigFilesTransform.NULL,
        FlumeParams.HBASE, ConfigFilesTransform.NULL);
  }

  @Override
  protected boolean shouldAutoRestartByDefault() {
    // Agent roles are set to auto-restart by default.
    return true;
  }
}
