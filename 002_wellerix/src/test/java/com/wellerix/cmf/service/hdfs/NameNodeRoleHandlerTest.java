/*
 * Covers two NameNodeRoleHandler features outside its commands: the environment it gives a process
 * that polls the NameNode, and how it picks the secondary NameNode. A single host runs one
 * NameNode, one secondary NameNode and one DataNode. Each test reads roles inside a rollback
 * transaction, and cleanup clears the database after each test. The polling tests expect
 * SCM_KERBEROS_PRINCIPAL to be absent without security and set to the HTTP principal for host foo
 * once Kerberos and the secure web UI are on.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for role handler functionality not related to specific namenode role
 * commands. Those should go in separate NameNodeXYZCommandTest classes.
 */
public class NameNodeRoleHandlerTest extends BaseTest {

  @Before
  public void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // Set up a topology with valid racks
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cluster1 5", "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1"));
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Without security, the polling process has no principal.
   */
  @Test
  public void testPrepareProcessForPollingNamenodeUnsecure() {
    // With no security config, the environment must hold no value for the principal key.
    checkProcessEnv(null);
  }

  /**
   * Test with SPNEGO enabled.
   */
  @Test
  public void testPrepareProcessForPollingNamenodeSecure() {
    // Both settings are service-level; the expected principal joins HTTP, the host name foo and
    // the realm HADOOP.COM.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig hadoop_security_authentication kerberos hdfs1",
        "createconfig hadoop_secure_web_ui true hdfs1"));
    // https http principal: HTTP/foo@HADOOP.COM
    checkProcessEnv("HTTP/foo@HADOOP.COM");
  }

  /**
   * Helper to run in a tx, create a polling process for nn1, and then
   * check that it has the right principal in its ENV
   */
  private void checkProcessEnv(final String expectedPrinc) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName("nn1");
        NameNodeRoleHandler rh = (NameNodeRoleHandler) shr.getRoleHandler(r);
        DbProcess p = new DbProcess("foo");
        // Only the environment of the process is checked afterwards; the argument list "foo" is
        // passed just to satisfy the call.
        rh.prepareProcessForPollingNamenode(r, p, ImmutableList.of("foo"));
        Assert.assertEquals(expectedPrinc,
            p.getEnvironment().get("SCM_KERBEROS_PRINCIPAL"));
      }
    });
  }

  @Test
  public void testGetSecondaryNameNodeNoNameservice() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName("nn1");
        NameNodeRoleHandler rh = (NameNodeRoleHandler) shr.getRoleHandler(r);
        // With no nameservice configured, the one secondary in the service is the expected answer.
        Assert.assertEquals(cmfEM.findRoleByName("snn1"), rh.getSecondaryNameNode(r));
      }
    });
  }

  @Test
  public void testGetSecondaryNameNodeWithNameservice() {
    // snn2 shares nn1's nameservice ns1 while snn1 is moved to ns2, so the match must come from
    // the nameservice rather than from snn1 being the only or first secondary.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
        "createrole snn2 hdfs1 foo SECONDARYNAMENODE",
        "createconfig dfs_secondarynamenode_nameservice ns1 hdfs1 snn2",
        "createconfig dfs_secondarynamenode_nameservice ns2 hdfs1 snn1"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName("nn1");
        NameNodeRoleHandler rh = (NameNodeRoleHandler) shr.getRoleHandler(r);
        Assert.assertEquals(cmfEM.findRoleByName("snn2"), rh.getSecondaryNameNode(r));
      }
    });
  }
}
