/*
 * Tests conditionally required Hive metastore configs and the specs for the warehouse and replica
 * paths. The required-config tests blank a parameter through the CLI helper and then pass a
 * ConditionallyRequiredConfigsValidator to a private runServiceTest overload. That overload keeps
 * the validator in a field only while the base class runs. getValidator and expectedErrorMessage
 * read that field, so both depend on the overload having set it. The path tests call
 * ParamSpecTestUtils.assertValid directly and need no cluster or validator.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.AbstractParamSpecValidatorTest;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecTestUtils;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class HiveMetastoreParamSpecValidatorTest extends
    AbstractParamSpecValidatorTest<Args> {

  /**
   * Requires the Derby path only when the database type equals DERBY; it is built once for the
   * class and used by testMissingDerbyPath.
   */
  private static final ConditionallyRequiredConfigsValidator PATH_VALIDATOR =
      ConditionallyRequiredConfigsValidator.builder(sdp,
          HiveParams.HIVE_METASTORE_DERBY_PATH,
          "notificationProducerId",
          "message.conditionallyRequiredConfigsValidator.hive.isDerby.configRequiredError")
      .ifOtherParamEquals(
          HiveParams.HIVE_METASTORE_DATABASE_TYPE, DatabaseParamSpecs.DBType.DERBY).build();

  private static final String SERVICE_NAME = "hive";
  private ConditionallyRequiredConfigsValidator validator;

  /**
   * Sets the field before delegating and resets it to null after the run returns, so each run sees
   * the validator it was given.
   */
  private void runServiceTest(Validation.ValidationState expectedState,
      ConditionallyRequiredConfigsValidator validator, Args expectedArgs) {
    this.validator = validator;
    runServiceTest(expectedState, SERVICE_NAME, expectedArgs);
    this.validator = null;
  }

  private void setParameter(ParamSpec<?> param, String value) {
    TestUtils.interpretCli(sdp,
          ImmutableList.of(TestUtils.createConfigString(param.getTemplateName(),
              value, SERVICE_NAME,
              null)));
  }

  /**
   * Sets the value to two double-quote characters, the form these tests use to leave a parameter
   * blank.
   */
  private void clearParameter(ParamSpec<?> param) {
    TestUtils.interpretCli(sdp,
        ImmutableList.of(TestUtils.createConfigString(param.getTemplateName(),
            "\"\"",
            SERVICE_NAME,
            null)));
  }

  @Test
  public void testMissingDerbyPath() {
    HiveServiceTest.createClusterWithHive(5, true);
    String derbyType = DatabaseParamSpecs.DBType.DERBY.getConfigName();
    setParameter(HiveParams.HIVE_METASTORE_DATABASE_TYPE, derbyType);
    // With type DERBY and a blank path the validator's condition holds and the path is missing, so
    // ERROR is expected with args naming the path.
    clearParameter(HiveParams.HIVE_METASTORE_DERBY_PATH);

    runServiceTest(Validation.ValidationState.ERROR, PATH_VALIDATOR,
        new Args(HiveParams.HIVE_METASTORE_DERBY_PATH));
  }

  @Test
  public void testAbfsHiveWarehouse() {
    PathParamSpec ps = HiveParams.HIVE_WAREHOUSE_DIRECTORY;
    // Each path spec must accept a plain absolute path, an abfs URI with a user part and an abfs
    // URI without one.
    ParamSpecTestUtils.assertValid(shr, ps, "/my_bucket");
    ParamSpecTestUtils.assertValid(shr, ps, "abfs://user@my_bucket");
    ParamSpecTestUtils.assertValid(shr, ps, "abfs://mybucket");
  }

  @Test
  public void testAbfsHiveWarehouseExternal() {
    PathParamSpec ps = HiveParams.HIVE_WAREHOUSE_EXTERNAL_DIRECTORY;
    ParamSpecTestUtils.assertValid(shr, ps, "/my_bucket");
    ParamSpecTestUtils.assertValid(shr, ps, "abfs://user@my_bucket");
    ParamSpecTestUtils.assertValid(shr, ps, "abfs://mybucket");
  }

  @Test
  public void testAbfsReplicaDirs() {
    PathParamSpec ps = HiveParams.HIVE_REPL_REPLICA_FUNCTIONS_ROOT_DIR;
    ParamSpecTestUtils.assertValid(shr, ps, "/my_bucket");
    ParamSpecTestUtils.assertValid(shr, ps, "abfs://user@my_bucket");
    ParamSpecTestUtils.assertValid(shr, ps, "abfs://mybucket");
  }

  @Test
  public void testMissingOtherParamsOnPostgresql() {
    HiveServiceTest.createClusterWithHive(5, true);
    String dbType = DatabaseParamSpecs.DBType.POSTGRESQL.getConfigName();
    setParameter(HiveParams.HIVE_METASTORE_DATABASE_TYPE, dbType);
    clearParameter(HiveParams.HIVE_METASTORE_DERBY_PATH);

    ImmutableList<StringParamSpec> paramsToTest = ImmutableList.of(
      HiveParams.HIVE_METASTORE_DATABASE_HOST,
      HiveParams.HIVE_METASTORE_DATABASE_NAME,
      HiveParams.HIVE_METASTORE_DATABASE_USER
    );

    // The condition is true for every database type except DERBY, so under PostgreSQL each of the
    // three parameters is required.
    ConfigEvaluationPredicate isNonDerbyDb = ConditionalEvaluator.not(
        ConditionalEvaluator.paramEvaluatesToValue(
            HiveParams.HIVE_METASTORE_DATABASE_TYPE, DatabaseParamSpecs.DBType.DERBY));

    for (StringParamSpec p : paramsToTest) {
      ConditionallyRequiredConfigsValidator vdtor = ConditionallyRequiredConfigsValidator.builder(sdp,
        p, "notificationProducerId",
      "message.conditionallyRequiredConfigsValidator.hive.isNonDerby.configRequiredError")
      .condition(isNonDerbyDb)
      .build();
      clearParameter(p);
      // Rewraps a failure with the parameter's template name, so the report shows which of the
      // three parameters broke.
      try {
        runServiceTest(Validation.ValidationState.ERROR, vdtor, new Args(p));
      } catch (RuntimeException e) {
        throw new RuntimeException("Error when testing paramSpec " +
        p.getTemplateName(), e);
      }
      // Restores the CDH 5.0.0 default before the next iteration, so at most one of the three
      // parameters is blank at a time; toString needs that default to be non-null.
      setParameter(p, p.getDefaultValue(CdhReleases.CDH5_0_0).toString());
    }
  }

  @Override
  protected AbstractParamSpecValidator<?> getValidator() {
    return (AbstractParamSpecValidator<?>) validator;
  }

  @Override
  protected MessageWithArgs expectedErrorMessage(Args args) {
    // Asks the stored validator for its message, which works only while the runServiceTest
    // overload has the field set.
    return validator.makeValidationErrorMessage(args.missing);
  }
}
