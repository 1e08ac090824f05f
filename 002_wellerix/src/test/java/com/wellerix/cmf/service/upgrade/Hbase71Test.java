/*
 * On a CDH 7.0.2 cluster with one host running an HBase region server and gateway and no configs
 * set, Hbase71.convertConfigs must set HBASE_USE_DYNAMIC_JARS to true at service level exactly
 * once.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Before;
import org.junit.Test;

public class Hbase71Test extends MockBaseTest {
  /**
   * This is the parameter whose setConfig call the test verifies.
   */
  private static final BooleanParamSpec PS = HbaseParams.HBASE_USE_DYNAMIC_JARS;
  private Hbase71 upgrader;
  private DbService hbase;

  @Before
  public void setupUpgradeTest() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_2)
        .services("HBASE")
        .roles("hbase1", "host1", MockTestCluster.HBRS_RT, MockTestCluster.HBGW_RT)
        .build();
    hbase = cluster.getService("hbase1");
    // Each test gets a new handler built on the shared sdp.
    upgrader = new Hbase71(sdp);
  }

  @Test
  public void testConvertConfigsWithDefault() {
    // The cluster has no prior value for the parameter, so this checks the path where the default
    // is in effect.
    upgrader.convertConfigs(em, hbase);

    // Verify we changed the value of the parameter
    verify(operationsManager, times(1)).setConfig(em, (ParamSpec) PS,
        true, hbase, null, null, null, null);
  }
}
