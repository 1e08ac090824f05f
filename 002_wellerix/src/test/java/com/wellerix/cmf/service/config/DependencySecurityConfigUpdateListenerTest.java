package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link DependencySecurityConfigUpdateListener}.
 */
public class DependencySecurityConfigUpdateListenerTest extends BaseTest {
  /**
   * Tests that dependent services like MAPREDUCE trigger GenerateCredentials() on
   * kerberos changes, i.e. when they are linked to a kerberos parent.
   */
  @Test
  public void testDependentServiceTriggersGenerateCredentials() throws Exception {
    // create kerberized HDFS service.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice test_hdfs HDFS",
        "createconfig hadoop_security_authentication kerberos test_hdfs"));

    // force finish of the GenerateCredentials command
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // The credentials command from the HDFS setup has to be finished first; otherwise it would
    // still be counted, and the later check could not tell it apart from a new one.
    cmfEM.begin();
    try {
      List<DbCommand> genCredList = cmfEM.findCommandsByName("GenerateCredentials");
      // Exactly one command is expected, created when kerberos authentication was set on HDFS.
      Assert.assertEquals(1, genCredList.size());
      genCredList.get(0).finish(Enums.CommandState.FINISHED, true, "Forcing finish");
      cmfEM.commit();
    }
    catch (Exception e) {
      // Roll back before rethrowing so a failed assertion leaves no transaction open. The finally
      // block still closes the manager.
      cmfEM.rollback();
      throw e;
    }
    finally {
      cmfEM.close();
    }
    // A count of zero after finishing means the lookup returns only unfinished commands, which is
    // why a new one can be counted afterwards.
    checkGenerateCredentialsCommandCount(0);

    // create MAPREDUCE that depends on HDFS
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice test_mr MAPREDUCE",
        "createconfig hdfs_service test_hdfs test_mr"));

    // check that a dependent service like MAPREDUCE triggers GenerateCredentials off
    // the kerberos property
    checkGenerateCredentialsCommandCount(1);
  }

  private void checkGenerateCredentialsCommandCount(int expectedCount) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // This check only reads, so the transaction is opened for rollback and never commits.
    cmfEM.beginForRollbackAndReadonly();
    try {
      List<DbCommand> genCredList = cmfEM.findCommandsByName("GenerateCredentials");
      Assert.assertEquals(expectedCount, genCredList.size());
    } finally {
      cmfEM.close();
    }
  }
}
