/*
 * Checks the pre-upgrade confirmations Kafka57 returns for a Kafka service, which depend on the
 * Kafka component version reported active on the broker host. Each test builds a one-host,
 * one-broker cluster, optionally stubs that host's active components, and calls getConfirmations
 * on a fresh handler. A 1.4 component version must yield a warning whose main text equals the
 * localized incompatible-upgrade message. A 2.0 version, or no component at all, must yield none.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.ComponentInfoSource;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Consists of test cases that verify the 'warning before upgrade' functionality specific
 * to 'Kafka' service.
 */
public class Kafka57Test extends MockBaseTest {
  /**
   * Only the component version differs between the two fixtures, since addKafkaComponentInfo fixes
   * every other ComponentInfo field. These strings alone separate the warning case from the
   * no-warning case.
   */
  private static final String VERSION_1_4_COMPONENT =
      "0.8.2.0+kafka1.4.0+127";
  private static final String VERSION_2_0_COMPONENT = "0.9.0+kafka2.0.0+82";

  /**
   * Runs before each test and registers KAFKA service and KAFKA_BROKER role handlers at CDH5_5_0,
   * the same CDH version buildKafkaCluster uses.
   */
  @Before
  public void registerKafka() {
    ServiceHandler kafkaSh =
        createServiceHandler("KAFKA", CdhReleases.CDH5_5_0, null);
    createRoleHandler(kafkaSh, "KAFKA_BROKER", null);
  }

  /**
   * One service named kafka1 with a single broker role on host1.
   */
  private MockTestCluster buildKafkaCluster() {
    MockTestCluster.Builder builder = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH5_5_0)
        .services("KAFKA")
        .roles("kafka1", "host1", "KAFKA_BROKER");
    return builder.build();
  }

  /**
   * Replaces the host's active-component list with one active, package-sourced kafka component.
   * The host must be a Mockito mock for when() to stub it.
   */
  private void addKafkaComponentInfo(DbHost mockedHost,
      String componentVersion) {

    ComponentInfo kafka = new ComponentInfo();
    kafka.setActive(true);
    kafka.setName("kafka");
    kafka.setComponentVersion(componentVersion);
    kafka.setComponentRelease("1.kafka2.0.0.p0.429");
    kafka.setCdhVersion(CDHVersion.NOT_APPLICABLE);
    kafka.setCdhRelease("kafka 0.9.0+kafka2.0.0+82");
    kafka.setSource(ComponentInfoSource.PACKAGE);
    when(mockedHost.safeGetActiveComponents()).thenReturn(Arrays.asList(kafka));
  }

  @Test
  public void shouldGenerateConfirmationRequest() {
    MockTestCluster cluster = buildKafkaCluster();
    addKafkaComponentInfo(cluster.getHost("host1"), VERSION_1_4_COMPONENT);
    DbService service = cluster.getService("kafka1");
    Kafka57 upgradeHandler = new Kafka57();

    List<ConfirmInfo> confirmations = upgradeHandler.getConfirmations(service);
    assertFalse(confirmations.isEmpty());
    // Only the first confirmation's main text is compared, so any extra confirmations would not
    // fail this test.
    assertEquals(I18n.t("message.command.cluster.upgrade.kafka.cdh57.incompatibleUpgradeWarn"),
        confirmations.get(0).getMainText());
  }

  @Test
  public void shouldNotWarnWithNewerKafka() {
    MockTestCluster cluster = buildKafkaCluster();
    addKafkaComponentInfo(cluster.getHost("host1"), VERSION_2_0_COMPONENT);
    DbService service = cluster.getService("kafka1");
    Kafka57 upgradeHandler = new Kafka57();

    List<ConfirmInfo> confirmations = upgradeHandler.getConfirmations(service);
    assertTrue(confirmations.isEmpty());
  }

  @Test
  public void shouldNotWarnWhenKafkaComponentNotInstalled() {
    MockTestCluster cluster = buildKafkaCluster();
    DbHost host = cluster.getHost("host1");
    // Guards the premise: if the fixture reported any active component, this throws
    // IllegalStateException instead of letting the test pass for the wrong reason.
    Preconditions.checkState(host.safeGetActiveComponents().isEmpty());
    DbService service = cluster.getService("kafka1");
    Kafka57 upgradeHandler = new Kafka57();
    assertTrue(upgradeHandler.getConfirmations(service).isEmpty());
  }
}
