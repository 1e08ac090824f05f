package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validator;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test adds ZooKeeper and failover-controller roles on top of the federated HDFS fixture
 * built in initializeLists, then checks which messages AutoFailoverValidator emits for hdfs1.
 */
public class AutoFailoverValidatorTest extends AbstractServiceTest {
  private Validator v;
  private List<MessageWithArgs> errorValidations;
  private List<MessageWithArgs> warningValidations;
  private List<MessageWithArgs> checkValidations;

  @Before
  public void initializeLists() {
    v = new AutoFailoverValidator();
    // All three expected lists start empty so a test only has to assign the category it expects;
    // the others assert that nothing of that kind is reported.
    errorValidations = ImmutableList.of();
    warningValidations = ImmutableList.of();
    checkValidations = ImmutableList.of();
    // The fixture gives ns1 one NameNode plus a SecondaryNameNode, so it is not HA, and ns2 two
    // NameNodes on different hosts, so it can be HA. The tests rely on this shape.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // Setup 2 hosts
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        // Create HDFS cluster with Federation.
        // foo, bar
        // NameNodes (HA)
        // nn1,snn1
        // nn2,nn3
        // No ZKs or FCs
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs1 SECONDARYNAMENODE",
        // NNs
        // nn1 => ns1  (in foo)
        // snn1 => ns1 (in bar)
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 bar SECONDARYNAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
        "createconfig dfs_secondarynamenode_nameservice ns1 hdfs1 snn1",
        // nn2 => ns2 (in foo)
        // nn3 => ns2 (in bar)
        "createrole nn2 hdfs1 foo NAMENODE",
        "createrole nn3 hdfs1 bar NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn2",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn3"));
  }

  @After
  public void cleanup() {
    // Each test creates hosts, clusters and roles through the CLI, so the database must be wiped
    // or the next test's createhost and createrole calls would collide.
    cleanDatabase();
  }

  @Test
  public void testSaneSetup() {
    // Setup 1 ZK
    // Enable autofailover on ns2
    // Setup 2 FCs
    TestUtils.interpretCli(sdp, Lists.newArrayList("createservice zk1 ZOOKEEPER cluster1",
        "createrole server1 zk1 foo SERVER",
        "createconfig zookeeper_service zk1 hdfs1",
        // Automatic Failover
        "createrole fc2 hdfs1 foo FAILOVERCONTROLLER",
        "createrole fc3 hdfs1 bar FAILOVERCONTROLLER",
        "createconfig autofailover_enabled true hdfs1 nn2",
        "createconfig autofailover_enabled true hdfs1 nn3"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // A correct setup still yields one check-level message, so an empty list here would fail
        // the test.
        checkValidations = ImmutableList.of(MessageWithArgs.of("message.autofailoverValidator.check"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testOnlyOneNnAutoConfigured() {
    // Setup 1 ZK and 2 FCs
    // Enable autofailover on only nn2
    TestUtils.interpretCli(sdp, Lists.newArrayList("createservice zk1 ZOOKEEPER cluster1",
        "createrole server1 zk1 foo SERVER",
        "createconfig zookeeper_service zk1 hdfs1",
        // Automatic Failover
        "createrole fc2 hdfs1 foo FAILOVERCONTROLLER",
        "createrole fc3 hdfs1 bar FAILOVERCONTROLLER",
        // Enable for only one; this breaks the HA invariant
        "createconfig autofailover_enabled true hdfs1 nn2"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Only nn2 of ns2 has autofailover, and the error names the nameservice, ns2, not the
        // role.
        errorValidations = ImmutableList.of(MessageWithArgs.of(
              "message.autofailoverValidator.autofailoverOnOnlyOneNN", "ns2"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testInsufficientFCs() {
    // Setup 1 ZK
    // Enable autofailover on ns2
    // Only setup one FC
    TestUtils.interpretCli(sdp, Lists.newArrayList("createservice zk1 ZOOKEEPER cluster1",
        "createrole server1 zk1 foo SERVER",
        "createconfig zookeeper_service zk1 hdfs1",
        // Automatic Failover
        "createrole fc2 hdfs1 foo FAILOVERCONTROLLER",
        "createconfig autofailover_enabled true hdfs1 nn2",
        "createconfig autofailover_enabled true hdfs1 nn3"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // fc2 runs on foo only, so the error names the NameNode on bar, "NameNode (bar)", as the
        // one lacking a failover controller on its host.
        errorValidations = ImmutableList.of(
              MessageWithArgs.of("message.autofailoverValidator.insufficientFCs", "NameNode (bar)"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  /**
   * zookeeper_service names zk1, but no zk1 service is created, so the reference points at
   * nothing.
   */
  @Test
  public void testInvalidZk() {
    // Only set the zookeeper_service field directly. This is a bad config, should error since
    // we verify that zookeeper_service points to a real ZK.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // ZK
        "createconfig zookeeper_service zk1 hdfs1",

        // Automatic Failover
        "createrole fc2 hdfs1 foo FAILOVERCONTROLLER",
        "createrole fc3 hdfs1 bar FAILOVERCONTROLLER",

        "createconfig autofailover_enabled true hdfs1 nn2",
        "createconfig autofailover_enabled true hdfs1 nn3"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // A dangling zookeeper_service, an unset one and a ZooKeeper service with no SERVER role
        // all produce the same requiresZK error.
        errorValidations = ImmutableList.of(
              MessageWithArgs.of("message.autofailoverValidator.requiresZK"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testNoZkConfigured() {
    // The ZK service exists, but zookeeper_service is not set on hdfs1
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // ZK
        "createservice zk1 ZOOKEEPER cluster1",
        "createrole server1 zk1 foo SERVER",

        // Automatic Failover
        "createrole fc2 hdfs1 foo FAILOVERCONTROLLER",
        "createrole fc3 hdfs1 bar FAILOVERCONTROLLER",

        "createconfig autofailover_enabled true hdfs1 nn2",
        "createconfig autofailover_enabled true hdfs1 nn3"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        errorValidations = ImmutableList.of(
              MessageWithArgs.of("message.autofailoverValidator.requiresZK"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testNoZkServer() {
    // Set zookeeper_service to a ZK service that has no server roles
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // ZK
        "createservice zk1 ZOOKEEPER cluster1",
        // The ZK service doesn't actually have any servers.
        "createconfig zookeeper_service zk1 hdfs1",

        // Automatic Failover
        "createrole fc2 hdfs1 foo FAILOVERCONTROLLER",
        "createrole fc3 hdfs1 bar FAILOVERCONTROLLER",
            
        "createconfig autofailover_enabled true hdfs1 nn2",
        "createconfig autofailover_enabled true hdfs1 nn3"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Here zk1 exists but has no SERVER role, so an existing service alone is not enough to
        // satisfy the validator.
        errorValidations = ImmutableList.of(
              MessageWithArgs.of("message.autofailoverValidator.requiresZK"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  /**
   * ns2 is set up correctly, so the only message comes from nn1. It is the sole NameNode of ns1,
   * so enabling autofailover there can only warn and never error.
   */
  @Test
  public void testInSaneNonHASetup() {
    // Cover the corner case where effectively no autofailover could occur
    // because a particular NN has failover enabled, but its nameservice doesn't
    // have a corresponding NN.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      // ZK
      "createservice zk1 ZOOKEEPER cluster1",
      "createrole server1 zk1 foo SERVER",
      "createconfig zookeeper_service zk1 hdfs1",
      // Automatic Failover
      "createrole fc2 hdfs1 foo FAILOVERCONTROLLER",
      "createrole fc3 hdfs1 bar FAILOVERCONTROLLER",
      "createconfig autofailover_enabled true hdfs1 nn2",
      "createconfig autofailover_enabled true hdfs1 nn3",
      // Automatic Failover enabled for NN1 -- has no warm standby
      "createconfig autofailover_enabled true hdfs1 nn1"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // The warning names the role by host, "NameNode (foo)", and its nameservice, ns1.
        warningValidations = ImmutableList.of(
              MessageWithArgs.of("message.autofailoverValidator.nonHaNoAutofailoverEffect", "NameNode (foo)", "ns1"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  /**
   * Make sure that an HDFS service without automatic failover yields no validations.
   */
  @Test
  public void testCDHCluster() {
    // A separate cluster and service keep hdfs1's fixture out of the result. hdfs2 has no
    // autofailover config, so all three lists stay empty.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost bat bat 3.3.3.3 /default",
        "createcluster cluster2 5",
            "createservice hdfs2 HDFS cluster2",
            "createrole nn31 hdfs2 bat NAMENODE",
            "createrole snn31 hdfs2 bat SECONDARYNAMENODE"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        testCastingValidations(cmfEM, "hdfs2", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }
}
