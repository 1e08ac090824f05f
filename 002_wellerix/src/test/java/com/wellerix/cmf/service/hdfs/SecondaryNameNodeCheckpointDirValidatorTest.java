/*
 * Tests SecondaryNameNodeCheckpointDirValidator, and in one case JournalNodeConfigValidator, on
 * HDFS layouts built with CLI commands. Each layout is checked through testRoleValidations inside
 * a rollback transaction against expected error, warning and check message lists, all empty by
 * default. cleanup wipes the database after each test, so hosts and services from one test do not
 * collide with the next. In testInvalid a JournalNode has an edits dir while the SecondaryNameNode
 * on another host has no checkpoint dir list, and exactly one requiredEditsDir error naming the
 * SecondaryNameNode is expected.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class SecondaryNameNodeCheckpointDirValidatorTest extends
    AbstractServiceTest {

  /**
   * One validator instance per role type under test. vJn is used only in testValidWithoutRole.
   */
  private final Validator v = new SecondaryNameNodeCheckpointDirValidator();
  private final Validator vJn = new JournalNodeConfigValidator();

  /**
   * JUnit 4 builds a new test instance for each test method, so testInvalid reassigning
   * errorValidations does not affect the other tests.
   */
  private List<MessageWithArgs> errorValidations = ImmutableList.of();
  private List<MessageWithArgs> warningValidations = ImmutableList.of();
  private List<MessageWithArgs> checkValidations = ImmutableList.of();

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testRoleValid() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 127.0.0.1 /default",

        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole nn1 hdfs1 host1 NAMENODE",

        "createrole snn hdfs1 host1 SECONDARYNAMENODE",
        "createconfig fs_checkpoint_dir_list /fo01,/foo2 hdfs1 SECONDARYNAMENODE"
    ));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // The SecondaryNameNode has a checkpoint dir list, so all three expected lists stay empty.
        testRoleValidations(cmfEM, "snn", (ParamSpec) HdfsParams.FS_CHECKPOINT_DIR_LIST,
          v, ValidationContext.Category.CONFIGURATION, errorValidations, warningValidations,
          checkValidations);
      }
    });
  }

  @Test
  public void testValidWithoutRole() {
    // fs_checkpoint_dir_list is set at the SECONDARYNAMENODE level even though no such role is
    // created. Only the JournalNode role jn1 is validated.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 127.0.0.1 /default",

        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole nn1 hdfs1 host1 NAMENODE",

        "createrole jn1 hdfs1 host1 JOURNALNODE",
        "createconfig dfs_journalnode_edits_dir /blah hdfs1 JOURNALNODE",
        "createconfig fs_checkpoint_dir_list /fo01,/foo2 hdfs1 SECONDARYNAMENODE"
    ));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        testRoleValidations(cmfEM, "jn1", (ParamSpec) HdfsParams.DFS_JOURNALNODE_EDITS_DIR,
          vJn, ValidationContext.Category.CONFIGURATION, errorValidations, warningValidations,
          checkValidations);
      }
    });
  }

  @Test
  public void testInvalid() {
    // Unlike the other tests, no fs_checkpoint_dir_list config is created, and the
    // SecondaryNameNode sits on host2 apart from the JournalNode.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.2 /default",

        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole nn1 hdfs1 host1 NAMENODE",

        "createrole jn1 hdfs1 host1 JOURNALNODE",
        "createrole snn hdfs1 host2 SECONDARYNAMENODE",
        "createconfig dfs_journalnode_edits_dir /blah hdfs1 JOURNALNODE"
    ));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // The role is loaded inside the transaction because its display name is an argument of the
        // expected error message.
        DbRole snn = cmfEM.findRoleByName("snn");
        errorValidations = ImmutableList.of(
          MessageWithArgs.of(
            "message.SNNCheckpointDirConfigValidator.requiredEditsDir",
            snn.getDisplayName()));
        testRoleValidations(cmfEM, "snn", (ParamSpec) HdfsParams.FS_CHECKPOINT_DIR_LIST,
          v, ValidationContext.Category.CONFIGURATION, errorValidations, warningValidations,
          checkValidations);
      }
    });
  }
}
