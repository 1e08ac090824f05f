/*
 * Builds, as static constants, the evaluator lists and file generators that decide what goes into
 * the keystore indexer's hbase-indexer site settings, hbase-site.xml, log4j, morphlines, JAAS and
 * Sentry files. Each list is an immutable, ordered sequence of ConfigEvaluators. A
 * ConditionalEvaluator group contributes its inner evaluators only when its predicate or expected
 * parameter value matches. Sentry has two setups, gated by separate conditions: a Sentry service
 * dependency, or an enabled policy file. Several evaluators are shared between lists, such as the
 * REST resource package property and the Sentry safety valve.
 */
package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.service.config.AuthToLocalEvaluator;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.KerberosPrincEvaluator;
import com.wellerix.cmf.service.config.Log4JEvaluator;
import com.wellerix.cmf.service.config.MorphlinesEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.ServiceNameEvaluator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLSafetyValveEvaluator;
import com.wellerix.cmf.service.config.ZKQuorumPeersEvaluator;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * The definitions within determine the contents of the configuration files
 * written for the keystore indexer roles.
 */
public class KeystoreIndexerConfigFileDefinitions {

  /**
   * True when the service depends on a Sentry service. It selects the service-mode Sentry block in
   * HBASE_INDEXER_SITE.
   */
  public static final ConfigEvaluationPredicate SENTRY_SERVICE_CONDITION = ConditionalEvaluator
      .serviceHasDependency(KeystoreIndexerParams.SENTRY_SERVICE);

  
  /**
   * True when the policy-file parameter evaluates to true. It gates the policy-file blocks in both
   * HBASE_INDEXER_SITE and SENTRY_SITE_POLICY_FILE.
   */
  private static final ConfigEvaluationPredicate SENTRY_POLICY_FILE_CONDITION = ConditionalEvaluator
      .paramEvaluatesToValue(KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED, true);
  
  /**
   * Shared by both Sentry blocks below, so the REST resource package property is written in either
   * Sentry mode.
   */
  public static final HardcodedConfigEvaluator HBASEINDEXER_REST_RESOURCE_PACKAGE_CONFIG =
      new HardcodedConfigEvaluator("hbaseindexer.rest.resource.package",
          "org/apache/sentry/binding/hbaseindexer/rest");

  /**
   * The kerberos group and the simple group both key on the same authentication parameter, so at
   * most one of them applies for a given value. The two Sentry groups write the same sentry site
   * key with different paths: "sentry-conf/sentry-site.xml" for service mode and "sentry-site.xml"
   * for policy-file mode. The XML safety valve is the final entry in the list.
   */
  public static final List<ConfigEvaluator> HBASE_INDEXER_SITE = ImmutableList
      .<ConfigEvaluator>of(
          new ZKQuorumPeersEvaluator("hbaseindexer.zookeeper.connectstring"),
          new ZKQuorumPeersEvaluator("hbase.zookeeper.quorum", "hbase.zookeeper.property.clientPort"),
          new ParamSpecEvaluator(KeystoreIndexerParams.HBASE_INDEXER_HTTP_PORT),
          new ParamSpecEvaluator(
              KeystoreIndexerParams.HBASE_INDEXER_ZK_SESSION_TIMEOUT),
          new ParamSpecEvaluator(
              KeystoreIndexerParams.HBASE_INDEXER_SECURE_AUTHENTICATION),
          ConditionalEvaluator.builder()
              .expectedValue(KeystoreIndexerParams.HBASE_INDEXER_SECURE_AUTHENTICATION,
                  "kerberos")
              .evaluators(
                  new HardcodedConfigEvaluator("hbaseindexer.authentication.kerberos.keytab", "hbase.keytab"),
                  new KerberosPrincEvaluator(
                      null,
                      "KS_INDEXER",
                      KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER,
                      ImmutableMap
                          .of(
                              KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
                              "hbaseindexer.authentication.kerberos.principal"),
                      null
                  ),
                  new AuthToLocalEvaluator("hbaseindexer.authentication.kerberos.name.rules")
              ).build(),
          ConditionalEvaluator.builder()
              .expectedValue(KeystoreIndexerParams.HBASE_INDEXER_SECURE_AUTHENTICATION, "simple")
              .evaluators(
                  new HardcodedConfigEvaluator("hbaseindexer.authentication.simple.anonymous.allowed", "true")
              ).build(),
          ConditionalEvaluator.builder()
              .checkCondition(SENTRY_SERVICE_CONDITION)
              .evaluators(
                  new HardcodedConfigEvaluator("sentry.hbaseindexer.sentry.site", "sentry-conf/sentry-site.xml"),
                  HBASEINDEXER_REST_RESOURCE_PACKAGE_CONFIG
              ).build(),
          ConditionalEvaluator.builder()
              .checkCondition(SENTRY_POLICY_FILE_CONDITION)
              .evaluators(
                  new HardcodedConfigEvaluator("sentry.hbaseindexer.sentry.site",  "sentry-site.xml"),
                  HBASEINDEXER_REST_RESOURCE_PACKAGE_CONFIG
              ).build(),
          new XMLSafetyValveEvaluator(
              KeystoreIndexerParams.HBASE_INDEXER_CONFIG_SAFETY_VALVE)
      );

  /**
   * Used only when the cluster uses Kerberos; otherwise the list yields nothing from this group.
   * The principal uses "_HOST", and both the principal and the keytab are limited to the
   * HBASE_INDEXER role set.
   */
  private static final List<ConfigEvaluator> HBASE_SITE = ImmutableList
      .<ConfigEvaluator> of(
          ConditionalEvaluator
              .builder()
              .checkCondition(ConditionalEvaluator.kerberos())
              .evaluators(
                  new KerberosPrincEvaluator(
                      ImmutableSet.of(KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER),
                      "KS_INDEXER",
                      KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER,
                      ImmutableMap
                          .of(
                              KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                              "hbase.regionserver.kerberos.principal"
                          ),
                      "_HOST"
                  ),
                  new HardcodedConfigEvaluator("hbase.regionserver.keytab.file", "hbase.keytab",
                      ImmutableSet.of(KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER))
              )
              .build()
      );

  /**
   * Pairs the private HBASE_SITE list with the output file name hbase-site.xml.
   */
  public static final ConfigFileGenerator HBASE_SITE_XML = new XMLConfigFileGenerator(
      HBASE_SITE, "hbase-site.xml");

  public static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList
      .<ConfigEvaluator> of(Log4JEvaluator.builder().build());
  
  public static final ConfigEvaluator CUSTOM_MIMETYPES_EVALUATOR = new ParamSpecEvaluator<>(
      KeystoreIndexerParams.CUSTOM_MIMETYPES_FILE);
   
  /**
   * Morphlines content comes from its parameter and, unlike the mimetypes and grok evaluators, is
   * restricted to the HBASE_INDEXER role.
   */
  public static final ConfigEvaluator MORPHLINES_EVALUATOR = new MorphlinesEvaluator(
    KeystoreIndexerParams.MORPHLINES_CONF_FILE,
    ImmutableSet.of(KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER)
  );
 
  public static final ConfigEvaluator GROK_DICIONARY_EVALUATOR = new ParamSpecEvaluator<>(
      KeystoreIndexerParams.GROK_DICTIONARY_CONF_FILE);

  /**
   * The single %s is filled with the indexer's Kerberos role principal by the CombinedEvaluator
   * below. The keyTab value matches the keytab used in the site files.
   */
  private static final String KS_INDEXER_JAAS_TEMPLATE = "Client {\n" +
      "  com.sun.security.auth.module.Krb5LoginModule required\n" +
      "  useKeyTab=true\n" +
      "  useTicketCache=false\n" +
      "  keyTab=\"hbase.keytab\"\n" +
      "  principal=\"%s\";\n" +
      "};";

  /**
   * Emitted when Solr or HBase uses Kerberos authentication; the indexer's own authentication
   * parameter is not consulted here. For example, Solr set to "kerberos" with HBase set to
   * "simple" still produces the JAAS section.
   */
  public static final ConfigEvaluator KS_INDEXER_JAAS_CONF_EVALUATOR = ConditionalEvaluator.builder().checkCondition(
      ConditionalEvaluator.or(
          ConditionalEvaluator.paramEvaluatesToValue(SolrParams.SOLR_SECURE_AUTHENTICATION,"kerberos"),
          ConditionalEvaluator.paramEvaluatesToValue(HbaseParams.HBASE_SECURE_AUTHENTICATION,"kerberos")
      )
  )
      .evaluators(
          // JAAS client section using the indexer's kerberos principal
          new CombinedEvaluator(null, ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
              KS_INDEXER_JAAS_TEMPLATE,
              new KerberosPrincEvaluator(
                  null,
                  "KS_INDEXER",
                  KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER,
                  ImmutableMap
                      .of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                          "unused"
                      )
                  ,
                  null
              )
          )
      ).build();


  /**
   * The provider and provider-resource parameters appear only in policy-file mode. The Sentry
   * safety valve is added unconditionally.
   */
  public static final List<ConfigEvaluator> SENTRY_SITE_POLICY_FILE = ImmutableList
      .<ConfigEvaluator> of(
          ConditionalEvaluator.builder()
              .checkCondition(SENTRY_POLICY_FILE_CONDITION)
              .evaluators(
                  new ParamSpecEvaluator(KeystoreIndexerParams.SENTRY_PROVIDER),
                  new ParamSpecEvaluator(KeystoreIndexerParams.SENTRY_PROVIDER_RESOURCE)
              ).build(),
          new XMLSafetyValveEvaluator(KeystoreIndexerParams.SENTRY_SAFETY_VALVE)
      );

  /**
   * Service mode uses a fixed generic provider backend class. The service name is produced by
   * formatting ServiceNameEvaluator's result through "%s".
   */
  public static final List<ConfigEvaluator> SENTRY_SITE_SERVICE = ImmutableList
      .<ConfigEvaluator> of(
          new HardcodedConfigEvaluator("sentry.hbaseindexer.provider.backend", 
              "org.apache.sentry.provider.db.generic.SentryGenericProviderBackend"),
          new CombinedEvaluator(
              "sentry.provider.backend.generic.service-name",
              "%s",
              new ServiceNameEvaluator()
          ),

          new XMLSafetyValveEvaluator(KeystoreIndexerParams.SENTRY_SAFETY_VALVE)
      );

  /**
   * Only the service-mode list is wrapped in a generator here, writing sentry-site.xml.
   * SENTRY_SITE_POLICY_FILE is exposed only as a raw list.
   */
  public static final ConfigFileGenerator SENTRY_SITE_SERVICE_XML = new XMLConfigFileGenerator(
      SENTRY_SITE_SERVICE, "sentry-site.xml");

}
