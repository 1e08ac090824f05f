/*
 * Declares the hive-site.xml evaluators for Hive on Tez by appending its own list to the base Hive
 * list. Each evaluator yields properties for the generated file; many are limited to the
 * HIVESERVER2 role, some apply only within a release range or under Kerberos, and the XML safety
 * valve comes last. Both the gateway and HiveServer2 role handlers return HIVE_SITE, so a change
 * here affects both roles.
 */
package com.wellerix.cmf.service.hive.ontez;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.MetricsSampleFileLocationEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.config.HostNameEvaluator;
import com.wellerix.cmf.service.config.KerberosPrincEvaluator;
import com.wellerix.cmf.service.config.NestedEvaluator;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.ServiceRoleTypeHostPortEvaluator;
import com.wellerix.cmf.service.config.XMLSafetyValveEvaluator;
import com.wellerix.cmf.service.hive.HMSConnector;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.apache.commons.collections.ListUtils;

/**
 * Holds only constants, built once when the class is initialized.
 */
public class HiveOnTezConfigFileDefinitions extends HiveConfigFileDefinitions {

  private static final List<GenericConfigEvaluator> HOT_HIVE_SITE =
      ImmutableList.<GenericConfigEvaluator>of(
          new NestedEvaluator(ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2),
              HIVE_DB_EVALUATORS),
          ServiceRoleTypeHostPortEvaluator.builder(HMSConnector.TYPE,
              HiveServiceHandler.RoleNames.HIVEMETASTORE.name())
              .propertyName("hive.metastore.uris")
              .portPs(HiveOnTezParams.HIVE_METASTORE_PORT)
              .prefix("thrift://")
              .build(),
          new HardcodedConfigEvaluator("hive.aux.jars.path", "{{HIVE_HBASE_JAR}}", ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2)),
          // Specify the daemon's host
          new HostNameEvaluator(
              "HIVE_ON_TEZ",
              HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
              HiveOnTezParams.HS2_WEBUI_BIND_WILDCARD,
              HiveOnTezServiceHandler.RoleNames.HIVESERVER2),

          new ParamSpecEvaluator(HiveOnTezParams.HS2_METRICS_ENABLED),
          new MetricsSampleFileLocationEvaluator(HiveOnTezParams.HS2_METRICS_SAMPLE_FILE_LOCATION,
              "%s/metrics-%s-hiveontez/metrics.log"),

          new ParamSpecEvaluator(HiveOnTezParams.TEZ_CONTAINER_SIZE),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_INPUT_FORMAT),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_JAVA_OPTS),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_CPU_VCORES),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_LOG_LEVEL),

          new ParamSpecEvaluator(HiveOnTezParams.TEZ_AUTO_REDUCER_PARALLELISM),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_MIN_PARTITION_FACTOR),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_MAX_PARTITION_FACTOR),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_DYNAMIC_PARTITION_PRUNING),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_DYNAMIC_PARTITION_PRUNING_MAX_EVENT_SIZE),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_DYNAMIC_PARTITION_PRUNING_MAX_DATA_SIZE),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_SMB_NUMBER_WAVES),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_INPUT_GENERATE_CONSISTENT_SPLITS),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_EXEC_PRINT_SUMMARY),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_CARTESIAN_PRODUCT_ENABLED),
          new ParamSpecEvaluator(HiveOnTezParams.TEZ_BUCKET_PRUNING),

          new ParamSpecEvaluator(HiveOnTezParams.TEZ_RUNTIME_SHUFFLE_SSL_ENABLE),
          new HardcodedConfigEvaluator(
              ImmutableRangeMap.<Release, String>builder()
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1,
                      "tez.runtime.shuffle.ssl.enable")
                  .build(),
              "${mapreduce.shuffle.ssl.enabled}",
              ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2)),

          new HardcodedConfigEvaluator(
              "hive.execution.engine",
              "tez",
              ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2)),

          new HardcodedConfigEvaluator(
              "hive.execution.mode",
              "container",
              ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2)),

              new ParamSpecEvaluator(HiveOnTezParams.HS2_IMPERSONATE_USER),
          new ParamSpecEvaluator(HiveOnTezParams.HS2_ZOOKEEPER_NAMESPACE),
          new ParamSpecEvaluator(HiveOnTezParams.HS2_THRIFT_HTTP_PORT),
          ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.kerberos())
          .evaluators(new KerberosPrincEvaluator(
              ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2),
              "HIVE_ON_TEZ",
              HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
              ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
                  "hive.server2.authentication.spnego.principal"),
              "_HOST"))
              .build(),
          new HardcodedConfigEvaluator(
              ImmutableRangeMap.<Release, String>builder()
                  .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0,
                      "hive.server2.authentication.spnego.keytab")
                  .build(),
              "hive.keytab", ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2)),

          // Convert XML safety valve text into key-value pairs for hive-site.xml
          new XMLSafetyValveEvaluator(HiveOnTezParams.HS2_SAFETY_VALVE)
      );


  /**
   * ListUtils.union copies the base HIVE_SITE entries first and then appends HOT_HIVE_SITE,
   * keeping any duplicates. The base list is set before this line runs, because a superclass's
   * static fields are initialized before a subclass's.
   */
  public static final List<GenericConfigEvaluator> HIVE_SITE =
      ListUtils.union(HiveConfigFileDefinitions.HIVE_SITE,
          HOT_HIVE_SITE);

}
