/*
 * Checks DfsHaFencingMethodsValidator against HA and non-HA clusters with different fencing method
 * lists. Each test calls setupTest to build a fresh cluster, create the validator and write the
 * fencing methods config, then calls verifyValidation. verifyValidation passes three expected
 * message sets to TestUtils; only the middle one differs between tests. A warning is expected only
 * when HA is on and the agent fencer script appears anywhere in the list.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class DfsHaFencingMethodsValidatorTest extends MockBaseTest {

  private static final Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();
  /**
   * The single expected message, keyed on the fencing-script-in-use key with no arguments.
   */
  private static final Set<MessageWithArgs> WARNING = ImmutableSet.of(
      MessageWithArgs.of(DfsHaFencingMethodsValidator.I18nKeys.CLOUDERA_FENCING_SCRIPT_IN_USE));

  private DbService hdfs;
  private DfsHaFencingMethodsValidator validator;

  @Test
  public void testNonHa() {
    // The fencer script is configured here but the cluster is not HA, so no message is expected.
    setupTest(false, ImmutableList.of("shell(./cloudera_manager_agent_fencer.py)"));
    verifyValidation(EMPTY_SET);
  }

  @Test
  public void testHaNoFencing() {
    setupTest(true, ImmutableList.of("shell(true)"));
    verifyValidation(EMPTY_SET);
  }

  @Test
  public void testHaClouderaFencingOnly() {
    setupTest(true, ImmutableList.of("shell(./cloudera_manager_agent_fencer.py)"));
    verifyValidation(WARNING);
  }

  @Test
  public void testHaClouderaFencingAndOthers() {
    // The script is second in the list and still warns, so the validator must look past the first
    // entry.
    setupTest(true, ImmutableList.of("shell(true)", "shell(./cloudera_manager_agent_fencer.py)"));
    verifyValidation(WARNING);
  }

  @Test
  public void testHaFencingMethodsEmpty() {
    // An empty method list yields no messages.
    setupTest(true, ImmutableList.of());
    verifyValidation(EMPTY_SET);
  }

  @Test
  public void testI8nKeys() {
    // Every key in the validator's I18nKeys enum is passed through I18nKeyTestHelper.t.
    for (I18nKey key : DfsHaFencingMethodsValidator.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  private void verifyValidation(Set<MessageWithArgs> expectedWarnings) {
    ValidationContext vc = ValidationContext.of(hdfs);
    TestUtils.verifyValidations(vc, validator, shr, EMPTY_SET, expectedWarnings, EMPTY_SET);
  }

  private void setupTest(boolean enableHa, List<String> fencingMethods) {
    MockTestCluster cluster;
    if (enableHa) {
      cluster = MockTestClusterUtil.createHdfsHaCluster(this, CdhReleases.CDH5_11_0, true);
    } else {
      // The non-HA cluster uses the builder defaults and sets only the HDFS service.
      cluster = MockTestCluster.builder(this).services("HDFS").build();
    }
    hdfs = cluster.getService("hdfs1");
    validator = new DfsHaFencingMethodsValidator();
    createConfig(hdfs, HdfsParams.DFS_HA_FENCING_METHODS, fencingMethods);
  }
}
