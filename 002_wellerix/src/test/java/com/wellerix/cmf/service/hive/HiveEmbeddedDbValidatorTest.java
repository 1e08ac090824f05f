/*
 * Tests the Hive embedded-database validator by building it around a Mockito mock of
 * EmbeddedDbManager and running it against a five-host cluster with Hive. Each test first calls
 * one of the two setup methods, which store the validator in a field that getValidator returns to
 * the base class. It then writes the Hive metastore database configs through the CLI helper. The
 * mock reports either no admin properties and no managed databases, or admin properties plus one
 * Activity Monitor database on mockHost:7432. Expected errors are compared with the message built
 * by the validator's static buildErrorMessage.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.AbstractParamSpecValidatorTest;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class HiveEmbeddedDbValidatorTest extends
    AbstractParamSpecValidatorTest<HiveEmbeddedDbValidatorArgs> {

  /**
   * A setup method sets this before each test, and getValidator asserts it is not null, so a test
   * that skips setup fails there.
   */
  private HiveEmbeddedDbValidator validator;
  private static final String SERVICE_NAME = "hive";
  private static final String EMBEDDED_DB_MOCK_HOST = "mockHost";
  private static final String EMBEDDED_DB_MOCK_PORT = "7432";
  /**
   * Admin properties returned by the embedded mock; the host is localhost:7432, so only the port
   * matches the Hive host and port the tests set.
   */
  private static final ORMProperties EMBEDDED_ORM_PROPERTIES =
      new ORMProperties(DbType.POSTGRESQL, "localhost:"
          + EMBEDDED_DB_MOCK_PORT, "cmfDbName", "cmfUser", "cmfPassword",
          false, false);

  /**
   * The embedded mock's single managed database, keyed by the Activity Monitor role's config
   * locator and pointing at mockHost:7432, the same host and port the embedded tests give the Hive
   * metastore.
   */
  private static final Map<ConfigLocator, ORMProperties>
      EMBEDDED_MGMT_MAP = ImmutableMap.of(
          MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.getConfigLocator(),
          new ORMProperties(DbType.POSTGRESQL, EMBEDDED_DB_MOCK_HOST + ":"
          + EMBEDDED_DB_MOCK_PORT, "amonDbName", "amonUser", "amonPassword",
          false, false));

  private void setDbParams(DbType dbType, String host, String port,
      String dbName, String user) {
    // Writes all five metastore settings in one interpretCli call on the hive service, and stores
    // the type as the DbType's properties value.
    TestUtils.interpretCli(sdp,
        ImmutableList.of(
            TestUtils.createConfigString(
                HiveParams.HIVE_METASTORE_DATABASE_TYPE.getTemplateName(),
                dbType.getDbPropertiesValue(), SERVICE_NAME, null),
            TestUtils.createConfigString(
                HiveParams.HIVE_METASTORE_DATABASE_HOST.getTemplateName(),
                host, SERVICE_NAME, null),
            TestUtils.createConfigString(
                HiveParams.HIVE_METASTORE_DATABASE_PORT.getTemplateName(),
                port, SERVICE_NAME, null),
            TestUtils.createConfigString(
                HiveParams.HIVE_METASTORE_DATABASE_NAME.getTemplateName(),
                dbName, SERVICE_NAME, null),
            TestUtils.createConfigString(
                HiveParams.HIVE_METASTORE_DATABASE_USER.getTemplateName(),
                user, SERVICE_NAME, null)));
  }

  /**
   * Test to check right behavior when embedded DB is not being used.
   */
  @Test
  public void testWithoutEmbeddedDb() {
    setupNonEmbeddedDbValidator();
    HiveServiceTest.createClusterWithHive(5, true);
    runServiceTest(null, SERVICE_NAME, null);
  }

  /**
   * Test with legal DB and user names when embedded DB is used.
   */
  @Test
  public void testLegalEmbeddedDb() {
    setupEmbeddedDbValidator();
    HiveServiceTest.createClusterWithHive(5, true);
    String legalName = "legalHiveAccount";
    // The database and user names share one value, and it differs from the amonDbName and amonUser
    // of the mock's managed database.
    setDbParams(DbType.POSTGRESQL, EMBEDDED_DB_MOCK_HOST, EMBEDDED_DB_MOCK_PORT,
        legalName, legalName);
    runServiceTest(null, SERVICE_NAME, null);
  }

  /**
   * Test with illegal DB and user names when embedded DB is used.
   */
  @Test
  public void testIllegalDb() {
    setupEmbeddedDbValidator();
    HiveServiceTest.createClusterWithHive(5, true);
    setDbParams(DbType.POSTGRESQL, EMBEDDED_DB_MOCK_HOST, EMBEDDED_DB_MOCK_PORT,
        "badDbName", "badUserName");
    // Expects ERROR with args that carry the same database and user names, so expectedErrorMessage
    // can rebuild the matching message.
    runServiceTest(Validation.ValidationState.ERROR, SERVICE_NAME,
        new HiveEmbeddedDbValidatorArgs("badDbName", "badUserName"));
  }

  private void setupNonEmbeddedDbValidator() {
    // The arg is for debugging. If there are errors, using a descriptive
    // argument will help indicate from which mock the error is arising.
    EmbeddedDbManager mock = Mockito.mock(EmbeddedDbManager.class, "EmbeddedDbManager "
        + "Non-Embedded");
    // Null admin properties and an empty database map make up the non-embedded case the validator
    // is built with.
    Mockito.when(mock.getDbAdminProperties()).thenReturn(null);
    Mockito.when(mock.getDbProperties()).thenReturn(Collections.<ConfigLocator,
      ORMProperties>emptyMap());
    this.validator = new HiveEmbeddedDbValidator(mock);
  }

  private void setupEmbeddedDbValidator() {
    // The arg is for debugging. If there are errors, using a descriptive
    // argument will help indicate from which mock the error is arising.
    EmbeddedDbManager mock = Mockito.mock(EmbeddedDbManager.class, "EmbeddedDbManager "
      + "Embedded");
    Mockito.when(mock.getDbAdminProperties()).thenReturn(
        EMBEDDED_ORM_PROPERTIES);
    Mockito.when(mock.getDbProperties()).thenReturn(EMBEDDED_MGMT_MAP);
    this.validator = new HiveEmbeddedDbValidator(mock);
  }

  @Override
  protected AbstractParamSpecValidator<?> getValidator() {
    Assert.assertNotNull(this.validator);
    return (AbstractParamSpecValidator<?>)this.validator;
  }

  @Override
  protected MessageWithArgs expectedErrorMessage(
      HiveEmbeddedDbValidatorArgs args) {
    // Builds the message from the args' database and then the user, the same order testIllegalDb
    // passes to the args constructor.
    return HiveEmbeddedDbValidator.buildErrorMessage(args.database, args.user);
  }
}
