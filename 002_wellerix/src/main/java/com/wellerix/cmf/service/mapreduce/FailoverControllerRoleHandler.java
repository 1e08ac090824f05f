/*
 * Describes how the MapReduce failover controller role is run and configured, as a handler that
 * the base MapReduce role handler calls into. The constructor registers the ZNode initialize
 * command. The environment hook builds the JVM options, Kerberos settings and log settings for the
 * daemon. The config hooks add this role's params and generated files to the proposed sets, and
 * replace the DFS client-config transform.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MapreduceConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverControllerRoleHandler
    extends BaseMapReduceRoleHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(FailoverControllerRoleHandler.class);

  FailoverControllerRoleHandler(
      MapReduceServiceHandler sh,
      ServiceDataProvider sdp) {

    super(sh, sdp);
    // The command is built with this handler, so it runs against failover controller roles of this
    // service.
    addRoleCommands(new FailoverControllerInitializeZNodeCommand(this, sdp));
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    // A fresh map on each call, filled in three steps: JVM options first, then Kerberos and log
    // entries added to the same map.
    Map<String, String> env = Maps.newHashMap();
    // The options combine the configured heap size, the extra Java options and this role's heap
    // dump file path.
    env.put(
        "HADOOP_ZKFC_OPTS",
        HadoopCommonHelpers.makeJavaOpts(
            MapReduceParams.FAILOVER_CONTROLLER_HEAPSIZE,
            MapReduceParams.FAILOVER_CONTROLLER_JAVA_OPTS,
            getHeapDumpFile(role),
            configData, this, role, role.getService(), serviceProvider));
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);
    HadoopCommonHelpers.addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env, role,
        MapReduceParams.FAILOVER_CONTROLLER_LOG_DIR, configData);
    return env;
  }

  @Override
  protected List<String> getArguments(DbRole role) {
    // The process gets only this single fixed argument; the role's config has no effect on it.
    return Lists.newArrayList("mrzkfc");
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    // No HTTP port param is declared for this role, so callers get null.
    return null;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    // No HTTPS port param is declared either, so this also returns null.
    return null;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Guava's union is a read-only view; a spec that is in both sets appears once.
    return Sets.union(MapReduceParams.FAILOVER_CONTROLLER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(
          MapreduceConfigFileDefinitions.MAPRED_SITE, "mapred-site.xml"));
    cfgs.add(new KerberosKeytabGenerator("mapred.keytab"));

    cfgs.add(new PropertiesConfigFileGenerator(
        MapreduceConfigFileDefinitions.LOG4J_PROPERTIES,
        "log4j.properties"));

    cfgs.add(new TextConfigFileGenerator(
          MapreduceConfigFileDefinitions.FAILOVER_CONTROLLER_LOG_WHITELIST_EVALUATOR,
          "event-filter-rules.json"));

    // HTTPS SSL
    if (serviceHandler.getServiceVersion() >= 5) {
      // Only services at version 5 or higher get the SSL server file; older services get only the
      // four generators above.
      cfgs.add(HadoopSSLConfigFileDefinitions.MR1_SSL_SERVER_XML);
    }

    // The union keeps the proposed generators, so this method only adds to the set.
    return Sets.union(cfgs, proposed);
  }

  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform>
      getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    Map<ServiceParamSpec, ConfigFilesTransform> b = Maps.newHashMap();
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));
    // The DFS connector entry is put after the superclass entries, so it replaces any entry the
    // superclass made for that key. This transform leaves hdfs-site.xml out of the files taken
    // from the DFS client config.
    b.put(MapReduceParams.DFS_CONNECTOR, getDfsCcTransform(true).excludeFilename(
        ImmutableSet.of("hdfs-site.xml")));
    return b;
  }
}
