/*
 * Checks the messages HiveDerbyWarningValidator reports for the hive service's metastore database
 * type. Each test starts from the cluster built in setupServices; testVanilla keeps its database
 * type and expects one success check naming mysql, while testDerby switches the type to derby
 * through the CLI and expects one warning instead.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the HiveDerbyWarningValidator.
 */
public class HiveDerbyWarningValidatorTest extends AbstractServiceTest {
  private final HiveDerbyWarningValidator v = new HiveDerbyWarningValidator();
  private static final List<MessageWithArgs> EMPTY_LIST = Collections.emptyList();

  @After
  public void cleanup() {
    this.cleanDatabase();
  }

  @Before
  public void setupServices() {
    // Runs before every test, so testDerby's config change is made on top of this cluster; cleanup
    // clears it afterwards.
    HiveServiceTest.createClusterWithHive(5L, true);
  }

  @Test
  public void testVanilla() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<MessageWithArgs> checkValidations = ImmutableList.of(
            HiveDerbyWarningValidator.makeSuccessMessage("mysql"));

        testServiceValidations(cmfEM, "hive", v,
            ValidationContext.Category.CONFIGURATION, EMPTY_LIST,
            EMPTY_LIST, checkValidations);
      }
    });
  }

  @Test
  public void testDerby() {
    // The CLI config is applied before, and outside, the rollback transaction in which the
    // validator runs.
    TestUtils.interpretCli(this.sdp,
        Lists.newArrayList("createconfig hive_metastore_database_type derby hive"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // With derby set, the only expected result is the warning; the success check from
        // testVanilla must no longer appear.
        List<MessageWithArgs> warningValidations = ImmutableList.of(
            HiveDerbyWarningValidator.makeWarningMessage());

        testServiceValidations(cmfEM, "hive", v,
            ValidationContext.Category.CONFIGURATION, EMPTY_LIST,
            warningValidations, EMPTY_LIST);
      }
    });
  }
}
