/*
 * Checks JournalNodeConfigValidator on clusters built from CLI command strings. For a named role
 * and the edits-dir parameter, testRoleValidations compares what the validator reports against
 * three expected lists: errors, warnings and checks. In the valid cases the edits dir is set on
 * the only JournalNode, or at role-type level so it covers both. In the invalid case it is set
 * only on jn1, so jn2 must yield a requiredEditsDir error naming its display name.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class JournalNodeConfigValidatorTest extends AbstractServiceTest {
  private final Validator v = new JournalNodeConfigValidator();

  /**
   * All three lists start empty, meaning no messages are expected. They are instance fields, and
   * JUnit 4 creates a new test instance per method, so reassigning one in a test does not carry
   * over.
   */
  private List<MessageWithArgs> errorValidations = ImmutableList.of();
  private List<MessageWithArgs> warningValidations = ImmutableList.of();
  private List<MessageWithArgs> checkValidations = ImmutableList.of();

  @After
  public void cleanup() {
    // Wipes the database after each test, because every test recreates host1, cdh4 and hdfs1 by
    // the same names.
    cleanDatabase();
  }

  @Test
  public void testRoleValid() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 127.0.0.1 /default",
        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole jn1 hdfs1 host1 JOURNALNODE",
        "createconfig dfs_journalnode_edits_dir /blah hdfs1 jn1"
    ));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testRoleValidations(cmfEM, "jn1",
            HdfsParams.DFS_JOURNALNODE_EDITS_DIR, v,
            ValidationContext.Category.CONFIGURATION,
            errorValidations, warningValidations, checkValidations
        );
      }
    });
  }

  @Test
  public void testRoletypeValid() {
    // Unlike the other tests, the config here targets the JOURNALNODE role type rather than a
    // single role, so jn1 and jn2 both inherit the edits dir and both must validate clean.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.2 /default",
        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole jn1 hdfs1 host1 JOURNALNODE",
        "createrole jn2 hdfs1 host2 JOURNALNODE",
        "createconfig dfs_journalnode_edits_dir /blah hdfs1 JOURNALNODE"
    ));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testRoleValidations(cmfEM, "jn1",
            HdfsParams.DFS_JOURNALNODE_EDITS_DIR, v,
            ValidationContext.Category.CONFIGURATION,
            errorValidations, warningValidations, checkValidations
        );
        testRoleValidations(cmfEM, "jn2",
            HdfsParams.DFS_JOURNALNODE_EDITS_DIR, v,
            ValidationContext.Category.CONFIGURATION,
            errorValidations, warningValidations, checkValidations
        );
      }
    });
  }

  @Test
  public void testInvalid() {
    // Same two roles as the role-type test, but the config targets only jn1, which leaves jn2
    // without an edits dir.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.2 /default",
        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole jn1 hdfs1 host1 JOURNALNODE",
        "createrole jn2 hdfs1 host2 JOURNALNODE",
        "createconfig dfs_journalnode_edits_dir /blah hdfs1 jn1"
    ));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // jn1 is checked first, while errorValidations is still empty; the list is replaced only
        // after this call, so swapping the order would make jn1's check expect the error.
        testRoleValidations(cmfEM, "jn1",
            HdfsParams.DFS_JOURNALNODE_EDITS_DIR, v,
            ValidationContext.Category.CONFIGURATION,
            errorValidations, warningValidations, checkValidations
        );
        // Loaded so that the expected message can carry jn2's display name as its argument,
        // matching what the validator reports.
        DbRole jn2 = cmfEM.findRoleByName("jn2");
        errorValidations = ImmutableList.of(
            MessageWithArgs.of("message.jnConfigValidator.requiredEditsDir",
                jn2.getDisplayName()));
        testRoleValidations(cmfEM, "jn2",
            HdfsParams.DFS_JOURNALNODE_EDITS_DIR, v,
            ValidationContext.Category.CONFIGURATION,
            errorValidations, warningValidations, checkValidations
        );
      }
    });
  }
}
