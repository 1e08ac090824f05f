package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ObjectStoreEvaluator;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;

/**
 * Static evaluator definitions for the files that the Hadoop services share: core-site.xml,
 * hadoop-env.sh, log4j.properties, the hadoop-metrics files, the rack topology files, the HTTP
 * authentication signature secret and the redaction rules.
 */
public class CoreConfigFileDefinitions {

  // Config filenames.
  public static final String CORE_SITE_FILENAME = "core-site.xml";
  public static final String TOPOLOGY_MAP_FILENAME = "topology.map";
  public static final String TOPOLOGY_SCRIPT_FILENAME = TopologyScriptEvaluator.DEFAULT_TOPOLOGY_FILE_NAME;
  public static final String HTTP_AUTH_SIGNATURE_SECRET_FILENAME = "http-auth-signature-secret";
  public static final String REDACTION_RULES_FILENAME = "redaction-rules.json";

  /** The rack topology files; client configs that take another service's files leave these out. */
  public static final Set<String> TOPOLOGY_FILES =
      ImmutableSet.of(TOPOLOGY_MAP_FILENAME, TOPOLOGY_SCRIPT_FILENAME);

  /**
   * The redaction and security logger settings belong to HDFS. A role of another service reads
   * them from the HDFS of its cluster (or of the data context of a compute cluster); a role of a
   * service outside clusters (the management service) has none.
   */
  private static GenericConfigEvaluator fromHdfs(GenericConfigEvaluator... evaluators) {
    // A service outside any cluster (the management service) has no HDFS to take them from.
    return new ContextSwitchEvaluator.Builder()
        .switchService(ctx -> ctx.getClusterFromScope() == null ? ImmutableList.<DbService>of()
            : ContextSwitchEvaluator.Functions.searchLocalOrDataContext("HDFS").apply(ctx))
        .evaluators(evaluators)
        .build();
  }

  /** Evaluates to "true" or "false": whether HDFS redacts sensitive data from logs. */
  public static final GenericConfigEvaluator REDACTION_POLICY_ENABLED_EVALUATOR =
      fromHdfs(new ParamSpecEvaluator<>(SecurityParams.REDACTION_POLICY_ENABLED));

  /** Evaluates to the redaction rules (JSON) of HDFS. */
  public static final GenericConfigEvaluator REDACTION_POLICY_EVALUATOR =
      fromHdfs(new ParamSpecEvaluator<>(SecurityParams.REDACTION_POLICY));

  /** Evaluates to "true" or "false": whether the security logger of HDFS is on. */
  public static final GenericConfigEvaluator SECURITY_LOGGER_ENABLED_EVALUATOR =
      fromHdfs(new ParamSpecEvaluator<>(SecurityParams.SECURITY_LOGGER_ENABLED));

  /** True when redaction is enabled, so that the redaction rules file is written and used. */
  public static final ConfigEvaluationPredicate REDACTION_TURNED_ON =
      (sdp, service, role, rh, configs) -> {
        ConfigEvaluationContext ctx = rh != null
            ? ConfigEvaluationContext.of(sdp, service, role, rh, configs)
            : ConfigEvaluationContext.of(sdp, service, configs);
        List<EvaluatedConfig> enabled = REDACTION_POLICY_ENABLED_EVALUATOR.evaluateConfig(ctx);
        return enabled != null && !enabled.isEmpty()
            && Boolean.parseBoolean(Iterables.getOnlyElement(enabled).getValue());
      };

  /** redaction-rules.json, written only while redaction is enabled. */
  public static final ConfigFileGenerator REDACTION_POLICY_FILE = new TextConfigFileGenerator(
      ImmutableList.of(REDACTION_POLICY_EVALUATOR), REDACTION_RULES_FILENAME, REDACTION_TURNED_ON);

  /** The hadoop.ssl.* settings that point the web servers at ssl-server.xml and ssl-client.xml. */
  public static final ConfigEvaluator HADOOP_SSL_EVALUATOR = ConditionalEvaluator.builder()
      .checkCondition(HadoopSSLConfigFileDefinitions.hadoopSSLEnabled())
      .evaluators(
          new HardcodedConfigEvaluator("hadoop.ssl.require.client.cert", "false"),
          new HardcodedConfigEvaluator("hadoop.ssl.keystores.factory.class",
              "org.apache.hadoop.security.ssl.FileBasedKeyStoresFactory"),
          new HardcodedConfigEvaluator("hadoop.ssl.server.conf", "ssl-server.xml"),
          new HardcodedConfigEvaluator("hadoop.ssl.client.conf", "ssl-client.xml"))
      .build();

  /** hadoop.security.auth_to_local: Kerberos principals to local user names. */
  public static final ConfigEvaluator HADOOP_AUTH_TO_LOCAL_EVALUATOR =
      new AuthToLocalEvaluator("hadoop.security.auth_to_local");

  /** hadoop.security.group.mapping. */
  public static final ConfigEvaluator HADOOP_SECURITY_GROUP_MAPPING_EVALUATOR =
      new ParamSpecEvaluator<>(HdfsParams.HADOOP_SECURITY_GROUP_MAPPING);

  /** The LDAP group mapping settings, written only when groups are mapped through LDAP. */
  public static final ConfigEvaluator HADOOP_SECURITY_LDAP_INFO_EVALUATOR =
      ConditionalEvaluator.builder()
          .expectedValue(HdfsParams.HADOOP_SECURITY_GROUP_MAPPING,
              "org.apache.hadoop.security.LdapGroupsMapping")
          .evaluators(
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_URL),
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_BIND_USER),
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_BIND_PASSWORD),
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_BASE),
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_USER_FILTER),
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_GROUP_FILTER),
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_MEMBER_ATTR),
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_GROUP_NAME_ATTR),
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_USE_SSL),
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE),
              new ParamSpecEvaluator<>(HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE_PASSWORD))
          .build();

  /**
   * A client that asks for the trash gets a non-zero fs.trash.interval, which is what turns the
   * client-side trash on; how long files stay there is decided by the NameNode's own setting.
   */
  public static final ConfigEvaluator TRASH_FOR_CLIENTS = ConditionalEvaluator.builder()
      .expectedValue(HdfsParams.HDFS_CLIENT_USE_TRASH, true)
      .evaluators(new HardcodedConfigEvaluator(
          HdfsParams.FS_TRASH_INTERVAL.getPropertyNameMap(), "1"))
      .build();

  /**
   * hadoop.proxyuser.&lt;user&gt;.hosts and .groups of a user that may impersonate others; the user
   * is that of the service (role) type, or the given default where no such handler is registered.
   */
  private static ConfigEvaluator proxyUser(String serviceType, String roleType,
      ProxyUserParamSpecs.ProxyUserType user, ParamSpec<List<String>> groups,
      ParamSpec<List<String>> hosts) {
    return new ProxyUserEvaluator(ProxyUserEvaluator.HADOOP_PROXY_USER_FORMAT, serviceType,
        roleType, groups, hosts, false, user.getProxyUser());
  }

  /** The settings of core-site.xml that all Hadoop roles share. */
  public static final List<ConfigEvaluator> CORE_SITE = ImmutableList.of(
      new DefaultFsEvaluator(),
      new ParamSpecEvaluator<>(SecurityParams.SECURE_AUTHENTICATION),
      new ParamSpecEvaluator<>(SecurityParams.SECURE_AUTHORIZATION),
      new ParamSpecEvaluator<>(SecurityParams.RPC_PROTECTION),
      HADOOP_AUTH_TO_LOCAL_EVALUATOR,
      HADOOP_SECURITY_GROUP_MAPPING_EVALUATOR,
      HADOOP_SECURITY_LDAP_INFO_EVALUATOR,
      HADOOP_SSL_EVALUATOR,
      // The settings and credentials of the object store (S3, ADLS) that HDFS depends on.
      new ObjectStoreEvaluator(),
      new ParamSpecEvaluator<>(HdfsParams.FS_TRASH_INTERVAL),
      TRASH_FOR_CLIENTS,
      new ParamSpecEvaluator<>(HdfsParams.CLIENT_IO_COMPRESSION_CODECS),
      // The users that HDFS lets impersonate others (the proxy users are HDFS service settings).
      proxyUser("HDFS", null, ProxyUserParamSpecs.ProxyUserType.HDFS,
          CoreSettingsParams.HDFS_PROXY_GROUPS, CoreSettingsParams.HDFS_PROXY_HOSTS),
      proxyUser("HDFS", HdfsServiceHandler.RoleNames.HTTPFS.name(),
          ProxyUserParamSpecs.ProxyUserType.HTTPFS,
          CoreSettingsParams.HTTPFS_PROXY_GROUPS, CoreSettingsParams.HTTPFS_PROXY_HOSTS),
      proxyUser("MAPREDUCE", null, ProxyUserParamSpecs.ProxyUserType.MAPRED,
          CoreSettingsParams.MAPRED_PROXY_GROUPS, CoreSettingsParams.MAPRED_PROXY_HOSTS),
      proxyUser("HIVE", null, ProxyUserParamSpecs.ProxyUserType.HIVE,
          CoreSettingsParams.HIVE_PROXY_GROUPS, CoreSettingsParams.HIVE_PROXY_HOSTS),
      // The HTTP principal of the web services (e.g. WebHCat) impersonates their users.
      proxyUser("HTTP", null, ProxyUserParamSpecs.ProxyUserType.HTTP,
          CoreSettingsParams.HTTP_PROXY_GROUPS, CoreSettingsParams.HTTP_PROXY_HOSTS),
      proxyUser("OOZIE", null, ProxyUserParamSpecs.ProxyUserType.OOZIE,
          CoreSettingsParams.OOZIE_PROXY_GROUPS, CoreSettingsParams.OOZIE_PROXY_HOSTS),
      proxyUser("HUE", null, ProxyUserParamSpecs.ProxyUserType.HUE,
          CoreSettingsParams.HUE_PROXY_GROUPS, CoreSettingsParams.HUE_PROXY_HOSTS),
      proxyUser("KNOX", null, ProxyUserParamSpecs.ProxyUserType.KNOX,
          CoreSettingsParams.KNOX_PROXY_GROUPS, CoreSettingsParams.KNOX_PROXY_HOSTS),
      proxyUser("LIVY", null, ProxyUserParamSpecs.ProxyUserType.LIVY,
          CoreSettingsParams.LIVY_PROXY_GROUPS, CoreSettingsParams.LIVY_PROXY_HOSTS),
      proxyUser("PHOENIX", null, ProxyUserParamSpecs.ProxyUserType.PHOENIX,
          CoreSettingsParams.PHOENIX_PROXY_GROUPS, CoreSettingsParams.PHOENIX_PROXY_HOSTS),
      new MgmtProxyUserEvaluator(),
      new XMLSafetyValveEvaluator(CoreSettingsParams.CORE_SITE_SAFETY_VALVE));

  public static final XMLConfigFileGenerator CORE_SITE_XML =
      new XMLConfigFileGenerator(CORE_SITE, CORE_SITE_FILENAME);

  /** The rack of each host, as read by the topology script. */
  public static final GenericConfigEvaluator TOPOLOGY_MAP_EVALUATOR = new TopologyMapEvaluator();

  public static final ConfigFileGenerator TOPOLOGY_MAP_CFG =
      new TopologyMapConfigFileGenerator(TOPOLOGY_MAP_EVALUATOR, TOPOLOGY_MAP_FILENAME);

  /**
   * The rack topology script: Hadoop calls it with host names or IP addresses, and it prints the
   * rack of each from the topology map beside it, or the default rack for an unknown host.
   */
  private static final String TOPOLOGY_SCRIPT =
      "#!/usr/bin/env python\n"
      + "# Prints the rack of each host named on the command line, read from "
      + TOPOLOGY_MAP_FILENAME + "\n"
      + "# in the directory of this script; unknown hosts are on the default rack.\n"
      + "import os\n"
      + "import sys\n"
      + "import xml.dom.minidom\n"
      + "\n"
      + "DEFAULT_RACK = '/default'\n"
      + "\n"
      + "def main():\n"
      + "  map_file = os.path.join(os.path.dirname(os.path.abspath(__file__)), '"
      + TOPOLOGY_MAP_FILENAME + "')\n"
      + "  racks = {}\n"
      + "  try:\n"
      + "    doc = xml.dom.minidom.parse(map_file)\n"
      + "    for node in doc.getElementsByTagName('" + TopologyMapConfigFileGenerator.NODE_ELEMENT_NAME
      + "'):\n"
      + "      racks[node.getAttribute('" + TopologyMapConfigFileGenerator.NAME_ATTR
      + "')] = node.getAttribute('" + TopologyMapConfigFileGenerator.RACK_ATTR + "')\n"
      + "  except Exception:\n"
      + "    pass\n"
      + "  sys.stdout.write(' '.join([racks.get(h, DEFAULT_RACK) for h in sys.argv[1:]]))\n"
      + "\n"
      + "if __name__ == '__main__':\n"
      + "  main()\n";

  public static final GenericConfigEvaluator TOPOLOGY_SCRIPT_EVALUATOR =
      new HardcodedConfigEvaluator(TOPOLOGY_SCRIPT);

  public static final ConfigFileGenerator TOPOLOGY_SCRIPT_CFG =
      new TextConfigFileGenerator(TOPOLOGY_SCRIPT_EVALUATOR, TOPOLOGY_SCRIPT_FILENAME);

  /** The secret that signs the HTTP authentication cookies of the web servers. */
  public static final ConfigFileGenerator HTTP_AUTH_SIGNATURE_SECRET_GENERATOR =
      new TextConfigFileGenerator(
          new ParamSpecEvaluator<>(SecurityParams.HTTP_AUTH_SIGNATURE_SECRET),
          HTTP_AUTH_SIGNATURE_SECRET_FILENAME);

  /** hadoop-metrics.properties of the daemons that still read the old metrics system. */
  public static final List<ConfigEvaluator> HADOOP_METRICS =
      ImmutableList.of(new HadoopMetricsEvaluator());

  /** hadoop-metrics2.properties. */
  public static final List<ConfigEvaluator> HADOOP_METRICS2 =
      ImmutableList.of(new HadoopMetrics2Evaluator());

  public static final ConfigFileGenerator HADOOP_METRICS2_PROPERTIES =
      new PropertiesConfigFileGenerator(HADOOP_METRICS2, "hadoop-metrics2.properties");

  /** hadoop-metrics2.properties of the NodeManager. */
  public static final ConfigFileGenerator NM_HADOOP_METRICS2_PROPERTIES =
      new PropertiesConfigFileGenerator(HADOOP_METRICS2, "hadoop-metrics2.properties");

  /** log4j.properties of the Hadoop clients and tools. */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES =
      ImmutableList.of(Log4JEvaluator.builder().build());

  /** HADOOP_HOME of the client environment, from the parcel or package that is installed. */
  public static final ConfigEvaluator HADOOP_ENV_EVALUATOR =
      new HardcodedConfigEvaluator("export HADOOP_HOME",
          "$( ([[ ! '{{CDH_HADOOP_HOME}}' =~ CDH_HADOOP_HOME ]] && echo {{CDH_HADOOP_HOME}} ) "
          + "|| echo ${CDH_HADOOP_HOME:-/usr/lib/hadoop} )");

  /** HADOOP_CLASSPATH of the client environment: whatever the caller already set. */
  public static final ConfigEvaluator HADOOP_CLASSPATH_ENV_EVALUATOR =
      new HardcodedConfigEvaluator("export HADOOP_CLASSPATH", "\"$HADOOP_CLASSPATH\"");

  /** Puts the Azure Data Lake (ABFS) connector on the client classpath of Hadoop 3. */
  public static final ConfigEvaluator HADOOP_ABFS_ENV_EVALUATOR =
      new HardcodedConfigEvaluator(
          ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH7, "export HADOOP_OPTIONAL_TOOLS"),
          "hadoop-azure");

  /** hadoop-env.sh of the core settings client configuration. */
  public static final List<ConfigEvaluator> HADOOP_ENV = ImmutableList.of(
      HADOOP_ENV_EVALUATOR,
      HADOOP_CLASSPATH_ENV_EVALUATOR,
      HADOOP_ABFS_ENV_EVALUATOR);
}
