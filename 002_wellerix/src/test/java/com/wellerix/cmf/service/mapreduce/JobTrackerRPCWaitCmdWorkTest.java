/*
 * Creates a single-host cluster with HDFS and a MAPREDUCE JobTracker whose HTTP port is 1234. It
 * then calls JobTrackerRPCWaitCmdWork.beforeProcessCreation on a fresh process and checks the
 * Kerberos principal placed in that process's environment and the arguments it receives. The
 * secure test adds Kerberos, secure web UI and HDFS SSL configuration to the same cluster between
 * checks, so the expected principal and URL scheme change step by step.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class JobTrackerRPCWaitCmdWorkTest extends BaseTest {
  @Before
  public void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
        "createcluster cluster1 5", "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE", "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createconfig " + HdfsParams.DFS_NAME_DIR_LIST.getTemplateName() + " /nn hdfs1 nn1",
        "createservice mr1 MAPREDUCE cluster1", "createconfig hdfs_service hdfs1 mr1",
        "createrole jt1 mr1 foo JOBTRACKER", "createconfig jobtracker_mapred_local_dir_list /foo mr1 jt1",
        "createconfig mapred_job_tracker_http_port 1234 mr1 jt1"));
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testPrepareProcessForPollingJTUnsecure() {
    // Without security config the principal lookup yields null, and the JMX URL uses plain http.
    checkProcessEnv(null, "http");
  }

  @Test
  public void testPrepareProcessForPollingJTSecure() {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createconfig hadoop_security_authentication kerberos hdfs1",
            "createconfig hadoop_secure_web_ui true mr1"));
    checkProcessEnv("HTTP/foo@HADOOP.COM", "http");

    // The JMX URL switches to https only after HDFS SSL is enabled; Kerberos and the secure web UI
    // setting alone leave it on http.
    TestUtils.interpretCli(sdp, Lists.newArrayList("setconfig  hdfs_hadoop_ssl_enabled true hdfs1"));
    checkProcessEnv("HTTP/foo@HADOOP.COM", "https");
  }

  private void checkProcessEnv(final String expectedPrinc, final String expectedJmxUrlScheme) {
    // The rollback transaction keeps anything done while preparing the process from being
    // persisted.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName("jt1");
        CmdWorkCtx ctx = CmdWorkCtx.of(CommandUtils.createCommand("foo"), sdp, cmfEM);
        JobTrackerRPCWaitCmdWork cmdWork = JobTrackerRPCWaitCmdWork.of(r);
        DbProcess p = new DbProcess("foo");
        cmdWork.beforeProcessCreation(ctx, p, r);
        Assert.assertEquals(expectedPrinc, p.getEnvironment().get("SCM_KERBEROS_PRINCIPAL"));
        // The expected URL combines the scheme with host foo, the port 1234 set in setup and the
        // /jmx path.
        String expectedJmxUrl = String.format("%s://foo:1234/jmx", expectedJmxUrlScheme);
        Assert.assertEquals(ImmutableList.of("jtRpcWait", expectedJmxUrl), p.getArgumentsAsList());
      }
    });
  }

  @Test
  public void testI18nKeys() {
    I18nKeyTestHelper.test(JobTrackerRPCWaitCmdWork.I18nKeys.values());
  }
}
