/*
 * Client (gateway) role for HBase. It adds the HBase client parameters to the proposed set and
 * generates hbase-site.xml, hbase-env.sh, log4j.properties, jaas.conf for most service versions,
 * and Atlas hook files, all under hbase-conf. It reuses BaseHbaseRoleHandler's HDFS transform so
 * that HDFS client files land in the same directory. It also adds a validator that keeps the
 * client scanner timeout from exceeding the region server lease period.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.AtlasHookConfigGenerators;
import com.wellerix.cmf.service.config.AtlasHookParams;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HBaseConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RelativeValueValidator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GatewayRoleHandler extends AbstractGatewayRoleHandler {

  public GatewayRoleHandler(AbstractServiceHandler sh,
      ServiceDataProvider serviceProvider) {
    super(sh, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HbaseServiceHandler.RoleNames.GATEWAY;
  }

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Guava returns a live union view: HBase client parameters plus whatever the superclass
    // proposed.
    return Sets.<ParamSpec<?>>union(HbaseParams.CLIENT_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator>
  getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    // A relative directory, so every generated path here starts with hbase-conf/, for example
    // "hbase-conf/hbase-site.xml".
    File confDir = new File("hbase-conf");
    cfgs.add(new XMLConfigFileGenerator(
        HBaseConfigFileDefinitions.HBASE_SITE,
        new File(confDir, "hbase-site.xml").getPath()));

    cfgs.add(new PropertiesConfigFileGenerator(
        HBaseConfigFileDefinitions.HBASE_ENV,
        new File(confDir, "hbase-env.sh").getPath()));

    cfgs.add(new PropertiesConfigFileGenerator(
        HBaseConfigFileDefinitions.LOG4J_PROPERTIES,
        new File(confDir, "log4j.properties").getPath()));

    // jaas.conf is skipped only when the service version is exactly 3; every other version gets
    // it.
    if (serviceHandler.getServiceVersion().longValue() != 3L) {
      cfgs.add (
          new TextConfigFileGenerator(
              HBaseConfigFileDefinitions.CLIENT_JAAS_CONF_EVALUATOR,
              new File(confDir, "jaas.conf").getPath()
          )
      );
    }

    // Describes the Atlas hook files for the HBase gateway, tied to the hook-enable parameter and
    // the ATLAS dependency. It also names the safety valve whose content goes into the Atlas
    // application properties.
    AtlasHookConfigGenerators.BuildInfo buildInfo = new AtlasHookConfigGenerators.BuildInfo()
        .hookType(AtlasHookParams.HookType.HBASE)
        .generatingForGatewayRole(true)
        .enabledInverseIfBoolean(HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true)
        .enabledIfDependency(HbaseParams.ATLAS)
        .serviceType("HBASE")
        .roleType(HbaseServiceHandler.RoleNames.GATEWAY)
        .psApplicationPropertiesSafetyValve(HbaseParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE);

    // The Atlas generators are added to the same set and use the same hbase-conf directory as the
    // files above.
    AtlasHookConfigGenerators.addAll(buildInfo, "hbase-conf", cfgs);

    // The proposed generators are kept alongside the ones built here; generators that are equal
    // appear only once in the union view.
    return Sets.union(cfgs, proposed);
  }

  /**
   * Adds HDFS's client configs, placed in the HBase gateway config
   * directory, as a dependency client config.
   */
  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
      DbService service, DbRole role) {
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b = ImmutableMap.builder();
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));
    b.put(HbaseParams.DFS_CONNECTOR,
          BaseHbaseRoleHandler.getDfsCcTransform("hbase-conf", false));
    return b.build();
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    // Requires the scanner timeout to be less than or equal to the region server lease period. For
    // example, a timeout of 60000 ms against a 30000 ms lease fails, while 30000 against 60000
    // passes.
    validators.add(
        new RelativeValueValidator(
            serviceProvider,
            HbaseParams.HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD_MS,
            RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL,
            HbaseParams.HBASE_REGIONSERVER_LEASE_PERIOD_MS,
            RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL.getKey(),
            false,
            "client_server_scanner_rpc_timeout_validator"));
    return validators;
  }
}
