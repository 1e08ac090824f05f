/*
 * Runs HiveConcurrencyConfigValidator on the hive service's ZooKeeper parameter and checks its
 * configuration messages for three setups: Hive with a ZooKeeper dependency, Hive without one, and
 * Hive without one but with a value set under the HDFS ZooKeeper template name. It also resolves
 * every key of the validator's I18nKeys. Each test builds the cluster first, then validates inside
 * a rollback transaction, and cleanup clears the database afterwards.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Checks for Hive Concurrency validator.
 */
public class HiveConcurrencyConfigValidatorTest extends AbstractServiceTest {

  private static final String ZOOKEEPER_SVC_NAME = "zk";
  private static final List<MessageWithArgs> EMPTY_LIST = Collections.emptyList();
  private static final String HIVE_SVC_NAME = "hive";
  private static final ParamSpec<?> PS = HiveParams.ZOOKEEPER;
  private final HiveConcurrencyConfigValidator v = new HiveConcurrencyConfigValidator();

  @After
  public void cleanup() {
    this.cleanDatabase();
  }

  /**
   * The two setup helpers differ only in the last argument to createClusterWithHive: true here,
   * false in setupHiveWithoutZk.
   */
  private static void setupHiveWithZk() {
    HiveServiceTest.createClusterWithHive(5L, true, true);
  }

  private static void setupHiveWithoutZk() {
    HiveServiceTest.createClusterWithHive(5L, true, false);
  }

  @Test
  public void i18nTest() {
    // Passes each message key to I18nKeyTestHelper.t, so a key added to the enum is covered
    // without changing this test.
    for (I18nKey key : HiveConcurrencyConfigValidator.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testWithZk() {
    setupHiveWithZk();
    List<MessageWithArgs> expectedChecks = ImmutableList.of(
        HiveConcurrencyConfigValidator.getValidationCheck());
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testServiceValidations(cmfEM, HIVE_SVC_NAME, PS, v, ValidationContext.Category.CONFIGURATION,
            EMPTY_LIST, EMPTY_LIST, expectedChecks);
      }
    });
  }

  @Test
  public void testWithoutZk() {
    setupHiveWithoutZk();
    // Without ZooKeeper the validator must emit only the missing-quorum warning, and no check.
    List<MessageWithArgs> expectedWarnings = ImmutableList.of(
        HiveConcurrencyConfigValidator.getMissingZkQuorumWarning());
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testServiceValidations(cmfEM, HIVE_SVC_NAME, PS, v, ValidationContext.Category.CONFIGURATION,
            EMPTY_LIST, expectedWarnings, EMPTY_LIST);
      }
    });
  }

  @Test
  public void testZkInHdfs() {
    setupHiveWithoutZk();
    // Sets the value zk under HdfsParams.ZOOKEEPER's template name on the hive service, with null
    // as the last argument, before validation runs.
    TestUtils.interpretCli(this.sdp, ImmutableList.of(TestUtils.createConfigString(
        HdfsParams.ZOOKEEPER.getTemplateName(), ZOOKEEPER_SVC_NAME, HIVE_SVC_NAME, null)));

    // The expected result matches testWithZk: with the value set through the HDFS ZooKeeper
    // template name, the validator must report the check rather than the missing-quorum warning.
    List<MessageWithArgs> expectedChecks = ImmutableList.of(
        HiveConcurrencyConfigValidator.getValidationCheck());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testServiceValidations(cmfEM, HIVE_SVC_NAME, PS, v, ValidationContext.Category.CONFIGURATION,
            EMPTY_LIST, EMPTY_LIST, expectedChecks);
      }
    });
  }

}
