/*
 * Checks that FLUME_JAAS_CONF_EVALUATOR produces the JAAS login text for a Flume agent whose
 * cluster has Solr using Kerberos and Kafka using Kerberos and SSL. setupCluster builds the
 * services and the agent role agent1 once for the class. The single test then sets the Solr and
 * Kafka security options inside a writable transaction, evaluates the agent role, and expects
 * exactly one entry that holds both login sections.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.flume.FlumeParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests {@link FlumeConfigFileDefinitions}.
 */
public class FlumeKafkaAndSolrJAASConfigFileEvaluatorTest extends BaseTest {
    /**
     * Only the template names of these specs are used, to set the Kafka Kerberos and SSL flags.
     */
    public static final BooleanParamSpec KAFKA_KERBEROS_ENABLED =
            BooleanParamSpec.builder()
                    .templateName(FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED.getTemplateName())
                    .displayNameKey("")
                    .descriptionKey("")
                    .build();

    public static final BooleanParamSpec KAFKA_SSL_ENABLED =
            BooleanParamSpec.builder()
                    .templateName("ssl_enabled")
                    .displayNameKey("")
                    .descriptionKey("")
                    .build();

    /**
     * The agent file refers to $KERBEROS_KEYTAB and $KERBEROS_PRINCIPAL, but the expected output
     * is only the JAAS text, so those lines never appear in the result.
     */
    private static final String CONF_FILE_STRING = "\""
            + "tier1.foo.bar=baz\\n"
            + "tier1.sinks.sink1.hdfs.kerberosKeytab=$KERBEROS_KEYTAB\\n"
            + "tier1.sinks.sink1.hdfs.kerberosPrincipal=$KERBEROS_PRINCIPAL"
            + "\"";

    private static final List<EvaluatedConfig> EXPECTED_CONFIGS = ImmutableList.of(
            new EvaluatedConfig("", "Client {\n" +
                    "  com.sun.security.auth.module.Krb5LoginModule required\n" +
                    "  useKeyTab=true\n" +
                    "  useTicketCache=false\n" +
                    "  keyTab=\"flume.keytab\"\n" +
                    "  principal=\"flume/h1@HADOOP.COM\";\n" +
                    "};\n" +
                    "KafkaClient {\n" +
                    "  com.sun.security.auth.module.Krb5LoginModule required\n" +
                    "  useKeyTab=true\n" +
                    "  storeKey=true\n" +
                    "  serviceName=\"kafka\" \n" +
                    "  keyTab=\"flume.keytab\"\n" +
                    "  principal=\"flume/h1@HADOOP.COM\";\n" +
                    "};"));

    @BeforeClass
    public static void setupCluster() throws Exception {
        CsdBundle csdBundle = CsdTestUtils.getKafkaC62Bundle();
        setup(true, true, true, true, ImmutableList.of(csdBundle));
        TimeSeriesEntityType.resetDescendentTypes();
        // kafka_service and solr_service link both services to the Flume service, so the evaluator
        // can read their security settings for the agent.
        TestUtils.interpretCli(sdp, Lists.newArrayList(
                "createcluster testcluster "+  CdhReleases.LATEST_CDH6_RELEASE.getVersion().toString(),
                "createhost h1 h1 127.0.0.1 /default",

                "createservice kafka KAFKA testcluster",
                "createrole broker1 kafka host1 KAFKA_BROKER",
                "createservice solr SOLR testcluster",

                "createservice flume FLUME testcluster",
                "createrole agent1 flume h1 AGENT",

                "createconfig kafka_service kafka flume",
                "createconfig solr_service solr flume",
                String.format("createconfig %s %s flume AGENT", FlumeParams.AGENT_CONFIG_FILE.getTemplateName(), CONF_FILE_STRING)
                ));
    }

    @Test
    public void testFlumeConfigFileEvaluator() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // The evaluator is a shared static definition, unlike the other test in this package,
        // which constructs a new FlumeConfigFileEvaluator.
        final ConfigEvaluator ev = FlumeConfigFileDefinitions.FLUME_JAAS_CONF_EVALUATOR;
        final boolean readonlyTransaction = false;

        runInTransaction(readonlyTransaction, new AbstractBaseTest.RunnableWithCmfEM() {

            @Override
            public void run(CmfEntityManager cmfEM) {
                try {
                    // Find DbRole and RoleHandler
                    om.beginConfigWork(cmfEM, "flume security test");
                    DbRole agent = cmfEM.findRoleByName("agent1");
                    RoleHandler rh = shr.getRoleHandler(agent);

                    // set Solr Kerberos strong authentication
                    DbService solr = cmfEM.findServiceByName("solr");
                    // Solr authentication is set to kerberos and the Kafka flags to true inside
                    // the same transaction that runs the evaluation.
                    om.setConfig(cmfEM, SolrParams.SOLR_SECURE_AUTHENTICATION ,"kerberos",
                            solr, null, null, null, null);

                    DbService kafka = cmfEM.findServiceByName("kafka");
                    om.setConfig(cmfEM, KAFKA_KERBEROS_ENABLED, true, kafka, null, null, null, null);
                    om.setConfig(cmfEM, KAFKA_SSL_ENABLED, true, kafka, null, null, null, null);

                    DbRole role = cmfEM.findRoleByName("agent1");
                    DbService service = role.getService();

                    Map<String, Object> configs = rh.prepareConfiguration(role);
                    // The service, the role, its handler and the prepared map together form the
                    // evaluator's input, in the same call shape the Kafka credentials test uses.
                    List<EvaluatedConfig> evaluatedConfigs = ev.evaluateConfig(sdp, service, role, rh, configs);

                    // The comparison is exact, so any change to spacing, quoting or line breaks in
                    // the generated text fails the test.
                    Assert.assertEquals(EXPECTED_CONFIGS, evaluatedConfigs);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
