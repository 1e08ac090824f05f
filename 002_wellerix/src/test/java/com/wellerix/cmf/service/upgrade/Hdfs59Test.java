/*
 * Checks how the Hdfs59 upgrader's convertConfigs handles the safemode minimum datanodes parameter
 * on a single-NameNode HDFS service. It should write 0 on the NameNode role config group only when
 * no value is stored there. Each test gets a fresh mock cluster from setup. The mocked
 * operationsManager answers getConfig with Mockito's default null unless a test stubs it, so the
 * default path runs unless a config is returned.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests for Hdfs59 upgrade handler.
 */
public class Hdfs59Test extends MockBaseTest {
  /**
   * The one parameter the upgrader is expected to touch; stubs and verifications use this same
   * spec object so their arguments match.
   */
  private static final NumericParamSpec PS =
      HdfsParams.DFS_SAFEMODE_MIN_DATANODES;

  private Hdfs59 upgrader;
  private DbService hdfs;
  private DbRoleConfigGroup nnRcg;

  @Before
  public void setupUpgradeTest() {
    // One HDFS service "hdfs1" at CDH 5.8.0 with a single NameNode on host1, so the NameNode type
    // has exactly one role config group for getSingleRoleConfigGroup to return.
    MockTestCluster cluster =
        MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.CDH5_8_0)
            .services("HDFS")
            .roles("hdfs1", "host1", MockTestCluster.NN_RT)
            .build();
    this.hdfs = cluster.getService("hdfs1");
    this.nnRcg = hdfs.getSingleRoleConfigGroup(MockTestCluster.NN_RT);
    this.upgrader = new Hdfs59(sdp);
  }

  @Test
  public void testConvertConfigsWithDefault() {
    // With getConfig unstubbed the lookup yields null, so exactly one setConfig with 0L is
    // expected, scoped to nnRcg with role, container and host all null.
    upgrader.convertConfigs(em, hdfs);
    // setConfig() called with default value
    verify(operationsManager, times(1)).setConfig(em, PS, 0L, hdfs, null, nnRcg,
          null, null);
  }

  @Test
  public void testConvertUpgradeWithCustomValue() {
    // Any non-null DbConfig counts as a custom value; the stub only matches if the upgrader
    // queries with these exact arguments.
    when(operationsManager.getConfig(em, PS, hdfs, null, nnRcg, null, null))
        .thenReturn(mock(DbConfig.class));
    upgrader.convertConfigs(em, hdfs);
    // setConfig() should not be called if a custom value is configured
    verify(operationsManager, never()).setConfig(eq(em), eq(PS),
        anyLong(), eq(hdfs), any(DbRole.class), eq(nnRcg),
        any(DbConfigContainer.class), any(DbHost.class));
  }
}
