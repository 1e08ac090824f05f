/*
 * Configures AbstractDecommissionCommandTest for a MAPREDUCE service on three hosts. A JobTracker
 * on foo is the only master, and a TaskTracker on each of bar and baz serves as the two slaves,
 * each slave host also carrying an HDFS DataNode. The overrides give the service name, role names,
 * expected progress step count and decommission command name that the shared tests use.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.service.AbstractDecommissionCommandTest;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;

public class MapReduceDecommissionCommandTest extends AbstractDecommissionCommandTest {

  public MapReduceDecommissionCommandTest() {
    // sdp is read inside the super call, before the instance exists, so it must be a static field;
    // the handler registered for MAPREDUCE with 5L is cast to DecommissionableServiceHandler.
    super((DecommissionableServiceHandler)sdp.getServiceHandlerRegistry()
        .get("MAPREDUCE", 5L));
  }

  @Before
  public void createService() {
    TestUtils
        .interpretCli(
            sdp,
            Lists.newArrayList(
                "createhost foo foo 1.1.1.1 /default",
                "createhost bar bar 2.2.2.2 /default",
                "createhost baz baz 3.3.3.3 /default",
                "createservice hdfs1 HDFS",
                "createrole nn1 hdfs1 foo NAMENODE",
                "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
                "createrole dn1 hdfs1 bar DATANODE",
                "createrole dn2 hdfs1 baz DATANODE",
                "createservice mr1 MAPREDUCE",
                "createrole jt1 mr1 foo JOBTRACKER",
                "createrole tt1 mr1 bar TASKTRACKER",
                "createrole tt2 mr1 baz TASKTRACKER",
                "createconfig hdfs_service hdfs1 mr1"));
  }

  @Override
  protected String getServiceName() {
    return "mr1";
  }

  @Override
  protected List<String> getMasterNames() {
    return ImmutableList.of("jt1");
  }

  @Override
  protected String getSlave1Name() {
    return "tt1";
  }

  @Override
  protected String getSlave2Name() {
    return "tt2";
  }

  @Override
  protected int getNumProgressSteps() {
    return 4;
  }

  @Override
  protected String findDecommissionCmdName() {
    return "MapReduceDecommission";
  }
}
