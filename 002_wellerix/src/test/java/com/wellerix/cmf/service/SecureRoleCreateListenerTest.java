package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test the interaction between role creation and the hook for Kerberos
 * credentials generation.
 */
public class SecureRoleCreateListenerTest extends AbstractBaseTest {

  /**
   * Runs once for the class, so every test here shares one base setup; the false flag is passed
   * through as is.
   */
  @BeforeClass
  public static void setup() throws Exception {
    AbstractBaseTest.setup(false);
  }

  @Test
  public void testRoleCreateTriggersGenerateCredentials() {
    // First, create the host, cluster and HDFS service with Kerberos enabled.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost test_host test_host 1.1.1.1",
                                    "createcluster cluster1 5",
                                    "createservice test_hdfs HDFS cluster1",
                                    "createconfig hadoop_security_authentication kerberos test_hdfs"));

    // Forcibly finish the GenerateCredentials command. It won't finish on its
    // own given the dummy 1.1.1.1 host, so we need to forcibly finish it so
    // subsequent checks pass.
    forceFinishGenerateCredentialsCommand();
    // Zero is expected because the only GenerateCredentials command was just finished, so the
    // lookup counts unfinished commands only.
    checkGenerateCredentialsCommandCount(0);

    // Now create a role. A new GenerateCredentials command should be
    // initiated.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole dn1 test_hdfs test_host DATANODE"));
    // Exactly one: enabling Kerberos on the service plus one new role should start a single
    // command, not one per config change.
    checkGenerateCredentialsCommandCount(1);

    // Forcibly finish it.
    forceFinishGenerateCredentialsCommand();

    // Turn off security and create a new role. The GenerateCredentials
    // command should not be kicked off.
    TestUtils.interpretCli(sdp, Lists.newArrayList("setconfig hadoop_security_authentication simple test_hdfs",
                                    "createrole dn2 test_hdfs test_host DATANODE"));
    // With authentication set to simple, creating dn2 must not start a command, so the count stays
    // at zero.
    checkGenerateCredentialsCommandCount(0);
  }

  /**
   * Fails unless exactly one GenerateCredentials command is found, so call it only while one is
   * outstanding.
   */
  private void forceFinishGenerateCredentialsCommand() {
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbCommand> genCredList = cmfEM.findCommandsByName(
            "GenerateCredentials");
        Assert.assertEquals(1, genCredList.size());
        genCredList.get(0).finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, true,
            "Forcing finish");
      }
    });
  }

  /**
   * Reads in a rollback, read-only transaction so the check never changes the state it counts.
   */
  private void checkGenerateCredentialsCommandCount(int expectedCount) {
    final CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      List<DbCommand> genCredList = cmfEM.findCommandsByName(
          "GenerateCredentials");
      Assert.assertEquals(expectedCount, genCredList.size());
    } finally {
      // Closed in finally so an assertion failure does not leak the entity manager.
      cmfEM.close();
    }
  }
}
