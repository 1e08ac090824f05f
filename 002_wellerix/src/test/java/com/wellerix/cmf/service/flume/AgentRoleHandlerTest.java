/*
 * Tests how the Flume agent role handler reads the agent's config-file text to decide whether
 * Kerberos credentials are needed and whether a Solr sink is used. setupTest loads a Kafka CSD
 * bundle into the base setup, then builds a cluster with Solr, Kafka and Flume services and one
 * agent, and points Flume at Solr and Kafka. Each test rewrites AGENT_CONFIG_FILE step by step and
 * asserts after each change. Because each write replaces the whole text, only one sink, source or
 * channel is present at a time, while service-level settings made earlier in a test stay in force
 * for its later steps.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class AgentRoleHandlerTest extends BaseTest {

  /**
   * Built here from the Kafka broker's kerberos-enabled template name, with empty display and
   * description keys, so tests can set that flag on the Kafka service through setConfig with a
   * typed boolean value.
   */
  public static final BooleanParamSpec KAFKA_KERBEROS_ENABLED =
      BooleanParamSpec.builder()
      .templateName(FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED.getTemplateName())
      .displayNameKey("")
      .descriptionKey("")
      .build();

  @BeforeClass
  public static void setupTest() throws Exception {
    // The Kafka bundle is handed to the base setup so the KAFKA service type exists before the CLI
    // commands below create the kafka service.
    CsdBundle csdBundle = CsdTestUtils.getKafkaC62Bundle();
    AbstractBaseTest.setup(true, true, true, true, ImmutableList.of(csdBundle));
    TimeSeriesEntityType.resetDescendentTypes();
    // The two createconfig lines point Flume's solr_service and kafka_service settings at the solr
    // and kafka services, which are the services whose security the tests toggle.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createhost h2 myhost2 5.5.5.6 /default",
        "createcluster testcluster " + CdhReleases.LATEST_CDH6_RELEASE.getVersion().toString(),
        "createservice solr SOLR testcluster",
        "createservice kafka KAFKA testcluster",
        "createrole broker1 kafka host1 KAFKA_BROKER",
        "createrole broker2 kafka host1 KAFKA_BROKER",
        "createservice flume FLUME testcluster",
        "createconfig solr_service solr flume",
        "createconfig kafka_service kafka flume",
        "createrole agent1 flume h1 AGENT"));
  }

  @Test
  public void testRequiresCredentialsForHdfs() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The setConfig calls below are made inside this config work, which is started before any
        // of them.
        AgentRoleHandlerTest.om.beginConfigWork(cmfEM, "flume security test");
        DbRole agent = cmfEM.findRoleByName("agent1");
        RoleHandler rh = shr.getRoleHandler(agent);

        // No hdfs info
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.sink1.hdfs.path = foo \n", agent.getService(), agent, null, null, null);
        // An HDFS sink with only a path and no kerberosPrincipal key does not need credentials.
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Valid principal that should require credentials
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.sink1.hdfs.kerberosPrincipal =" +
            " $KERBEROS_PRINCIPAL \n", agent.getService(), agent, null, null, null);
        // A sink key ending in hdfs.kerberosPrincipal, set to $KERBEROS_PRINCIPAL, makes the
        // handler require credentials.
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));

        // Valid principal with no trailing newline
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.sink1.hdfs.kerberosPrincipal" +
            " = $KERBEROS_PRINCIPAL", agent.getService(), agent, null, null, null);
        // The match does not depend on a line terminator after the value.
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));

        // Invalid principal - too early in the line
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "some.junk.tier1.sinks.sink1.hdfs.kerberosPrincipal" +
            " = $KERBEROS_PRINCIPAL", agent.getService(), agent, null, null, null);
        // Text before tier1 on the same line defeats the match, so the key has to start the line,
        // apart from the leading whitespace allowed in the last case.
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Invalid principal - too late in the line
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1junk.sinks.sink1.hdfs.kerberosPrincipal" +
            " = $KERBEROS_PRINCIPAL", agent.getService(), agent, null, null, null);
        // tier1junk fails too, so tier1 must be followed directly by the dot; matching only the
        // start of the word is not enough.
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Valid principal among several lines
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE,
            "\tother=irrelevant \n" +
                " \t tier1.sinks.sink1.hdfs.kerberosPrincipal = $KERBEROS_PRINCIPAL \t \n" +
                " another=irrelevant",
            agent.getService(), agent, null, null, null);
        // Leading tabs and spaces, trailing whitespace, and unrelated lines around the principal
        // line are all tolerated; one matching line is enough.
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));
      }
    });
  }

  @Test
  public void testRequiresCredentialsForSolr() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        AgentRoleHandlerTest.om.beginConfigWork(cmfEM, "flume security test");
        DbRole agent = cmfEM.findRoleByName("agent1");
        RoleHandler rh = shr.getRoleHandler(agent);

        // No solr info
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.sink1.hdfs.path = foo \n", agent.getService(), agent, null, null, null);
        // The same HDFS-only text as in the first test carries no Solr sink.
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Solr is kerberized but no sinks
        DbService solr = cmfEM.findServiceByName("solr");
        // With Solr set to kerberos authentication but no Solr sink in the file, the result stays
        // false, so a kerberized Solr alone is not enough.
        om.setConfig(cmfEM, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos", solr, null, null, null, null);
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Valid solr sink against kerberized Solr requires credentials
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.solrSink.type = " +
            "org.apache.flume.sink.solr.morphline.MorphlineSolrSink \n", agent.getService(), agent, null, null, null);
        // Credentials are required once a sink's type is MorphlineSolrSink and the linked Solr
        // service still has kerberos authentication from the step above.
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));

        // Valid solr sink with no trailing newline
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.solrSink.type = " +
            "org.apache.flume.sink.solr.morphline.MorphlineSolrSink", agent.getService(), agent, null, null, null);
        // The result holds without a trailing newline, as it did for the HDFS principal.
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));
      }
    });
  }

  @Test
  public void testRequiresCredentialsForSecureKafka() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        AgentRoleHandlerTest.om.beginConfigWork(cmfEM, "flume security test");
        DbRole agent = cmfEM.findRoleByName("agent1");
        RoleHandler rh = shr.getRoleHandler(agent);

        // No kafka info
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.sink1.hdfs.path = foo \n", agent.getService(), agent, null, null, null);
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Kafka is kerberized but no Kafka Sinks, Sources or Channels
        DbService kafka = cmfEM.findServiceByName("kafka");
        // Turning on Kafka's kerberos flag alone gives false, because the file still holds only
        // the HDFS path line.
        om.setConfig(cmfEM, KAFKA_KERBEROS_ENABLED, true, kafka, null, null, null, null);
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Valid Kafka Sink with a need for kerberos principals
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.kafkasink.type = " +
            "org.apache.flume.sink.kafka.KafkaSink \n", agent.getService(), agent, null, null, null);
        // A sink of type KafkaSink against kerberized Kafka needs credentials, both with and
        // without a trailing newline.
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));

        // Valid Kafka Sink with a need for kerberos principals, with no trailing newline
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.kafkasink.type = " +
            "org.apache.flume.sink.kafka.KafkaSink", agent.getService(), agent, null, null, null);
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));

        // Valid Kafka Source with a need for kerberos principals
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sources.kafkasource.type = " +
            "org.apache.flume.source.kafka.KafkaSource \n", agent.getService(), agent, null, null, null);
        // A KafkaSource under tier1.sources triggers the same requirement on its own.
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));

        // Valid Kafka Source with a need for kerberos principals, with no trailing newline
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sources.kafkasource.type = " +
            "org.apache.flume.source.kafka.KafkaSource", agent.getService(), agent, null, null, null);
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));

        // Valid Kafka Channel with a need for kerberos principals
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.channels.kafkachannel.type = " +
            "org.apache.flume.channel.kafka.KafkaChannel \n", agent.getService(), agent, null, null, null);
        // A KafkaChannel under tier1.channels does too, so each of the three component kinds is
        // enough by itself.
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));

        // Valid Kafka Channel with a need for kerberos principals, with no trailing newline
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.channels.kafkachannel.type = " +
            "org.apache.flume.channel.kafka.KafkaChannel", agent.getService(), agent, null, null, null);
        Assert.assertTrue(rh.requiresCredentials(cmfEM, agent));
      }
    });
  }

  @Test
  public void testRequiresCredentialsForKafka() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        AgentRoleHandlerTest.om.beginConfigWork(cmfEM, "flume security test");
        DbRole agent = cmfEM.findRoleByName("agent1");
        RoleHandler rh = shr.getRoleHandler(agent);

        // No kafka info
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.sink1.hdfs.path = foo \n", agent.getService(), agent, null, null, null);
        // Without any Kafka component, the answer is false regardless of the Kafka flag.
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Kafka is not kerberized and there are no Kafka data connectors used
        DbService kafka = cmfEM.findServiceByName("kafka");
        // With the Kafka kerberos flag set to false, the same sink, source and channel lines used
        // in the secure test must all yield false.
        om.setConfig(cmfEM, KAFKA_KERBEROS_ENABLED, false, kafka, null, null, null, null);
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Kafka Sink needs no principals when Kafka is not kerberized
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.kafkasink.type = " +
            "org.apache.flume.sink.kafka.KafkaSink \n", agent.getService(), agent, null, null, null);
        // This shows that the Kafka-driven credential need depends on the Kafka service's kerberos
        // setting, not only on the component type.
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Kafka Sink needs no principals when Kafka is not kerberized
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.kafkasink.type = " +
            "org.apache.flume.sink.kafka.KafkaSink", agent.getService(), agent, null, null, null);
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Kafka Source needs no principals when Kafka is not kerberized
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sources.kafkasource.type = " +
            "org.apache.flume.source.kafka.KafkaSource \n", agent.getService(), agent, null, null, null);
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Kafka Source needs no principals when Kafka is not kerberized
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sources.kafkasource.type = " +
            "org.apache.flume.source.kafka.KafkaSource", agent.getService(), agent, null, null, null);
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Kafka Channel needs no principals when Kafka is not kerberized
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.channels.kafkachannel.type = " +
            "org.apache.flume.channel.kafka.KafkaChannel \n", agent.getService(), agent, null, null, null);
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));

        // Kafka Channel needs no principals when Kafka is not kerberized
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.channels.kafkachannel.type = " +
            "org.apache.flume.channel.kafka.KafkaChannel", agent.getService(), agent, null, null, null);
        Assert.assertFalse(rh.requiresCredentials(cmfEM, agent));
      }
    });
  }

  @Test
  public void testUsesSolrSink() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        AgentRoleHandlerTest.om.beginConfigWork(cmfEM, "flume solr sink test");
        DbRole agent = cmfEM.findRoleByName("agent1");
        // usesSolrSink is called on this AgentRoleHandler cast, not on the plain RoleHandler used
        // in the other tests.
        AgentRoleHandler rh = (AgentRoleHandler)shr.getRoleHandler(agent);

        // No solr info
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.sink1.hdfs.path = foo \n", agent.getService(), agent, null, null, null);
        // The HDFS-only text has no Solr sink.
        Assert.assertFalse(rh.usesSolrSink(cmfEM, agent));

        // Valid solr sink
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.solrSink.type = " +
            "org.apache.flume.sink.solr.morphline.MorphlineSolrSink \n", agent.getService(), agent, null, null, null);
        // usesSolrSink becomes true from the sink type alone, although this test sets no Solr
        // security; requiresCredentials, by contrast, also needed a kerberized Solr.
        Assert.assertTrue(rh.usesSolrSink(cmfEM, agent));

        // Valid solr sink with no trailing newline
        om.setConfig(cmfEM, FlumeParams.AGENT_CONFIG_FILE, "tier1.sinks.solrSink.type = " +
            "org.apache.flume.sink.solr.morphline.MorphlineSolrSink", agent.getService(), agent, null, null, null);
        Assert.assertTrue(rh.usesSolrSink(cmfEM, agent));
      }
    });
  }
}
