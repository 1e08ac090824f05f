/*
 * Runs HANameNodeCheckpointConfigValidator over small HDFS setups built from CLI scripts. Each
 * test compares the error, warning and check messages against expected lists through
 * testConfigurationValidations. The lists are reset to empty before each test, and a test replaces
 * only the list it expects to be non-empty. A single NameNode with a secondary NameNode yields no
 * messages at all. Two NameNodes in one nameservice yield a check message, or a warning when their
 * checkpoint transaction settings differ.
 */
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
 * Checks that {@link HANameNodeCheckpointConfigValidator} works as expected in
 * all situations.
 */
public class HANameNodeCheckpointConfigValidatorTest extends AbstractServiceTest {
  /**
   * A fresh validator is created before each test.
   */
  private Validator v;
  private List<MessageWithArgs> errorValidations;
  private List<MessageWithArgs> warningValidations;
  private List<MessageWithArgs> checkValidations;

  @Before
  public void initializeLists() {
    v = new HANameNodeCheckpointConfigValidator();
    // Empty immutable lists mean no message of that kind is expected. Tests assign a whole new
    // list instead of adding to these.
    errorValidations = ImmutableList.of();
    warningValidations = ImmutableList.of();
    checkValidations = ImmutableList.of();
  }

  @After
  public void cleanup() {
    // Every test recreates host1, host2 and hdfs1 from scratch, so the database is cleared after
    // each one.
    cleanDatabase();
  }

  @Test
  public void testCDH3() {
    // One NameNode plus a secondary NameNode, with no shared nameservice, so all three expected
    // lists stay empty.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost host1 host1 127.0.0.1 /default",
            "createhost host2 host2 127.0.0.2 /default",

            "createcluster cdh3 5",
            "createservice hdfs1 HDFS cdh3",
            "createrole nn1 hdfs1 host1 NAMENODE",
            "createrole snn1 hdfs1 host2 SECONDARYNAMENODE"
            ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testCDH4Simple() {
    // Same topology as testCDH3 under a different cluster name, and again no message of any kind
    // is expected.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost host1 host1 127.0.0.1 /default",
            "createhost host2 host2 127.0.0.2 /default",

            "createcluster cdh4 5",
            "createservice hdfs1 HDFS cdh4",
            "createrole nn1 hdfs1 host1 NAMENODE",
            "createrole snn1 hdfs1 host2 SECONDARYNAMENODE"
            ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testCDH4HAValid() {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost host1 host1 127.0.0.1 /default",
            "createhost host2 host2 127.0.0.2 /default",

            "createcluster cdh4 5",
            "createservice hdfs1 HDFS cdh4",
            "createrole nn1 hdfs1 host1 NAMENODE",
            "createrole nn2 hdfs1 host2 NAMENODE",

            // Let us make these two namenodes as part of the same nameservice
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn2"
            ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Two NameNodes in ns1 that leave checkpoint settings at their defaults should give
        // exactly one check message, with no arguments.
        checkValidations = ImmutableList.of(
            MessageWithArgs.of(
                "message.validator.validHANamenodeCheckpointingConfigs"));
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testCDH4HAInValid() {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost host1 host1 127.0.0.1 /default",
            "createhost host2 host2 127.0.0.2 /default",

            "createcluster cdh4 5",
            "createservice hdfs1 HDFS cdh4",
            "createrole nn1 hdfs1 host1 NAMENODE",
            "createrole nn2 hdfs1 host2 NAMENODE",

            // Let us make these two namenodes as part of the same nameservice
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn2",

            // Explicitly set fs.checkpoint.txns to different values
            "createconfig fs_checkpoint_txns 1000 hdfs1 nn1",
            "createconfig fs_checkpoint_txns 2000 hdfs1 nn2"
            ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // fs_checkpoint_txns is 1000 on nn1 and 2000 on nn2, so exactly one warning is expected,
        // naming ns1 and the parameter's display name. No check message is expected in this case.
        warningValidations = ImmutableList.of(
            MessageWithArgs.of(
                "message.validator.inValidHANamenodeCheckpointingConfigs",
                "ns1",
                HdfsParams.NAMENODE_CHECKPOINT_TXNS.getDisplayName()));
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }
}
