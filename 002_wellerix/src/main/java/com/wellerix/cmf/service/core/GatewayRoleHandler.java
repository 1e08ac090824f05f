/*
 * Defines the gateway role of the core settings service, mainly the client config files it deploys
 * under the hadoop-conf directory. getConfigFileGenerators ignores the proposed set and builds a
 * new one. The set holds core-site.xml, log4j.properties, hadoop-env.sh, topology map and script
 * files, ssl-client.xml, and an hdfs-site.xml that is only produced under a condition. Gateway
 * params are the client params joined with the proposed ones.
 */
package com.wellerix.cmf.service.core;

import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ContextSwitchEvaluator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HDFSConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.NestedEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.TopologyMapConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Set;

public class GatewayRoleHandler extends AbstractGatewayRoleHandler {

  public GatewayRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // Every path is relative to the hadoop-conf prefix and built with File, e.g.
    // hadoop-conf/core-site.xml with the platform separator.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();

    String confDir = CoreSettingsServiceHandler.CONF_DIR_PREFIX;
    String coreSitePath = new File(confDir, "core-site.xml").getPath();
    cfgs.add(new XMLConfigFileGenerator(CoreConfigFileDefinitions.CORE_SITE,
        coreSitePath));
    cfgs.add(new PropertiesConfigFileGenerator(
        CoreConfigFileDefinitions.LOG4J_PROPERTIES,
        new File(confDir, "log4j.properties").getPath()));
    cfgs.add(new PropertiesConfigFileGenerator(
        CoreConfigFileDefinitions.HADOOP_ENV,
        new File(confDir, "hadoop-env.sh").getPath(),
        true));
    // The topology file names come from the definitions' output file names rather than literals.
    cfgs.add(new TopologyMapConfigFileGenerator(
        CoreConfigFileDefinitions.TOPOLOGY_MAP_EVALUATOR,
            new File(confDir, CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName()).getPath()));
    cfgs.add(
        new TextConfigFileGenerator(
            CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_EVALUATOR,
            new File(confDir, CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG.getOutputFileName()).getPath()));

    cfgs.add(HadoopSSLConfigFileDefinitions.makeHdfsSSLClientXML(
        new File(confDir, "ssl-client.xml")
            .getPath()));

    /* Generate an hdfs-site.xml if this is a compute cluster with a base HDFS. */
    cfgs.add(
        new XMLConfigFileGenerator(
            new ContextSwitchEvaluator.Builder()
                .switchService(
                    ContextSwitchEvaluator.Functions
                        .searchLocalOrDataContext("HDFS"))
                .switchRole(
                    HdfsServiceHandler.RoleNames.NAMENODE.name())
                .evaluators(new NestedEvaluator(HDFSConfigFileDefinitions.HDFS_SITE))
                .build(),
            new File(confDir, "hdfs-site.xml").getPath(),
            (sdp, service, role, rh, configs) -> {
              // This lambda decides whether hdfs-site.xml is generated. It applies the same
              // base-HDFS test the connector factory in CoreSettingsServiceHandler uses. The
              // evaluator switches to the HDFS service found locally or in the data context, then
              // to its NAMENODE role, and evaluates HDFS_SITE there.
              if (!service.getCluster().isCompute()) {
                return false;
              }
              return service.getCluster()
                  .getFromDataContext()
                  .getBaseServices()
                  .stream()
                  .anyMatch(s -> s.getServiceType().equals("HDFS"));
            }));
    return cfgs;
  }

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Proposed specs are added to the client params; shared specs collapse into one entry.
    return Sets.union(CoreSettingsParams.CLIENT_PARAMS, proposed);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return CoreSettingsServiceHandler.RoleNames.GATEWAY;
  }
}
