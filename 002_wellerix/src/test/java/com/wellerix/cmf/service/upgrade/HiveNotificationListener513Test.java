/*
 * Checks how HiveNotificationListener513 handles a CDH 5.11 Hive service during
 * convertPostVersionChange, using Mockito verification on the mocked operations manager. Each test
 * builds a fresh mock cluster, optionally clears the Sentry dependency or seeds notification
 * settings, runs the upgrader once and then verifies the exact calls made. With a Sentry
 * dependency, DB notifications are expected to be turned on at the HMS role config group unless
 * already on there, and any role-level override is deleted. Without Sentry, nothing is touched.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isNull;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Before;
import org.junit.Test;

public class HiveNotificationListener513Test extends MockBaseTest {
  private HiveNotificationListener513 upgrader;

  @Before
  public void initTest() {
    // A new upgrader for each test, built over the test's service provider so that its calls reach
    // the mocked operations manager the verifications inspect.
    upgrader = new HiveNotificationListener513(sdp);
  }

  @Test
  public void shouldEnableHMSNotification() {
    // Hive and Sentry share one host, and the built cluster leaves Hive depending on Sentry; the
    // dependency-removal test below undoes that explicitly.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_11_0)
        .services("HIVE", "SENTRY")
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
        .build();

    DbService hive = cluster.getService("hive1");

    DbRole hms = cluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);

    DbRoleConfigGroup roleConfigGroup = hms.getRoleConfigGroup();

    upgrader.convertPostVersionChange(em, hive);

    // Group-level enable: the value must be true and the scope must be the HMS role's config
    // group, while the role, container and host arguments are matched with any().
    verify(operationsManager).setConfig(eq(em), eq(HiveParams.HIVE_ENABLE_DB_NOTIFICATION), eq(true), eq(hive), any(DbRole.class), eq(roleConfigGroup), any(DbConfigContainer.class), any(DbHost.class));

    // Role-level cleanup: the override is deleted from the HMS role itself, and the group,
    // container and host arguments must be null, so only the role scope is addressed.
    verify(operationsManager).deleteConfigIfFound(eq(em), eq(HiveParams.HIVE_ENABLE_DB_NOTIFICATION), eq(hive), eq(hms), isNull(DbRoleConfigGroup.class), isNull(DbConfigContainer.class), isNull(DbHost.class));
  }

  @Test
  public void shouldSkipUpdateWhenNoSentryService() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_11_0)
        .services("HIVE")
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .build();

    upgrader.convertPostVersionChange(em, cluster.getService("hive1"));

    // Nothing was verified before this point, so any call at all to the operations manager fails
    // the test.
    verifyNoMoreInteractions(operationsManager);
  }

  @Test
  public void shouldSkipUpdateWhenNoSentryDependency() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_11_0)
        .services("HIVE", "SENTRY")
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
        .build();

    DbService hive = cluster.getService("hive1");

    // Remove sentry dependency
    createConfig(hive, HiveParams.SENTRY, null);

    // With HiveParams.SENTRY set to null the upgrader must skip even though a Sentry service
    // exists in the cluster.
    upgrader.convertPostVersionChange(em, cluster.getService("hive1"));

    verifyNoMoreInteractions(operationsManager);
  }

  @Test
  public void shouldSkipUpdateWhenNotificationsEnabled() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_11_0)
        .services("HIVE", "SENTRY")
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
        .build();

    DbService hive = cluster.getService("hive1");

    DbRole hms = cluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);

    DbRoleConfigGroup roleConfigGroup = hms.getRoleConfigGroup();

    // Turn notifications on for the HMS role group
    createConfig(roleConfigGroup, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true);

    upgrader.convertPostVersionChange(em, cluster.getService("hive1"));

    // The group already has true, so no setConfig is expected; the role override cleanup still
    // runs, and the check below proves that the enable call was skipped.
    verify(operationsManager).deleteConfigIfFound(eq(em), eq(HiveParams.HIVE_ENABLE_DB_NOTIFICATION), eq(hive), eq(hms), isNull(DbRoleConfigGroup.class), isNull(DbConfigContainer.class), isNull(DbHost.class));

    verifyNoMoreInteractions(operationsManager);
  }

  @Test
  public void shouldRemoveRoleOverride() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_11_0)
        .services("HIVE", "SENTRY")
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
        .build();

    DbService hive = cluster.getService("hive1");

    DbRole hms = cluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);

    DbRoleConfigGroup roleConfigGroup = hms.getRoleConfigGroup();

    // Turn notifications on for the HMS role group
    createConfig(roleConfigGroup, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true);

    // Turn notifications off for an individual HMS role
    createConfig(hms, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, false);

    // The group says true and the role says false; the expected result leaves the group value
    // untouched and removes only the role's false override.
    upgrader.convertPostVersionChange(em, cluster.getService("hive1"));

    verify(operationsManager).deleteConfigIfFound(eq(em), eq(HiveParams.HIVE_ENABLE_DB_NOTIFICATION), eq(hive), eq(hms), isNull(DbRoleConfigGroup.class), isNull(DbConfigContainer.class), isNull(DbHost.class));

    verifyNoMoreInteractions(operationsManager);
  }
}
