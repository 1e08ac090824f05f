/*
 * Checks that FlumeConfigFileEvaluator parses a Flume agent's config file into ordered key/value
 * EvaluatedConfig entries, and adds Kafka client security properties when the linked Kafka service
 * has Kerberos turned on. setupCluster runs once for the class and builds a cluster with one Flume
 * agent role tier3, a Kafka service kafka2 linked to it, and the agent config text. Each test then
 * calls testFlumeConfigFileEvaluatorCommon with its own Kerberos and SSL flags. That method writes
 * both flags to kafka2, runs the evaluator inside a writable transaction, and compares the result
 * with one of three expected lists.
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
 * Tests {@link FlumeConfigFileEvaluator}.
 */
public class FlumeConfigFileEvaluatorWithKafkaCredentialsTest extends BaseTest {

    /**
     * Only the template name identifies this Kerberos flag when it is written to kafka2; the
     * display and description keys are left empty because the test never shows them.
     */
    private static final BooleanParamSpec KAFKA_KERBEROS_ENABLED =
            BooleanParamSpec.builder()
                    .templateName(FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED.getTemplateName())
                    .displayNameKey("")
                    .descriptionKey("")
                    .build();
    /**
     * The SSL flag is matched by the plain template name "ssl_enabled". In the Kerberos cases it
     * decides between SASL_SSL and SASL_PLAINTEXT in the expected lists.
     */
    private static final BooleanParamSpec KAFKA_SSL_ENABLED =
            BooleanParamSpec.builder()
                    .templateName("ssl_enabled")
                    .displayNameKey("")
                    .descriptionKey("")
                    .build();

    /**
     * The text holds literal backslash-n sequences rather than real newlines, and it is wrapped in
     * double quotes, so the whole file stays on one createconfig command line. It defines a Kafka
     * source, a Kafka sink and a Kafka channel for tier3, plus a second agent, dummyagent, that
     * only declares a Kafka source.
     */
    private static final String CONF_FILE_STRING = "\""
                +"tier3.sources  = source1\\n"
                +" tier3.channels = channel1\\n"
                +" tier3.sinks = sink1\\n \\n"
                +" tier3.sources.source1.type = org.apache.flume.source.kafka.KafkaSource\\n"
                +" tier3.sources.source1.kafka.bootstrap.servers = zk01.example.com:2181\\n"
                +" tier3.sources.source1.kafka.topics = weblogs\\n"
                +" tier3.sources.source1.kafka.consumer.group.id = flume\\n"
                +" tier3.sources.source1.channels = channel1\\n"
                +" tier3.sources.source1.interceptors = i1\\n"
                +" tier3.sources.source1.interceptors.i1.type = timestamp\\n"
                +" tier3.sinks.sink1.type = org.apache.flume.sink.kafka.KafkaSink\\n"
                +" tier3.channels.channel1.type = org.apache.flume.channel.kafka.KafkaChannel\\n"
                +" \\n"
                +" dummyagent.sources  = source1\\n"
                +" dummyagent.channels = channel1\\n"
                +" dummyagent.sinks = sink1\\n"
                +" dummyagent.sources.source1.type = org.apache.flume.source.kafka.KafkaSource\\n"
                +" \\n"
                +"\"";

    /**
     * Kerberos plus SSL yields eight security entries ahead of the parsed file entries. The source
     * gets consumer settings, the sink gets producer settings, and the channel gets both, each
     * with protocol SASL_SSL and service name kafka. Blank lines yield no entries. The dummyagent
     * entries get no security settings because only tier3 is named as the agent. List equality is
     * order-sensitive, so any reordering fails the test.
     */
    private static final List<EvaluatedConfig> EXPECTED_CONFIGS_WITH_KERB_AND_SSL = ImmutableList.of(
            new EvaluatedConfig("tier3.sources.source1.kafka.consumer.security.protocol", "SASL_SSL"),
            new EvaluatedConfig("tier3.sources.source1.kafka.consumer.sasl.kerberos.service.name", "kafka"),
            new EvaluatedConfig("tier3.sinks.sink1.kafka.producer.security.protocol", "SASL_SSL"),
            new EvaluatedConfig("tier3.sinks.sink1.kafka.producer.sasl.kerberos.service.name", "kafka"),
            new EvaluatedConfig("tier3.channels.channel1.kafka.consumer.security.protocol", "SASL_SSL"),
            new EvaluatedConfig("tier3.channels.channel1.kafka.consumer.sasl.kerberos.service.name", "kafka"),
            new EvaluatedConfig("tier3.channels.channel1.kafka.producer.security.protocol", "SASL_SSL"),
            new EvaluatedConfig("tier3.channels.channel1.kafka.producer.sasl.kerberos.service.name", "kafka"),
            new EvaluatedConfig("tier3.sources", "source1"),
            new EvaluatedConfig("tier3.channels", "channel1"),
            new EvaluatedConfig("tier3.sinks", "sink1"),
            new EvaluatedConfig("tier3.sources.source1.type", "org.apache.flume.source.kafka.KafkaSource"),
            new EvaluatedConfig("tier3.sources.source1.kafka.bootstrap.servers", "zk01.example.com:2181"),
            new EvaluatedConfig("tier3.sources.source1.kafka.topics", "weblogs"),
            new EvaluatedConfig("tier3.sources.source1.kafka.consumer.group.id", "flume"),
            new EvaluatedConfig("tier3.sources.source1.channels", "channel1"),
            new EvaluatedConfig("tier3.sources.source1.interceptors", "i1"),
            new EvaluatedConfig("tier3.sources.source1.interceptors.i1.type", "timestamp"),
            new EvaluatedConfig("tier3.sinks.sink1.type", "org.apache.flume.sink.kafka.KafkaSink"),
            new EvaluatedConfig("tier3.channels.channel1.type", "org.apache.flume.channel.kafka.KafkaChannel"),
            new EvaluatedConfig("dummyagent.sources", "source1"),
            new EvaluatedConfig("dummyagent.channels", "channel1"),
            new EvaluatedConfig("dummyagent.sinks", "sink1"),
            new EvaluatedConfig("dummyagent.sources.source1.type", "org.apache.flume.source.kafka.KafkaSource")
    );

    /**
     * This list is identical to the SSL list except that every security.protocol value is
     * SASL_PLAINTEXT, because ssl_enabled is false here.
     */
    private static final List<EvaluatedConfig> EXPECTED_CONFIGS_WITH_KERB_AND_NO_SSL = ImmutableList.of(
            new EvaluatedConfig("tier3.sources.source1.kafka.consumer.security.protocol", "SASL_PLAINTEXT"),
            new EvaluatedConfig("tier3.sources.source1.kafka.consumer.sasl.kerberos.service.name", "kafka"),
            new EvaluatedConfig("tier3.sinks.sink1.kafka.producer.security.protocol", "SASL_PLAINTEXT"),
            new EvaluatedConfig("tier3.sinks.sink1.kafka.producer.sasl.kerberos.service.name", "kafka"),
            new EvaluatedConfig("tier3.channels.channel1.kafka.consumer.security.protocol", "SASL_PLAINTEXT"),
            new EvaluatedConfig("tier3.channels.channel1.kafka.consumer.sasl.kerberos.service.name", "kafka"),
            new EvaluatedConfig("tier3.channels.channel1.kafka.producer.security.protocol", "SASL_PLAINTEXT"),
            new EvaluatedConfig("tier3.channels.channel1.kafka.producer.sasl.kerberos.service.name", "kafka"),
            new EvaluatedConfig("tier3.sources", "source1"),
            new EvaluatedConfig("tier3.channels", "channel1"),
            new EvaluatedConfig("tier3.sinks", "sink1"),
            new EvaluatedConfig("tier3.sources.source1.type", "org.apache.flume.source.kafka.KafkaSource"),
            new EvaluatedConfig("tier3.sources.source1.kafka.bootstrap.servers", "zk01.example.com:2181"),
            new EvaluatedConfig("tier3.sources.source1.kafka.topics", "weblogs"),
            new EvaluatedConfig("tier3.sources.source1.kafka.consumer.group.id", "flume"),
            new EvaluatedConfig("tier3.sources.source1.channels", "channel1"),
            new EvaluatedConfig("tier3.sources.source1.interceptors", "i1"),
            new EvaluatedConfig("tier3.sources.source1.interceptors.i1.type", "timestamp"),
            new EvaluatedConfig("tier3.sinks.sink1.type", "org.apache.flume.sink.kafka.KafkaSink"),
            new EvaluatedConfig("tier3.channels.channel1.type", "org.apache.flume.channel.kafka.KafkaChannel"),
            new EvaluatedConfig("dummyagent.sources", "source1"),
            new EvaluatedConfig("dummyagent.channels", "channel1"),
            new EvaluatedConfig("dummyagent.sinks", "sink1"),
            new EvaluatedConfig("dummyagent.sources.source1.type", "org.apache.flume.source.kafka.KafkaSource")
    );

    /**
     * Without Kerberos no security entries are expected at all, only the parsed lines of the file
     * in file order.
     */
    private static final List<EvaluatedConfig> EXPECTED_CONFIGS_WITH_NO_KERB = ImmutableList.of(
            new EvaluatedConfig("tier3.sources", "source1"),
            new EvaluatedConfig("tier3.channels", "channel1"),
            new EvaluatedConfig("tier3.sinks", "sink1"),
            new EvaluatedConfig("tier3.sources.source1.type", "org.apache.flume.source.kafka.KafkaSource"),
            new EvaluatedConfig("tier3.sources.source1.kafka.bootstrap.servers", "zk01.example.com:2181"),
            new EvaluatedConfig("tier3.sources.source1.kafka.topics", "weblogs"),
            new EvaluatedConfig("tier3.sources.source1.kafka.consumer.group.id", "flume"),
            new EvaluatedConfig("tier3.sources.source1.channels", "channel1"),
            new EvaluatedConfig("tier3.sources.source1.interceptors", "i1"),
            new EvaluatedConfig("tier3.sources.source1.interceptors.i1.type", "timestamp"),
            new EvaluatedConfig("tier3.sinks.sink1.type", "org.apache.flume.sink.kafka.KafkaSink"),
            new EvaluatedConfig("tier3.channels.channel1.type", "org.apache.flume.channel.kafka.KafkaChannel"),
            new EvaluatedConfig("dummyagent.sources", "source1"),
            new EvaluatedConfig("dummyagent.channels", "channel1"),
            new EvaluatedConfig("dummyagent.sinks", "sink1"),
            new EvaluatedConfig("dummyagent.sources.source1.type", "org.apache.flume.source.kafka.KafkaSource")
    );

    @BeforeClass
    public static void setupCluster() throws Exception {
        // The Kafka bundle is passed to setup before the CLI commands that create a KAFKA service
        // and its broker role.
        CsdBundle csdBundle = CsdTestUtils.getKafkaC62Bundle();
        setup(true, true, true, true, ImmutableList.of(csdBundle));
        TimeSeriesEntityType.resetDescendentTypes();
        // kafka_service links kafka2 to flume1. AGENT_NAME is set to tier3, the same name as the
        // role and the key prefix in the file, which is why only the tier3 components expect
        // security entries.
        TestUtils.interpretCli(sdp, Lists.newArrayList(
                "createcluster testcluster "+  CdhReleases.LATEST_CDH6_RELEASE.getVersion().toString(),
                "createhost host1 host1 127.0.0.1 /default",
                "createservice flume1 FLUME testcluster",
                "createservice kafka2 KAFKA testcluster",
                "createrole broker1 kafka2 host1 KAFKA_BROKER",
                "createrole tier3 flume1 host1 AGENT",
                "createconfig kafka_service kafka2 flume1",
                String.format("createconfig %s %s flume1 AGENT", FlumeParams.AGENT_CONFIG_FILE.getTemplateName(), CONF_FILE_STRING),
                String.format("createconfig %s %s flume1 AGENT", FlumeParams.AGENT_NAME.getTemplateName(), "tier3")
        ));
    }

    /**
     * Common testing struct for Flume and KAFKA integration with kerberos and SSL.
     */
    private void testFlumeConfigFileEvaluatorCommon(final boolean kafkaKerberosEnabled, final boolean kafkaSslEnabled,
                                          final List<EvaluatedConfig> expectedConfig)
            throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

        final FlumeConfigFileEvaluator ev = new FlumeConfigFileEvaluator();
        // The transaction must be writable because the Kafka flags are changed inside it.
        final boolean readonlyTransaction = false;

        // run cannot throw checked exceptions, so failures are wrapped below. JUnit's
        // AssertionError is an Error, not an Exception, so a failed assertEquals passes through
        // the catch unchanged.
        runInTransaction(readonlyTransaction, new AbstractBaseTest.RunnableWithCmfEM() {

            @Override
            public void run(CmfEntityManager cmfEM) {
                try {
                    // Find DbRole and RoleHandler
                    om.beginConfigWork(cmfEM, "flume security test");
                    // The role is looked up by the name that the file's properties and AGENT_NAME
                    // both use.
                    DbRole agent = cmfEM.findRoleByName("tier3");
                    RoleHandler rh = shr.getRoleHandler(agent);

                    DbService kafka = cmfEM.findServiceByName("kafka2");
                    // Both flags are written on every call, because the cluster is shared by all
                    // tests in the class and a previous test may have left different values on
                    // kafka2.
                    om.setConfig(cmfEM, KAFKA_KERBEROS_ENABLED, kafkaKerberosEnabled, kafka, null, null, null, null);
                    om.setConfig(cmfEM, KAFKA_SSL_ENABLED, kafkaSslEnabled, kafka, null, null, null, null);

                    DbService service = agent.getService();

                    // The configuration map prepared for the agent role is the input the evaluator
                    // reads alongside the service and role.
                    Map<String, Object> configs = rh.prepareConfiguration(agent);
                    List<EvaluatedConfig> evaluatedConfigs = ev.evaluateConfig(sdp, service, agent, rh, configs);

                    // assertEquals on the lists compares both the entries and their order.
                    Assert.assertEquals(expectedConfig, evaluatedConfigs);
                } catch (Exception e) {
                    // This wrapping preserves the original exception as the cause, so the real
                    // failure remains visible in the test report.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void testFlumeConfigFileEvaluatorWithKerbAndNoSSL() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // Kerberos without SSL is expected to produce the SASL_PLAINTEXT protocol.
        testFlumeConfigFileEvaluatorCommon(true, false, EXPECTED_CONFIGS_WITH_KERB_AND_NO_SSL);
    }

    @Test
    public void testFlumeConfigFileEvaluatorWithKerbAndSSL() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // With both flags set, the expected protocol is SASL_SSL.
        testFlumeConfigFileEvaluatorCommon(true, true, EXPECTED_CONFIGS_WITH_KERB_AND_SSL);
    }

    @Test
    public void testFlumeConfigFileEvaluatorWithNoKerb() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // With Kerberos off, SSL is also passed as false, so this test does not check whether SSL
        // alone adds security entries.
        testFlumeConfigFileEvaluatorCommon(false, false, EXPECTED_CONFIGS_WITH_NO_KERB);

    }
}
