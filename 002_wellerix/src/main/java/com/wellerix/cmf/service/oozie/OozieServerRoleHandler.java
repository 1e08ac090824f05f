/*
 * Describes how an Oozie server role is launched and checked: it builds the process record, its
 * environment variables, generated config files, on-host resources, Kerberos principal settings
 * and validators from the role's evaluated configuration. makeProcess is the entry point. It calls
 * prepareConfiguration once and passes that same map to the user, group, environment,
 * configuration and resource builders, so they all read one snapshot. The environment depends on
 * several inputs: the service release (below CDH6_0_0 the Tomcat branch sets keystore and
 * truststore variables, otherwise only the HTTPS port), the SSL flag, the type of the linked
 * MapReduce service and the database type. HA-specific principals and validators depend on the
 * owning service handler, which is cast to OozieServiceHandler.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.OozieConfigFileDefinitions;
import com.wellerix.cmf.service.config.OoziePluginsEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RelativeValueValidator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OozieServerRoleHandler
  extends AbstractDaemonRoleHandler
{
  public static final String OOZIE_HTTP_HOSTNAME = "oozie_http_hostname";
  private static final String OOZIE_LOG_FILE = "oozie_log_file";
  public static final String OOZIE_USER = "oozie";
  public static final String OOZIE_GROUP = "oozie";
  /**
   * Three placeholders filled by formatLogName; getLogFileName passes the same literal rather than
   * this constant, so both must be changed together.
   */
  private static final String LOG_FILE_FORMAT = "oozie-cmf-%s-%s-%s.log.out";
  public static final String OOZIE_SHARELIB_MR = "oozie-sharelib-mr1.tar.gz";
  public static final String OOZIE_SHARELIB_YARN = "oozie-sharelib-yarn.tar.gz";
  public static final String OOZIE_SHARELIB_MR_DIR = "oozie-sharelib-mr1";
  public static final String OOZIE_SHARELIB_YARN_DIR = "oozie-sharelib-yarn";
  
  public OozieServerRoleHandler(AbstractServiceHandler serviceHandler, ServiceDataProvider dataProvider)
  {
    super(serviceHandler, dataProvider);
    // The share-lib upload command is bound to this handler and data provider, so it is available
    // on every Oozie server role this handler creates.
    addRoleCommands(new UploadOozieShareLibCommand(this, dataProvider));
    



    // At least one Oozie server must exist for the service configuration to count as complete.
    minInstanceCount = 1;
    
    // Both keystore and truststore password variables are registered for redaction, so their
    // values show as asterisks wherever the environment is redacted; any new secret env variable
    // needs the same call.
    addEnvRedactionRegex("OOZIE_HTTPS_KEYSTORE_PASSWORD", "******");
    addEnvRedactionRegex("OOZIE_HTTPS_TRUSTSTORE_PASSWORD", "******");
  }
  






  /**
   * Starts from the parent's validator list and appends to it, so the returned list holds both the
   * inherited and the Oozie-specific checks.
   */
  protected List<Validator> getAdditionalValidators()
  {
    List<Validator> validators = super.getAdditionalValidators();
    
    // The keystore file and its password are required only when OOZIE_USE_SSL is true; with SSL
    // off, an empty keystore passes.
    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceProvider, OozieParams.OOZIE_HTTPS_KEYSTORE_FILE, "keystore_file_required_for_ssl_validator", SSLParams.I18nKeys.KEYSTORE_FILE_REQUIRED.getKey()).ifOtherParamEquals(OozieParams.OOZIE_USE_SSL, Boolean.valueOf(true)).build());
    



    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceProvider, OozieParams.OOZIE_HTTPS_KEYSTORE_PASSWORD, "keystore_password_required_for_ssl_validator", SSLParams.I18nKeys.KEYSTORE_PASS_REQUIRED.getKey()).ifOtherParamEquals(OozieParams.OOZIE_USE_SSL, Boolean.valueOf(true)).build());
    



    // The launcher's default vcores must lie within the YARN scheduler's range: with a scheduler
    // minimum of 1 and maximum of 4, values 1 to 4 pass and 0 or 5 fails one of these two checks.
    validators.add(new RelativeValueValidator(serviceProvider, OozieParams.LAUNCHER_DEFAULT_VCORES, RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL, YarnParams.RM_SCHEDULER_VCORES_MIN, "oozie_launcher_default_vcores_min_validator"));
    



    validators.add(new RelativeValueValidator(serviceProvider, OozieParams.LAUNCHER_DEFAULT_VCORES, RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL, YarnParams.RM_SCHEDULER_VCORES_MAX, "oozie_launcher_default_vcores_max_validator"));
    



    // The four ZooKeeper TLS store checks fire only when both conditions hold: ZooKeeper TLS is
    // enabled and the HA predicate from OozieConfigFileDefinitions matches; a non-HA server with
    // ZooKeeper TLS on needs none of them.
    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceProvider, OozieParams.OOZIE_ZK_HTTPS_KEYSTORE_FILE, "keystore_file_required_for_ssl_validator", SSLParams.I18nKeys.KEYSTORE_FILE_REQUIRED.getKey()).condition(ConditionalEvaluator.and(ConditionalEvaluator.paramEvaluatesToValue(ZooKeeperParams.ZOOKEEPER_TLS_ENABLED, Boolean.valueOf(true)), new OozieConfigFileDefinitions.HAConfigEvaluationPredicate())).build());
    
    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceProvider, OozieParams.OOZIE_ZK_HTTPS_KEYSTORE_PASSWORD, "keystore_password_required_for_ssl_validator", SSLParams.I18nKeys.KEYSTORE_PASS_REQUIRED.getKey()).condition(ConditionalEvaluator.and(ConditionalEvaluator.paramEvaluatesToValue(ZooKeeperParams.ZOOKEEPER_TLS_ENABLED, Boolean.valueOf(true)), new OozieConfigFileDefinitions.HAConfigEvaluationPredicate())).build());
    
    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceProvider, OozieParams.OOZIE_ZK_HTTPS_TRUSTSTORE_FILE, "truststore_file_required_for_ssl_validator", SSLParams.I18nKeys.TRUSTSTORE_FILE_REQUIRED.getKey()).condition(ConditionalEvaluator.and(ConditionalEvaluator.paramEvaluatesToValue(ZooKeeperParams.ZOOKEEPER_TLS_ENABLED, Boolean.valueOf(true)), new OozieConfigFileDefinitions.HAConfigEvaluationPredicate())).build());
    
    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceProvider, OozieParams.OOZIE_ZK_HTTPS_TRUSTSTORE_PASSWORD, "truststore_password_required_for_ssl_validator", SSLParams.I18nKeys.TRUSTSTORE_PASS_REQUIRED.getKey()).condition(ConditionalEvaluator.and(ConditionalEvaluator.paramEvaluatesToValue(ZooKeeperParams.ZOOKEEPER_TLS_ENABLED, Boolean.valueOf(true)), new OozieConfigFileDefinitions.HAConfigEvaluationPredicate())).build());
    


    return validators;
  }
  
  /**
   * Template names of logging params removed in getDaemonParamSpecs, so these two settings are not
   * offered for the Oozie server.
   */
  private static final Set<String> IGNORED_LOGGING_PARAMS = ImmutableSet.of("max_log_size", "max_log_backup_index");
  


  public Enum<?> getRoleTypeEnum()
  {
    return OozieServiceHandler.RoleNames.OOZIE_SERVER;
  }
  
  @SuppressWarnings({"unchecked"})
  public DbProcess makeProcess(DbRole role, List<String> args)
    throws DaemonRoleHandler.ProcessSupplierException
  {
    // The Oozie server takes no caller-supplied arguments; any non-empty list fails with
    // IllegalArgumentException before any work is done.
    Preconditions.checkArgument(args.isEmpty());
    
    Map<String, Object> configData = prepareConfiguration(role);
    
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("oozie/oozie.sh");
    process.setArguments(Collections.emptyList());
    process.setStatusLinks(getStatusLinks(role));
    process.setEnvironment(getEnvironment(role, configData));
    // Any failure while generating config files is wrapped in ProcessSupplierException, so callers
    // see a single checked failure type for a role that cannot be started.
    try
    {
      process.setConfigurationData(generateConfiguration(role, configData));
    }
    catch (Exception e)
    {
      throw new DaemonRoleHandler.ProcessSupplierException(e);
    }
    
    // Called after configuration data is set and before resources and refresh files are attached.
    process.initWithRole(role);
    process.setResources(makeResources(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    
    return process;
  }
  
  public PortNumberParamSpec getWebUIHttpPortParam()
  {
    return OozieParams.OOZIE_HTTP_PORT;
  }
  
  public PortNumberParamSpec getWebUIHttpsPortParam()
  {
    return OozieParams.OOZIE_HTTPS_PORT;
  }
  
  /**
   * A parse failure of the SSL flag is rethrown unchecked, because this method's signature
   * declares no exception.
   */
  public boolean isWebUISSLEnabled(DbRole role)
  {
    try
    {
      return (OozieParams.OOZIE_USE_SSL.extract(role)).booleanValue();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Path segment used for the web UI URL, independent of the role.
   */
  protected String getHttpServerPath(DbRole role)
  {
    return "oozie";
  }
  





  /**
   * From CDH7_0_2 on, topology files are dropped from the MapReduce/YARN client config that Oozie
   * receives; earlier releases take it unchanged. The Hive dependency is listed only when the
   * handler's version supports the HIVE param.
   */
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(DbService service, DbRole role)
  {
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> ret = ImmutableMap.builder();
    if (service.getServiceVersion().atLeast(CdhReleases.CDH7_0_2)) {
      ret.put(OozieParams.MAPREDUCE_YARN, ConfigFilesTransformBuilder.builder().excludeFilename(CoreConfigFileDefinitions.TOPOLOGY_FILES));
    }
    else {
      ret.put(OozieParams.MAPREDUCE_YARN, ConfigFilesTransform.NULL);
    }
    

    if (OozieParams.HIVE.supportsVersion(serviceHandler.getVersion())) {
      ret.put(OozieParams.HIVE, ConfigFilesTransform.NULL);
    }
    
    return ret.build();
  }
  





  /**
   * Returns a new empty mutable list, so this role contributes no default resources through this
   * hook.
   */
  protected List<ResourceUnion> addDefaultResources(DbRole role, Map<String, Object> configData)
  {
    return Lists.newArrayList();
  }
  

  /**
   * Adds, in order: the heap-dump and stacks-collection paths, the port resources, the log
   * directory, the fixed /var/lib/oozie directory and the parent of the data directory. All
   * directories are owned by the process user and group taken from configData.
   */
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData)
  {
    List<ResourceUnion> resources = super.makeResources(role, configData);
    
    addResourcesForPathParamSpec(resources, role, configData, getConfigSpec().getParam(CommonParamSpecs.OOM_HEAP_DUMP_DIR));
    addResourcesForPathParamSpec(resources, role, configData, getConfigSpec().getParam(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY));
    
    resources.addAll(makePortResources(role, configData));
    
    String logDir = OozieParams.OOZIE_LOG_DIR.extract(configData);
    resources.add(ResourcesUtil.newLogDirectoryResource(logDir, getProcessUser(configData), getProcessGroup(configData), OozieParams.OOZIE_LOG_DIR.getMode()));
    

    resources.add(ResourcesUtil.newDirectoryResource("/var/lib/oozie", getProcessUser(configData), getProcessGroup(configData), 493));
    

    resources.add(getDataDirectoryResource(configData));
    
    return resources;
  }
  




  /**
   * Chooses the server config directory name from two inputs. The first is whether the linked
   * MapReduce dependency is of type "MAPREDUCE"; the second is the SSL flag. For example,
   * MAPREDUCE with SSL on gives "tomcat-conf.https.mr1", and a YARN service with SSL off gives
   * "tomcat-conf.http".
   */
  @VisibleForTesting
  String getOozieServerDir(DbRole role, Map<String, Object> props)
    throws DaemonRoleHandler.ProcessSupplierException
  {
    DbService oozie = role.getService();
    
    DbService mrService = null;
    // A parse failure leaves mrService null and falls through to the "No dependency MR service
    // found" exception below, the same as a missing dependency.
    try {
      mrService = OozieParams.MAPREDUCE_YARN.extractFromStringMap(oozie.getServiceConfigsMap(), oozie.getServiceVersion());
    }
    catch (ParamParseException e) {}
    

    if (mrService == null) {
      throw new DaemonRoleHandler.ProcessSupplierException("No dependency MR service found.");
    }
    
    boolean sslEnabled = OozieParams.OOZIE_USE_SSL.extract(props).booleanValue();
    String mrServiceType = mrService.getServiceType();
    boolean isMR1 = "MAPREDUCE".equals(mrServiceType);
    
    if (isMR1) {
      return sslEnabled ? "tomcat-conf.https.mr1" : "tomcat-conf.http.mr1";
    }
    
    return sslEnabled ? "tomcat-conf.https" : "tomcat-conf.http";
  }
  


  /**
   * Builds the role's environment variables, reading every port, path and flag from configData.
   * The only exceptions are the server directory, host and log file name, which come from the role
   * itself.
   */
  protected Map<String, String> getEnvironmentForRole(DbRole role, Map<String, Object> configData)
  {
    Release serviceVersion = role.getService().getServiceVersion();
    
    Map<String, String> env = Maps.newHashMap();
    
    env.put("OOZIE_SERVER_DIR", getOozieServerDir(role, configData));
    
    if (OozieParams.OOZIE_ADMIN_PORT.supportsVersion(serviceVersion)) {
      env.put(OozieParams.OOZIE_ADMIN_PORT.getTemplateName(), OozieParams.OOZIE_ADMIN_PORT.extract(configData).toString());
    }
    

    // Releases below CDH6_0_0 take this branch. Keystore variables are set only when SSL is on;
    // the truststore is set whenever its resolved path is non-empty, even with SSL off.
    boolean isTomcat = serviceVersion.lessThan(CdhReleases.CDH6_0_0);
    if (isTomcat)
    {
      if (OozieParams.OOZIE_USE_SSL.extract(configData).booleanValue()) {
        // Auto-TLS overrides may replace the configured path and password, so the resolved values
        // rather than the raw params go into the environment.
        env.put("OOZIE_HTTPS_KEYSTORE_FILE", AutoTLSPathParamSpecEvaluator.getOverriddenPath(OozieParams.OOZIE_HTTPS_KEYSTORE_FILE, configData));
        env.put("OOZIE_HTTPS_KEYSTORE_PASSWORD", AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(OozieParams.OOZIE_HTTPS_KEYSTORE_PASSWORD, configData));
        env.put("OOZIE_HTTPS_PORT", OozieParams.OOZIE_HTTPS_PORT.extract(configData).toString());
      }
      

      String trustStoreFile = AutoTLSPathParamSpecEvaluator.getOverriddenPath(OozieParams.OOZIE_HTTPS_TRUSTSTORE_FILE, configData);
      
      if ((trustStoreFile != null) && (!trustStoreFile.isEmpty())) {
        env.put("OOZIE_HTTPS_TRUSTSTORE_FILE", trustStoreFile);
        String trustStorePass = AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(OozieParams.OOZIE_HTTPS_TRUSTSTORE_PASSWORD, configData);
        

        // An empty password is not exported, so the variable is absent rather than blank.
        if ((trustStorePass != null) && (!trustStorePass.isEmpty())) {
          env.put("OOZIE_HTTPS_TRUSTSTORE_PASSWORD", trustStorePass);
        }
      }
    } else {
      // Newer releases get only the HTTPS port, under the param's template name; keystore settings
      // are not placed in the environment on this path.
      env.put(OozieParams.OOZIE_HTTPS_PORT.getTemplateName(), OozieParams.OOZIE_HTTPS_PORT.extract(configData).toString());
    }
    



    if (Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(serviceVersion)) {
      env.put("SERVER_NAME", "oozie");
    }
    
    // Heap size and Java options are combined with the heap-dump file path into one
    // OOZIE_SERVER_OPTS value.
    env.put("OOZIE_SERVER_OPTS", HadoopCommonHelpers.makeJavaOpts(OozieParams.OOZIE_JAVA_HEAPSIZE, OozieParams.OOZIE_JAVA_OPTS, getHeapDumpFile(role), configData, this, role, role
      .getService(), serviceProvider));
    


    // These keys are literal copies of OOZIE_HTTP_HOSTNAME and OOZIE_LOG_FILE.
    env.put("oozie_http_hostname", getOozieServerHost(role));
    env.put("oozie_log_file", getLogFileName(role));
    
    env.put(OozieParams.OOZIE_HTTP_PORT.getTemplateName(), OozieParams.OOZIE_HTTP_PORT.extract(configData).toString());
    env.put(OozieParams.OOZIE_LOG_DIR.getTemplateName(), OozieParams.OOZIE_LOG_DIR.extract(configData).toString());
    
    env.put(OozieParams.OOZIE_WEB_CONSOLE.getTemplateName(), OozieParams.OOZIE_WEB_CONSOLE.extract(configData).toString());
    
    // The fixed cipher list is exported only when the handler's version is in
    // SERVICE_VERSIONS_SINCE_CDH5_11_0; other versions get no OOZIE_HTTPS_CIPHERS.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0.contains(getServiceHandler().getVersion())) {
      env.put("OOZIE_HTTPS_CIPHERS", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_3DES_EDE_CBC_SHA");
    }
    








    DatabaseParamSpecs.DBType dbType = OozieParams.OOZIE_DATABASE_TYPE.extract(configData);
    // Only MySQL and Oracle add OOZIE_JDBC_JAR. The value is a connector name, not a path, and
    // every other database type leaves the variable unset.
    switch (dbType) {
    case MYSQL: 
      env.put("OOZIE_JDBC_JAR", "CLOUDERA_MYSQL_CONNECTOR_JAR");
      break;
    case ORACLE: 
      env.put("OOZIE_JDBC_JAR", "CLOUDERA_ORACLE_CONNECTOR_JAR");
    }
    
    return env;
  }
  






  /**
   * Gathers ports, memory, the log directory and the heap-dump and stacks directories for host
   * checks. The data directory counts as a host path only for the Derby database, which the switch
   * above gives no JDBC jar.
   */
  public HostResources computeHostResources(DbRole role)
  {
    HostResources hr = new HostResources();
    
    String roleType = Humanize.humanizeRoleType(getRoleName());
    Map<String, Object> props = prepareConfiguration(role);
    
    computePortResources(hr, role, props);
    if (OozieParams.OOZIE_DATABASE_TYPE.extract(props) == DatabaseParamSpecs.DBType.DERBY) {
      hr.addPath(role, roleType + " data directory", OozieParams.OOZIE_DATA_DIR.extract(props));
    }
    
    addMemoryResource(hr, role, props);
    
    hr.addPath(role, getLogDirParamSpec().getDisplayName(), getLogDirectory(role));
    
    addHeapDumpDirectoryResource(hr, role, props);
    addStacksCollectionDirectoryResource(hr, role, props);
    
    return hr;
  }
  

  /**
   * The three placeholders are filled by formatLogName from the role.
   */
  public String getLogFileName(DbRole role)
  {
    return formatLogName("oozie-cmf-%s-%s-%s.log.out", role);
  }
  
  /**
   * Uses the host's public name where one is available, and the same value is exported as
   * oozie_http_hostname.
   */
  public String getOozieServerHost(DbRole r)
  {
    return r.getHost().getPublicNameIfAvailable();
  }
  
  /**
   * The HTTP principal always uses the "HTTP" prefix and the role principal uses the service's
   * configured name; in HA mode OOZIE_HTTP_PRINCIPAL is also set to "HTTP". The serviceVersion
   * argument is not read.
   */
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role)
  {
    Map<String, String> ret = Maps.newHashMap();
    ret.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
    ret.put(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, serviceHandler
      .getKerberosPrincipalName(role.getService()));
    
    if (((OozieServiceHandler)serviceHandler).isOozieHA(role.getService())) {
      ret.put("OOZIE_HTTP_PRINCIPAL", "HTTP");
    }
    return ret;
  }
  





  /**
   * Only in HA mode with a load balancer configured is the HTTP principal's host replaced, using
   * the host part of the balancer setting. For example, "balancer:11000" gives "balancer".
   * Otherwise an empty map is returned, and a parse failure is rethrown unchecked.
   */
  public Map<String, String> getPrincipalHostOverrides(DbRole role)
  {
    OozieServiceHandler sh = (OozieServiceHandler)serviceHandler;
    DbService oozie = role.getService();
    if (!sh.isOozieHA(oozie)) {
      return Collections.emptyMap();
    }
    String loadBalancer = null;
    try {
      loadBalancer = OozieParams.OOZIE_LOAD_BALANCER.extractFromStringMap(oozie.getServiceConfigsMap(), oozie.getServiceVersion());
    }
    catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    if (loadBalancer == null) {
      return Collections.emptyMap();
    }
    HostAndPort hp = HostAndPort.fromString(loadBalancer);
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, hp.getHostText());
  }
  
  /**
   * The resource covers the data directory's parent, not the directory itself. For example, a data
   * dir of "/var/lib/oozie/data" yields "/var/lib/oozie", created with the data dir param's mode.
   */
  private ResourceUnion getDataDirectoryResource(Map<String, Object> configData)
  {
    String dataDir = OozieParams.OOZIE_DATA_DIR.extract(configData);
    String oozieDir = new File(dataDir).getParentFile().getPath();
    return 
      ResourcesUtil.newDirectoryResource(oozieDir, getProcessUser(configData), getProcessGroup(configData), OozieParams.OOZIE_DATA_DIR.getMode());
  }
  





  /**
   * Copies the proposed specs, skipping any whose template name is in IGNORED_LOGGING_PARAMS, then
   * adds every Oozie server param. The immutable set builder drops duplicates.
   */
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed)
  {
    ImmutableSet.Builder<ParamSpec<?>> params = new ImmutableSet.Builder();
    

    for (Iterator iterator = proposed.iterator(); iterator.hasNext();) { ParamSpec<?> ps = (ParamSpec)iterator.next();
      if (!IGNORED_LOGGING_PARAMS.contains(ps.getTemplateName()))
        params.add(ps);
    }
    params.addAll(OozieParams.OOZIE_SERVER_PARAMS);
    return params.build();
  }
  
  /**
   * Always generates oozie-site.xml, log4j.properties and the oozie.keytab;
   * action-conf/default.xml is added only for versions in SERVICE_VERSIONS_SINCE_CDH5_14_0.
   */
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed)
  {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(OozieConfigFileDefinitions.OOZIE_SITE, "oozie-site.xml"));
    cfgs.add(new PropertiesConfigFileGenerator(OozieConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));
    
    cfgs.add(new KerberosKeytabGenerator("oozie.keytab"));
    
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_14_0.contains(getServiceHandler().getVersion())) {
      cfgs.add(new XMLConfigFileGenerator(OozieConfigFileDefinitions.OOZIE_ACTION_CONFIG_DEFAULT, "action-conf/default.xml"));
    }
    







    // Returns an unmodifiable union view, so the caller cannot add to it, and generators equal to
    // ones in the proposed set appear once.
    return Sets.union(cfgs, proposed);
  }
  

  /**
   * The setup wizards treat this role type as single-instance.
   */
  public boolean isSingletonForWizards()
  {
    return true;
  }
  

  public Set<ParamSpec<?>> getRoletypeParams()
  {
    return OozieParams.OOZIE_SERVER_ROLETYPE_PARAMS;
  }
  
  /**
   * Runs two evaluators against the role's current configs and returns their name/value pairs: the
   * non-HA base URL under the key "oozie.base.url", and the plugins setting. Each evaluator must
   * yield exactly one entry. For example, zero results raise ConfigGenException with "Expected one
   * config for oozie base url got 0".
   */
  public Map<String, String> getDerivedConfigsForDescriptor(DbRole role, CmfEntityManager cmfEM)
    throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException
  {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(cmfEM);
    
    ConfigEvaluator eval = OozieConfigFileDefinitions.newNonHaOozieBaseUrlEvaluator("oozie.base.url");
    List<EvaluatedConfig> configs = eval.evaluateConfig(serviceProvider, role
      .getService(), role, this, HandlerUtil.getConfigs(serviceProvider, role.getService(), role, this));
    


    if (configs.size() != 1) {
      throw new ConfigGenException("Expected one config for oozie base url got " + configs.size());
    }
    
    EvaluatedConfig config = configs.get(0);
    
    Map<String, String> ret = Maps.newHashMap();
    ret.put(config.getName(), config.getValue());
    
    // The configs are fetched again for the second evaluator rather than reused from the first
    // call.
    eval = new OoziePluginsEvaluator();
    configs = eval.evaluateConfig(serviceProvider, role.getService(), role, this, HandlerUtil.getConfigs(serviceProvider, role.getService(), role, this));
    



    if (configs.size() != 1) {
      throw new ConfigGenException("Expected one config for oozie plugins got " + configs.size());
    }
    


    config = configs.get(0);
    ret.put(config.getName(), config.getValue());
    
    return ret;
  }
  
  /**
   * Takes the "status" entry of the role's status links as the server URL; a missing entry fails
   * with NullPointerException from checkNotNull.
   */
  String getOozieUrl(DbRole role) {
    Map<String, String> links = getStatusLinks(role);
    
    String url = links.get("status");
    Preconditions.checkNotNull(url);
    
    return url;
  }
}
