/*
 * Describes how to run an HttpFS daemon: its validators, environment variables, directories and
 * ports, generated config files and Kerberos principal mappings. makeProcess is the entry point.
 * It prepares the configuration map once and passes that same map to the environment, config-file
 * and resource steps, so all of them see one consistent set of values. Several pieces depend on
 * the service version. The SSL keystore validators, the SSL and server-directory environment
 * variables and SERVER_NAME apply only to CDH5 and later services. The SSL client XML file is
 * added only from CDH 5.2.0.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.DirectoryResource;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HDFSConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.net.HostAndPort;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RoleHandler for the HttpFS role.
 */
public class HttpfsRoleHandler extends BaseHdfsRoleHandler {

  static final String USER = "httpfs";
  static final String GROUP = "httpfs";

  // Keytab & Principal
  public static final String KERBEROS_PRINCIPAL_NAME = "httpfs";

  private static final String RUN_DIR = "/var/run/hadoop-httpfs";
  /**
   * Octal literal: the owner gets rwx, and group and others get r-x.
   */
  private static final int RUN_DIR_MODE = 0755;

  HttpfsRoleHandler(HdfsServiceHandler serviceHandler, ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);

    // A zero minimum lets an HDFS service have no HttpFS role at all.
    this.minInstanceCount = 0;
    // The keystore password is exported as HTTPFS_SSL_KEYSTORE_PASS in getEnvironmentForRole, so
    // its value is shown as asterisks wherever the environment is redacted.
    addEnvRedactionRegex("HTTPFS_SSL_KEYSTORE_PASS", "******");
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    // Keystore file and password become required only when HTTPFS_USE_SSL is true. Services older
    // than CDH5 get only the parent's validators.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(serviceHandler.getVersion())) {
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(serviceProvider, HdfsParams.HTTPFS_HTTPS_KEYSTORE_FILE,
              "keystore_file_required_for_ssl_validator",
              "message.conditionallyRequiredConfigsValidator.hdfs.usessl.configRequiredError")
              .ifOtherParamEquals(HdfsParams.HTTPFS_USE_SSL, true)
              .build());
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(serviceProvider, HdfsParams.HTTPFS_HTTPS_KEYSTORE_PASSWORD,
              "keystore_password_required_for_ssl_validator",
              "message.conditionallyRequiredConfigsValidator.hdfs.usessl.configRequiredError")
              .ifOtherParamEquals(HdfsParams.HTTPFS_USE_SSL, true)
              .build());
    }
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HdfsServiceHandler.RoleNames.HTTPFS;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    // Starts from the parent's resources and adjusts them in place before appending
    // HttpFS-specific ones.
    List<ResourceUnion> resources = super.makeResources(role, configData);
    String user = getProcessUser(configData);
    String group = getProcessGroup(configData);
    // Make the log directory owned by the process user and group
    for (ResourceUnion resource : resources) {
      DirectoryResource dir = resource.getDirectory();
      // Only the directory whose path equals the configured log directory is given the process
      // user and group. Every other parent directory keeps its owner.
      if (dir != null && dir.getPath().equals(getLogDirParamSpec().extract(configData))) {
        dir.setUser(user);
        dir.setGroup(group);
      }
    }
    // Port resources are added after the ownership pass, so that loop never touches them.
    resources.addAll(makePortResources(role, configData));
    // Add the directory that httpfs uses to store pid files.
    resources.add(ResourcesUtil.newDirectoryResource(RUN_DIR, user, group, RUN_DIR_MODE));
    // Gets the same owner and 0755 mode as the run directory.
    resources.add(ResourcesUtil.newDirectoryResource("/var/lib/hadoop-httpfs", user, group, RUN_DIR_MODE));
    return resources;
  }


  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    // A new map is built on every call, so the variables below are the full set this method
    // returns.
    Map<String, String> env = Maps.newHashMap();

    // Build the CATALINA_OPTS here so that we include the heap dump flags
    StringBuilder catalinaOpts = new StringBuilder();
    // Heap size, Java options and the heap dump path are combined into the JVM options first.
    // Truststore flags are appended to the same builder afterwards.
    catalinaOpts.append(
        HadoopCommonHelpers.makeJavaOpts(HdfsParams.HTTPFS_HEAPSIZE,
          HdfsParams.HTTPFS_JAVA_OPTS, getHeapDumpFile(role), configData, this,
          role, role.getService(), serviceProvider));

    // The truststore path and password come from the auto-TLS evaluators rather than being read
    // directly from configData.
    HadoopCommonHelpers.addTrustStoreParams(catalinaOpts,
        AutoTLSPathParamSpecEvaluator.getOverriddenPath(HdfsParams.HTTPFS_HTTPS_TRUSTSTORE_FILE, configData),
        AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(HdfsParams.HTTPFS_HTTPS_TRUSTSTORE_PASSWORD, configData));

    env.put("CATALINA_OPTS", catalinaOpts.toString());
    env.put("HTTPFS_HTTP_PORT", HdfsParams.HTTPFS_HTTP_PORT.extract(configData).toString());
    env.put("HTTPFS_ADMIN_PORT", HdfsParams.HTTPFS_ADMIN_PORT.extract(configData).toString());

    // HTTPFS_SERVER_DIR is first set to tomcat-conf.dist and overwritten with tomcat-conf.https
    // when SSL is on. The order of the two puts therefore decides the final value.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(role.getService().getServiceVersion())) {
      env.put("HTTPFS_SERVER_DIR", "tomcat-conf.dist");

      if (HdfsParams.HTTPFS_USE_SSL.extract(configData)) {
        env.put("HTTPFS_SERVER_DIR", "tomcat-conf.https");
        env.put("HTTPFS_SSL_ENABLED", "true");
        env.put("HTTPFS_SSL_KEYSTORE_FILE",
            AutoTLSPathParamSpecEvaluator.getOverriddenPath(HdfsParams.HTTPFS_HTTPS_KEYSTORE_FILE, configData));
        env.put("HTTPFS_SSL_KEYSTORE_PASS",
            AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(HdfsParams.HTTPFS_HTTPS_KEYSTORE_PASSWORD, configData));
      }
    }

    // log4j environment variables
    RoleHandler rh = serviceProvider.getServiceHandlerRegistry().getRoleHandler(role);
    // The log threshold is read through the handler the registry returns for this role and cast to
    // StringEnumParamSpec. Any other spec type registered under log_threshold would throw
    // ClassCastException.
    StringEnumParamSpec logThreshPS = (StringEnumParamSpec) rh.getConfigSpec().getParam(
        "log_threshold");
    String logThreshold = logThreshPS.extract(configData);
    env.put("HTTPFS_LOG_DIR", HdfsParams.HTTPFS_LOG_DIR.extract(configData));
    env.put("HTTPFS_LOGFILE", rh.getLogFileName(role));
    // The threshold followed by the RFA appender name; a threshold of INFO gives "INFO,RFA".
    env.put("HTTPFS_ROOT_LOGGER", logThreshold + ",RFA");

    // SERVER_NAME is exported only for CDH5 and later services, just like the SSL variables above.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(role.getService().getServiceVersion())) {
      env.put("SERVER_NAME", "webhdfs");
    }
    return env;
  }

  @Override
  public String getLogFileName(DbRole role) {
    // formatLogName fills the three %s placeholders from the role.
    return formatLogName("hadoop-cmf-%s-%s-%s.log.out", role);
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // HttpFS takes no command-line arguments, so a non-empty list fails with
    // IllegalArgumentException.
    Preconditions.checkArgument(arguments.isEmpty());
    // Computed once and shared by the environment, configuration and resource steps below.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("hdfs/httpfs.sh");
    process.setEnvironment(getEnvironment(role, configData));
    process.setArguments(ImmutableList.<String> of());
    process.setConfigurationData(generateConfiguration(role, configData));
    process.initWithRole(role);
    process.setResources(makeResources(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    return process;
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion,
      DbRole role) {
    // Maps the HTTP principal to the fixed prefix HTTP and the role principal to this role's
    // configured Kerberos principal name.
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP",
        KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        getKerberosPrincipalName(role));
  }

  @Override
  protected List<String> getArgument(Map<String, Object> props,
      List<String> arguments) {
    // Ignores both inputs and always returns an empty list, which matches the empty arguments set
    // in makeProcess.
    return ImmutableList.of();
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // HttpFS parameters are added to the proposed set, and nothing proposed is removed.
    return Sets.union(HdfsParams.HTTPFS_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    // The HttpFS files are built fresh here and then unioned with the proposed generators, so
    // those are kept as well.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(CoreConfigFileDefinitions.CORE_SITE, "core-site.xml"));
    cfgs.add(new XMLConfigFileGenerator(HDFSConfigFileDefinitions.HDFS_SITE, "hdfs-site.xml"));
    cfgs.add(new XMLConfigFileGenerator(HDFSConfigFileDefinitions.HTTPFS_SITE, "httpfs-site.xml"));
    cfgs.add(new TextConfigFileGenerator(HDFSConfigFileDefinitions.HTTPFS_SIG, "httpfs-signature.secret"));
    cfgs.add(new KerberosKeytabGenerator("httpfs.keytab"));
    cfgs.add(new PropertiesConfigFileGenerator(HDFSConfigFileDefinitions.LOG4J_PROPERTIES, "httpfs-log4j.properties"));
    // The SSL client XML is generated only from CDH 5.2.0 onward.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_2_0)) {
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_CLIENT_XML);
    }
    return Sets.union(cfgs, proposed);
  }

  @Override
  public StringParamSpec getProcessUserParamSpec() {
    return HdfsParams.HTTPFS_PROCESS_USER_NAME;
  }

  @Override
  public StringParamSpec getProcessGroupParamSpec() {
    return HdfsParams.HTTPFS_PROCESS_GROUP_NAME;
  }

  @Override
  public Map<String, String> getPrincipalHostOverrides(DbRole role) {
    // Reads the load balancer from the role's raw string configs. A parse failure is rethrown
    // unchecked rather than returned as a result.
    String loadBalancer = null;
    try {
      loadBalancer = HdfsParams.HTTPFS_LOAD_BALANCER.extractFromStringMap(role.getConfigsMap(),
          role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // An unset load balancer means the principal host is left as it is.
    if (loadBalancer == null) {
      return Collections.emptyMap();
    } else {
      // Only the host part is kept. A value such as hostname:14000 becomes hostname, and a value
      // with no port is used whole.
      HostAndPort hp = HostAndPort.fromString(loadBalancer);
      return ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, hp.getHostText());
    }
  }
}
