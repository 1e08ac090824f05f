/*
 * Role handler for the failover controller daemon; the daemon is always launched with the single
 * argument "zkfc". On construction it registers the initialize-znode command, passing itself, so
 * the command calls back into this handler. The command uses it for the nameservice lookup and for
 * configuration, user, group, environment and resources. The environment carries JVM options in
 * HADOOP_ZKFC_OPTS, plus Kerberos and log settings. Resources add port resources to the base ones.
 * The role exposes no web UI ports.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HDFSConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopPolicyConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverControllerRoleHandler extends BaseHdfsRoleHandler {

  public static final String AUTH_USER_NAME = "hdfs-fcs";
  /** The fencing script written beside the site files; the default fencing method runs it. */
  public static final String FENCING_SCRIPT = "cloudera_manager_agent_fencer.py";

  private static final Logger LOG = LoggerFactory.getLogger(FailoverControllerRoleHandler.class);

  FailoverControllerRoleHandler(
      AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // The command keeps this handler, so changes to this handler's configuration or nameservice
    // methods also change what the command checks and runs.
    addRoleCommands(new FailoverControllerInitializeZNodeCommand(this, serviceProvider));
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER;
  }

  /**
   * Returns the Nameservice associated with a role, looking up the first NN on a host, and
   * its associated nameservice.
   */
  public String getNameservice(DbRole role) {
    // getFirst with a null default returns null, instead of throwing, when the host has no
    // NameNode of this service type. When the host has several, the first in iteration order is
    // used.
    DbRole nn = Iterables.getFirst(role.getHost()
        .getRolesOfType(role.getService().getServiceType(), HdfsServiceHandler.RoleNames.NAMENODE.name()), null);
    if (nn == null) {
      return null;
    }
    // The nameservice comes from the NameNode role handler, reached through an HDFS connector for
    // the same service.
    return serviceHandler.createConnector(HdfsConnector.TYPE, role.getService())
        .getNameNodeRoleHandler()
        .getNameservice(nn);
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role, Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();

    // JVM options are built from the failover controller's heap size, its Java options and the
    // role's heap dump file.
    env.put("HADOOP_ZKFC_OPTS",
        HadoopCommonHelpers.makeJavaOpts(
            HdfsParams.FAILOVER_CONTROLLER_HEAPSIZE,
            HdfsParams.FAILOVER_CONTROLLER_JAVA_OPTS,
            getHeapDumpFile(role),
            configData,
            this,
            role,
            role.getService(),
            serviceProvider
        )
    );

    // The Kerberos and log helpers add their entries into the same map after the Java options are
    // set.
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);

    HadoopCommonHelpers.addLogEnvironments(
        serviceProvider.getServiceHandlerRegistry(), env, role,
        HdfsParams.FAILOVER_CONTROLLER_LOG_DIR, configData);

    return env;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    // The list from super must be modifiable, because the role's port resources are appended to it
    // in place.
    List<ResourceUnion> resources = super.makeResources(role, configData);
    resources.addAll(makePortResources(role, configData));
    return resources;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    // Null ports here and false for SSL below mean this role has no web UI.
    return null;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return null;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    return false;
  }

  @Override
  protected List<String> getArgument(Map<String, Object> props, List<String> arguments) {
    // Ignores both props and arguments; the daemon subcommand is always "zkfc".
    return ImmutableList.of("zkfc");
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(HdfsParams.FAILOVER_CONTROLLER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    // Add the usual set of daemon-side configuration files.
    cfgs.add(new XMLConfigFileGenerator(CoreConfigFileDefinitions.CORE_SITE, "core-site.xml"));
    cfgs.add(new XMLConfigFileGenerator(HDFSConfigFileDefinitions.HDFS_SITE, "hdfs-site.xml"));
    // The fencing script is rendered from its evaluator and written under FENCING_SCRIPT, beside
    // the site files.
    cfgs.add(new TextConfigFileGenerator(HDFSConfigFileDefinitions.FENCING_SCRIPT_EVALUATOR,
        FENCING_SCRIPT));
    cfgs.add(HDFSConfigFileDefinitions.HA_FENCING_SECRET_KEY_FILE);
    cfgs.add(new KerberosKeytabGenerator("hdfs.keytab"));
    cfgs.add(new PropertiesConfigFileGenerator(
        HDFSConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(HDFSConfigFileDefinitions.FAILOVER_CONTROLLER_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));
    // Also add in the http signature file.
    cfgs.add(CoreConfigFileDefinitions.HTTP_AUTH_SIGNATURE_SECRET_GENERATOR);
    cfgs.add(HadoopPolicyConfigFileDefinitions.HADOOP_POLICY_XML);
    // The SSL server and client files are added only for service version 5 and above; a version 4
    // service gets neither.
    if (serviceHandler.getServiceVersion() >= 5) {
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_SERVER_XML);
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_CLIENT_XML);
    }
    // Sets.union returns a view of both sets, so a generator present in both sets appears once.
    return Sets.union(cfgs, proposed);
  }
}
