/*
 * Reruns every HbaseRollingRestartCommandTest case with the service's
 * skip-reload-during-rolling-restart config set to "true", and expects the per-slave steps to end
 * at Start, with no HbaseReload.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbConfig;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Before;

/**
 * Test that hbase-skip-reload-during-rolling-restart is respected.
 */
public class HbaseRollingRestartSkipReloadTest
    extends HbaseRollingRestartCommandTest {

  @Before
  public void setSkipReload() {
    service.addConfig(
        new DbConfig(
            service,
            HbaseParams.HBASE_SKIP_RELOAD_DURING_RR.getTemplateName(),
            "true"));
  }

  @Override
  protected List<String> getSlaveStepCmdNames() {
    return ImmutableList.of("HbaseDecommission", "HbaseRecommission", "Start");
  }
}
