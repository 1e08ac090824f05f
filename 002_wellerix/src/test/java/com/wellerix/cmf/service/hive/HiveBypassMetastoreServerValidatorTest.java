package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Runs HiveBypassMetastoreServerValidator against the Hive metastore bypass parameter on a cluster
 * at the oldest supported CDH release, once with bypass off and once with it on, and compares the
 * resulting configuration errors, warnings and checks. testBypassHMS does the setup and the
 * validation run shared by both tests.
 */
public class HiveBypassMetastoreServerValidatorTest extends AbstractServiceTest {

  private static final List<MessageWithArgs> EMPTY_LIST = Collections.emptyList();
  private static final String HIVE_SVC_NAME = "hive";
  private static final ParamSpec<?> PS = HiveParams.HIVE_BYPASS_METASTORE_SERVER;
  private static final HiveBypassMetastoreServerValidator V = new HiveBypassMetastoreServerValidator();

  @After
  public void cleanup() {
    this.cleanDatabase();
  }

  /**
   * The lists are final so the anonymous runnable can capture them; cluster creation and the
   * bypass setting happen before the rollback transaction, and cleanup clears the database after
   * each test.
   */
  private void testBypassHMS(boolean bypassHMSEnabled, Release clusterRelease, final List<MessageWithArgs> errors,
                             final List<MessageWithArgs> warnings, final List<MessageWithArgs> checks) {
    HiveServiceTest.createClusterWithHive(clusterRelease, false, false, false, false);
    HiveServiceTest.setBypassMetastore(bypassHMSEnabled, HIVE_SVC_NAME);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testServiceValidations(cmfEM, HIVE_SVC_NAME, PS, V, ValidationContext.Category.CONFIGURATION,
            errors, warnings, checks);
      }
    });
  }

  @Test
  public void testBypassHMSDisabledCDH5_0() {
    // With bypass off the validator must report nothing at all, not even a check.
    testBypassHMS(false, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, EMPTY_LIST, EMPTY_LIST, EMPTY_LIST);
  }

  @Test
  public void testBypassHMSEnabledCDH5_0() {
    // With bypass on, exactly one warning, built by the validator's own makeWarningMessage, is
    // expected, and no errors or checks.
    List<MessageWithArgs> expectedWarnings = ImmutableList.of(
        HiveBypassMetastoreServerValidator.makeWarningMessage());
    testBypassHMS(true, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, EMPTY_LIST, expectedWarnings, EMPTY_LIST);
  }
}
