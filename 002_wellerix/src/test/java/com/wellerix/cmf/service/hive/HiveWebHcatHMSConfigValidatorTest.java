/*
 * Checks the WebHCat/metastore-bypass validator across all four combinations of "WebHCat
 * configured" and "metastore bypass enabled". Each test calls testWHcatAndBypass, which builds a
 * Hive cluster, sets the bypass flag on the hive service through a CLI config string, and then
 * runs the validator inside a rollback transaction, comparing errors, warnings and checks. Only
 * WebHCat together with bypass is expected to yield an error. cleanup runs after every test so
 * each one starts from an empty database.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * TEsts for HiveWebHcatHMSConfigValidator
 */
public class HiveWebHcatHMSConfigValidatorTest extends AbstractServiceTest {

  /**
   * Shared immutable expectation passed wherever a test expects no messages of that kind.
   */
  private static final List<MessageWithArgs> EMPTY_LIST
      = Collections.emptyList();
  private final static String HIVE_SVC_NAME = "hive";
  private static final ParamSpec<?> PS = HiveParams.HIVE_BYPASS_METASTORE_SERVER;
  private final HiveWebHcatHMSConfigValidator v
      = new HiveWebHcatHMSConfigValidator();

  @After
  public void cleanup() {
    // Every test builds its own cluster through the helper, so persisted state is wiped afterwards
    // to keep tests independent of one another.
    cleanDatabase();
  }

  /**
   * Order matters: the cluster must exist before the bypass config can be applied to the "hive"
   * service, and both must be in place before validation runs.
   */
  private void testWHcatAndBypass(final boolean configureWebHat,
                                  final boolean bypassEnabled,
                                  final List<MessageWithArgs> errors,
                                  final List<MessageWithArgs> warnings,
                                  final List<MessageWithArgs> checks) {
    HiveServiceTest.createClusterWithHive(5L, true, true, configureWebHat, false);
    // Boolean.toString turns the flag into "true" or "false", the value form the CLI config string
    // carries for the bypass template.
    TestUtils.interpretCli(sdp, ImmutableList.of(TestUtils.createConfigString(
        HiveParams.HIVE_BYPASS_METASTORE_SERVER.getTemplateName(),
        Boolean.toString(bypassEnabled), HIVE_SVC_NAME, null)));
    // Validation runs in a transaction that is rolled back, so nothing it writes outlives the
    // check.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Results are compared against the bypass parameter in the CONFIGURATION category, each of
        // errors, warnings and checks separately.
        testServiceValidations(cmfEM, HIVE_SVC_NAME, PS, v,
            ValidationContext.Category.CONFIGURATION,
            errors, warnings, checks);
      }
    });
  }


  @Test
  public void testWithWHcatAndWithBypass() {
    List<MessageWithArgs> expectedErrors
        = ImmutableList.of(MessageWithArgs
        .of("message.hive.webHcatHMSValidator.validationFailure"));
    // The one failing combination: WebHCat present with bypass on gives a single validationFailure
    // error.
    testWHcatAndBypass(true, true, expectedErrors, EMPTY_LIST, EMPTY_LIST);
  }

  @Test
  public void testWithWHcatAndNoBypass() {
    testWHcatAndBypass(true, false, EMPTY_LIST, EMPTY_LIST, EMPTY_LIST);
  }

  @Test
  public void testNoWHcatAndWithBypass() {
    // Bypass alone, without WebHCat, is accepted with no messages.
    testWHcatAndBypass(false, true, EMPTY_LIST, EMPTY_LIST, EMPTY_LIST);
  }

  @Test
  public void testNoWHcatAndNoBypass() {
    testWHcatAndBypass(false, false, EMPTY_LIST, EMPTY_LIST, EMPTY_LIST);
  }
}
