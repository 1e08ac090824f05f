/*
 * Runs the shared decommission tests against YARN, taking both the handler and the cluster version
 * from one release, CDH5_10_3 by default. The protected constructor lets subclasses swap in
 * another release. The stored version string is read later, in the @Before script, to create
 * cluster cdh5 at that version. The topology matches the version-5 test, but the decommission
 * command is expected to report five progress steps instead of four.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.service.AbstractDecommissionCommandTest;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.VersionString;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;

public class YarnDecommissionCommandTest_5_10_3 extends AbstractDecommissionCommandTest {
  private final VersionString cdhVersionString;

  public YarnDecommissionCommandTest_5_10_3() {
    this(CdhReleases.CDH5_10_3);
  }

  /**
   * The handler lookup here keys on the Release object rather than a bare number, so the handler
   * and the cluster version always come from the same release.
   */
  protected YarnDecommissionCommandTest_5_10_3(Release cdhRelease) {
    super((DecommissionableServiceHandler)sdp.getServiceHandlerRegistry().get(
        "YARN", cdhRelease));
    cdhVersionString = cdhRelease.getVersion();
  }

  @Before
  public void createService() {
    TestUtils.interpretCli(sdp,
      Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost baz baz 3.3.3.3 /default",
        String.format("createcluster cdh5 %s", cdhVersionString.toString()),

        // HDFS
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createrole dn2 hdfs1 baz DATANODE",

        // YARN
        "createservice yarn1 YARN",
        "createrole rm1 yarn1 foo RESOURCEMANAGER",
        "createrole nm1 yarn1 bar NODEMANAGER",
        "createrole nm2 yarn1 baz NODEMANAGER",
        "createrole jh1 yarn1 foo JOBHISTORY",
        "createconfig hdfs_service hdfs1 yarn1"
      ));
  }

  @Override
  protected String getServiceName() {
    return "yarn1";
  }

  @Override
  protected List<String> getMasterNames() {
    return ImmutableList.of("rm1");
  }

  @Override
  protected String getSlave1Name() {
    return "nm1";
  }

  @Override
  protected String getSlave2Name() {
    return "nm2";
  }

  @Override
  protected int getNumProgressSteps() {
    // One step more than the version-5 test expects for the same roles.
    return 5;
  }

  @Override
  protected String findDecommissionCmdName() {
    return "YarnDecommission";
  }
}
