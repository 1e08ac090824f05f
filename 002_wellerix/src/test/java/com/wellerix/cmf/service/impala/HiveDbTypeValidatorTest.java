/*
 * Checks HiveDbTypeValidator on an Impala service that depends on hdfs1 and hive1, expecting a
 * success check for a MySQL metastore and an error for Derby. Each test runs in a rolled-back
 * transaction and compares the messages for impala1 with expected lists built from the validator's
 * own message factories.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Test for {@link HiveDbTypeValidator}
 */
public class HiveDbTypeValidatorTest extends AbstractServiceTest {
  private final HiveDbTypeValidator v = new HiveDbTypeValidator();

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Before
  public void setupServices() {
    // Fixture chain: hdfs1 with a 0755 DataNode permission, mr1 on hdfs1, hive1 on mr1, and
    // impala1 wired to both hdfs1 and hive1, with its roles on host1.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4", "createhost host1 host1 1.1.1.1 /default",
        "createrole hdfs1_nn1 hdfs1 host1 NAMENODE",
        "createrole hdfs1_dn1 hdfs1 host1 DATANODE",
        "createconfig dfs_datanode_data_dir_perm 0755 hdfs1 DATANODE",
        "createservice mr1 MAPREDUCE cdh4",
        "createconfig hdfs_service hdfs1 mr1",
        "createservice hive1 HIVE cdh4",
        "createconfig mapreduce_yarn_service mr1 hive1",
        "createservice impala1 IMPALA",
        "createconfig hdfs_service hdfs1 impala1",
        "createconfig hive_service hive1 impala1",
        "createrole statestore1 impala1 host1 STATESTORE",
        "createrole impalad1 impala1 host1 IMPALAD"));
  }

  /**
   * Shared empty list for the severities a test expects to stay silent.
   */
  private static final List<MessageWithArgs> EMPTY_LIST = Collections.emptyList();

  /**
   * Test a MySQL-backed configuration.
   */
  @Test
  public void testVanilla() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // No metastore type is configured, yet the success message names mysql, so the test
        // expects that to be hive1's effective default.
        List<MessageWithArgs> checkValidations = ImmutableList.of(
          HiveDbTypeValidator.makeSuccessMessage("mysql"));
        testServiceValidations(cmfEM, "impala1", v,
            ValidationContext.Category.CONFIGURATION, EMPTY_LIST,
            EMPTY_LIST, checkValidations);
      }
    });
  }

  /**
   * Test the case where Hive uses an unsupported database type (Derby).
   */
  @Test
  public void testUnsupportedDb() {
    // Switching hive1 to derby must turn the result into a single error, with no warning or check
    // message.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig hive_metastore_database_type derby hive1"));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<MessageWithArgs> errorValidations = ImmutableList.of(
            HiveDbTypeValidator.makeFailureMessage("derby"));
        testServiceValidations(cmfEM, "impala1", v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            EMPTY_LIST, EMPTY_LIST);
      }
    });
  }
}
