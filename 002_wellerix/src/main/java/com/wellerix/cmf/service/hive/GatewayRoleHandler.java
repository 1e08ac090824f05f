/*
 * Supplies the client configuration for Hive gateway roles. getGatewayParamSpecs adds the Hive
 * client parameters to the proposed set. getConfigFileGenerators adds generators for
 * hive-site.xml, hive-env.sh and log4j.properties, plus redaction rules, beeline-site.xml and
 * Atlas hook files when their conditions hold. getTypesForDependencyClientConfigs adds how a
 * dependency's client files are reshaped: the YARN dependency's files when one is set, otherwise
 * the HDFS connector's. getConfDirPrefix and getHiveSiteEvaluators are overridable hooks that set
 * the directory and the hive-site content.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AtlasHookConfigGenerators;
import com.wellerix.cmf.service.config.AtlasHookParams;
import com.wellerix.cmf.service.config.BeelineEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler for Hive gateway roles.
 */
public class GatewayRoleHandler extends AbstractGatewayRoleHandler {

  /**
   * Removed from the YARN dependency's files, which are moved into the same directory where this
   * handler writes its own log4j.properties.
   */
  private static final Set<String> HADOOP_FILES_TO_EXCLUDE =
    ImmutableSet.of("log4j.properties");

  public GatewayRoleHandler(AbstractServiceHandler serviceHandler,
                            ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HiveServiceHandler.RoleNames.GATEWAY;
  }

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(
    ImmutableSet<ParamSpec<?>> proposed) {
    // Returns Guava's unmodifiable union view of the two sets, so a spec present in both appears
    // once.
    return Sets.<ParamSpec<?>>union(HiveParams.CLIENT_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
    ImmutableSet<ConfigFileGenerator> proposed) {

    // Create the config files that are common to all gateways.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    // hive-site.xml content comes from getHiveSiteEvaluators, so a subclass can change it while
    // the path stays under getConfDirPrefix.
    cfgs.add(new XMLConfigFileGenerator(getHiveSiteEvaluators(),
        new File(getConfDirPrefix(), "hive-site.xml").getPath()));
    cfgs.add(new PropertiesConfigFileGenerator(HiveConfigFileDefinitions.HIVE_ENV,
      new File(getConfDirPrefix(), "hive-env.sh").getPath()));
    cfgs.add(new PropertiesConfigFileGenerator(
      HiveConfigFileDefinitions.LOG4J_PROPERTIES,
      new File(getConfDirPrefix(), "log4j.properties").getPath()));

    // Uses the handler's version, so redaction-rules.json is only generated for releases at or
    // after CDH5_4_0.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_4_0)) {
      cfgs.add(new TextConfigFileGenerator(
          CoreConfigFileDefinitions.REDACTION_POLICY_EVALUATOR,
          new File(getConfDirPrefix(), "redaction-rules.json").getPath()));
    }

    ImmutableSet HS2WithBeeline = ImmutableSet.of(
        "HIVE_ON_TEZ",
        "HIVE_LLAP");
    // beeline-site.xml is only generated when the service type equals one of the two strings
    // above.
    if (HS2WithBeeline.contains(getServiceHandler().getServiceType())) {
      cfgs.add(new XMLConfigFileGenerator(new BeelineEvaluator(),
          new File(getConfDirPrefix(), "beeline-site.xml").getPath()));
    }

    AtlasHookConfigGenerators.BuildInfo buildInfo = new AtlasHookConfigGenerators.BuildInfo()
        .hookType(AtlasHookParams.HookType.HIVE)
        .enabledIfDependency(HiveParams.ATLAS)
        .serviceType("HIVE")
        .roleType(HiveServiceHandler.RoleNames.GATEWAY)
        .generatingForGatewayRole(true)
        .psApplicationPropertiesSafetyValve(
            HiveParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE);
    // Adds the Atlas hook generators straight into cfgs under the literal hive-conf directory
    // rather than getConfDirPrefix, tied to the HiveParams.ATLAS dependency through buildInfo.
    AtlasHookConfigGenerators.addAll(buildInfo, "hive-conf", cfgs);

    // Like the params, the result is a union view of this handler's generators and the proposed
    // ones.
    return Sets.union(cfgs, proposed);
  }

  protected List<GenericConfigEvaluator> getHiveSiteEvaluators() {
    return HiveConfigFileDefinitions.HIVE_SITE;
  }

  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
    DbService service, DbRole role) {

    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> builder =
        ImmutableMap.builder();
    // Starts from the superclass's mappings; ImmutableMap.Builder.build throws
    // IllegalArgumentException if that map already holds the key put below.
    builder.putAll(super.getTypesForDependencyClientConfigs(service, role));
    // Add Yarn
    DbService yarn;
    try {
      // A parse failure is rethrown unchecked; a null result means no YARN dependency is set, and
      // the HDFS branch runs instead.
      yarn = HiveParams.MAPREDUCE_YARN.extract(service);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    if (yarn != null) {
      ConfigFilesTransformBuilder mrYarnTransform =
          ConfigFilesTransformBuilder.builder()
          .excludeFilename(HADOOP_FILES_TO_EXCLUDE)
          .changeParentDir(getConfDirPrefix());
      // Checks the dependent service's own version, unlike the handler version used in
      // getConfigFileGenerators; from CDH7_0_2 the topology files are excluded too.
      if (service.getServiceVersion().atLeast(CdhReleases.CDH7_0_2)) {
        mrYarnTransform.excludeFilename(CoreConfigFileDefinitions.TOPOLOGY_FILES);
      }
      builder.put(HiveParams.MAPREDUCE_YARN, mrYarnTransform);
    } else {
      // Add HDFS
      ConfigFilesTransformBuilder dfsTransform =
          ConfigFilesTransformBuilder.builder()
          .overlayConfigFile("core-site.xml", HiveConfigFileDefinitions.CORE_SITE_XML)
          .excludeFilename(ImmutableSet.of(
            CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName()))
          .changeParentDir("hive-conf");
      // The HDFS connector's core-site.xml is overlaid with Hive's core-site definitions, the
      // topology map file is dropped, and the files go under the literal hive-conf directory.
      builder.put(HiveParams.DFS_CONNECTOR, dfsTransform);
    }
    return builder.build();
  }

  /**
   * Used by every path built in this class except the Atlas and HDFS ones, which use the literal
   * value directly.
   */
  protected String getConfDirPrefix() {
    return "hive-conf";
  }
}
