/*
 * Configures the shared decommission tests for HDFS: the handler is the HDFS service handler
 * registered for CDH5_6_0, cast to DecommissionableServiceHandler, with nn1 as the only master,
 * dn1 and dn2 as the two slaves, five progress steps and HdfsDecommission as the command name.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.service.AbstractDecommissionCommandTest;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract class AbstractHdfsDecommissionCommandTest extends AbstractDecommissionCommandTest {

  public AbstractHdfsDecommissionCommandTest() {
    super((DecommissionableServiceHandler) sdp.getServiceHandlerRegistry()
        .get("HDFS", CdhReleases.CDH5_6_0));
  }

  @Override
  protected String getServiceName() {
    return "hdfs1";
  }

  @Override
  protected List<String> getMasterNames() {
    return ImmutableList.of("nn1");
  }

  @Override
  protected String getSlave1Name() {
    return "dn1";
  }

  @Override
  protected String getSlave2Name() {
    return "dn2";
  }

  @Override
  protected int getNumProgressSteps() {
    return 5;
  }

  @Override
  protected String findDecommissionCmdName() {
    return "HdfsDecommission";
  }
}
