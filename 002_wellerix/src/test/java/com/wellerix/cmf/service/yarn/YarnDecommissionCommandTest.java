/*
 * Drives the shared decommission test base against a YARN service on a cluster created with
 * version argument 5. Before each test, a CLI script builds three hosts, an HDFS service and a
 * YARN service. The getters below name that service's ResourceManager as the master and its two
 * NodeManagers as the slaves, and the inherited tests expect a command named YarnDecommission that
 * reports four progress steps.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.service.AbstractDecommissionCommandTest;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;

public class YarnDecommissionCommandTest extends AbstractDecommissionCommandTest {

  public YarnDecommissionCommandTest() {
    // The handler is fetched by service type and version 5L before any test setup runs, and the
    // cast throws ClassCastException if the registered YARN handler is not decommissionable.
    // Because sdp is read inside the super call, it must be a static member of the base class.
    super((DecommissionableServiceHandler)sdp.getServiceHandlerRegistry()
        .get("YARN", 5L));
  }

  @Before
  public void createService() {
    // nm1 and nm2 sit on separate hosts, bar and baz, each beside a DataNode; the last command
    // points yarn1 at hdfs1 through its hdfs_service config.
    TestUtils.interpretCli(sdp,
      Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost baz baz 3.3.3.3 /default",
        "createcluster cluster1 5",

        // HDFS
        "createservice hdfs1 HDFS cluster1",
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
    return 4;
  }

  @Override
  protected String findDecommissionCmdName() {
    return "YarnDecommission";
  }
}
