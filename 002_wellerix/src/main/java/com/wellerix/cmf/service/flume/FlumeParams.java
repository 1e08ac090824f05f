/*
 * Every spec is a static final constant made once by its builder, which fixes its template name,
 * its i18n key prefix, its default and whether a value is required. A spec given
 * roleTypesToEmitFor(AGENT) is tied to the Agent role type. The two sets at the end gather the
 * specs by scope. Static fields are initialized in textual order, so each set is declared after
 * every spec it lists, and a spec left out of both sets is not served through them. Specs built by
 * CommonParamSpecs or MonitoringParams helpers take their labels and keys from those helpers.
 */
package com.wellerix.cmf.service.flume;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.FlumeConfParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.flume.FlumeServiceHandler.RoleNames;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.version.CdhReleases;

import java.util.Set;

/**
 * Declarative Flume configuration specs: the service-wide settings (the services an agent may
 * write to, TLS stores) and the settings of the Agent role (its name and flume.conf, ports,
 * directories, heap and the files its sinks read). They are collected in SERVICE_PARAMS and
 * AGENT_PARAMS, which the handlers serve.
 */
public class FlumeParams {

  /**
   * Display name handed to the heap size and Java options helpers below, for the texts they build
   * around the Agent role.
   */
  private static final String AGENT_DISPLAY_NAME = "Agent";

  /**
   * One-element immutable set of the Agent role type. The agent specs pass it to
   * roleTypesToEmitFor, and so do the SOLR and KAFKA dependencies. It is declared above every spec
   * that reads it because static fields are set in textual order.
   */
  private static final Set<RoleNames> AGENT = ImmutableSet.of(RoleNames.AGENT);

  // ---- Service-wide settings: dependencies ----

  /** HDFS whose client configuration the agents get, for HDFS sinks; optional. */
  public static final ServiceConnectorParamSpec DFS_CONNECTOR =
      ServiceConnectorParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("HDFS")
          .descriptionArguments("HDFS", "Flume")
          .templateName("hdfs_service")
          .required(false)
          .addServiceConnectorType(DfsConnector.TYPE)
          .build();

  /** HBase whose client configuration the agents get, for HBase sinks; optional. */
  public static final ServiceTypeParamSpec HBASE =
      ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("HBase")
          .descriptionArguments("HBase", "Flume")
          .templateName("hbase_service")
          .required(false)
          .addServiceType("HBASE")
          .build();

  /** Solr that Solr sinks write to; a kerberized Solr makes the agents log in. */
  public static final ServiceTypeParamSpec SOLR =
      ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("Solr")
          .descriptionArguments("Solr", "Flume")
          .templateName("solr_service")
          .required(false)
          .roleTypesToEmitFor(AGENT)
          .addServiceType("SOLR")
          .build();

  /** Kafka whose settings Kafka sources, sinks and channels inherit. */
  public static final ServiceTypeParamSpec KAFKA =
      ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("Kafka")
          .descriptionArguments("Kafka", "Flume")
          .templateName("kafka_service")
          .required(false)
          .roleTypesToEmitFor(AGENT)
          .supportedVersions(Range.atLeast(CdhReleases.CDH5_15_0))
          .addServiceType("KAFKA")
          .build();

  // ---- Service-wide settings: TLS of the agents' sources and sinks ----

  public static final PathParamSpec FLUME_KEYSTORE_FILE =
      PathParamSpec.builder()
          .templateName("flume_keystore_file")
          .i18nKeyPrefix("config.flume.flume_keystore_file")
          .label(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KEYSTORE)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .required(false)
          .build();

  /**
   * Password of the keystore above. It shares the TLS_JKS label with the three other store
   * settings, and TLS_KS_PASSWORD marks it as the keystore's password rather than the store file;
   * it is optional, like the file.
   */
  public static final PasswordParamSpec FLUME_KEYSTORE_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("flume_keystore_password")
          .i18nKeyPrefix("config.flume.flume_keystore_password")
          .label(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KS_PASSWORD)
          .required(false)
          .build();

  /**
   * Truststore of the agents. Like the keystore, it is a local data file given by path, it is
   * optional, and it is labelled TLS_JKS, with TLS_TRUSTSTORE to tell it from the keystore.
   */
  public static final PathParamSpec FLUME_TRUSTSTORE_FILE =
      PathParamSpec.builder()
          .templateName("flume_truststore_file")
          .i18nKeyPrefix("config.flume.flume_truststore_file")
          .label(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_TRUSTSTORE)
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .required(false)
          .build();

  /**
   * Password that goes with FLUME_TRUSTSTORE_FILE, marked by TLS_TS_PASSWORD; optional.
   */
  public static final PasswordParamSpec FLUME_TRUSTSTORE_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("flume_truststore_password")
          .i18nKeyPrefix("config.flume.flume_truststore_password")
          .label(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_TS_PASSWORD)
          .required(false)
          .build();

  // ---- Agent settings ----

  /** Name of the agent in flume.conf: only the properties that start with "name." apply. */
  public static final StringParamSpec AGENT_NAME =
      StringParamSpec.builder()
          .templateName("agent_name")
          .i18nKeyPrefix("config.flume.agent.agent_name")
          .roleTypesToEmitFor(AGENT)
          .defaultValue("tier1")
          .required(true)
          .build();

  /** The example flume.conf that a new agent starts with. */
  private static final String EXAMPLE_AGENT_CONFIG = ""
      + "# Please paste flume.conf here. Example:\n"
      + "\n"
      + "# Sources, channels, and sinks are defined per\n"
      + "# agent name, in this case 'tier1'.\n"
      + "tier1.sources  = source1\n"
      + "tier1.channels = channel1\n"
      + "tier1.sinks    = sink1\n"
      + "\n"
      + "# For each source, channel, and sink, set\n"
      + "# standard properties.\n"
      + "tier1.sources.source1.type     = netcat\n"
      + "tier1.sources.source1.bind     = 127.0.0.1\n"
      + "tier1.sources.source1.port     = 9999\n"
      + "tier1.sources.source1.channels = channel1\n"
      + "tier1.channels.channel1.type   = memory\n"
      + "tier1.sinks.sink1.type         = logger\n"
      + "tier1.sinks.sink1.channel      = channel1\n"
      + "\n"
      + "# Other properties are specific to each type of\n"
      + "# source, channel, or sink. In this case, we\n"
      + "# specify the capacity of the memory channel.\n"
      + "tier1.channels.channel1.capacity = 100\n";

  /** The agent's flume.conf: its sources, channels and sinks, validated as Flume reads it. */
  public static final FlumeConfParamSpec AGENT_CONFIG_FILE =
      FlumeConfParamSpec.builder()
          .templateName("agent_config_file")
          .i18nKeyPrefix("config.flume.agent.agent_config_file")
          .roleTypesToEmitFor(AGENT)
          .defaultValue(EXAMPLE_AGENT_CONFIG)
          .build();

  /** Home directory of the agent process (FLUME_HOME_DIR). */
  public static final PathParamSpec AGENT_HOME_DIR =
      PathParamSpec.builder()
          .templateName("agent_home_dir")
          .i18nKeyPrefix("config.flume.agent.agent_home_dir")
          .roleTypesToEmitFor(AGENT)
          .defaultValue("/var/lib/flume-ng")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .mode(0755)
          .build();

  /** Port of the agent's HTTP metrics (flume.monitoring.port). */
  public static final PortNumberParamSpec AGENT_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("agent_http_port")
          .i18nKeyPrefix("config.flume.agent.agent_http_port")
          .roleTypesToEmitFor(AGENT)
          .defaultValue(41414L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /** Directories searched for plugin jars (FLUME_AGENT_PLUGINS_DIRS). */
  public static final PathListParamSpec FLUME_AGENT_PLUGINS_DIRS =
      PathListParamSpec.builder()
          .templateName("agent_plugin_dirs")
          .i18nKeyPrefix("config.flume.agent.agent_plugin_dirs")
          .roleTypesToEmitFor(AGENT)
          .separator(":")
          .defaultValue(ImmutableList.of("/usr/lib/flume-ng/plugins.d",
              "/var/lib/flume-ng/plugins.d"))
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .isMonitoredDirectory(false)
          .required(false)
          .build();

  /** Whether a zoo.cfg on the agent's classpath is ignored (FLUME_AGENT_DISABLE_ZOO_CFG). */
  public static final BooleanParamSpec FLUME_AGENT_DISABLE_ZOO_CFG =
      BooleanParamSpec.builder()
          .templateName("agent_disable_zoo_cfg")
          .i18nKeyPrefix("config.flume.agent.agent_disable_zoo_cfg")
          .roleTypesToEmitFor(AGENT)
          .defaultValue(false)
          .required(true)
          .build();

  /**
   * Java heap of the agent, built by the common heap helper from the display name and template
   * name. The default is 1024 * 1024 * 1024 = 1073741824 bytes, or 1 GiB; the trailing L makes the
   * last multiplication long arithmetic.
   */
  public static final MemoryParamSpec AGENT_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder(AGENT_DISPLAY_NAME,
          "agent_java_heapsize", 1024 * 1024 * 1024L)
          .roleTypesToEmitFor(AGENT)
          .build();

  /**
   * Extra JVM options of the agent process, built by the common helper under the template name
   * flume_agent_java_opts.
   */
  public static final StringParamSpec FLUME_AGENT_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions(AGENT_DISPLAY_NAME, "flume_agent_java_opts");

  /**
   * Log event whitelist of the agent, built by MonitoringParams from the Flume agent defaults; it
   * is listed in AGENT_PARAMS only.
   */
  public static final LogEventWhitelistParamSpec FLUME_AGENT_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.FLUME_AGENT_DEFAULT);

  /** custom-mimetypes.xml, read by the morphlines of Solr sinks. */
  public static final ParagraphParamSpec CUSTOM_MIMETYPES_FILE =
      ParagraphParamSpec.builder()
          .templateName("agent_custom_mimetypes_file")
          .i18nKeyPrefix("config.flume.agent.agent_custom_mimetypes_file")
          .roleTypesToEmitFor(AGENT)
          .defaultValue("")
          .build();

  /** morphlines.conf, the record transformations of Solr sinks. */
  public static final ParagraphParamSpec MORPHLINES_CONF_FILE =
      ParagraphParamSpec.builder()
          .templateName("agent_morphlines_conf_file")
          .i18nKeyPrefix("config.flume.agent.agent_morphlines_conf_file")
          .roleTypesToEmitFor(AGENT)
          .defaultValue("")
          .build();

  /** grok-dictionary.conf, the patterns of the morphlines' grok commands. */
  public static final ParagraphParamSpec GROK_DICTIONARY_CONF_FILE =
      ParagraphParamSpec.builder()
          .templateName("agent_grok_dictionary_conf_file")
          .i18nKeyPrefix("config.flume.agent.agent_grok_dictionary_conf_file")
          .roleTypesToEmitFor(AGENT)
          .defaultValue("")
          .build();

  /**
   * User the Flume processes run as, built by the common helper with the argument flume; it is
   * service-wide and listed in SERVICE_PARAMS.
   */
  public static final StringParamSpec FLUME_PROCESS_USER_NAME = CommonParamSpecs.processUserName("flume");

  /**
   * Group of the Flume processes, made the same way as the user above.
   */
  public static final StringParamSpec FLUME_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("flume");

  /**
   * Kerberos principal of the service, from the common helper with the argument flume;
   * service-wide like the user and group.
   */
  public static final StringParamSpec FLUME_KERBEROS_PRINC =
      CommonParamSpecs.serviceKerberosPrincipal("flume");

  /**
   * Eleven service-wide specs: the principal, the process user and group, the four optional
   * service dependencies and the four TLS store settings. ImmutableSet.of keeps this order when
   * iterated, drops a repeated element and throws NullPointerException on a null one, so every
   * spec listed must already be built at this point.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      FLUME_KERBEROS_PRINC, FLUME_PROCESS_USER_NAME, FLUME_PROCESS_GROUP_NAME,
      DFS_CONNECTOR,
      HBASE,
      SOLR,
      KAFKA,
      FLUME_KEYSTORE_FILE,
      FLUME_KEYSTORE_PASSWORD,
      FLUME_TRUSTSTORE_FILE,
      FLUME_TRUSTSTORE_PASSWORD);

  /**
   * Log directory of the agent, built by the common Hadoop log directory helper. The mode 0755 is
   * an octal literal, 493 in decimal, which reads as rwxr-xr-x, the same as AGENT_HOME_DIR. It
   * must stay above AGENT_PARAMS, which lists it.
   */
  public static final PathParamSpec AGENT_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      "Flume Agent", "flume_agent_log_dir", "/var/log/flume-ng", 0755);

  /**
   * Thirteen Agent role specs, each declared above this line, iterated in this order starting with
   * the log directory. The dependency and TLS specs are not here, though SOLR and KAFKA also name
   * the Agent role for emitting.
   */
  public static final Set<ParamSpec<?>> AGENT_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      AGENT_LOG_DIR,
      AGENT_NAME,
      AGENT_CONFIG_FILE,
      AGENT_HOME_DIR,
      AGENT_HTTP_PORT,
      FLUME_AGENT_PLUGINS_DIRS,
      FLUME_AGENT_DISABLE_ZOO_CFG,
      AGENT_HEAPSIZE,
      FLUME_AGENT_JAVA_OPTS,
      FLUME_AGENT_LOG_WHITELIST,
      CUSTOM_MIMETYPES_FILE,
      MORPHLINES_CONF_FILE,
      GROK_DICTIONARY_CONF_FILE);

  /**
   * Constants only; the private constructor keeps the class from being instantiated.
   */
  private FlumeParams() {
  }
}
