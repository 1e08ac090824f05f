/*
 * Handles a daemon role that launches hdfs/hdfs.sh under a service handler. It adds a log
 * directory and a Java heap size parameter to the client parameters, and puts the heap size and
 * the Kerberos variables into the environment. It also writes core-site.xml, log4j.properties,
 * ssl-client.xml and hdfs.keytab. makeProcess ties these steps together. It prepares the role's
 * configuration once and feeds that same map to the user, group, environment, generated files and
 * resources. New roles get configured status NA; minInstanceCount is set to 1 while
 * getMinRunningInstanceCount reports 0.
 */
package com.wellerix.cmf.service.core;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Role handler for the storage operations role.
 */
public class StorageOperationsRoleHandler extends AbstractDaemonRoleHandler {
  public static final int LOG_DIR_MODE = 509;

  @Override
  protected void onCreateForRole(final CmfEntityManager cmfEM, final DbRole role) {
    super.onCreateForRole(cmfEM, role);
    // Set after the superclass setup has run, so this is the status left on the new role.
    role.setConfiguredStatusEnum(RoleState.NA);
  }

  StorageOperationsRoleHandler(final AbstractServiceHandler serviceHandler,
                               final ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // This inherited field is 1 here, unlike the running count of 0 returned below.
    minInstanceCount = 1;
  }

  /**
   * Log directory parameter defaulting to /var/log/, with LOG_DIR_MODE passed as its directory
   * mode.
   */
  public static final ParamSpec<String> STORAGEOP_LOG_DIR =
          ((PathParamSpec.Builder) CommonParamSpecs.logDirBuilder("Balancer",
                  "storageoperations_log_dir").defaultValue("/var/log/")).mode(LOG_DIR_MODE).build();

  public static final MemoryParamSpec STORAGEOP_JAVA_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec(
          "Storage Operations", "storageoperations_java_heapsize", 256L * 1024 * 1024);

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(final ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union builds unmodifiable views rather than copies, so the caller's proposed specs are
    // joined with the client params and the two specs above.
    Set strorageOpParams = Sets.union(CoreSettingsParams.CLIENT_PARAMS, ImmutableSet.of(STORAGEOP_LOG_DIR, STORAGEOP_JAVA_HEAPSIZE));
    return Sets.union(strorageOpParams ,proposed);
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(final DbRole role, final Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);
    // %d prints the extracted number with no unit suffix; if the value is the default of 256 *
    // 1024 * 1024, the variable becomes -Xmx268435456.
    env.put("HADOOP_CLIENT_OPTS", String.format("-Xmx%d", STORAGEOP_JAVA_HEAPSIZE.extract(configData)));
    return env;
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
          final ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(CoreConfigFileDefinitions.CORE_SITE, "core-site.xml"));
    cfgs.add(new KerberosKeytabGenerator("hdfs.keytab"));
    cfgs.add(new PropertiesConfigFileGenerator(CoreConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));
    cfgs.add(HadoopSSLConfigFileDefinitions.makeHdfsSSLClientXML("ssl-client.xml"));

    // Returns a view that joins the four fixed generators with the proposed ones.
    return Sets.union(cfgs, proposed);
  }

  @Override
  public int getMinRunningInstanceCount() {
    return 0;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return CoreSettingsServiceHandler.RoleNames.STORAGEOPERATIONS;
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(final long serviceVersion, final DbRole role) {
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
            serviceHandler.getKerberosPrincipalName(role.getService()));
  }

  @Override
  public DbProcess makeProcess(final DbRole role, final List<String> arguments)
          throws DaemonRoleHandler.ProcessSupplierException {
    // Computed once and passed to each step below, so user, group, environment, generated files
    // and resources all see the same configuration.
    Map<String, Object> configData = prepareConfiguration(role);

    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("hdfs/hdfs.sh");
    process.setStatusLinks(getStatusLinks(role));
    process.setEnvironment(getEnvironment(role, configData));
    process.setArguments(arguments);
    process.setConfigurationData(generateConfiguration(role, configData));
    process.initWithRole(role);
    process.setResources(makeResources(role, configData));

    return process;
  }
}
