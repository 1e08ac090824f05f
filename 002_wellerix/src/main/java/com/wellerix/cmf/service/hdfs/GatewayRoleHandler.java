/*
 * Gateway role handler for HDFS, producing the client-side configuration. It adds a client trash
 * validator to the inherited validators and uses HDFS client parameters. Every generated file is
 * placed under the "hadoop-conf" directory. Two protected hooks let subclasses change the output.
 * proposeCfgEvaluators may swap the evaluators for core-site.xml and hdfs-site.xml, and by default
 * keeps them unchanged. supportSsl decides whether ssl-client.xml is written.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HDFSConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.OzoneConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.TopologyMapConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Gateway handler for HDFS
 */
public class GatewayRoleHandler extends AbstractGatewayRoleHandler {

  public GatewayRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The inherited list must be modifiable, because the trash validator is appended to it in
    // place.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new ClientUseTrashValidator());
    return validators;
  }

  @Override
  public final Enum<?> getRoleTypeEnum() {
    return HdfsServiceHandler.RoleNames.GATEWAY;
  }

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns a view; a parameter present in both sets appears once.
    Set<ParamSpec<?>> params = Sets.union(HdfsParams.CLIENT_PARAMS, proposed);

    return params;
  }

  @Override
  protected final Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();

    // All output paths are relative to this directory; on a Unix-like host, core-site.xml becomes
    // "hadoop-conf/core-site.xml".
    String confDir = "hadoop-conf";

    String coreSitePath = new File(confDir, "core-site.xml").getPath();
    // The evaluators pass through proposeCfgEvaluators, which is given the full path, the bare
    // file name and the client parameters, so a subclass can substitute evaluators per file.
    cfgs.add(new XMLConfigFileGenerator(
        proposeCfgEvaluators(coreSitePath, "core-site.xml", CoreConfigFileDefinitions.CORE_SITE, HdfsParams.CLIENT_PARAMS),
        coreSitePath));

    String hdfsSitePath = new File(confDir, "hdfs-site.xml").getPath();
    cfgs.add(new XMLConfigFileGenerator(
        proposeCfgEvaluators(hdfsSitePath, "hdfs-site.xml", HDFSConfigFileDefinitions.HDFS_SITE, HdfsParams.CLIENT_PARAMS),
        hdfsSitePath));

    cfgs.add(new PropertiesConfigFileGenerator(
        HDFSConfigFileDefinitions.LOG4J_PROPERTIES,
        new File(confDir, "log4j.properties").getPath()));

    cfgs.add(new PropertiesConfigFileGenerator(
        HDFSConfigFileDefinitions.HADOOP_ENV,
            new File(confDir, "hadoop-env.sh").getPath(), true));

    // The topology map and script take their file names from their config definitions and are
    // placed in the same directory.
    cfgs.add(new TopologyMapConfigFileGenerator(
        CoreConfigFileDefinitions.TOPOLOGY_MAP_EVALUATOR,
        new File(confDir, CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName()).getPath()));

    cfgs.add(new TextConfigFileGenerator(
        CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_EVALUATOR,
        new File(confDir, CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG.getOutputFileName()).getPath()));

    // This path is joined with a literal "/", not through File like the others.
    cfgs.add(new XMLConfigFileGenerator(OzoneConfigFileDefinitions.OZONE_SITE,
        confDir + "/ozone-site.xml",
        ImmutableList.of(),
        OzoneConfigFileDefinitions.OZONE_ENABLED));

    // ssl-client.xml is added only when supportSsl holds, by default for service version 5 and
    // above.
    if (supportSsl()) {
      cfgs.add(HadoopSSLConfigFileDefinitions.makeHdfsSSLClientXML(new File(confDir, "ssl-client.xml").getPath()));
    }

    return Sets.union(cfgs, proposed);
  }

  /**
   * Protected, so subclasses can change when the SSL client file is produced.
   */
  protected boolean supportSsl() {
    return serviceHandler.getServiceVersion() >= 5;
  }

  protected List<? extends GenericConfigEvaluator> proposeCfgEvaluators(String path, String filename,
                                                                        List<? extends GenericConfigEvaluator> proposed,
                                                                        Set<ParamSpec<?>> gatewayParams) {
    // The default returns the proposed evaluators unchanged; path, filename and gatewayParams are
    // unused here.
    return proposed;
  }
}
