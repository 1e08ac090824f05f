/*
 * Exercises the catalog server's validator for the metastore event polling interval on a one-host
 * mock cluster with an IMPCATALOG_RT role and HMS_RT and HS2_RT roles. Each test writes three
 * settings and then validates from the catalog role's context: the polling interval on the catalog
 * role, database notification on the HMS role, and DML event firing on the Hive service. A zero
 * interval, or a positive interval with both Hive flags on, gives no messages. A positive interval
 * with either Hive flag off yields exactly one message, built by the validator for the
 * polling-interval parameter and expected in the third set.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class MetastoreEventValidatorTest extends MockBaseTest {
  private ConditionalErrorParamSpecValidator catalogd_validator;
  private MockTestCluster cluster;
  private DbRole catalog;
  private DbRole hms;
  private DbService hive;
  /**
   * This shared immutable empty expectation is reused for every message category that must stay
   * empty.
   */
  private static final Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();

  /**
   * Runs before each test, so every test gets a fresh cluster and fresh config state, and settings
   * from one test do not leak into another.
   */
  @Before
  public void initialValidator() {
    // The validator is obtained from the handler's static factory using the base class's sdp.
    catalogd_validator = CatalogServerRoleHandler
        .getValidatorForMetastoreEventPollingFrequency(sdp);

    cluster = MockTestCluster
        .builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("IMPALA", "HIVE")
        .hostCount(1)
        .roles("impala1", "host1", MockTestCluster.IMPCATALOG_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT,
            MockTestCluster.HS2_RT).build();
    catalog = cluster.getRole("impala1", "host1",
        MockTestCluster.IMPCATALOG_RT);
    hms = cluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);
    hive = cluster.getService("hive1");
  }

  @Test
  public void testDisableEventProcessor() {
    // An interval of 0 with both Hive flags off still produces no messages, so a zero interval
    // needs neither Hive setting.
    createConfig(catalog,
        ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL, 0L);
    createConfig(hms, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, Boolean.FALSE);
    createConfig(hive, HiveParams.HIVE_FIRE_EVENTS_FOR_DML, Boolean.FALSE);
    ValidationContext context = ValidationContext.of(catalog);
    TestUtils.verifyValidations(context, catalogd_validator, shr, EMPTY_SET,
        EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testEnableEventProcessor() {
    createConfig(catalog,
        ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL, 2L);
    createConfig(hms, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, Boolean.TRUE);
    createConfig(hive, HiveParams.HIVE_FIRE_EVENTS_FOR_DML, Boolean.TRUE);
    ValidationContext context = ValidationContext.of(catalog);
    TestUtils.verifyValidations(context, catalogd_validator, shr, EMPTY_SET,
        EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testEventProcessorWithDmlEventAndDbNotifyOff() {
    createConfig(catalog,
        ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL, 2L);
    createConfig(hms, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, Boolean.FALSE);
    createConfig(hive, HiveParams.HIVE_FIRE_EVENTS_FOR_DML, Boolean.FALSE);
    ValidationContext context = ValidationContext.of(catalog);
    // Any positive interval, here 2, requires both Hive flags; with both off, the third set must
    // hold exactly the one polling-interval message.
    TestUtils.verifyValidations(context, catalogd_validator, shr, EMPTY_SET,
        EMPTY_SET, ImmutableSet.of(catalogd_validator
            .makeValidationErrorMessage(ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL)));
  }

  @Test
  public void testEventProcessorWithDmlEventOff() {
    createConfig(catalog,
        ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL, 2L);
    createConfig(hms, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, Boolean.TRUE);
    createConfig(hive, HiveParams.HIVE_FIRE_EVENTS_FOR_DML, Boolean.FALSE);
    ValidationContext context = ValidationContext.of(catalog);
    TestUtils.verifyValidations(context, catalogd_validator, shr, EMPTY_SET,
        EMPTY_SET, ImmutableSet.of(catalogd_validator
            .makeValidationErrorMessage(ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL)));
  }

  @Test
  public void testEventProcessorWithDbNotifyOff() {
    createConfig(catalog,
        ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL, 2L);
    createConfig(hms, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, Boolean.FALSE);
    createConfig(hive, HiveParams.HIVE_FIRE_EVENTS_FOR_DML, Boolean.TRUE);
    ValidationContext context = ValidationContext.of(catalog);
    // The error still appears with DML events on, so database notification being off is enough on
    // its own.
    TestUtils.verifyValidations(context, catalogd_validator, shr, EMPTY_SET,
        EMPTY_SET, ImmutableSet.of(catalogd_validator
            .makeValidationErrorMessage(ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL)));
  }

}
