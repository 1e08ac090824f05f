/*
 * Checks RelativeValueValidator on Hive thread settings: max threads must be at least min threads
 * for the Metastore and for HiveServer2, plus a less-than-or-equal variant that uses a custom
 * message key. The set* helpers swap the validator field. The inherited getValidator hands that
 * field to the base class's runRoleConfigGroupTest and runRoleTest, which validate at config-group
 * and single-role scope against an expected state and message. setParameter writes values through
 * the CLI helper, and those values persist between the steps of testValidator, so the order of the
 * steps matters.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.AbstractParamSpecValidatorTest;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.RelativeValueValidator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class HiveThreadMaxValidatorTest extends
    AbstractParamSpecValidatorTest<MessageWithArgs> {
  private final static String HIVE_SVC_NAME = "hive";
  private final static String HMS_NAME = "hm1";
  private final static String HS2_NAME = "hs21";

  /**
   * Base config group names come from the service name and the role type; setParameter targets
   * them so that every role in the group inherits the value.
   */
  private final static String HMS_BASE_GRP = DbRoleConfigGroup.getBaseName(
      HIVE_SVC_NAME, HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
  private final static String HS2_BASE_GRP =
      DbRoleConfigGroup.getBaseName(HIVE_SVC_NAME, HiveServiceHandler.RoleNames.HIVESERVER2.name());
  private static final String CUSTOM_MSG_KEY =
      "message.relativeValueValidator.test_custom_msg_key";

  /**
   * Stays null until a set* helper runs; getValidator returns whatever was assigned last.
   */
  private RelativeValueValidator<Long> validator = null;

  @Test
  public void testI18nKeys() {
    // Runs the i18n helper on each Comparison key, because the expected errors use those keys as
    // message ids.
    for (RelativeValueValidator.Comparison k : RelativeValueValidator.Comparison.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testValidator() {

    // Builds the Hive cluster that the service and role name constants above refer to.
    HiveServiceTest.createClusterWithHive(5L, true);

    setHmsValidator();
    // With default thread settings, both scopes expect a null state and no message.
    runRoleConfigGroupTest(null, HIVE_SVC_NAME, HMS_BASE_GRP, null);
    runRoleTest(null, HMS_NAME, null);

    setHs2Validator();
    runRoleConfigGroupTest(null, HIVE_SVC_NAME, HS2_BASE_GRP, null);
    runRoleTest(null, HS2_NAME, null);


    setHmsValidator();
    // Max is set to 1 while min keeps its default, and an error follows, so the default min is
    // greater than 1 and the check 1 >= min fails.
    setParameter(HiveParams.HIVE_METASTORE_MAX_THREADS, HMS_BASE_GRP, "1");
    MessageWithArgs expectedError =
        MessageWithArgs.of(
            RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL.getKey(),
            new String[] {
                HiveParams.HIVE_METASTORE_MAX_THREADS.getDisplayName(),
                HiveParams.HIVE_METASTORE_MIN_THREADS.getDisplayName(), "1",
                HiveParams.HIVE_METASTORE_MIN_THREADS
                    .getDefaultValue(CdhReleases.CDH4_0_0).toString() });
    // The group and the role both see max 1 through the base group, so both report the same error.
    runRoleConfigGroupTest(ValidationState.ERROR, HIVE_SVC_NAME, HMS_BASE_GRP,
        expectedError);
    runRoleTest(ValidationState.ERROR, HMS_NAME, expectedError);

    setHs2Validator();
    // The same setup applied to HiveServer2: max 1 against the default min.
    setParameter(HiveParams.HS2_MAX_THREADS, HS2_BASE_GRP, "1");
    MessageWithArgs expectedHs2GteError =
        MessageWithArgs.of(
            RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL.getKey(),
            new String[] {
                HiveParams.HS2_MAX_THREADS.getDisplayName(),
                HiveParams.HS2_MIN_THREADS.getDisplayName(), "1",
                HiveParams.HS2_MIN_THREADS.getDefaultValue(CdhReleases.CDH4_0_0)
                    .toString() });
    runRoleConfigGroupTest(ValidationState.ERROR, HIVE_SVC_NAME, HS2_BASE_GRP,
        expectedHs2GteError);
    runRoleTest(ValidationState.ERROR, HS2_NAME, expectedHs2GteError);

    setHs2LessThanOrEqualCustomMsgValidator();
    // The comparison runs the other way, min <= max, so the arguments start with the min name and
    // then the max name, followed by the min default and then "1". The failure is the same but is
    // reported under the custom key.
    expectedError =
        MessageWithArgs.of(
            CUSTOM_MSG_KEY,
            new String[] {
                HiveParams.HS2_MIN_THREADS.getDisplayName(),
                HiveParams.HS2_MAX_THREADS.getDisplayName(),
                HiveParams.HS2_MIN_THREADS.getDefaultValue(CdhReleases.CDH4_0_0)
                    .toString(), "1" });
    runRoleConfigGroupTest(ValidationState.ERROR, HIVE_SVC_NAME, HS2_BASE_GRP,
        expectedError);
    runRoleTest(ValidationState.ERROR, HS2_NAME, expectedError);

    setHs2Validator();
    // The min is set to 1 on role hs21 only. The role then has min 1 and max 1, which passes,
    // while the group still pairs max 1 with the default min and keeps the error.
    setParameter(HiveParams.HS2_MIN_THREADS, HS2_NAME, "1");
    runRoleConfigGroupTest(ValidationState.ERROR, HIVE_SVC_NAME, HS2_BASE_GRP,
        expectedHs2GteError);
    runRoleTest(null, HS2_NAME, null);
  }

  @Override
  protected MessageWithArgs expectedErrorMessage(MessageWithArgs args) {
    return args;
  }

  @Override
  protected AbstractParamSpecValidator<?> getValidator() {
    return this.validator;
  }

  private void setHs2Validator() {
    this.validator =
        new RelativeValueValidator<Long>(sdp, HiveParams.HS2_MAX_THREADS,
            RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL, HiveParams.HS2_MIN_THREADS,
            "notification_producer_id");
  }

  /**
   * Uses the constructor overload that takes the custom message key plus a boolean flag.
   */
  private void setHs2LessThanOrEqualCustomMsgValidator() {
    this.validator =
        new RelativeValueValidator<Long>(sdp, HiveParams.HS2_MIN_THREADS,
            RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL, HiveParams.HS2_MAX_THREADS,
            CUSTOM_MSG_KEY, true, "notification_producer_id");
  }

  private void setHmsValidator() {
    this.validator =
        new RelativeValueValidator<Long>(sdp, HiveParams.HIVE_METASTORE_MAX_THREADS,
            RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL,
            HiveParams.HIVE_METASTORE_MIN_THREADS, "notification_producer_id");
  }

  /**
   * Builds one CLI config line from the parameter's template name, the value, the Hive service and
   * a role name or group name, then applies it through sdp.
   */
  private void setParameter(ParamSpec<?> param, String roleNameOrType, String value) {
    TestUtils.interpretCli(sdp, ImmutableList.of(TestUtils.createConfigString(param
        .getTemplateName(), value, HIVE_SVC_NAME, roleNameOrType)));
  }
}
