/*
 * Builds the static evaluator lists and generators that produce hive-site.xml, tez-site.xml and
 * the LLAP keytab for the HIVE_LLAP service. HIVE_SITE starts from Hive's own HIVE_SITE behind a
 * filter. It then adds one evaluator per LLAP parameter, except seven that get special evaluators
 * further down. Kerberos-only entries, fixed package paths and the two safety valves follow.
 * Static fields initialize in textual order, so every helper that HIVE_SITE uses is declared above
 * it. The keytab generator switches into the LLAPPROXY role of a HIVE_LLAP service to derive its
 * principal, and getLlapKeytabSpecialFileInfo describes how that keytab file is deployed.
 */
package com.wellerix.cmf.service.hive.llap;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.Tuples;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.MetricsSampleFileLocationEvaluator;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ContextSwitchEvaluator;
import com.wellerix.cmf.service.config.FilteredEvaluator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.config.HostNameEvaluator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.KerberosPrincEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ServiceDependencyConditionalEvaluator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLSafetyValveEvaluator;
import com.wellerix.cmf.service.config.ZKQuorumPeersEvaluator;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.llap.evaluators.LlapAppNameBasedConfigEvaluator;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The definitions of dynamic configuration files for Hive_LLAP.
 */
public class HiveLlapConfigFileDefinitions extends HiveConfigFileDefinitions {

  /**
   * Holds the parameters that are in Hive's service or HS2 sets but in neither matching LLAP set.
   * Guava's union and difference return views, and the toArray call in HIVE_SITE copies them once
   * during class initialization.
   */
  private static Set<ParamSpec<?>> HIVE_HS2_ONLY_PARAMS =
      Sets.union(
          Sets.difference(HiveParams.SERVICE_PARAMS, HiveLlapParams.SERVICE_PARAMS),
          Sets.difference(HiveParams.HS2_PARAMS, HiveLlapParams.HS2_PARAMS)
      );
  /**
   * Joins the LLAP Kerberos staging path and "hive.keytab" with "/". For example, a staging path
   * "/s/stage" yields "/s/stage/hive.keytab". HIVE_SITE reuses this one builder twice.
   */
  private static CombinedEvaluator.Builder llapDaemonKeytabPathBuilder =
      CombinedEvaluator.builder().evaluators(
          new PathParamSpecEvaluator(YarnParams.LLAP_KERBEROS_STAGING_PATH),
          new HardcodedConfigEvaluator("hive.keytab")
      ).joiner(Joiner.on("/"));

  /**
   * Emits hive.llap.daemon.service.principal for both LLAPPROXY and HIVESERVER2 roles, taking the
   * role principal of the HIVESERVER2 role in HIVE_LLAP with the "_HOST" token. It is
   * package-visible and must stay above HIVE_SITE, which references it.
   */
  static KerberosPrincEvaluator llapDaemonPrincipalEvaluator = new KerberosPrincEvaluator(
      Sets.newHashSet(
          HiveLlapServiceHandler.RoleNames.LLAPPROXY, HiveLlapServiceHandler.RoleNames.HIVESERVER2
      ), "HIVE_LLAP", HiveLlapServiceHandler.RoleNames.HIVESERVER2, ImmutableMap.of(
      KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hive.llap.daemon.service.principal"),
      "_HOST");

  /**
   * Used as the value of two properties below, so LLAPPROXY and HIVESERVER2 roles agree on the
   * same directory.
   */
  private static final String LLAP_HDFS_PACKAGE_DIR = "/tmp/hive/.yarn";

  // The Hive HS2 site config without the params LLAP redefines, plus the LLAP params
  // except the wildcard webui bind and the keystore params
  public static final List<GenericConfigEvaluator> HIVE_SITE =
      ImmutableList.<GenericConfigEvaluator>builder()
          .add(new FilteredEvaluator(HiveConfigFileDefinitions.HIVE_SITE,
              HIVE_HS2_ONLY_PARAMS.toArray(new ParamSpec<?>[]{})))
          .addAll(
              // LLAP params, except those handled separately below
              Stream.of(
                  HiveLlapParams.SERVICE_PARAMS,
                  HiveLlapParams.HS2_PARAMS,
                  HiveLlapParams.LLAP_PARAMS
              ).flatMap(Collection::stream)
                  .filter(ps -> ps != HiveLlapParams.HS2_WEBUI_BIND_WILDCARD &&
                      ps != HiveParams.HS2_KEYSTORE_PATH &&
                      ps != HiveParams.HS2_KEYSTORE_PASSWORD &&
                      ps != HiveParams.HS2_WEBUI_KEYSTORE_PATH &&
                      ps != HiveParams.HS2_WEBUI_KEYSTORE_PASSWORD &&
                      ps != HiveLlapParams.LLAP_METRICS_SAMPLE_FILE_LOCATION &&
                      ps != HiveLlapParams.LLAP_DAEMON_SERVICE_HOSTS)
                  .map(ps -> new ParamSpecEvaluator<>(ps)).collect(Collectors.toList()))
          // Daemon service hosts with the app name appended
          .add(new LlapAppNameBasedConfigEvaluator(HiveLlapParams.LLAP_DAEMON_SERVICE_HOSTS, "@%s"))
          // Forced to 1
          .add(new HardcodedConfigEvaluator("hive.tez.container.size","1"))
          // Only HS2 webui should run on wildcard address.
          // LLAPProxy webui should listen on FQDN.
          .add(new HostNameEvaluator(
              "HIVE_LLAP", HiveLlapServiceHandler.RoleNames.HIVESERVER2,
              HiveLlapParams.HS2_WEBUI_BIND_WILDCARD, HiveLlapServiceHandler.RoleNames.HIVESERVER2))
          .add(new MetricsSampleFileLocationEvaluator(HiveLlapParams.LLAP_METRICS_SAMPLE_FILE_LOCATION))
          .add(new MetricsSampleFileLocationEvaluator(HiveLlapParams.HS2_METRICS_SAMPLE_FILE_LOCATION, "%s/metrics-%s-llap/metrics.log"))
          .add(new ServiceDependencyConditionalEvaluator("ZOOKEEPER",
              ImmutableList.of(new ZKQuorumPeersEvaluator("hive.llap.zk.sm.connectionString"))))
          // Security parameters
          .add(ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.kerberos())
              .evaluators(
                  // Base configs
                  new KerberosPrincEvaluator(
                      ImmutableSet.of(HiveLlapServiceHandler.RoleNames.HIVESERVER2),
                      "HIVE_LLAP", HiveLlapServiceHandler.RoleNames.HIVESERVER2,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hive.llap.task.scheduler.am.registry.principal"),
                      "_HOST"),
                  llapDaemonPrincipalEvaluator,
                  new HardcodedConfigEvaluator(
                      "hive.llap.daemon.keytab.file",
                      "hive.keytab",
                      ImmutableSet.of(HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
                  // Llap Daemon Keytab path
                  llapDaemonKeytabPathBuilder.roleTypesToEmitFor(
                      ImmutableSet.of(HiveLlapServiceHandler.RoleNames.LLAPPROXY))
                      .versionToPropertyName(
                          ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH7,
                              "hive.llap.daemon.keytab.file")
                      ).build(),
                  // LLAP AM Keytab Path
                  llapDaemonKeytabPathBuilder.roleTypesToEmitFor(
                      ImmutableSet.of(HiveLlapServiceHandler.RoleNames.HIVESERVER2))
                      .versionToPropertyName(
                          ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH7,
                              "hive.llap.task.scheduler.am.registry.keytab.file")
                      ).build(),
                  // SPNEGO configs
                  new KerberosPrincEvaluator(
                      ImmutableSet.of(HiveLlapServiceHandler.RoleNames.HIVESERVER2), "HIVE_LLAP",
                      HiveLlapServiceHandler.RoleNames.HIVESERVER2,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "hive.server2.authentication.spnego.principal"),
                      "_HOST"),
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.<Release, String>builder().put(
                          Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0,
                          "hive.server2.authentication.spnego.keytab").build(),
                      "hive.keytab",
                      ImmutableSet.of(HiveLlapServiceHandler.RoleNames.HIVESERVER2))
              ).build())
          .add(new HardcodedConfigEvaluator(
              "hive.llap.hdfs.package.dir", LLAP_HDFS_PACKAGE_DIR,
              ImmutableSet.of(HiveLlapServiceHandler.RoleNames.LLAPPROXY)))
          .add(new HardcodedConfigEvaluator(
              "yarn.service.base.path", LLAP_HDFS_PACKAGE_DIR,
              ImmutableSet.of(HiveLlapServiceHandler.RoleNames.LLAPPROXY,
                  HiveLlapServiceHandler.RoleNames.HIVESERVER2)))
          .add(new XMLSafetyValveEvaluator(HiveLlapParams.LLAPPROXY_SAFETY_VALVE))
          .add(new XMLSafetyValveEvaluator(HiveLlapParams.HS2_SAFETY_VALVE))
          .build();

  /**
   * Writes into the caller's map and replaces any earlier value under "kerberos_principal_llap".
   */
  public static void addLlapKerberosPrincipal(Map<String, String> prefixes) {
    // Kerberos principal for the Llap daemon
    prefixes.put("kerberos_principal_llap", "hive");
  }

  /**
   * File name that TEZ_SITE_XML writes.
   */
  public static final String TEZ_SITE_XML_FILE = "tez-site.xml";
  /**
   * One ParamSpecEvaluator per Tez interactive parameter, in the set's iteration order. This field
   * must precede TEZ_SITE_XML, which reads it during static initialization.
   */
  public static final List<GenericConfigEvaluator> TEZ_INTERACTIVE_SITE = TezInteractiveParams.TEZ_INTERACTIVE_PARAMS.stream()
      .map(ps -> new ParamSpecEvaluator<>(ps))
      .collect(Collectors.toList());

  /**
   * Renders TEZ_INTERACTIVE_SITE as XML into tez-site.xml; the HS2 role handler also adds
   * TezInteractiveParams to its daemon parameters.
   */
  public static final ConfigFileGenerator TEZ_SITE_XML =
      new XMLConfigFileGenerator(TEZ_INTERACTIVE_SITE, TEZ_SITE_XML_FILE);

  /**
   * Produces hive.keytab for the principal that is evaluated in another context. It first finds
   * the HIVE_LLAP service through the inverse dependency chain, then switches to its LLAPPROXY
   * role. There the role principal is read and formatted as PRIMARY_ONLY. "unused" is the property
   * name handed to that evaluator.
   */
  public static final KerberosKeytabGenerator LLAP_DAEMON_KEYTAB =
      new KerberosKeytabGenerator("hive.keytab", ImmutableList.of(
      new ContextSwitchEvaluator.Builder().switchService(
          ContextSwitchEvaluator.Functions
              .searchInverseDependencyChain("HIVE_LLAP"))
          .switchRole(HiveLlapServiceHandler.RoleNames.LLAPPROXY.name())
          .evaluators(
              new KerberosPrincEvaluator(
                  null, ConfigLocator
                  .getConfigLocator("HIVE_LLAP", HiveLlapServiceHandler.RoleNames.LLAPPROXY.name()),
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
                  null, null, KerberosPrincEvaluator.PrincipalFormat.PRIMARY_ONLY)
          ).build()
  ));

  /**
   * Describes where the LLAP keytab is deployed and who owns it; a null userGroup throws
   * NullPointerException on the first dereference.
   */
  public static SpecialFileInfo getLlapKeytabSpecialFileInfo(final Tuples.BiTuple<String, String> userGroup) {
    final SpecialFileInfo llapKeytab = new SpecialFileInfo();
    llapKeytab.setName("$CONF_DIR/hive.keytab");
    llapKeytab.setUser(userGroup.first);
    llapKeytab.setGroup(userGroup.second);
    // The file is named under $CONF_DIR but deployed under $CONF_DIR/llap.
    llapKeytab.setDeployDir("$CONF_DIR/llap");
    // Octal 0600, decimal 384, gives the owner read and write and gives group and others nothing.
    llapKeytab.setPermissions(0600);
    return llapKeytab;
  }
}
