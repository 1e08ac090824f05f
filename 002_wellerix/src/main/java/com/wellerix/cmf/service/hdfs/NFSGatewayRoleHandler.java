/*
 * Configures the HDFS NFS gateway daemon: its resources, environment, config files, Kerberos
 * principal and process identity. Several methods branch on the service version. From CDH 5.4.0
 * they use dedicated web UI ports and a dependency-based SSL check, and below that they fall back
 * to the base handler. From 5.2.0 the SSL client XML is added, and from 6.3.0 a jsvc
 * working-directory option. makeProcess adjusts identity after the base process is built: on
 * clusters at CDH 5.0.1 or later, the configured user and group move into PRIVILEGED_* variables
 * and the process runs as root. The dump directory parameter is both a created resource and the
 * one monitored directory.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HDFSConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class NFSGatewayRoleHandler extends BaseHdfsRoleHandler {

  NFSGatewayRoleHandler(HdfsServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // Assigned after the super constructor, so it replaces whatever minimum the base handler set,
    // allowing zero gateway instances.
    this.minInstanceCount = 0;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HdfsServiceHandler.RoleNames.NFSGATEWAY;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    List<ResourceUnion> resources = super.makeResources(role, configData);
    // Dump directory resources are added through the path-parameter helper, then the port
    // resources.
    addResourcesForPathParamSpec(resources, role, configData, HdfsParams.NFSGATEWAY_DUMP_DIR);
    resources.addAll(makePortResources(role, configData));
    return resources;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    // Below CDH 5.4.0 the SSL decision and both port parameters are left entirely to the parent
    // handler.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_4_0)) {
      ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();
      return DependencyUtils.hadoopSSLEnabledForRole(role, this, shr,
          CmfEntityManager.currentCmfEntityManager());
    } else {
      return super.isWebUISSLEnabled(role);
    }
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_4_0)) {
      return HdfsParams.NFSGATEWAY_HTTP_PORT;
    } else {
      return super.getWebUIHttpPortParam();
    }
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_4_0)) {
      return HdfsParams.NFSGATEWAY_HTTPS_PORT;
    } else {
      return super.getWebUIHttpsPortParam();
    }
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // The gateway takes no extra arguments; a non-empty list throws IllegalArgumentException
    // before the base process is built.
    Preconditions.checkArgument(arguments.isEmpty());
    DbProcess process = super.makeProcess(role, arguments);
    // From CDH 5.0.1 on, the gateway is started as root; the configured
    // user and group are passed on as the privileged user and group.
    if (role.getService().getCluster().getCdhVersion().atLeast(CdhReleases.CDH5_0_1)) {
      // The configured user and group must be copied out before setUser and setGroup overwrite
      // them, otherwise both variables would read "root". This gate checks the cluster's CDH
      // version, while the other gates here check the service handler's version.
      process.getEnvironment().put("PRIVILEGED_USER", process.getUser());
      process.getEnvironment().put("PRIVILEGED_GROUP", process.getGroup());
      process.setUser("root");
      process.setGroup("root");
    }
    return process;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    // Both NFS ports are exported in their config-file string form.
    env.put("NFSGATEWAY_SERVER_PORT",
        HdfsParams.NFSGATEWAY_SERVER_PORT.extractToConfigFileString(configData));
    env.put("NFSGATEWAY_PORTMAP_PORT",
        HdfsParams.NFSGATEWAY_PORTMAP_PORT.extractToConfigFileString(configData));
    env.put("HADOOP_NFS3_OPTS", HadoopCommonHelpers.makeJavaOpts(
        HdfsParams.NFSGATEWAY_HEAPSIZE, HdfsParams.NFSGATEWAY_JAVA_OPTS,
        getHeapDumpFile(role), configData, this, role, role.getService(),
        serviceProvider));

    // From CDH 6.3.0 the jsvc daemon options gain "-cwd ."; older versions get no such variable.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH6_3_0)) {
      env.put("HADOOP_DAEMON_JSVC_EXTRA_OPTS", "-cwd .");
    }

    // Add log environments.
    HadoopCommonHelpers.addLogEnvironments(
        serviceProvider.getServiceHandlerRegistry(),
        env, role, HdfsParams.NFSGATEWAY_LOG_DIR, configData);
    return env;
  }

  @Override
  protected List<String> getArgument(Map<String, Object> props,
      List<String> arguments) {
    // Always the "nfs3" subcommand, whatever the inputs, which matches makeProcess requiring an
    // empty argument list.
    return ImmutableList.of("nfs3");
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
    ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(HdfsParams.NFSGATEWAY_PARAMS, proposed);
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion,
      DbRole role) {
    // Only the Kerberos role principal prefix is returned, mapped to "hdfs" for every service
    // version and role.
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        "hdfs");
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
    ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(
      CoreConfigFileDefinitions.CORE_SITE, "core-site.xml"));
    cfgs.add(new XMLConfigFileGenerator(
      HDFSConfigFileDefinitions.HDFS_SITE, "hdfs-site.xml"));
    cfgs.add(new PropertiesConfigFileGenerator(HDFSConfigFileDefinitions.LOG4J_PROPERTIES,
        "log4j.properties"));
    cfgs.add(new KerberosKeytabGenerator("hdfs.keytab"));
    cfgs.add(new TextConfigFileGenerator(
        HDFSConfigFileDefinitions.NFSGATEWAY_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));
    // The two SSL files have separate gates: a 5.2.x or 5.3.x service gets only the client XML,
    // and 5.4.0 and later get both.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_2_0)) {
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_CLIENT_XML);
    }
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_4_0)) {
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_SERVER_XML);
    }
    // Merged with the proposed generators as a set union, so a generator already proposed is not
    // added twice.
    return Sets.union(cfgs, proposed);
  }

  @Override
  public StringParamSpec getProcessUserParamSpec() {
    // The gateway takes its user and group from the HDFS-wide parameters; makeProcess may still
    // replace them with root and pass these values on as the privileged identity.
    return HdfsParams.HDFS_PROCESS_USER_NAME;
  }

  @Override
  public StringParamSpec getProcessGroupParamSpec() {
    return HdfsParams.HDFS_PROCESS_GROUP_NAME;
  }

  @Override
  protected ImmutableSet getMonitoredDirectoriesParamSpecs() {
    // Returns a raw ImmutableSet holding only the dump directory spec, the same parameter
    // makeResources turns into resources.
    return ImmutableSet.of(HdfsParams.NFSGATEWAY_DUMP_DIR);
  }
}
