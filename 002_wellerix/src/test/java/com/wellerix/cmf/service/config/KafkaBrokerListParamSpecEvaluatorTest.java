/*
 * Checks that the evaluator reading the Navigator Kafka-service setting emits one property whose
 * value lists every broker of the selected Kafka service as host:port, comma-joined. Before each
 * test a KAFKA service type is registered whose broker role carries an SSL flag, a plain port and
 * an SSL port. Each test then builds a mock cluster, adds a management service with a Navigator
 * role pointed at that Kafka, and compares the evaluator output with strings built from the mock
 * hosts. Call order matters: createNavService needs cluster and kafka set by one of the
 * create*Cluster helpers, and checkEvaluator reads the mgmt and nav fields that createNavService
 * sets.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for the ParamSpecEvaluator that builds the Kafka brokerList from the list of brokers.
 */
public class KafkaBrokerListParamSpecEvaluatorTest extends MockBaseTest {
  private static final Joiner COMMA_JOINER = Joiner.on(",");
  /**
   * Shared by handler registration and every mock cluster, so the registered broker config spec
   * matches the clusters' version.
   */
  private static final Release RELEASE = CdhReleases.CDH5_5_0;
  
  /**
   * Key the evaluator is built with; checkEvaluator expects it as the name of the single
   * EvaluatedConfig.
   */
  private static final String PROPERTY_NAME = "evaluator.property.name";

  private static final BooleanParamSpec SSL_ENABLED = SSLParams.sslEnabledBuilder("Kafka").build();

  /**
   * The two defaults differ so an expected string shows which port was picked: 5000 without SSL,
   * 6000 with SSL.
   */
  private static final Long DEFAULT_PORT = 5000l;
  private static final Long DEFAULT_SSL_PORT = 6000l;

  private static final ParamSpec<Long>PORT_PS = PortNumberParamSpec.builderForInboundPort()
    .descriptionKey("kafka_port_desc")
    .displayNameKey("kafka_port_name")
    .templateName(FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_PORT.getTemplateName())
    .defaultValue(DEFAULT_PORT)
    .build();

  private static final ParamSpec<Long> SSL_PORT_PS = PortNumberParamSpec.builderForInboundPort()
    .descriptionKey("kafka_ssl_port_desc")
    .displayNameKey("kafka_ssl_port_name")
    .templateName(FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_SSL_PORT.getTemplateName())
    .defaultValue(DEFAULT_SSL_PORT)
    .build();

  private MockTestCluster cluster;

  private DbService kafka;
  private DbService mgmt;
  private DbRole nav;

  /**
   * Registers the broker config spec with exactly these three params and no config file
   * generators, so brokers in the mock clusters carry the port and SSL settings the evaluator
   * reads.
   */
  @Before
  public void registerKafka() {
    ServiceHandler kafkaSh = createServiceHandler("KAFKA", RELEASE, null);
    ConfigSpec brokerCs = new ConfigSpecImpl(
        ImmutableSet.of(
            SSL_ENABLED,
            PORT_PS,
            SSL_PORT_PS
          ),
        ImmutableSet.<ConfigFileGenerator>of(),
        RELEASE
    );
    createRoleHandler(kafkaSh, "KAFKA_BROKER", brokerCs);
  }

  private void createEmptyCluster() {
    cluster = MockTestCluster.builder(this)
      .cdhVersion(RELEASE)
      .hostCount(1)
      .build();
    // With kafka null, createNavService stores a null Kafka service for Navigator, which is the
    // "none" case testNoKafka covers.
    kafka = null;
  }

  private void createKafkaCluster(int numBrokers) {
    // Places one broker per host, host1 through hostN, all belonging to the single service kafka1.
    Assert.assertTrue(numBrokers > 0);
    MockTestCluster.Builder builder = MockTestCluster.builder(this)
      .cdhVersion(RELEASE)
      .hostCount(numBrokers)
      .services("KAFKA");
    for (int i = 1;i <= numBrokers; i ++) {
      builder.roles("kafka1", "host" + i, "KAFKA_BROKER");
    }
    cluster = builder.build();
    kafka = cluster.getService("kafka1");
  }

  private void createNavService() {
    Assert.assertNotNull(cluster);
    mgmt = cluster.addService("MGMT");
    nav = cluster.addRole("mgmt1", "host1", MgmtServiceHandler.RoleNames.NAVIGATOR.name());
    // The setting is stored at the mgmt service level; any validation in ERROR state fails the
    // test, with the validation message as assertion text.
    createConfig(mgmt, MgmtParams.NAVIGATOR_KAFKA_SERVICE, kafka);
    Collection<Validation> validations = MgmtParams.NAVIGATOR_KAFKA_SERVICE.validate(shr,
        ValidationContext.of(mgmt));
    for (Validation v : validations) {
      Assert.assertNotEquals(v.getMessage(), Validation.ValidationState.ERROR, v.getState());
    }
  }

  /**
   * Evaluates in the context of the Navigator role; a null expected means no property is emitted
   * (empty list), otherwise exactly one config with the given value.
   */
  private void checkEvaluator(String expected) throws ConfigGenException {
    KafkaBrokerListParamSpecEvaluator eval = new KafkaBrokerListParamSpecEvaluator(PROPERTY_NAME,
        MgmtParams.NAVIGATOR_KAFKA_SERVICE);
    List<EvaluatedConfig> evaluatedConfigs = eval.evaluateConfig(
        ConfigEvaluationContext.of(sdp, mgmt, nav, shr.getRoleHandler(nav)));
    if (null == expected) {
      Assert.assertEquals(ImmutableList.of(), evaluatedConfigs);
    } else {
      Assert.assertEquals(ImmutableList.of(new EvaluatedConfig(PROPERTY_NAME, expected)),
          evaluatedConfigs);
    }
  }

  /**
   * Tests the behavior when the Nav KAFKA service is set to none.
   */
  @Test
  public void testNoKafka() throws ConfigGenException {
    createEmptyCluster();
    createNavService();
    checkEvaluator(null);
  }

  /**
   * Tests the case of a single broker.
   */
  @Test
  public void testSingleBroker() throws ConfigGenException {
    createKafkaCluster(1);
    createNavService();
    // One broker on host1 without SSL, e.g. "<host1 name>:5000".
    String expected = cluster.getHost("host1").getName() + ":" + DEFAULT_PORT;
    checkEvaluator(expected);
  }

  /**
   * Tests the case of a multiple brokers.
   */
  @Test
  public void testMultiBroker() throws ConfigGenException {
    createKafkaCluster(4);
    createNavService();
    DbHost host3 = cluster.getHost("host3");
    // Renaming host3 to a name that sorts last, and expecting it last after hosts 1, 2 and 4,
    // shows the output is ordered by host name rather than by host number.
    Mockito.when(host3.getName()).thenReturn("zzzLastHost");
    List<String> expected = Lists.newArrayList();
    for (int i = 1; i <= 4; i ++) {
      if (3 != i) {
        expected.add(cluster.getHost("host" + i).getName() + ":" + DEFAULT_PORT);
      }
    }
    expected.add("zzzLastHost:" + DEFAULT_PORT);
    checkEvaluator(COMMA_JOINER.join(expected));
  }

  /**
   * Tests using SSL (and thus the SSL port).
   */
  @Test
  public void testSsl() throws ConfigGenException {
    createKafkaCluster(5);
    createNavService();
    // Setting SSL on the brokers' base role config group switches every broker to the SSL port, so
    // all five entries end in 6000.
    createConfig(kafka.getBaseRoleConfigGroup("KAFKA_BROKER"), SSL_ENABLED, true);
    List<String> expected = Lists.newArrayList();
    for (int i = 1; i <= 5; i ++) {
      expected.add(cluster.getHost("host" + i).getName() + ":" + DEFAULT_SSL_PORT);
    }
    checkEvaluator(COMMA_JOINER.join(expected));
  }

  /**
   * Tests the behavior when there are two Kafkas. Selects the nondefault one.
   */
  @Test
  public void testMultiKafka() throws ConfigGenException {
    createKafkaCluster(2);
    createNavService();
    createConfig(kafka.getBaseRoleConfigGroup("KAFKA_BROKER"), SSL_ENABLED, true);
    // A second cluster with two Kafka services; only host1 and host2 receive brokers, the other
    // two hosts stay empty.
    MockTestCluster cluster2 = MockTestCluster.builder(this)
      .cdhVersion(RELEASE)
      .hostCount(4)
      .services("KAFKA", "KAFKA")
      .roles("kafka1", "host1", "KAFKA_BROKER")
      .roles("kafka2", "host2", "KAFKA_BROKER")
      .build();

    // The choices offered for the Navigator setting span Kafka services of both clusters plus
    // "none".
    Assert.assertEquals(ImmutableSet.of(
        kafka.getName(),
        cluster2.getService("kafka1").getName(),
        cluster2.getService("kafka2").getName(),
        "none"),
        ImmutableSet.copyOf(MgmtParams.NAVIGATOR_KAFKA_SERVICE.getValidValues(mgmt, shr, em)));

    // We are still pointing at kafka1, even though kafka2 has been created.
    checkEvaluator(cluster.getHost("host1").getName() + ":" + DEFAULT_SSL_PORT + "," +
        cluster.getHost("host2").getName() + ":" + DEFAULT_SSL_PORT);

    // Now point nav at kafka2, and check to make sure ssl is not enabled, and we correctly point
    // to the new host.
    createConfig(nav, MgmtParams.NAVIGATOR_KAFKA_SERVICE, cluster2.getService("kafka2"));
    // The role-level value on nav overrides the service-level one from createNavService; kafka2
    // has no SSL set and a single broker on host2, so only "<host2 name>:5000" is expected.
    checkEvaluator(cluster2.getHost("host2").getName() + ":" + DEFAULT_PORT);
  }
}
