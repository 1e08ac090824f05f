/*
 * Checks the ZooKeeper odd-server-count validator against three server counts: two servers give a
 * warning naming zk1, three give a success message, and zero give no message at all. setupCluster
 * runs before each test and builds one cluster with two hosts, each holding a SERVER role of zk1.
 * Some tests then add or delete roles before calling the validator inside a rollback transaction,
 * and cleanup wipes the database after each test.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validator;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZooKeeperOddNumServersValidatorTest extends
    AbstractServiceTest {

  private final Validator validator =
      new ZooKeeperServiceHandler.ZooKeeperOddNumServersValidator();

  @Before
  public void setupCluster() {
    // Two SERVER roles give an even count, which is the baseline that testEvenNumberWarning
    // expects to be flagged.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost server1 server1 1.1.1.1 /default",
        "createhost server2 server2 1.1.1.2 /default",
        "createservice zk1 ZOOKEEPER",
        "createrole s1 zk1 server1 SERVER",
        "createrole s2 zk1 server2 SERVER"
    ));
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testEvenNumberWarning() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        MessageWithArgs warnMessage = MessageWithArgs.of(
            "message.zookeeperOddNumServersValidator.warning", "zk1");
        List<MessageWithArgs> warnList = Lists.newArrayList(warnMessage);

        // Of the three expected-message lists, only the second holds a message here: the warning
        // carrying the service name zk1.
        testCastingValidations(cmfEM, "zk1", validator,
            Collections.<MessageWithArgs>emptyList(),
            warnList,
            Collections.<MessageWithArgs>emptyList());
      }
    });
  }

  @Test
  public void testNoWarning() {
    // A third host and SERVER role raise the count from two to three, an odd number, so the
    // expectation moves to the success list.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost server3 server3 1.1.1.3 /default",
        "createrole s3 zk1 server3 SERVER"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        MessageWithArgs successMsg = MessageWithArgs.of(
            "message.zookeeperOddNumServersValidator.success", "zk1");
        List<MessageWithArgs> checkList = Lists.newArrayList(successMsg);

        // Only the third expected list holds a message here, the success message for zk1; the
        // other two stay empty.
        testCastingValidations(cmfEM, "zk1", validator,
            Collections.<MessageWithArgs>emptyList(),
            Collections.<MessageWithArgs>emptyList(),
            checkList);
      }
    });
  }

  @Test
  public void testZeroServers() {
    // Deleting both roles leaves zero servers, and the test expects every list to be empty, so a
    // count of zero yields neither a warning nor a success.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "deleterole s1",
        "deleterole s2"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testCastingValidations(cmfEM, "zk1", validator,
            Collections.<MessageWithArgs>emptyList(),
            Collections.<MessageWithArgs>emptyList(),
            Collections.<MessageWithArgs>emptyList());
      }
    });
  }

}
