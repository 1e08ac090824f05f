/*
 * Tests the conditionally-required config validators for the Sqoop metastore settings, using the
 * base class's role-test runner. Each test builds a cluster at a given CDH version through CLI
 * commands and then sets or clears configs on the Sqoop server role ss1. It then runs one
 * validator and expects a given state and the error message that names the missing parameter. The
 * validator under test lives in an instance field that `runRoleTest` sets only for the length of
 * one run, and `getValidator` and `expectedErrorMessage` both read it. Each test calls
 * `cleanDatabase` at the end.
 */
package com.wellerix.cmf.service.sqoop;

import static com.wellerix.cmf.service.TestUtils.createConfigString;
import static com.wellerix.cmf.service.TestUtils.interpretCli;
import static com.google.common.collect.Lists.newArrayList;

import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.AbstractParamSpecValidatorTest;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class SqoopMetastoreParamSpecValidatorTest
    extends AbstractParamSpecValidatorTest<Args> {

  /**
   * Requires the metastore data directory only when the Sqoop database type equals Derby. It is
   * built from the static `sdp`.
   */
  private static final ConditionallyRequiredConfigsValidator PATH_VALIDATOR =
      ConditionallyRequiredConfigsValidator.builder(
          sdp,
          SqoopParams.SQOOP_METASTORE_DATA_DIR,
          "notificationProducerId",
          "message.conditionallyRequiredConfigsValidator.sqoop.isDerby.configRequiredError")
          .ifOtherParamEquals(SqoopParams.SQOOP_DATABASE_TYPE, DatabaseParamSpecs.DBType.DERBY)
          .build();

  private ConditionallyRequiredConfigsValidator validator;

  private static final String SERVICE_NAME = "sqoop";
  private static final String ROLE_NAME = "ss1";

  /**
   * Creates one host, a cluster at the given version, HDFS, YARN and Oozie services wired
   * together, and the Sqoop service with its server role. The service and role names must match
   * SERVICE_NAME and ROLE_NAME, which the config setters use.
   */
  private void setupCluster(String version) {
    interpretCli(
        sdp,
        newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createcluster cdh5 " + version,
            "createservice hdfs1 HDFS cdh5",
            "createrole gateway1 hdfs1 foo GATEWAY",
            "createservice mr1 YARN cdh5",
            "createconfig hdfs_service hdfs1 mr1",
            "createservice oozie1 OOZIE cdh5",
            "createrole os1 oozie1 foo OOZIE_SERVER",
            "createconfig mapreduce_yarn_service mr1 oozie1",
            "createservice sqoop SQOOP cdh5",
            "createrole ss1 sqoop foo SQOOP_SERVER"));
  }

  @Override
  protected AbstractParamSpecValidator<?> getValidator() {
    return validator;
  }

  private void runRoleTest(
      ValidationState expectedState, ConditionallyRequiredConfigsValidator validator, Args messageArgs) {
    // While the base runner executes, `getValidator` and `expectedErrorMessage` see this
    // validator. The field is reset to null afterwards.
    this.validator = validator;
    runRoleTest(expectedState, ROLE_NAME, messageArgs);
    this.validator = null;
  }

  @Override
  protected MessageWithArgs expectedErrorMessage(Args args) {
    // The expected message comes from the validator itself for the parameter in `args`, so it
    // matches whatever wording the validator produces.
    return validator.makeValidationErrorMessage(args.missing);
  }

  private void setParameter(ParamSpec<?> param, String value) {
    interpretCli(
        sdp, ImmutableList.of(createConfigString(param.getTemplateName(), value, SERVICE_NAME, ROLE_NAME)));
  }

  private void clearParameter(ParamSpec<?> param) {
    // Writes an empty quoted string as the value, which leaves the config present but blank.
    interpretCli(
        sdp, ImmutableList.of(createConfigString(param.getTemplateName(), "\"\"", SERVICE_NAME, ROLE_NAME)));
  }

  @Test
  public void testMissingDerbyPathWithCDH50() {
    setupCluster("5");
    clearParameter(SqoopParams.SQOOP_METASTORE_DATA_DIR);
    // The database type is not set here. A null expected state and null args go to the base runner
    // unchanged.
    runRoleTest(null, PATH_VALIDATOR, null);
    cleanDatabase();
  }

  @Test
  public void testMissingDerbyPathWithCDH54() {
    setupCluster("5.4");
    String derbyType = DatabaseParamSpecs.DBType.DERBY.getConfigName();
    // With the type set to Derby and the data directory cleared, the validator must report ERROR
    // and name the data directory.
    setParameter(SqoopParams.SQOOP_DATABASE_TYPE, derbyType);
    clearParameter(SqoopParams.SQOOP_METASTORE_DATA_DIR);
    runRoleTest(
        ValidationState.ERROR, PATH_VALIDATOR, new Args(SqoopParams.SQOOP_METASTORE_DATA_DIR));
    cleanDatabase();
  }

  @Test
  public void testMissingOtherParamsOnPostgresql() {
    setupCluster("5.4");
    String dbType = DatabaseParamSpecs.DBType.POSTGRESQL.getConfigName();
    setParameter(SqoopParams.SQOOP_DATABASE_TYPE, dbType);
    clearParameter(SqoopParams.SQOOP_METASTORE_DATA_DIR);

    ImmutableList<StringParamSpec> paramsToTest =
        ImmutableList.of(
            SqoopParams.SQOOP_DATABASE_HOST_PORT,
            SqoopParams.SQOOP_DATABASE_NAME,
            SqoopParams.SQOOP_DATABASE_USER);

    // The condition is true whenever the database type is anything other than Derby. With
    // PostgreSQL set, each of host/port, name and user becomes required.
    ConfigEvaluationPredicate isNonDerbyDb =
        ConditionalEvaluator.not(
            ConditionalEvaluator.paramEvaluatesToValue(
                SqoopParams.SQOOP_DATABASE_TYPE,
                DatabaseParamSpecs.DBType.DERBY));

    for (StringParamSpec p : paramsToTest) {
      ConditionallyRequiredConfigsValidator vdtor =
          ConditionallyRequiredConfigsValidator.builder(
              sdp,
              p,
              "notificationProducerId",
              "message.conditionallyRequiredConfigsValidator.sqoop.isNonDerby.configRequiredError")
              .condition(isNonDerbyDb)
              .build();

      // Only the parameter under test is cleared. The restore at the end of each pass makes sure
      // that every iteration has exactly one missing value.
      clearParameter(p);
      try {
        runRoleTest(
            ValidationState.ERROR,
            vdtor,
            new Args(p));
      } catch (RuntimeException e) {
        // Wrapping the failure adds the template name of the parameter that failed, since the loop
        // runs the same assertions for three parameters.
        throw new RuntimeException("Error when testing paramSpec " + p.getTemplateName(), e);
      }
      // Restores the parameter to its CDH 5.4.0 default before moving on to the next one.
      setParameter(p, p.getDefaultValue(CdhReleases.CDH5_4_0).toString());
    }
    cleanDatabase();
  }
}
