/*
 * Exercises Kafka60.convertConfigs on a CDH 5.14 Kafka cluster and checks how broker log retention
 * settings are rewritten, by verifying calls to the mocked operationsManager.setConfig. A
 * retention in hours, set on the broker group or on one broker role, must be written back as
 * milliseconds on that same container. An existing milliseconds value, or no value at all, must
 * produce no write. Expected calls name the spec taken from a ConversionHelper built for the same
 * service.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests CDH6 upgrades for Kafka.
 */
public class Kafka60Test extends MockBaseTest {

  /**
   * Loads the internal CSD bundles from target/classes/csd once for the whole class, before any
   * test builds a cluster.
   */
  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * One broker on host1 at CDH5_14_0, so the service starts from CDH5 configuration.
   */
  private MockTestCluster buildKafkaClusterCdh5() {
    MockTestCluster.Builder builder = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH5_14_0)
        .services("KAFKA")
        .roles("kafka1", "host1", "KAFKA_BROKER");
    return builder.build();
  }

  /**
   * A millisecond retention already present on the group must be kept, so no setConfig call of any
   * shape is allowed.
   */
  @Test
  public void testRCGKeepOriginalMillis() {
    MockTestCluster c = buildKafkaClusterCdh5();
    DbService kafka = c.getService("kafka1");
    Kafka60 upgradeHandler = new Kafka60(sdp);
    DbRoleConfigGroup rcg = kafka.getRoleConfigGroups("KAFKA_BROKER").iterator().next();
    createConfigUnsafe(rcg, Kafka60.ID_LOG_RETENTION_MS.getTemplateName(), "3000");

    upgradeHandler.convertConfigs(em, kafka);
    // The eight matchers follow setConfig's parameter order: entity manager, spec, long value,
    // service, role, group, config container, host.
    verify(operationsManager, never()).setConfig(any(CmfEntityManager.class),
      any(ParamSpec.class), anyLong(), any(DbService.class), any(DbRole.class),
      any(DbRoleConfigGroup.class), any(DbConfigContainer.class),
      any(DbHost.class));
  }

  /**
   * One hour on the group must become 1 × 60 × 60 × 1000 = 3,600,000 ms, written with a null role
   * and the group set.
   */
  @Test
  public void testRCGConversionFromHours() {
    MockTestCluster c = buildKafkaClusterCdh5();
    DbService kafka = c.getService("kafka1");
    Kafka60 upgradeHandler = new Kafka60(sdp);
    DbRoleConfigGroup rcg = kafka.getRoleConfigGroups("KAFKA_BROKER").iterator().next();
    createConfigUnsafe(rcg, Kafka60.ID_LOG_RETENTION_HOURS.getTemplateName(), "1");

    upgradeHandler.convertConfigs(em, kafka);
    // ConversionHelper is an inner class, so it needs the handler instance as its enclosing
    // instance. It is built here only to read millisParamSpec for the expected call.
    Kafka60.ConversionHelper helper = upgradeHandler.new ConversionHelper(kafka);
    verify(operationsManager).setConfig(em, (ParamSpec) helper.millisParamSpec,
      3600000l, kafka, null, rcg, null, null);
  }

  /**
   * No retention configs are created, so the cluster keeps its defaults and convertConfigs must
   * write nothing.
   */
  @Test
  public void testConversionFromOldDefaults() {
    MockTestCluster c = buildKafkaClusterCdh5();
    DbService kafka = c.getService("kafka1");
    Kafka60 upgradeHandler = new Kafka60(sdp);

    upgradeHandler.convertConfigs(em, kafka);
    verify(operationsManager, never()).setConfig(any(CmfEntityManager.class),
      any(ParamSpec.class), anyLong(), any(DbService.class), any(DbRole.class),
      any(DbRoleConfigGroup.class), any(DbConfigContainer.class),
      any(DbHost.class));
  }

  /**
   * Same as the group case, but the millisecond value sits on the broker role itself and must
   * still be left unchanged.
   */
  @Test
  public void testRoleKeepOriginalMillis() {
    MockTestCluster c = buildKafkaClusterCdh5();
    DbService kafka = c.getService("kafka1");
    Kafka60 upgradeHandler = new Kafka60(sdp);
    DbRole broker = kafka.getRolesWithType("KAFKA_BROKER").iterator().next();
    createConfigUnsafe(broker, Kafka60.ID_LOG_RETENTION_MS.getTemplateName(), "3000");

    upgradeHandler.convertConfigs(em, kafka);
    verify(operationsManager, never()).setConfig(any(CmfEntityManager.class),
      any(ParamSpec.class), anyLong(), any(DbService.class), any(DbRole.class),
      any(DbRoleConfigGroup.class), any(DbConfigContainer.class),
      any(DbHost.class));
  }

  /**
   * One hour on the role must become 3,600,000 ms, written with the broker role set and the group
   * null.
   */
  @Test
  public void testRoleConversionFromHours() {
    MockTestCluster c = buildKafkaClusterCdh5();
    DbService kafka = c.getService("kafka1");
    Kafka60 upgradeHandler = new Kafka60(sdp);
    DbRole broker = kafka.getRolesWithType("KAFKA_BROKER").iterator().next();
    createConfigUnsafe(broker, Kafka60.ID_LOG_RETENTION_HOURS.getTemplateName(), "1");

    upgradeHandler.convertConfigs(em, kafka);
    Kafka60.ConversionHelper helper = upgradeHandler.new ConversionHelper(kafka);
    verify(operationsManager).setConfig(em, (ParamSpec) helper.millisParamSpec,
      3600000l, kafka, broker, null, null, null);
  }

  /**
   * Each level is converted on its own container: the group's 1 h becomes 3,600,000 ms on the
   * group, and the role's 2 h becomes 7,200,000 ms on the role.
   */
  @Test
  public void testOverrideConversionFromHours() {
    MockTestCluster c = buildKafkaClusterCdh5();
    DbService kafka = c.getService("kafka1");
    Kafka60 upgradeHandler = new Kafka60(sdp);
    DbRoleConfigGroup rcg = kafka.getRoleConfigGroups("KAFKA_BROKER").iterator().next();
    DbRole broker = kafka.getRolesWithType("KAFKA_BROKER").iterator().next();
    createConfigUnsafe(rcg, Kafka60.ID_LOG_RETENTION_HOURS.getTemplateName(), "1");
    createConfigUnsafe(broker, Kafka60.ID_LOG_RETENTION_HOURS.getTemplateName(), "2");

    upgradeHandler.convertConfigs(em, kafka);
    Kafka60.ConversionHelper helper = upgradeHandler.new ConversionHelper(kafka);
    verify(operationsManager).setConfig(em, (ParamSpec) helper.millisParamSpec,
      3600000l, kafka, null, rcg, null, null);
    verify(operationsManager).setConfig(em, (ParamSpec) helper.millisParamSpec,
      7200000l, kafka, broker, null, null, null);
  }

}
