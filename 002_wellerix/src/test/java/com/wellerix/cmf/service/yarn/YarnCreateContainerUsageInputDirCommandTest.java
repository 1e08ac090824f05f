/*
 * Checks that the command creating the container-usage input dir on YARN reports itself
 * unavailable until the container usage job user is configured.
 */
package com.wellerix.cmf.service.yarn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Test;

public class YarnCreateContainerUsageInputDirCommandTest extends MockBaseTest {

  @Test
  public void testCheckAvailabilityImpl() {
    MockTestCluster cluster =
        MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.CDH5_7_0)
            .services("HDFS", "YARN")
            .roles(
                "hdfs1",
                "host1",
                "NAMENODE",
                "SECONDARYNAMENODE",
                "DATANODE")
            .roles("yarn1", "host1", "RESOURCEMANAGER")
            .build();

    DbService yarn = cluster.getService("yarn1");
    // The command is fetched from the service handler by name and cast to its concrete type so
    // checkAvailabilityImpl can be called.
    YarnCreateCmContainerUsageInputDirCommand ch =
        (YarnCreateCmContainerUsageInputDirCommand)
            shr.get(yarn).getServiceCommand(
                  "CreateCmContainerUsageInputDir");

    // A non-null result marks the command unavailable; setting the job user to foo turns the
    // result to null.
    assertFalse(ch.checkAvailabilityImpl(yarn) == null);

    createConfig(yarn, MonitoringParams.CM_CONTAINER_USAGE_JOB_USER, "foo");

    assertTrue(ch.checkAvailabilityImpl(yarn) == null);
  }
}
