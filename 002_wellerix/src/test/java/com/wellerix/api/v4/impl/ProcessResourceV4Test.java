/*
 * Exercises the v4 processes resource for single roles. Before each test, CLI commands build one
 * host, a cdh4 cluster and HDFS, MapReduce and Oozie services, and after each test the database is
 * cleared. addProcessToRole creates a process in a transaction and attaches it to a named role.
 * Only after that do the process and config-file reads succeed. getProxy walks from the root to
 * the processes resource of one role.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.v4.ProcessResourceV4;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ProcessResourceV4Test extends ApiBaseTest {

  @Before
  public void init() {
    // mr1 is linked to hdfs1 through hdfs_service, and oozie1 is linked to mr1 through
    // mapreduce_yarn_service.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cdh4 5",

        "createservice hdfs1 HDFS cdh4",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1",
        "createrole gateway1 hdfs1 foo GATEWAY",

        "createservice mr1 MAPREDUCE cdh4",
        "createrole jt1 mr1 foo JOBTRACKER",
        "createconfig hdfs_service hdfs1 mr1",

        "createservice oozie1 OOZIE cdh4",
        "createrole os1 oozie1 foo OOZIE_SERVER",
        "createconfig mapreduce_yarn_service mr1 oozie1"
      ));
  }

  @After
  public void clear() {
    cleanDatabase();
  }

  /**
   * The cluster name is fixed to "cdh4", matching the cluster created in init.
   */
  private ProcessResourceV4 getProxy(String serviceName, String roleName) {
    return getRootProxy().getRootV4()
        .getClustersResource()
        .getServicesResource("cdh4")
        .getRolesResource(serviceName)
        .getProcessesResource(roleName);
  }

  private void addProcessToRole(final String roleName) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName(roleName);
        // The cast only works for daemon roles, so callers pass nn1 or os1 and never the gateway
        // role.
        DaemonRoleHandler rh = (DaemonRoleHandler)shr.getRoleHandler(r);
        DbProcess p;
        try {
          // The checked supplier exception is rethrown unchecked, so a failure here fails the
          // test.
          p = rh.makeProcess(r, ImmutableList.of());
        } catch (DaemonRoleHandler.ProcessSupplierException e) {
          throw new RuntimeException(e);
        }
        // The process is attached to the role in the same transaction in which the role was looked
        // up.
        r.addProcess(p);
      }
    });
  }

  @Test
  public void testGetProcess() throws IOException {
    // The order of checks matters. A non-daemon role gives 400, a daemon role without a process
    // gives 404, and the same role succeeds once a process is added.
    try {
      getProxy("hdfs1", "gateway1").getProcess();
      Assert.fail("Should have failed - GATEWAY is not a daemon role");
    } catch (BadRequestException e) {
      Assert.assertTrue(e.getResponse().readEntity(String.class).contains("GATEWAY is not a daemon role."));
    }

    try {
      getProxy("hdfs1", "nn1").getProcess();
      Assert.fail("Should have failed - role doesn't have a process yet");
    } catch (NotFoundException e) {
      Assert.assertTrue(e.getResponse().readEntity(String.class).contains("Role does not have a process."));
    }

    addProcessToRole("nn1");

    // No exception thrown
    getProxy("hdfs1", "nn1").getProcess();
  }

  @Test
  public void testGetConfigFile() throws IOException {
    addProcessToRole("nn1");
    // No exception thrown
    getProxy("hdfs1", "nn1").getConfigFile("hdfs-site.xml");

    // The Oozie server's file is read from the hadoop-conf subdirectory, while the NameNode's file
    // is read by bare name.
    addProcessToRole("os1");
    getProxy("oozie1", "os1").getConfigFile("hadoop-conf/hdfs-site.xml");

    // An unknown file name on a role that has a process is expected to give 404 with this message.
    try {
      getProxy("hdfs1", "nn1").getConfigFile("foo.xml");
    } catch (NotFoundException e) {
      Assert.assertTrue(e.getResponse().readEntity(String.class).contains("Role does not have a config file with the specified name."));
    }
  }
}
