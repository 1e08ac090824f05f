/*
 * Tests for ImpalaBypassHMSValidator that run against the database provided by
 * AbstractServiceTest. Each test calls testImpalaBypassHMS, which creates a cluster with Impala at
 * a given release and sets Hive's bypass-metastore flag on hive1. It can also write a catalog
 * server safety valve snippet. It then runs the validator inside a rolled-back transaction and
 * compares the messages with the expected list. cleanup() runs cleanDatabase after each test, so
 * later tests do not see data left behind.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceTest;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ImpalaBypassHMSValidatorTest extends AbstractServiceTest {
  private static final List<MessageWithArgs> EMPTY_LIST =
      Collections.emptyList();
  private static final String HIVE_SVC_NAME = "hive1";
  /**
   * This is the Hive param under test, and testServiceValidations receives it together with the
   * validator.
   */
  private static final ParamSpec<?> PS = HiveParams.HIVE_BYPASS_METASTORE_SERVER;

  private static final String IMPALA_SVC_NAME = "impala1";
  private static final String IMPALA_CATALOGSERVER_ROLE_NAME = "cs1";
  /**
   * Hive-site XML that points the catalog server at a remote metastore URI, wrapped as a whole in
   * escaped double quotes and passed as one config value.
   */
  private static final String IMPALA_HMS_SNIPPET =
      "\"<property>"
      + " <name>hive.metastore.local</name>"
      + " <value>false</value>"
      + " </property>"
      + " <property>"
      + " <name>hive.metastore.uris</name>"
      + " <value>thrift://localhost:9083</value>"
      + " </property>\"";

  private static final ImpalaBypassHMSValidator V =
      new ImpalaBypassHMSValidator();

  @After
  public void cleanup() {
    cleanDatabase();
  }

  private void testImpalaBypassHMS(final boolean bypassHMSEnabled,
                                   final boolean catalogServerHMSBypassDisabled,
                                   Release clusterRelease,
                                   final boolean warningExpected) {
    ImpalaServiceTest.createClusterWithImpala(false, clusterRelease);
    HiveServiceTest.setBypassMetastore(bypassHMSEnabled, HIVE_SVC_NAME);
    // The snippet is added only when this flag is set, and neither test below sets it.
    if (catalogServerHMSBypassDisabled) {
      disableCatalogServerHMSBypass(IMPALA_SVC_NAME);
    }
    // The transaction is rolled back, so validation leaves no writes behind, in addition to the
    // cleanup after each test.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<MessageWithArgs> warnings;
        if (warningExpected) {
          // The expected warning is built from the hive service loaded in this same transaction,
          // so its arguments come from the entity state the validator reads.
          DbService hive = cmfEM.findServiceByName(HIVE_SVC_NAME);
          warnings = ImmutableList.of(
              ImpalaBypassHMSValidator.makeWarningMessage(hive));
        } else {
          warnings = EMPTY_LIST;
        }
        // The expected warnings go in the middle message list, and the other two lists are empty
        // in every case.
        testServiceValidations(cmfEM,
                               IMPALA_SVC_NAME,
                               PS,
                               V,
                               ValidationContext.Category.CONFIGURATION,
                               EMPTY_LIST,
                               warnings,
                               EMPTY_LIST);
      }
    });
  }

  private void disableCatalogServerHMSBypass(String impalaName) {
    // Sets the catalog server safety valve for role cs1 of the given Impala service through the
    // CLI test helper.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createConfigString(ImpalaParams.CATALOGSERVER_HIVE_SAFETY_VALVE
            .getTemplateName(), IMPALA_HMS_SNIPPET, impalaName, IMPALA_CATALOGSERVER_ROLE_NAME)
    ));
  }

  @Test
  public void testImpalaBypassHMSDisabledCDH5_0() {
    testImpalaBypassHMS(false, false,
        CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, false);
  }

  @Test
  public void testBypassHMSEnabledCDH5_0() {
    // Bypass is enabled here, yet no warning is expected at the oldest supported release.
    testImpalaBypassHMS(true, false,
        CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, false);
  }
}
