/*
 * Checks that Kafka62.convertPostVersionChange on a CDH 6.2 Kafka service writes exactly one
 * service-level password setting, the delegation token master key. The test captures the spec
 * passed to the mocked operationsManager.setConfig and checks its concrete class and template
 * name. The written value is accepted as any string.
 */
package com.wellerix.cmf.service.upgrade;

import static junit.framework.TestCase.assertEquals;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;

/**
 * Tests CDH6 upgrades for Kafka.
 */
public class Kafka62Test extends MockBaseTest {

  /**
   * Loads the internal CSD bundles once for the class, before the cluster is built.
   */
  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  private MockTestCluster buildKafkaClusterCdh62() {
    MockTestCluster.Builder builder = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("KAFKA")
        .roles("kafka1", "host1", "KAFKA_BROKER");
    return builder.build();
  }

  @Test
  public void testDelegationTokenMasterKeyGenerated() {
    MockTestCluster c = buildKafkaClusterCdh62();
    DbService kafka = c.getService("kafka1");
    Kafka62 upgradeHandler = new Kafka62(sdp);

    upgradeHandler.convertPostVersionChange(em, kafka);

    ArgumentCaptor<PasswordParamSpec> passwordParamSpecArgumentCaptor =
        ArgumentCaptor.forClass(PasswordParamSpec.class);

    // times(1) with the service set and role, group, container and host all null requires exactly
    // one call of that shape. Calls with other arguments are not counted by this check.
    verify(operationsManager, times(1)).setConfig(
        eq(em), passwordParamSpecArgumentCaptor.capture(), Matchers.anyString(),
        eq(kafka), eq((DbRole) null), eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null), eq((DbHost) null));

    // Compares the exact runtime class, so a subclass of PasswordParamSpec would fail. Index 0 is
    // the single value captured under times(1).
    assertEquals(PasswordParamSpec.class, passwordParamSpecArgumentCaptor.getAllValues().get(0).getClass());
    assertEquals("delegation.token.master.key", passwordParamSpecArgumentCaptor.getAllValues().get(0).getTemplateName());
  }
}
