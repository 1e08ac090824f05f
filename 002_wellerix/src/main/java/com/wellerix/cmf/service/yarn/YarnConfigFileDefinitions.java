package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.CDHVersionParamSpecEvaluator;
import com.wellerix.cmf.service.config.CORSAllowedHostsConfigEvaluator;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ConfigSectionEvaluator;
import com.wellerix.cmf.service.config.ConfigSectionEvaluatorImpl;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.FSConfigEvaluator;
import com.wellerix.cmf.service.config.GenericConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.HostNameEvaluator;
import com.wellerix.cmf.service.config.HostsAllowConfigEvaluator;
import com.wellerix.cmf.service.config.INIConfigFileGenerator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.KerberosPrincEvaluator;
import com.wellerix.cmf.service.config.Log4JEvaluator;
import com.wellerix.cmf.service.config.MapreduceConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.ProxyUserEvaluator;
import com.wellerix.cmf.service.config.RMHACondition;
import com.wellerix.cmf.service.config.RMHAConfigsEvaluator;
import com.wellerix.cmf.service.config.SecureWebUIEvaluator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.TopologyScriptEvaluator;
import com.wellerix.cmf.service.config.URIParamSpecEvaluator;
import com.wellerix.cmf.service.config.UrlEvaluator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLSafetyValveEvaluator;
import com.wellerix.cmf.service.config.YarnAuxServicesEvaluator;
import com.wellerix.cmf.service.config.ZKFCAuthEvaluator;
import com.wellerix.cmf.service.config.ZKQuorumPeersEvaluator;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Contains configuration file definitions associated with the YARN service.
 */
public class YarnConfigFileDefinitions {

  /**
   * Relative keytab file name shared by the RM and NM keytab and SPNEGO keytab properties in
   * yarn-site, by the keyTab line of the JAAS template and by both keytab generators. Changing it
   * here keeps all of them pointing at the same file.
   */
  private static final String KEYTAB_FILENAME = "yarn.keytab";

  /**
   * File name used in two places: as the output name of NODES_ALLOW_TXT, and appended to
   * YARN_NODES_FILE_PATH to form yarn.resourcemanager.nodes.include-path. This keeps the RM
   * property pointing at the file that is generated.
   */
  public static final String YARN_NODES_INCLUDE_FILE = "nodes_allow.txt";
  /**
   * Same pairing as the include file: it names NODES_EXCLUDE_TXT's output and forms
   * yarn.resourcemanager.nodes.exclude-path, for example "{{CMF_CONF_DIR}}/" + "nodes_exclude.txt"
   * gives "{{CMF_CONF_DIR}}/nodes_exclude.txt".
   */
  public static final String YARN_NODES_EXCLUDE_FILE = "nodes_exclude.txt";

  /**
   * Directory prefix holding a placeholder token that this class never expands. The trailing slash
   * is needed because the file names are appended by plain string concatenation with no separator.
   */
  private static final String YARN_NODES_FILE_PATH = "{{CMF_CONF_DIR}}/";

  /**
   * Log4j logger key for the RM audit logger. ADDITIONAL_RESOURCEMANAGER_LOG4J_PROPERTIES maps it
   * to "INFO,RFAS", and only RESOURCEMANAGER roles receive it.
   */
  static final String RM_AUDIT_LOGGER =
      "log4j.logger.org.apache.hadoop.yarn.server.resourcemanager.RMAuditLogger";
  /**
   * NM counterpart of the RM audit logger key; it is added only to the NODEMANAGER log4j map.
   */
  static final String NM_AUDIT_LOGGER =
      "log4j.logger.org.apache.hadoop.yarn.server.nodemanager.NMAuditLogger";
  /**
   * Audit logger key for the JOBHISTORY role. Its logger class lives in the mapreduce package,
   * unlike the two yarn server loggers above.
   */
  static final String JH_AUDIT_LOGGER =
      "log4j.logger.org.apache.hadoop.mapreduce.v2.hs.HSAuditLogger";

  /**
   * Property name handed to both ZKFCAuthEvaluator instances in RM_ZK_AUTH_EVALUATORS, so the
   * secure and non-secure branches write the same key.
   */
  static final String YARN_RESOURCEMANAGER_ZK_AUTH =
      "yarn.resourcemanager.zk-auth";
  /**
   * ACL property name, used alongside the zk-auth key by both ZKFCAuthEvaluator branches.
   */
  static final String YARN_RESOURCEMANAGER_ZK_ACL =
      "yarn.resourcemanager.zk-acl";

  /**
   * True only when both checks pass: the service version supports the RANGER param, and the
   * service has a Ranger dependency. In yarn-site it gates forcing yarn.acl.enable to true and
   * setting the Ranger YARN authorizer, both for RESOURCEMANAGER only.
   */
  private static final ConfigEvaluationPredicate RANGER_SERVICE_CONDITION =
      ConditionalEvaluator.and(
          ConditionalEvaluator.paramSupportsServiceVersion(YarnParams.RANGER),
          ConditionalEvaluator.serviceHasDependency(YarnParams.RANGER));

  /**
   * Builds a host:port evaluator for one RESOURCEMANAGER port of the YARN service and also passes
   * RM_BIND_WILDCARD, which the NodeManager port evaluators do not pass. In yarn-site it is used
   * for the six RM ports, and only in the alternate branch of the RMHACondition check, that is,
   * when that condition is false.
   */
  private static ConfigEvaluator makeRmHostPortEvaluator(
      PortNumberParamSpec ps) {
    // The service type string "YARN" and the RESOURCEMANAGER role name tell the helper which
    // role's host and port to resolve; the last argument is the bind-wildcard param.
    return ConfigEvaluatorHelpers.makeHostPortEvaluator(ps, "YARN",
        YarnServiceHandler.RoleNames.RESOURCEMANAGER,
        YarnParams.RM_BIND_WILDCARD);
  }

  /**
   * Host:port evaluator for the NodeManager web HTTP port, built without a bind-wildcard param.
   * YARN_SITE includes it by reference, while the NM HTTPS, NM and localizer ports are built
   * inline with the same helper.
   */
  public static final ConfigEvaluator NODEMANAGER_HOST_PORT_EVALUATOR =
      ConfigEvaluatorHelpers.makeHostPortEvaluator(
          YarnParams.NM_WEBAPP_HTTP_PORT, "YARN",
          YarnServiceHandler.RoleNames.NODEMANAGER);

  /**
   * Emits the ZooKeeper quorum as yarn.resourcemanager.zk-address and selects ZKRMStateStore, but
   * only when the service depends on ZooKeeper and either the RM HA condition holds or the version
   * is 7.0.0 or later. YARN_SITE uses it in both RM HA branches: directly when HA applies, and,
   * when it does not, only after RM recovery is enabled and ZooKeeper is present. Example: no HA,
   * service on CDH 6, recovery enabled, ZooKeeper dependency; the outer gate passes, but this gate
   * fails because neither HA nor the 7.0.0 range applies, so no store class is written.
   */
  public static final ConfigEvaluator RM_ZK_RECOVERY_STORE_EVALUATORS =
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.and(
              ConditionalEvaluator.serviceHasDependency(YarnParams.ZOOKEEPER),
              ConditionalEvaluator.or(new RMHACondition(),
                  ConditionalEvaluator.serviceVersionInRange(
                      Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0))))
          .evaluators(
              new ZKQuorumPeersEvaluator(
                  "yarn.resourcemanager.zk-address"),
              new HardcodedConfigEvaluator("yarn.resourcemanager.store.class",
                  "org.apache.hadoop.yarn.server.resourcemanager.recovery.ZKRMStateStore"))
          .build();

  /**
   * Always evaluates a ZKFCAuthEvaluator: the two branches differ only in the final boolean. It is
   * true when the version is 7.0.0 or later and Kerberos applies, and false otherwise. The
   * evaluator writes the zk-auth and zk-acl keys above from ZK_AUTHORIZATION_SECRET_KEY, using
   * "yarn" as its user argument. Like the recovery store tree, it is placed in both RM HA branches
   * of yarn-site.
   */
  public static final ConfigEvaluator RM_ZK_AUTH_EVALUATORS =
      ConditionalEvaluator.builder()
          .checkCondition(
              ConditionalEvaluator.and(
                  ConditionalEvaluator.serviceVersionInRange(
                      Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0),
                  ConditionalEvaluator.kerberos()))
          .evaluators(new ZKFCAuthEvaluator(
              YarnParams.ZK_AUTHORIZATION_SECRET_KEY, "YARN",
              YARN_RESOURCEMANAGER_ZK_AUTH, YARN_RESOURCEMANAGER_ZK_ACL,
              "yarn", true))
          .alternateEvaluators(new ZKFCAuthEvaluator(
              YarnParams.ZK_AUTHORIZATION_SECRET_KEY, "YARN",
              YARN_RESOURCEMANAGER_ZK_AUTH, YARN_RESOURCEMANAGER_ZK_ACL,
              "yarn", false))
          .build();

  /**
   * Applies only when YARN_SERVICES_ENABLED evaluates to true and the service depends on
   * ZooKeeper. It then enables the RM API service, sets the placement-constraints handler to
   * "scheduler" for RM, NM and gateway roles, and writes the registry ZooKeeper quorum, which gets
   * no role restriction in this call. Its only use is nested inside
   * YARN_SERVICES_FIELD_EVALUATORS, so that tree's version range also applies.
   */
  public static final ConditionalEvaluator
      YARN_SERVICES_FEATURE_SWITCHED_EVALUATORS = ConditionalEvaluator.builder()
      .checkCondition(ConditionalEvaluator
          .and(
              ConditionalEvaluator
                  .paramEvaluatesToValue(YarnParams.YARN_SERVICES_ENABLED,
                      Boolean.valueOf(true)),
              ConditionalEvaluator
                  .serviceHasDependency(YarnParams.ZOOKEEPER)))
      .evaluators(new HardcodedConfigEvaluator("yarn.webapp.api-service.enable",
          "true", ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
          new HardcodedConfigEvaluator(
              "yarn.resourcemanager.placement-constraints.handler",
              "scheduler",
              ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                  YarnServiceHandler.RoleNames.NODEMANAGER,
                  YarnServiceHandler.RoleNames.GATEWAY)),
          new ZKQuorumPeersEvaluator("hadoop.registry.zk.quorum"))
      .build();

  /**
   * A three-way conjunction: a ZooKeeper dependency, a QUEUEMANAGER dependency, and a scheduler
   * class equal to the CapacityScheduler class name. If any check fails, yarn-site omits
   * yarn.scheduler.configuration.store.class=zk for the RM, so changing the scheduler to Fair
   * removes that setting even when both dependencies exist.
   */
  public static final ConfigEvaluationPredicate QM_AND_ZK_STORE_CONDITION =
      ConditionalEvaluator
          .and(ConditionalEvaluator.serviceHasDependency(YarnParams.ZOOKEEPER),
              ConditionalEvaluator
                  .serviceHasDependency(YarnParams.QUEUEMANAGER),
              ConditionalEvaluator.paramEvaluatesToValue(
                  YarnParams.RM_SCHEDULER_CLASS,
                  "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler"));

  /**
   * Uses a closed-open version range from UPLOAD_SERVICES_JARS_SINCE up to
   * SERVICE_CDH_UNRELEASED_VERSION, so the start version is included and the unreleased marker
   * version is excluded. Inside it, the feature-switched tree adds its own checks, the framework
   * path goes through CDHVersionParamSpecEvaluator, and yarn.service.classpath is written as the
   * literal text "$HADOOP_CLIENT_CONF_DIR", with no expansion in this class. Because of Java's
   * forward-reference rules, this field must stay below YARN_SERVICES_FEATURE_SWITCHED_EVALUATORS.
   */
  public static final ConditionalEvaluator YARN_SERVICES_FIELD_EVALUATORS =
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(
              Range.closedOpen(YarnServiceHandler.UPLOAD_SERVICES_JARS_SINCE,
                  Constants.SERVICE_CDH_UNRELEASED_VERSION)))
          .evaluators(YarnConfigFileDefinitions.YARN_SERVICES_FEATURE_SWITCHED_EVALUATORS,
              new CDHVersionParamSpecEvaluator(
                  new ParamSpecEvaluator<>(YarnParams.YARN_SERVICES_FRAMEWORK_PATH)),
              new HardcodedConfigEvaluator("yarn.service.classpath",
                  "$HADOOP_CLIENT_CONF_DIR",
                  ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                      YarnServiceHandler.RoleNames.NODEMANAGER,
                      YarnServiceHandler.RoleNames.GATEWAY)))
          .build();

  /**
   * Reads NM_GPU_ENABLED from the role being evaluated and answers true only for Boolean.TRUE. A
   * missing role, a null value and a parse failure all count as disabled, so the predicate never
   * throws. It gates the GPU params in yarn-site, the gpu section of container-executor.cfg, and,
   * through GPU_OR_FPGA_ENABLED, the cgroups section.
   */
  static final ConfigEvaluationPredicate GPU_ENABLED =
      (sdp, service, role, rh, configs) -> {
        // The try catches ParamParseException from extract, so a malformed setting disables GPU
        // handling instead of aborting config generation.
        try {
          // With no role there is nothing to read the role-level param from, for example during
          // evaluation at service level.
          if (role == null) {
            // Returns false rather than falling through, because extract needs a non-null role.
            return false;
          }
          // The extracted Boolean may be null when nothing resolves, which is why the next line
          // compares from the TRUE side.
          Boolean enabled = YarnParams.NM_GPU_ENABLED.extract(role);
          // Boolean.TRUE.equals(null) is false, so an unset flag reads as disabled without an
          // unboxing NullPointerException.
          return Boolean.TRUE.equals(enabled);
        } catch (ParamParseException e) {
          // A value that cannot be parsed is treated the same as disabled.
          return false;
        }
      };

  /**
   * Supplies the GPU plugin's config value as one part of the CombinedEvaluator that builds
   * yarn.nodemanager.resource-plugins. It fires only when NM_GPU_ENABLED is true; it uses
   * expectedValue on the param rather than the GPU_ENABLED predicate. GPU is listed before FPGA
   * there, so with both enabled the value is the GPU part, a comma, then the FPGA part.
   */
  private static final ConfigEvaluator GPU_PLUGIN_EVALUATOR =
      ConditionalEvaluator.builder()
          .expectedValue(YarnParams.NM_GPU_ENABLED, true)
          .evaluators(new HardcodedConfigEvaluator(
              YarnResourcesEvaluators.NMPlugins.GPU_PLUGIN.getConfigValue()))
          .build();

  /**
   * Same rules as GPU_ENABLED, but reading NM_FPGA_ENABLED: true only for Boolean.TRUE on a
   * non-null role, and false on a null role, a null value or a parse error.
   */
  static final ConfigEvaluationPredicate FPGA_ENABLED =
      (sdp, service, role, rh, configs) -> {
        // The parse failure is caught so the predicate can be used safely inside section
        // conditions.
        try {
          // Service-level evaluation has no role, so the FPGA check answers false.
          if (role == null) {
            return false;
          }
          // The value may be null when unset; the TRUE-first comparison below handles that.
          Boolean enabled = YarnParams.NM_FPGA_ENABLED.extract(role);
          // Only an explicit true enables FPGA handling.
          return Boolean.TRUE.equals(enabled);
        } catch (ParamParseException e) {
          // A malformed FPGA flag is treated as disabled.
          return false;
        }
      };

  /**
   * Short-circuit OR with FPGA checked first, so GPU_ENABLED runs only when FPGA is off. Since
   * both parts return false for a null role, this does too. It gates the cgroups section of
   * container-executor.cfg. Example: FPGA false and GPU true gives true; both false, or no role,
   * gives false.
   */
  static final ConfigEvaluationPredicate GPU_OR_FPGA_ENABLED =
      (sdp, service, role, rh,
          configs) -> FPGA_ENABLED.checkCondition(sdp, service, role, rh,
              configs)
          || GPU_ENABLED.checkCondition(sdp, service, role, rh, configs);

  /**
   * FPGA counterpart of GPU_PLUGIN_EVALUATOR, fired when NM_FPGA_ENABLED is true. Its value is
   * joined after the GPU part in the resource-plugins property. If neither fires, that
   * CombinedEvaluator is built with allowEmptyValue(false).
   */
  private static final ConfigEvaluator FPGA_PLUGIN_EVALUATOR =
      ConditionalEvaluator.builder()
          .expectedValue(YarnParams.NM_FPGA_ENABLED, true)
          .evaluators(new HardcodedConfigEvaluator(
              YarnResourcesEvaluators.NMPlugins.FPGA_PLUGIN.getConfigValue()))
          .build();

  /**
   * True for any service version before CDP DC 7.1, whatever scheduler is set, or when the
   * scheduler class is exactly the FairScheduler name. It gates three groups of fair-scheduler
   * properties in yarn-site. Example: version 7.1 with CapacityScheduler gives false, so the fair
   * properties are dropped; an earlier version with CapacityScheduler gives true, so they are
   * still written.
   */
  private static final ConfigEvaluationPredicate FAIR_SCHEDULER_OR_PRIOR_TO_CDPDC7_1 =
      ConditionalEvaluator.or(
          ConditionalEvaluator.serviceVersionInRange(
              Constants.SERVICE_VERSIONS_PRIOR_TO_CDPDC7_1),
          ConditionalEvaluator.paramEvaluatesToValue(
              YarnParams.RM_SCHEDULER_CLASS,
              "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler"));

  /**
   * The cgroups mount root under the container-executor directory. yarn-site uses it as
   * yarn.nodemanager.linux-container-executor.cgroups.mount-path for 6.2.0 and later, and the
   * cgroups section of container-executor.cfg uses it as "root" for the same range. This keeps
   * both files pointing at one directory.
   */
  private static final String YARN_CGROUPS_ROOT =
      NodeManagerRoleHandler.YARN_CE + "/cgroups";

  /** Evaluators for 'yarn-site.xml'. */
  public static final List<ConfigEvaluator> YARN_SITE = ImmutableList
      .of(new HardcodedConfigEvaluator(
              ImmutableRangeMap.of(
                  Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1,
                  "yarn.webapp.filter-entity-list-by-user"), "true",
              ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                  YarnServiceHandler.RoleNames.NODEMANAGER,
                  YarnServiceHandler.RoleNames.JOBHISTORY)),
          new ParamSpecEvaluator(YarnParams.YARN_ACL_ENABLED),
          new ParamSpecEvaluator(YarnParams.YARN_ADMIN_ACL),
          new ParamSpecEvaluator(YarnParams.YARN_LOG_AGGREGATION_ENABLE),
          new ParamSpecEvaluator(YarnParams.YARN_LOG_AGGREGATION_RETAIN_SECONDS),
          new ParamSpecEvaluator(
              YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS),
          new ParamSpecEvaluator(
              YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS_MIN),
          new ParamSpecEvaluator(
              YarnParams.NM_LOG_AGGREGATION_POLICY),
          new ParamSpecEvaluator(
              YarnParams.YARN_LOG_AGGREGATION_STATUS_TIMEOUT),
          new ParamSpecEvaluator(
              YarnParams.YARN_LOG_AGGREGATION_FILE_FORMATS),

          ConditionalEvaluator
              .builder()
              .checkCondition(ConditionalEvaluator
                  .serviceVersionInRange(
                      Constants.SERVICE_VERSIONS_FROM_CDH7_1_1_TO_CDH7_2_0))
              .evaluators(
                  new HardcodedConfigEvaluator("yarn.cluster.scaling.recommendation.enable", "false",
                      ImmutableSet
                          .of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)))
              .alternateEvaluators(ConditionalEvaluator.builder()
                  .checkCondition(ConditionalEvaluator.and(
                      ConditionalEvaluator.serviceVersionInRange(
                          Constants.SERVICE_VERSIONS_SINCE_CDH7_2_1),
                      ConditionalEvaluator
                          .scmParamEvaluatesToValue(ScmParams.CDP_ENV,
                              ScmParams.CdpEnv.PUBLIC_CLOUD)))
                  .evaluators(new HardcodedConfigEvaluator("yarn.cluster.scaling.recommendation.enable", "true",
                          ImmutableSet
                              .of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
                      new HardcodedConfigEvaluator("yarn.scheduler.capacity.multi-node-placement-enabled", "true",
                          ImmutableSet.of(
                              YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
                      new HardcodedConfigEvaluator(
                          "yarn.scheduler.capacity.multi-node-sorting.policy",
                          "instancetype-based",
                          ImmutableSet.of(
                              YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
                      new HardcodedConfigEvaluator(
                          "yarn.scheduler.capacity.multi-node-sorting.policy.names",
                          "instancetype-based",
                          ImmutableSet.of(
                              YarnServiceHandler.RoleNames.RESOURCEMANAGER)))
                  .build())
              .build(),

          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.scmParamEvaluatesToValue(
                  ScmParams.CDP_ENV, ScmParams.CdpEnv.PUBLIC_CLOUD))
              .evaluators(ConditionalEvaluator.builder()
                  .checkCondition(ConditionalEvaluator.serviceVersionInRange(
                      Constants.SERVICE_VERSIONS_FROM_CDH7_2_1_TO_CDH7_2_2))
                  .evaluators(new HardcodedConfigEvaluator(
                      "yarn.scheduler.capacity.multi-node-sorting.policy.instancetype-based.class",
                          "org.apache.hadoop.yarn.server.resourcemanager.scheduler.placement.NodeInstanceTypeBinPackingPolicy",
                          ImmutableSet
                              .of(YarnServiceHandler.RoleNames.RESOURCEMANAGER))
                  )
                  .build(), ConditionalEvaluator.builder()
                      .checkCondition(ConditionalEvaluator.serviceVersionInRange(
                          Constants.SERVICE_VERSIONS_SINCE_CDH7_2_2))
                      .evaluators(new HardcodedConfigEvaluator(
                          "yarn.scheduler.capacity.multi-node-sorting.policy.instancetype-based.class",
                              "com.wellerix.cloud.yarn.resourcemanager.scheduler.NodeInstanceTypeBinPackingPolicy",
                              ImmutableSet
                                  .of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
                          new HardcodedConfigEvaluator("yarn.webapp.custom.webservice.class",
                          "com.wellerix.cloud.yarn.resourcemanager.webapp.YarnOnCloudWebServices",
                          ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
                          new HardcodedConfigEvaluator(
                                  "yarn.http.rmwebapp.custom.unwrapped.dao.classes",
                                  "com.wellerix.cloud.yarn.resourcemanager.webapp.dao.ClusterScalingInfo,com.wellerix.cloud.yarn.resourcemanager.webapp.dao.NodeInstanceTypeList",
                                  ImmutableSet
                                          .of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
                          new HardcodedConfigEvaluator(
                                  "yarn.nodemanager.node-attributes.provider",
                                  "script",
                                  ImmutableSet
                                          .of(YarnServiceHandler.RoleNames.NODEMANAGER)),
                          new HardcodedConfigEvaluator(
                                  "yarn.nodemanager.node-attributes.provider.script.path",
                                  "/bin/python",
                                  ImmutableSet
                                          .of(YarnServiceHandler.RoleNames.NODEMANAGER)),
                          new HardcodedConfigEvaluator(
                                  "yarn.nodemanager.node-attributes.provider.script.opts",
                                  "/opt/cloudera/parcels/CDH/lib/hadoop-yarn/bin/node_attribute.py",
                                  ImmutableSet
                                          .of(YarnServiceHandler.RoleNames.NODEMANAGER)))
                      .build())
              .build(),

          ConditionalEvaluator.builder()
              .checkCondition(
                  ConditionalEvaluator
                      .and(ConditionalEvaluator.serviceVersionInRange(
                          Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0), ConditionalEvaluator
                          .paramContainsValue(YarnParams.YARN_LOG_AGGREGATION_FILE_FORMATS, "TFile")))
              .evaluators(new HardcodedConfigEvaluator("yarn.log-aggregation.file-controller.TFile.class",
                  "org.apache.hadoop.yarn.logaggregation.filecontroller.tfile.LogAggregationTFileController"),
                  new ParamSpecEvaluator(YarnParams.YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR),
                  new ParamSpecEvaluator(YarnParams.YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR_SUFFIX))
              .build(),
          ConditionalEvaluator.builder()
              .checkCondition(
                  ConditionalEvaluator
                      .and(ConditionalEvaluator.serviceVersionInRange(
                          Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0), ConditionalEvaluator
                          .paramContainsValue(YarnParams.YARN_LOG_AGGREGATION_FILE_FORMATS, "IFile")))
              .evaluators(new HardcodedConfigEvaluator("yarn.log-aggregation.file-controller.IFile.class",
                  "org.apache.hadoop.yarn.logaggregation.filecontroller.ifile.LogAggregationIndexedFileController"),
                  new ParamSpecEvaluator(YarnParams.YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR),
                  new ParamSpecEvaluator(YarnParams.YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR_SUFFIX))
              .build(),
          new ParamSpecEvaluator(YarnParams.YARN_LOG_AGGREGATION_COMPRESSION_TYPE),
          ConditionalEvaluator.builder().checkCondition(
              ConditionalEvaluator.or(
                  ConditionalEvaluator.serviceVersionInRange(
                      Range.closedOpen(CdhReleases.CDH7_0_2, CdhReleases.CDH7_1_0)),
                  ConditionalEvaluator.and(ConditionalEvaluator.serviceVersionInRange(
                      Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0),
                      ConditionalEvaluator.paramEvaluatesToValue(
                          YarnParams.RM_SCHEDULER_CLASS,
                          "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler"))))
              .evaluators(new ParamSpecEvaluator(YarnParams.YARN_CS_PREEMPTION_ENABLED),
                  new ParamSpecEvaluator(YarnParams.YARN_NODE_LABELS_ENABLED)).build(),
          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.and(
                  ConditionalEvaluator.serviceVersionInRange(
                      Constants.SERVICE_VERSIONS_SINCE_CDH7_2_3),
                  ConditionalEvaluator.paramEvaluatesToValue(
                      YarnParams.RM_SCHEDULER_CLASS,
                      "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler")))
              .evaluators(new ParamSpecEvaluator(YarnParams.YARN_NODE_LABELS_ROOT_DIR)).build(),
          CombinedEvaluator.builder()
              .versionToPropertyName(
                  ReleaseRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDPDC7_0,
                      "yarn.nodemanager.remote-app-log-dir.groupname"))
              .roleTypesToEmitFor(
                  ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER))
              .evaluators(
                  new ParamSpecEvaluator<>(YarnParams.YARN_PROCESS_GROUP_NAME))
              .build(),
          ConditionalEvaluator.builder().checkCondition(new RMHACondition())
              .alternateEvaluators(
                  makeRmHostPortEvaluator(YarnParams.RM_PORT),
                  makeRmHostPortEvaluator(YarnParams.RM_ADMIN_PORT),
                  makeRmHostPortEvaluator(YarnParams.RM_SCHEDULER_PORT),
                  makeRmHostPortEvaluator(YarnParams.RM_RESOURCE_TRACKER_PORT),
                  makeRmHostPortEvaluator(YarnParams.RM_WEBAPP_HTTP_PORT),
                  makeRmHostPortEvaluator(YarnParams.RM_WEBAPP_HTTPS_PORT),
                  new ParamSpecEvaluator(YarnParams.RM_RECOVER_ENABLED),
                  new HardcodedConfigEvaluator(ImmutableRangeMap.of(
                      Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0,
                      "yarn.resourcemanager.work-preserving-recovery.enabled"),
                      "true", ImmutableSet.of(
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                          YarnServiceHandler.RoleNames.NODEMANAGER)),
                  ConditionalEvaluator.builder()
                      .checkCondition(
                          ConditionalEvaluator
                              .and(ConditionalEvaluator.paramEvaluatesToValue(
                                  YarnParams.RM_RECOVER_ENABLED, Boolean.TRUE),
                                  ConditionalEvaluator.serviceHasDependency(
                                      YarnParams.ZOOKEEPER)))
                      .evaluators(RM_ZK_RECOVERY_STORE_EVALUATORS,
                          RM_ZK_AUTH_EVALUATORS)
                      .build())
              .evaluators(
                  new HardcodedConfigEvaluator(
                      "yarn.resourcemanager.ha.enabled", "true"),
                  new HardcodedConfigEvaluator(
                      "yarn.resourcemanager.ha.automatic-failover.enabled",
                      "true"),
                  new HardcodedConfigEvaluator(
                      "yarn.resourcemanager.ha.automatic-failover.embedded",
                      "true"),
                  new HardcodedConfigEvaluator(
                      "yarn.resourcemanager.recovery.enabled",
                      "true"), RM_ZK_RECOVERY_STORE_EVALUATORS,
                  new ParamSpecEvaluator(MR2Params.CLIENT_FAILOVER_SLEEP_BASE),
                  new ParamSpecEvaluator(MR2Params.CLIENT_FAILOVER_SLEEP_MAX),
                  new ParamSpecEvaluator(YarnParams.YARN_RM_HA_CLUSTER_ID),
                  RM_ZK_AUTH_EVALUATORS, new HardcodedConfigEvaluator(
                      ImmutableRangeMap.of(
                          Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0,
                          "yarn.resourcemanager.work-preserving-recovery.enabled"),
                      "true", ImmutableSet.of(
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                          YarnServiceHandler.RoleNames.NODEMANAGER)),
                  new RMHAConfigsEvaluator())
              .build(),
          ConditionalEvaluator.builder()
              .checkCondition(
                  YarnConfigFileDefinitions.QM_AND_ZK_STORE_CONDITION)
              .evaluators(new HardcodedConfigEvaluator(
                  "yarn.scheduler.configuration.store.class", "zk",
                  ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)))
              .build(),
          new ParamSpecEvaluator(YarnParams.NM_RECOVERY_ENABLED),
          new ParamSpecEvaluator(YarnParams.NM_RECOVERY_SUPERVISED),
          ConditionalEvaluator
              .builder()
              .expectedValue(
                  MonitoringParams.CM_ENABLE_CONTAINER_USAGE_METRICS_COLLECTION,
                  Boolean.TRUE)
              .evaluators(
                  new HardcodedConfigEvaluator(
                      "yarn.nodemanager.container-metrics.period-ms",
                      Long.toString(TimeUnit.MINUTES.toMillis(5)),
                      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER)))
              .build(),
          new ParamSpecEvaluator(YarnParams.RM_PROXY_USER_PRIVILEGES_ENABLED),
          new ParamSpecEvaluator(YarnParams.NM_RECOVERY_DIR),
          new HardcodedConfigEvaluator("yarn.resourcemanager.nodes.include-path",
              (YARN_NODES_FILE_PATH + YARN_NODES_INCLUDE_FILE).toString(),
              ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
          new HardcodedConfigEvaluator("yarn.resourcemanager.nodes.exclude-path",
              (YARN_NODES_FILE_PATH + YARN_NODES_EXCLUDE_FILE).toString(),
              ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
          new ParamSpecEvaluator(YarnParams.RM_CLIENT_THREAD_COUNT),
          new ParamSpecEvaluator(YarnParams.RM_SCHEDULER_THREAD_COUNT),
          new ParamSpecEvaluator(YarnParams.RM_ADMIN_CLIENT_THREAD_COUNT),
          new ParamSpecEvaluator(YarnParams.RM_SCHEDULER_MEMORY_MIN),
          new ParamSpecEvaluator(YarnParams.RM_SCHEDULER_MEMORY_INC),
          new ParamSpecEvaluator(YarnParams.RM_SCHEDULER_MEMORY_MAX),
          new ParamSpecEvaluator(YarnParams.RM_SCHEDULER_VCORES_MIN),
          new ParamSpecEvaluator(YarnParams.RM_SCHEDULER_VCORES_INC),
          new ParamSpecEvaluator(YarnParams.RM_SCHEDULER_VCORES_MAX),
          new ParamSpecEvaluator(YarnParams.RM_AM_LIVENESS_INTERVAL),
          new ParamSpecEvaluator(YarnParams.RM_AM_LIVENESS_EXPIRY_INTERVAL),
          new ParamSpecEvaluator(YarnParams.RM_AM_MAX_RETRIES),
          new ParamSpecEvaluator(YarnParams.RM_CONTAINER_LIVENESS_INTERVAL),
          new ParamSpecEvaluator(YarnParams.RM_NM_LIVENESS_INTERVAL),
          new ParamSpecEvaluator(YarnParams.RM_NM_LIVENESS_EXPIRY_INTERVAL),
          new ParamSpecEvaluator(
              YarnParams.RM_RESOURCE_TRACKER_CLIENT_THREAD_COUNT),
          new ParamSpecEvaluator(YarnParams.YARN_APPLICATION_CLASSPATH),
          new ParamSpecEvaluator(YarnParams.RM_SCHEDULER_CLASS),
          new ParamSpecEvaluator(YarnParams.RM_RESOURCE_CALCULATOR),
          ConditionalEvaluator.builder()
              .checkCondition(FAIR_SCHEDULER_OR_PRIOR_TO_CDPDC7_1)
              .evaluators(
                  new ParamSpecEvaluator(
                      YarnParams.YARN_SCHEDULER_FAIR_ALLOW_UNDECLARED_POOLS),
                  new ParamSpecEvaluator(YarnParams.RM_FAIR_USER_AS_DEFAULT_QUEUE),
                  new ParamSpecEvaluator(YarnParams.RM_FAIR_PREEMPTION),
                  new ParamSpecEvaluator(
                      YarnParams.RM_FAIR_PREEMPTION_UTILIZATION_THRESHOLD),
                  new ParamSpecEvaluator(YarnParams.RM_FAIR_SIZED_BASED_WEIGHT),
                  new ParamSpecEvaluator(YarnParams.RM_FAIR_ASSIGN_MULTIPLE),
                  new ParamSpecEvaluator(
                      YarnParams.RM_FAIR_DYNAMIC_MAX_ASSIGN),
                  new ParamSpecEvaluator(YarnParams.RM_FAIR_MAX_ASSIGN))
              .build(),
          new HardcodedConfigEvaluator(ImmutableRangeMap.of(
              Constants.SERVICE_VERSIONS_SINCE_CDH7, "yarn.webapp.ui2.enable"),
              "true", ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
          new HardcodedConfigEvaluator(ImmutableRangeMap.of(
              Constants.SERVICE_VERSIONS_SINCE_CDH7,
              "yarn.nodemanager.webapp.cross-origin.enabled"),
              "true", ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER)),
          new HardcodedConfigEvaluator(ImmutableRangeMap.of(
              Constants.SERVICE_VERSIONS_SINCE_CDH7,
              "yarn.resourcemanager.webapp.cross-origin.enabled"),
              "true", ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
          new HardcodedConfigEvaluator(ImmutableRangeMap.of(
              Constants.SERVICE_VERSIONS_SINCE_CDH7,
              "yarn.timeline-service.http-cross-origin.enabled"),
              "true", ImmutableSet.of(YarnServiceHandler.RoleNames.JOBHISTORY)),
          ConditionalEvaluator
              .builder()
              .checkCondition(
                  ConditionalEvaluator.and(
                  ConditionalEvaluator
                      .paramEvaluatesToValue(YarnParams.RM_FAIR_ASSIGN_MULTIPLE,
                                             Boolean.valueOf(true)),
                  ConditionalEvaluator
                      .serviceVersionInRange(Range.closedOpen(CdhReleases.CDH5_5_0,
                                                              CdhReleases.CDH5_7_0))))
              .evaluators(
                  new HardcodedConfigEvaluator("yarn.scheduler.fair.max.assign",
                      "32"))
              .build(),
          ConditionalEvaluator.builder()
              .checkCondition(FAIR_SCHEDULER_OR_PRIOR_TO_CDPDC7_1)
              .evaluators(
                  new ParamSpecEvaluator(
                      YarnParams.RM_FAIR_LOCALITY_THRESHOLD_NODE),
                  new ParamSpecEvaluator(
                      YarnParams.RM_FAIR_LOCALITY_THRESHOLD_RACK),
                  new ParamSpecEvaluator(
                      YarnParams.RM_FAIR_ENABLE_CONTINUOUS_SCHEDULING),
                  new ParamSpecEvaluator(
                      YarnParams.RM_FAIR_LOCALITY_DELAY_NODE),
                  new ParamSpecEvaluator(
                      YarnParams.RM_FAIR_LOCALITY_DELAY_RACK))
              .build(),
          new ParamSpecEvaluator(YarnParams.CONTAINER_SECONDS_PER_SAMPLE),
          ConditionalEvaluator.builder()
              .checkCondition(FAIR_SCHEDULER_OR_PRIOR_TO_CDPDC7_1)
              .evaluators(new HardcodedConfigEvaluator(
                  "yarn.scheduler.fair.continuous-scheduling-sleep-ms", "5",
                  ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)))
              .build(),
          new ParamSpecEvaluator(YarnParams.RM_MAX_COMPLETED_APPS),
          new ParamSpecEvaluator(YarnParams.RM_ZK_TIMEOUT_MS),
          new YarnResourcesEvaluators.ResourcesDefinitionEval(
              YarnParams.RESOURCE_TYPES,
              true,
              Sets.union(
                  ImmutableSet.of(
                      YarnServiceHandler.RoleNames.RESOURCEMANAGER),
                  MR2Params.MR2_CLIENT_ROLES)),
          new YarnAuxServicesEvaluator(),
          new ParamSpecEvaluator(YarnParams.NM_LOCAL_DIRS),
          new ParamSpecEvaluator(YarnParams.NM_LOG_DIRS),
          NODEMANAGER_HOST_PORT_EVALUATOR,
          ConfigEvaluatorHelpers.makeHostPortEvaluator(
              YarnParams.NM_WEBAPP_HTTPS_PORT, "YARN",
              YarnServiceHandler.RoleNames.NODEMANAGER),
          ConfigEvaluatorHelpers.makeHostPortEvaluator(
              YarnParams.NM_PORT, "YARN",
              YarnServiceHandler.RoleNames.NODEMANAGER),
          new ParamSpecEvaluator(YarnParams.NM_ADMIN_ENV),
          new ParamSpecEvaluator(YarnParams.NM_ENV_WHITELIST),
          new ParamSpecEvaluator(YarnParams.NM_CONTAINER_MANAGER_THREAD_COUNT),
          new ParamSpecEvaluator(YarnParams.NM_DELETE_THREAD_COUNT),
          new ParamSpecEvaluator(YarnParams.NM_HEARTBEAT_INTERVAL),
          ConfigEvaluatorHelpers.makeHostPortEvaluator(
              YarnParams.NM_LOCALIZER_PORT, "YARN",
              YarnServiceHandler.RoleNames.NODEMANAGER),
          new ParamSpecEvaluator(YarnParams.NM_LOCALIZER_CACHE_CLEANUP_INTERVAL),
          new ParamSpecEvaluator(YarnParams.NM_LOCALIZER_CACHE_TARGET_SIZE),
          new ParamSpecEvaluator(YarnParams.NM_LOCALIZER_CLIENT_THREAD_COUNT),
          new ParamSpecEvaluator(YarnParams.NM_LOCALIZER_FETCH_THREAD_COUNT),
          new ParamSpecEvaluator(YarnParams.NM_LOCALIZER_LOG_RETAIN),
          new URIParamSpecEvaluator(YarnParams.NM_REMOTE_APP_LOG_DIR),
          ConditionalEvaluator
              .builder()
              .checkCondition(ConditionalEvaluator.or(ConditionalEvaluator
                  .paramEvaluatesToValue(YarnParams.LOG_CONTAINER_DEBUG_INFO,
                      java.lang.Boolean.TRUE),
                  ConditionalEvaluator.serviceVersionInRange(
                      Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0)))
              .evaluators(
                  new ParamSpecEvaluator(YarnParams.LOG_CONTAINER_DEBUG_INFO))
              .build(),
          new ParamSpecEvaluator(YarnParams.NM_REMOTE_APP_LOG_DIR_SUFFIX),
          new ParamSpecEvaluator(YarnParams.NM_CONTAINER_MEMORY),
          new ParamSpecEvaluator(YarnParams.NM_VMEM_CHECK),
          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator
                  .paramEvaluatesToValue(YarnParams.NM_VMEM_CHECK,
                      java.lang.Boolean.TRUE))
              .evaluators(new ParamSpecEvaluator(YarnParams.NM_VMEM_PMEM_RATIO))
              .build(),
          new ParamSpecEvaluator(YarnParams.NM_ENABLE_STRICT_CPU_USAGE),
          new ParamSpecEvaluator(YarnParams.NM_PHYSICAL_CPU_LIMIT),
          new ParamSpecEvaluator(YarnParams.NM_CONTAINER_VCORES),
          new ParamSpecEvaluator(YarnParams.NM_DELETE_DEBUG_DELAY_SEC),
          new ParamSpecEvaluator(YarnParams.NM_HEALTHCHECKER_SCRIPT_PATH),
          new ParamSpecEvaluator(YarnParams.NM_HEALTHCHECKER_SCRIPT_ARGS),
          new ParamSpecEvaluator(YarnParams.NM_DISK_HEALTHCHECKER_INTERVAL),
          new ParamSpecEvaluator(YarnParams.NM_DISK_HEALTHCHECKER_MIN_FREE_SPACE_PER_DISK),
          new ParamSpecEvaluator(YarnParams.NM_DISK_HEALTHCHECKER_MAX_DISK_UTILIZATION_PER_DISK_PERCENTAGE),
          new ParamSpecEvaluator(YarnParams.NM_DISK_HEALTHCHECKER_MIN_HEALTHY_DISKS),
          new ParamSpecEvaluator(YarnParams.NM_DISK_UTILIZATION_WATERMARK_LOW_PER_DISK_PERCENTAGE),
          new ParamSpecEvaluator(YarnParams.NM_MAPRED_SHUFFLE_MAX_THREADS),
          new ParamSpecEvaluator(YarnParams.NM_MAPRED_SHUFFLE_CONNECTION_KEEP_ALIVE),
          new YarnResourcesEvaluators.ResourcesDefinitionEval(
              YarnParams.RESOURCE_TYPES, false,
              ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER)),
          new YarnResourcesEvaluators.ResourcesAllocationEval(
              YarnParams.NM_RESOURCE_ALLOCATIONS, YarnParams.RESOURCE_TYPES),
          CombinedEvaluator.builder()
              .roleTypesToEmitFor(
                  ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER))
              .versionToPropertyName(ReleaseRangeMap.of(
                  YarnParams.RESOURCE_TYPES_SUPPORTED,
                  "yarn.nodemanager.resource-plugins"))
              .joiner(Joiner.on(","))
              .allowEmptyValue(false)
              .evaluators(GPU_PLUGIN_EVALUATOR, FPGA_PLUGIN_EVALUATOR)
              .build(),
          ConditionalEvaluator.builder()
              .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
              .checkCondition(GPU_ENABLED)
              .evaluators(new ParamSpecEvaluator(YarnParams.NM_GPU_PLUGIN_ALLOWED_DEVICES),
                  new ParamSpecEvaluator(YarnParams.NM_GPU_PLUGIN_DETECTOR_PATH)).build(),
          ConditionalEvaluator.builder()
              .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
              .checkCondition(FPGA_ENABLED)
              .evaluators(new ParamSpecEvaluator(YarnParams.NM_FPGA_PLUGIN_ALLOWED_DEVICES),
                  new ParamSpecEvaluator(YarnParams.NM_FPGA_PLUGIN_DEVICE_LIST),
                  new ParamSpecEvaluator(YarnParams.NM_FPGA_PLUGIN_TOOL_PATH),
                  new HardcodedConfigEvaluator("yarn.nodemanager.resource-plugins.fpga.vendor-plugin.class",
                      "org.apache.hadoop.yarn.server.nodemanager.containermanager.resourceplugin.fpga.IntelFpgaOpenclPlugin"))
              .build(),
          new ParamSpecEvaluator(YarnParams.SLEEP_DELAY_BEFORE_SIGKILL),
          ConditionalEvaluator.builder()
              .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
              .checkCondition(ConditionalEvaluator.paramEvaluatesToValue(YarnParams.DOCKER_ON_YARN_ENABLED, Boolean.TRUE))
              .evaluators(new ParamSpecEvaluator(YarnParams.LINUX_ALLOWED_RUNTIMES),
                  new ParamSpecEvaluator(YarnParams.DOCKER_ALLOWED_CONTAINER_NETWORKS),
                  new ParamSpecEvaluator(YarnParams.DOCKER_DEFAULT_CONTAINER_NETWORK),
                  new ParamSpecEvaluator(YarnParams.DOCKER_HOST_PID_NAMESPACE_ALLOWED),
                  new ParamSpecEvaluator(YarnParams.DOCKER_PRIVILEGED_CONTAINERS_ALLOWED),
                  new ParamSpecEvaluator(YarnParams.DOCKER_DELAYED_REMOVAL_ALLOWED),
                  new ParamSpecEvaluator(YarnParams.DOCKER_PRIVILEGED_CONTAINERS_ACL),
                  ConditionalEvaluator.builder()
                      .checkCondition(ConditionalEvaluator.isNullOrEmpty(YarnParams.DOCKER_CAPABILITIES))
                      .evaluators(new HardcodedConfigEvaluator("yarn.nodemanager.runtime.linux.docker.capabilities", "NONE"))
                      .alternateEvaluators(new ParamSpecEvaluator(YarnParams.DOCKER_CAPABILITIES))
                      .build(),
                  new ParamSpecEvaluator(YarnParams.DOCKER_USERREMAPPING_ALLOWED),
                  new ParamSpecEvaluator(YarnParams.DOCKER_USERREMAPPING_UID_THRESHOLD),
                  new ParamSpecEvaluator(YarnParams.DOCKER_USERREMAPPING_GID_THRESHOLD),
                  new ParamSpecEvaluator(YarnParams.DOCKER_DEFAULT_RO_MOUNTS),
                  new CombinedEvaluator(
                      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER),
                      YarnParams.DOCKER_DEFAULT_RW_MOUNTS.getPropertyNameMap(),
                      Joiner.on(","),
                      /*allowEmptyValue*/ false,
                      new ParamSpecEvaluator(YarnParams.DOCKER_DEFAULT_RW_MOUNTS),
                      // NodeManager local and log dirs are always mounted
                      DockerOnYarnUtils.createMountEvaluator(YarnParams.NM_LOCAL_DIRS),
                      DockerOnYarnUtils.createMountEvaluator(YarnParams.NM_LOG_DIRS)
                  ),
                  new ParamSpecEvaluator(YarnParams.DOCKER_DEFAULT_TMPFS_MOUNTS)
              )
              .build(),
          YARN_SERVICES_FIELD_EVALUATORS,
          UrlEvaluator.builder("yarn.log.server.url",
              new HostNameEvaluator("YARN",
                  YarnServiceHandler.RoleNames.JOBHISTORY))
              .urlPath("jobhistory/logs/")
              .roleTypesToEmitFor(
                  ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER))
              .required(true)
              .sslCondition(HadoopSSLConfigFileDefinitions.hadoopSSLEnabled())
              .portEvaluator(new ParamSpecEvaluator<>(
                  MR2Params.JOBHISTORY_WEBAPP_HTTP_PORT,
                  ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER)))
              .sslPortEvaluator(new ParamSpecEvaluator<>(
                  MR2Params.JOBHISTORY_WEBAPP_HTTPS_PORT,
                  ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER)))
              .build(),

          // LinuxContainerExecutor config
          new ParamSpecEvaluator(YarnParams.YARN_LCE_NONSECURE_LOCAL_USER),
          new ParamSpecEvaluator(YarnParams.YARN_LCE_NONSECURE_LIMIT_USERS),
          new ParamSpecEvaluator(YarnParams.YARN_NM_LCE_NONSECURE_LIMIT_USERS),

          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.kerberos())
              .evaluators(
                  new KerberosPrincEvaluator(ImmutableSet.of(
                      YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                      YarnServiceHandler.RoleNames.NODEMANAGER,
                      YarnServiceHandler.RoleNames.GATEWAY), "YARN",
                      YarnServiceHandler.RoleNames.RESOURCEMANAGER, ImmutableMap
                          .of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                              "yarn.resourcemanager.principal"), "_HOST"),
                  new KerberosPrincEvaluator(
                      ImmutableSet.of(
                          YarnServiceHandler.RoleNames.JOBHISTORY),
                      "YARN", YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                      ImmutableMap.of(
                          KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                          "yarn.resourcemanager.principal"),
                      "_HOST",
                      // resourcemanager.principal is not used in CDH5.4+.
                      ImmutableRangeMap.of(
                          Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0, "unused")),
                  new KerberosPrincEvaluator(
                      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER),
                      "YARN",
                      YarnServiceHandler.RoleNames.NODEMANAGER,
                      ImmutableMap.of(
                          KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                          "yarn.nodemanager.principal"),
                      "_HOST"),
                  new KerberosPrincEvaluator(
                      ImmutableSet
                          .of(YarnServiceHandler.RoleNames.RESOURCEMANAGER),
                      "YARN", YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
                          "yarn.resourcemanager.webapp.spnego-principal"),
                      "_HOST"),
                  new KerberosPrincEvaluator(
                      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER),
                      "YARN",
                      YarnServiceHandler.RoleNames.NODEMANAGER,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
                          "yarn.nodemanager.webapp.spnego-principal"),
                      "_HOST"),
                  new HardcodedConfigEvaluator("yarn.resourcemanager.keytab",
                      KEYTAB_FILENAME,
                      ImmutableSet
                          .of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
                  new HardcodedConfigEvaluator("yarn.nodemanager.keytab",
                      KEYTAB_FILENAME,
                      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER)),
                  new HardcodedConfigEvaluator("yarn.resourcemanager.webapp.spnego-keytab-file",
                      KEYTAB_FILENAME,
                      ImmutableSet
                          .of(YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
                  new HardcodedConfigEvaluator("yarn.nodemanager.webapp.spnego-keytab-file",
                          KEYTAB_FILENAME,
                          ImmutableSet
                                  .of(YarnServiceHandler.RoleNames.NODEMANAGER)),
                  new HardcodedConfigEvaluator(
                      "yarn.nodemanager.container-executor.class",
                      "org.apache.hadoop.yarn.server.nodemanager.LinuxContainerExecutor",
                      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER)),
                  new HardcodedConfigEvaluator(
                      "yarn.nodemanager.linux-container-executor.group",
                      "hadoop",
                      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER)))
              .alternateEvaluators(ConditionalEvaluator.builder().checkCondition(
                  ConditionalEvaluator.paramEvaluatesToValue(YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS,
                      Boolean.valueOf(true)))
                      .evaluators(new HardcodedConfigEvaluator(
                              "yarn.nodemanager.container-executor.class",
                              "org.apache.hadoop.yarn.server.nodemanager.LinuxContainerExecutor",
                              ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER)),
                          new HardcodedConfigEvaluator("yarn.nodemanager.linux-container-executor.group",
                              "hadoop", ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER))
                      ).build()
              ).build(),

          ConditionalEvaluator.builder()
              .checkCondition(HadoopSSLConfigFileDefinitions.hadoopSSLEnabled())
              .evaluators(
                  new HardcodedConfigEvaluator("yarn.http.policy", "HTTPS_ONLY"))
              .roleTypesToEmitFor(YarnServiceHandler.RoleNames.values())
              .build(),

          ConditionalEvaluator.builder()
              .expectedValue(YarnParams.YARN_ENABLE_CGROUPS, true)
              .evaluators(Lists.newArrayList(
                  new HardcodedConfigEvaluator(
                      "yarn.nodemanager.linux-container-executor.resources-handler.class",
                      "org.apache.hadoop.yarn.server.nodemanager.util.CgroupsLCEResourcesHandler"),
                  ConditionalEvaluator.builder()
                      .checkCondition(ConditionalEvaluator.serviceVersionInRange(
                          Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0))
                      .evaluators(new ParamSpecEvaluator(YarnParams.NM_CGROUPS_HIERARCHY, "%s"))
                      .alternateEvaluators(new ParamSpecEvaluator(YarnParams.NM_CGROUPS_HIERARCHY, "{{CGROUP_GROUP_CPU}}%s"))
                      .build(),
                  new HardcodedConfigEvaluator(ImmutableRangeMap.of(
                      Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0,
                      "yarn.nodemanager.linux-container-executor.cgroups.mount-path"),
                      YARN_CGROUPS_ROOT)))
              .alternateEvaluators(
                  new HardcodedConfigEvaluator(
                      "yarn.nodemanager.linux-container-executor.resources-handler.class",
                      "org.apache.hadoop.yarn.server.nodemanager.util.DefaultLCEResourcesHandler"))
              .build(),

          ConditionalEvaluator
              .builder()
              .checkCondition(
                  ConditionalEvaluator.or(
                      ConditionalEvaluator.featureEnabled(
                          ProductState.Feature.YARN_SAFE_CONTAINER_EXECUTOR_DIR),
                      ConditionalEvaluator.serviceVersionInRange(
                          Range.closedOpen(
                              NodeManagerRoleHandler.SAFE_CONTAINER_EXECUTOR_DIR_SUPPORTED,
                              Constants.SERVICE_CDH_UNRELEASED_VERSION))))
              .evaluators(
                  Lists.newArrayList(new HardcodedConfigEvaluator(
                      "yarn.nodemanager.linux-container-executor.path",
                      NodeManagerRoleHandler.YARN_CE + "/bin/container-executor",
                      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER))))
              .build(),

          ConditionalEvaluator.builder()
              .checkCondition(
                  ConditionalEvaluator.and(RANGER_SERVICE_CONDITION))
              .evaluators(
                  new HardcodedConfigEvaluator("yarn.acl.enable", "true",
                      ImmutableSet.of(
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER)),
                  new HardcodedConfigEvaluator(
                      "yarn.authorization-provider",
                      "org.apache.ranger.authorization.yarn.authorizer.RangerYarnAuthorizer",
                      ImmutableSet.of(
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER)))
          .build(),

          new XMLSafetyValveEvaluator(YarnParams.SERVICE_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(YarnParams.RM_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(MR2Params.JOBHISTORY_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(YarnParams.NM_CONFIG_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(MR2Params.YARN_CLIENT_CONFIG_SAFETY_VALVE)
      );

  /** Evaluator for 'capacity-scheduler.xml'. */
  public static final ConfigEvaluator CAPACITY_SCHEDULER_EVALUATOR =
      new ParamSpecEvaluator<>(YarnParams.RM_CAPACITY_SCHEDULER_CONFIG);

  /** Evaluator for 'fair-scheduler.xml'. */
  public static final ConfigEvaluator FAIR_SCHEDULER_EVALUATOR =
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(
              Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0))
          .evaluators(new FSConfigEvaluator(EnumSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER), false))
          .alternateEvaluators(new FSConfigEvaluator(EnumSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER), true))
          .build();

  /**
   * The shared MapReduce log4j properties plus the RM audit logger at "INFO,RFAS". Guava's
   * ImmutableMap.Builder.build rejects duplicate keys with IllegalArgumentException, so if the
   * shared map ever contained RM_AUDIT_LOGGER, initializing this class would fail.
   */
  static final Map<String, String> ADDITIONAL_RESOURCEMANAGER_LOG4J_PROPERTIES =
      ImmutableMap.<String, String>builder()
          .putAll(
              MapreduceConfigFileDefinitions.ADDITIONAL_LOG4J_PROPERTIES)
          .put(RM_AUDIT_LOGGER, "INFO,RFAS").build();

  /**
   * Same construction for NODEMANAGER: the shared properties plus NM_AUDIT_LOGGER. The same
   * duplicate-key rule applies when it is built.
   */
  static final Map<String, String> ADDITIONAL_NODEMANAGER_LOG4j_PROPERTIES =
      ImmutableMap.<String, String>builder()
          .putAll(
              MapreduceConfigFileDefinitions.ADDITIONAL_LOG4J_PROPERTIES)
          .put(NM_AUDIT_LOGGER, "INFO,RFAS").build();

  /**
   * Same construction for JOBHISTORY, adding JH_AUDIT_LOGGER to the shared MapReduce properties.
   */
  static final Map<String, String> ADDITIONAL_JOBHISTORY_LOG4J_PROPERTIES =
      ImmutableMap.<String, String>builder()
          .putAll(
              MapreduceConfigFileDefinitions.ADDITIONAL_LOG4J_PROPERTIES)
          .put(JH_AUDIT_LOGGER, "INFO,RFAS").build();

  /**
   * Defines the YARN log4j.properties file. Role-specific audit loggers are
   * added on top of the properties shared with MapreduceConfigFileDefinitions.
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList.of(
      ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator
              .evaluatingForRoleType(YarnServiceHandler.RoleNames.GATEWAY.getConfigLocator()))
              .evaluators(
                  Log4JEvaluator.builder()
                      .rootLoggerPropertyName("hadoop.root.logger")
                                .addConfigs(MapreduceConfigFileDefinitions.ADDITIONAL_LOG4J_PROPERTIES)
                              .build()
                      )
              .alternateEvaluators(
                  ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.serviceVersionInRange(Range.atLeast(CdhReleases.CDH6_0_0)))
                                      .evaluators(
                                              ConditionalEvaluator.builder()
                                                      .checkCondition(ConditionalEvaluator.evaluatingForRoleType(YarnServiceHandler.RoleNames.RESOURCEMANAGER.getConfigLocator()))

                                                      .evaluators(Log4JEvaluator.builder()
                                                                                .addConfigs(ADDITIONAL_RESOURCEMANAGER_LOG4J_PROPERTIES).build())
                                                      .alternateEvaluators(
                                                              ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.evaluatingForRoleType(YarnServiceHandler.RoleNames.NODEMANAGER.getConfigLocator()))
                                                                                  .evaluators(Log4JEvaluator.builder()
                                                                                                            .addConfigs(ADDITIONAL_NODEMANAGER_LOG4j_PROPERTIES).build())
                                                                                  .alternateEvaluators(
                                                                                          ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.evaluatingForRoleType(YarnServiceHandler.RoleNames.JOBHISTORY.getConfigLocator()))
                                                                                                              .evaluators(Log4JEvaluator.builder()
                                                                                                                                        .addConfigs(ADDITIONAL_JOBHISTORY_LOG4J_PROPERTIES).build())
                                                                                                              .build()

                                                                                  )
                                                                                  .build()

                                                      )
                                                      .build()
                                      )
                                      .alternateEvaluators(
                                              Log4JEvaluator.builder()
                                                      .addConfigs(MapreduceConfigFileDefinitions.ADDITIONAL_LOG4J_PROPERTIES)
                                                      .build()
                                      )
                                      .build()
                  )
          .build()
  );

  /**
   * Evaluator for whether or not to generate the container-executor.cfg file.
   */
  private static final GenericConfigEvaluationPredicate CONTAINER_EXEC_CONDITION =
      ConfigEvaluatorHelpers.asGenericConfigEvaluationPredicate(ConditionalEvaluator.or(ConditionalEvaluator.kerberos(),
              ConditionalEvaluator.paramEvaluatesToValue(YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS,
                      Boolean.valueOf(true))
      ));

  /**
   * Holds the section built without a condition, under the special name "__root_marker__". It
   * carries the executor group, minimum user id, allowed system users and banned users from their
   * params. CONTAINER_EXEC lists it first, ahead of the conditional sections.
   */
  private static ConfigSectionEvaluator CONTAINER_EXEC_DEFAULT_SECTION =
      ConfigSectionEvaluatorImpl.of(
          /*name*/ "__root_marker__",
          ImmutableList.of(new ParamSpecEvaluator(
              YarnParams.NM_CONTAINER_EXECUTOR_GROUP), new ParamSpecEvaluator(
                  YarnParams.NM_MIN_USER_ID), new ParamSpecEvaluator(
                      YarnParams.NM_ALLOWED_SYSTEM_USERS), new ParamSpecEvaluator(
                          YarnParams.NM_BANNED_USERS)));

  /**
   * Adds a gpu section containing module.enabled=true only when GPU_ENABLED holds for the role.
   * asGenericConfigEvaluationPredicate adapts the predicate to the form that section conditions
   * take. Because GPU_ENABLED is false without a role, service-level evaluation never produces
   * this section.
   */
  private static ConfigSectionEvaluator CONTAINER_EXEC_GPU_SECTION =
      ConfigSectionEvaluatorImpl.of(
          /*name*/ "gpu",
          /*condition*/ ConfigEvaluatorHelpers
              .asGenericConfigEvaluationPredicate(GPU_ENABLED),
          ImmutableList.of(
              new HardcodedConfigEvaluator("module.enabled", "true")));

  /**
   * Adds an fpga section when FPGA_ENABLED holds. Besides module.enabled it writes the major
   * device number under the explicit key "fpga.major-device-number", with the param's own role
   * types passed through and null as the last argument, instead of the param's usual property
   * name.
   */
  private static ConfigSectionEvaluator CONTAINER_EXEC_FPGA_SECTION =
      ConfigSectionEvaluatorImpl.of(
          /*name*/ "fpga",
          /*condition*/ ConfigEvaluatorHelpers
              .asGenericConfigEvaluationPredicate(FPGA_ENABLED),
          ImmutableList.of(
              new HardcodedConfigEvaluator("module.enabled", "true"),
              new ParamSpecEvaluator(
                  YarnParams.NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER,
                  YarnParams.NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER
                                                        .getRoleTypesToEmitFor(),
                  "fpga.major-device-number", null)));

  /**
   * Added when GPU or FPGA is enabled. "root" comes from a version range map: before 6.2.0 it is
   * "/sys/fs/cgroup", and from 6.2.0 on it is YARN_CGROUPS_ROOT. Guava's ImmutableRangeMap builder
   * throws if ranges overlap, so these two ranges must stay disjoint. "yarn-hierarchy" takes
   * NM_CGROUPS_HIERARCHY as it is, while yarn-site passes that same param with a version-dependent
   * pattern. Example: version 6.1 with GPU enabled gives root=/sys/fs/cgroup.
   */
  private static ConfigSectionEvaluator CONTAINER_EXEC_CGROUPS_SECTION =
      ConfigSectionEvaluatorImpl.of(
          /*name*/ "cgroups",
          /*condition*/ ConfigEvaluatorHelpers
              .asGenericConfigEvaluationPredicate(GPU_OR_FPGA_ENABLED),
          ImmutableList.of(
              HardcodedConfigEvaluator.builder()
                  .propertyNameForValues("root",
                      ImmutableRangeMap.<Release, String> builder()
                          .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_2_0,
                              "/sys/fs/cgroup")
                          .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0,
                              YARN_CGROUPS_ROOT)
                      .build())
                  .build(),
              new ParamSpecEvaluator(YarnParams.NM_CGROUPS_HIERARCHY,
                  YarnParams.NM_CGROUPS_HIERARCHY.getRoleTypesToEmitFor(),
                  "yarn-hierarchy", null)));

  /**
   * Added only when DOCKER_ON_YARN_ENABLED evaluates to true. Several params are written under
   * explicit docker.* keys such as docker.allowed.capabilities and docker.allowed.networks.
   * Read-only mounts combine the configured RO mounts with NM local dirs, and read-write mounts
   * combine the configured RW mounts with NM local and log dirs. Parts are joined by commas in
   * listed order, user mounts first, with allowEmptyValue false. yarn-site builds its default RW
   * mounts through DockerOnYarnUtils.createMountEvaluator instead of plain param evaluators.
   */
  private static ConfigSectionEvaluator CONTAINER_EXEC_DOCKER_SECTION =
      ConfigSectionEvaluatorImpl
          .of(
              /* name */ "docker",
              /* condition */ ConfigEvaluatorHelpers
                  .asGenericConfigEvaluationPredicate(ConditionalEvaluator
                      .paramEvaluatesToValue(YarnParams.DOCKER_ON_YARN_ENABLED,
                          Boolean.TRUE)),

              ImmutableList.of(new HardcodedConfigEvaluator("module.enabled", "true"),
                  new ParamSpecEvaluator(YarnParams.DOCKER_BINARY_PATH),
                  new ParamSpecEvaluator(YarnParams.DOCKER_CAPABILITIES,
                      YarnParams.DOCKER_CAPABILITIES.getRoleTypesToEmitFor(),
                      "docker.allowed.capabilities", null),
                  new ParamSpecEvaluator(YarnParams.DOCKER_ALLOWED_DEVICES),
                  new ParamSpecEvaluator(YarnParams.DOCKER_ALLOWED_CONTAINER_NETWORKS,
                      YarnParams.DOCKER_ALLOWED_CONTAINER_NETWORKS.getRoleTypesToEmitFor(),
                      "docker.allowed.networks", null),
                  new CombinedEvaluator(
                      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER),
                      YarnParams.DOCKER_ALLOWED_RO_MOUNTS.getPropertyNameMap(),
                      Joiner.on(","),
                      /*allowEmptyValue*/ false,
                      new ParamSpecEvaluator(YarnParams.DOCKER_ALLOWED_RO_MOUNTS),
                      new ParamSpecEvaluator(YarnParams.NM_LOCAL_DIRS)
                  ),
                  new CombinedEvaluator(
                      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER),
                      YarnParams.DOCKER_ALLOWED_RW_MOUNTS.getPropertyNameMap(),
                      Joiner.on(","),
                      /*allowEmptyValue*/ false,
                      new ParamSpecEvaluator(YarnParams.DOCKER_ALLOWED_RW_MOUNTS),
                      new ParamSpecEvaluator(YarnParams.NM_LOCAL_DIRS),
                      new ParamSpecEvaluator(YarnParams.NM_LOG_DIRS)
                  ),
                  new ParamSpecEvaluator(YarnParams.DOCKER_PRIVILEGED_CONTAINERS_ALLOWED,
                      YarnParams.DOCKER_PRIVILEGED_CONTAINERS_ALLOWED.getRoleTypesToEmitFor(),
                      "docker.privileged-containers.enabled", null),
                  new ParamSpecEvaluator(YarnParams.DOCKER_ALLOWED_VOLUME_DRIVERS),
                  new ParamSpecEvaluator(YarnParams.DOCKER_HOST_PID_NAMESPACE_ALLOWED,
                      YarnParams.DOCKER_HOST_PID_NAMESPACE_ALLOWED.getRoleTypesToEmitFor(),
                      "docker.host-pid-namespace.enabled", null),
                  new ParamSpecEvaluator(YarnParams.DOCKER_TRUSTED_REGISTRIES),
                  new ParamSpecEvaluator(YarnParams.DOCKER_NO_NEW_PRIVILEGES_ENABLED),
                  new ParamSpecEvaluator(YarnParams.LINUX_ALLOWED_RUNTIMES,
                      YarnParams.LINUX_ALLOWED_RUNTIMES.getRoleTypesToEmitFor(),
                      "docker.allowed.runtimes", null))
          );

  /** Evaluators for 'container-executor.cfg'. */
  public static final List<ConfigSectionEvaluator> CONTAINER_EXEC =
      ImmutableList.of(
          CONTAINER_EXEC_DEFAULT_SECTION,
          CONTAINER_EXEC_GPU_SECTION,
          CONTAINER_EXEC_FPGA_SECTION,
          CONTAINER_EXEC_CGROUPS_SECTION,
          CONTAINER_EXEC_DOCKER_SECTION
      );

  /** File generators for YARN configs. */
  public static final XMLConfigFileGenerator YARN_SITE_XML =
      new XMLConfigFileGenerator(YARN_SITE, "yarn-site.xml");

  /**
   * Writes the value of RM_CAPACITY_SCHEDULER_CONFIG as the body of capacity-scheduler.xml through
   * a text generator; no XML generator wraps it.
   */
  public static final TextConfigFileGenerator CAPACITY_SCHED_XML =
      new TextConfigFileGenerator(CAPACITY_SCHEDULER_EVALUATOR,
          "capacity-scheduler.xml");

  /**
   * Text generator for fair-scheduler.xml. FAIR_SCHEDULER_EVALUATOR limits its FSConfigEvaluator
   * to RESOURCEMANAGER and passes false for versions from 6.2.0 and true for earlier ones.
   */
  public static final TextConfigFileGenerator FAIR_SCHED_XML =
      new TextConfigFileGenerator(FAIR_SCHEDULER_EVALUATOR,
          "fair-scheduler.xml");

  /**
   * Body of the include file: HostsAllowConfigEvaluator output, then the safety-valve text. Its
   * name is YARN_NODES_INCLUDE_FILE, the name yarn.resourcemanager.nodes.include-path points to,
   * so renaming one without the other would break that link.
   */
  public static final TextConfigFileGenerator NODES_ALLOW_TXT =
      new TextConfigFileGenerator(ImmutableList.of(
          new HostsAllowConfigEvaluator(),
          new ParamSpecEvaluator(YarnParams.RM_HOSTS_ALLOW_SAFETY_VALVE)),
          YARN_NODES_INCLUDE_FILE);

  /**
   * Body of the exclude file: the RM_HOSTS_EXCLUDE value followed by its safety valve, written
   * under the name that yarn.resourcemanager.nodes.exclude-path references.
   */
  public static final TextConfigFileGenerator NODES_EXCLUDE_TXT =
      new TextConfigFileGenerator(ImmutableList.of(
          new ParamSpecEvaluator(YarnParams.RM_HOSTS_EXCLUDE),
          new ParamSpecEvaluator(YarnParams.RM_HOSTS_EXCLUDE_SAFETY_VALVE)),
          YARN_NODES_EXCLUDE_FILE);

  /**
   * Generates container-executor.cfg only when CONTAINER_EXEC_CONDITION holds: Kerberos, or
   * YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS set to true. These are the same two cases in which
   * yarn-site sets the NM executor class to LinuxContainerExecutor, so the two conditions should
   * change together. Sections appear in CONTAINER_EXEC order.
   */
  public static final INIConfigFileGenerator CONTAINER_EXEC_CFG =
      new INIConfigFileGenerator("container-executor.cfg",
          CONTAINER_EXEC_CONDITION, CONTAINER_EXEC);

  /**
   * Builds a keytab generator for one YARN role from two evaluators: the role's principal in
   * PRIMARY_ONLY format, found through a ConfigLocator for "YARN" and the enum constant's name(),
   * and the literal "HTTP". Both use the property name "unused". For NODEMANAGER, the locator is
   * getConfigLocator("YARN", "NODEMANAGER").
   */
  private static final KerberosKeytabGenerator getYarnKeytabGenerator(Enum<?> yarnRoleName) {
    // Uses KEYTAB_FILENAME, so the generated keytab matches the file named in yarn-site's keytab
    // properties and in the JAAS template.
    return new KerberosKeytabGenerator(
            KEYTAB_FILENAME, ImmutableList.<GenericConfigEvaluator>of(
            new KerberosPrincEvaluator(
                    null, ConfigLocator.getConfigLocator("YARN", yarnRoleName.name()),
                    ImmutableMap.of(
                            KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
                    null, null,
                    KerberosPrincEvaluator.PrincipalFormat.PRIMARY_ONLY),
            new HardcodedConfigEvaluator("unused", "HTTP")));
  }

  /**
   * Keytab generator for NodeManager roles, built by the helper above.
   */
  public static final KerberosKeytabGenerator NM_KEYTAB =
          getYarnKeytabGenerator(YarnServiceHandler.RoleNames.NODEMANAGER);

  /**
   * Keytab generator for ResourceManager roles. In this class only RM and NM get keytab
   * generators.
   */
  public static final KerberosKeytabGenerator RM_KEYTAB =
          getYarnKeytabGenerator(YarnServiceHandler.RoleNames.RESOURCEMANAGER);

  /**
   * Writes LOG4J_PROPERTIES as log4j.properties. Gateway roles get the shared MapReduce properties
   * with "hadoop.root.logger" as the root logger property. For other roles on 6.0.0 or later
   * (Range.atLeast is inclusive), RM, NM and JOBHISTORY each get their own audit map, and the
   * innermost JOBHISTORY check has no alternate branch. For other roles below 6.0.0, the shared
   * properties are used.
   */
  public static final PropertiesConfigFileGenerator LOG4J_PROP =
      new PropertiesConfigFileGenerator(LOG4J_PROPERTIES, "log4j.properties");

  /**
   * Writes RM_LOG_WHITELIST as event-filter-rules.json.
   */
  public static final ConfigFileGenerator RM_LOG_WHITELIST_GENERATOR =
      new TextConfigFileGenerator(new ParamSpecEvaluator(
          YarnParams.RM_LOG_WHITELIST), "event-filter-rules.json");

  /**
   * Uses the same file name as the RM generator, but reads NM_LOG_WHITELIST.
   */
  public static final ConfigFileGenerator NM_LOG_WHITELIST_GENERATOR =
      new TextConfigFileGenerator(new ParamSpecEvaluator(
          YarnParams.NM_LOG_WHITELIST), "event-filter-rules.json");

  /**
   * Evaluators for YARN's core-site.xml, in order: the topology script; the IO buffer size; the
   * Hadoop SSL flag only when an HDFS connector exists; the Impala LLAMA proxy-user settings only
   * in the LLAMA_ALLOWED version range; the shared Hadoop SSL evaluator; the secure web UI; and,
   * from CDH 7, CORS origins taken from the RM for RM and NM roles, plus fixed methods, headers
   * and a max-age of "180". The service safety valve comes last.
   */
  private static final List<? extends GenericConfigEvaluator> CORE_SITE = ImmutableList.<GenericConfigEvaluator>of(
      new TopologyScriptEvaluator(),

      new ParamSpecEvaluator(MR2Params.IO_FILE_BUFFER_SIZE),

      ConditionalEvaluator
          .builder()
          .checkCondition(ConditionalEvaluator.hasConnector(HdfsConnector.TYPE))
          .evaluators(
              new ParamSpecEvaluator(HadoopSSLParams.CORE_HADOOP_SSL_ENABLED))
          .build(),
      ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator
                              .serviceVersionInRange
                                      (ImpalaServiceHandler.LLAMA_ALLOWED))
                          .evaluators(new ProxyUserEvaluator(// hadoop.proxyuser.*
                                  // configs for IMPALA.
                                  "IMPALA", ImpalaServiceHandler.RoleNames.LLAMA.name(),
                                  YarnParams.IMPALA_LLAMA_PROXY_GROUPS, YarnParams.IMPALA_LLAMA_PROXY_HOSTS))
                          .build(),
      CoreConfigFileDefinitions.HADOOP_SSL_EVALUATOR,

      new SecureWebUIEvaluator(),

      new CORSAllowedHostsConfigEvaluator("YARN", YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                      ImmutableSet.of(
                              YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                              YarnServiceHandler.RoleNames.NODEMANAGER),
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH7, "hadoop.http.cross-origin.allowed-origins")),
      new ParamSpecEvaluator(YarnParams.HTTP_LOGS_ENABLED),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH7,
              "hadoop.http.cross-origin.allowed-methods"),
              "GET, PUT, POST, OPTIONS, HEAD,  DELETE"),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH7,
              "hadoop.http.cross-origin.allowed-headers"),
              "X-Requested-With, Content-Type, Accept, Origin, WWW-Authenticate, Accept-Encoding, Transfer-Encoding"),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH7,
              "hadoop.http.cross-origin.max-age"),
              "180"),

          new XMLSafetyValveEvaluator(
          YarnParams.SERVICE_CORE_SITE_SAFETY_VALVE)
  );

  /**
   * Wraps CORE_SITE as core-site.xml. Since CORE_SITE is private, this generator is its only
   * exposure outside the class.
   */
  public static final ConfigFileGenerator CORE_SITE_XML = new XMLConfigFileGenerator(
      CORE_SITE, "core-site.xml");

  /**
   * Contains the jaas conf used in yarn.
   * This includes the "Client" module which is used
   * to authenticate with Zookeeper.
   */
  private static final String YARN_JAAS_TEMPLATE = "Client {\n" +
      "  com.sun.security.auth.module.Krb5LoginModule required\n" +
      "  useKeyTab=true\n" +
      "  useTicketCache=false\n" +
      "  keyTab=\"" + KEYTAB_FILENAME + "\"\n" +
      "  principal=\"%s\";\n" +
      "};";

  /**
   * Applies only under Kerberos and emits only for RM and NM roles. A CombinedEvaluator with a
   * null role set and a range map that maps only versions from 7.0.0 to an empty property name
   * fills the single %s in YARN_JAAS_TEMPLATE with the principal. The principal evaluator uses the
   * same arguments as yarn-site's yarn.resourcemanager.principal evaluator, except that the last
   * one is null instead of "_HOST". Example: a principal P yields the line principal="P"; in the
   * Client block.
   */
  public static final ConfigEvaluator YARN_JAAS_EVALUATOR =
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.kerberos())
          .roleTypesToEmitFor(ImmutableSet.of(
              YarnServiceHandler.RoleNames.RESOURCEMANAGER,
              YarnServiceHandler.RoleNames.NODEMANAGER))
          .evaluators(
              new CombinedEvaluator(null, ImmutableRangeMap.of(Constants.RELEASE_RANGE_SINCE_CDH7_0_0, ""),
                  YARN_JAAS_TEMPLATE,
                  new KerberosPrincEvaluator(
                      ImmutableSet.of(
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                          YarnServiceHandler.RoleNames.NODEMANAGER,
                          YarnServiceHandler.RoleNames.GATEWAY),
                      "YARN", YarnServiceHandler.RoleNames.RESOURCEMANAGER,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                          "yarn.resourcemanager.principal"),
                      null)
              )
          )
          .build();

  /**
   * Writes the JAAS evaluator's output as jaas.conf.
   */
  public static final ConfigFileGenerator JAAS_CONF =
      new TextConfigFileGenerator(YARN_JAAS_EVALUATOR, "jaas.conf");
}
