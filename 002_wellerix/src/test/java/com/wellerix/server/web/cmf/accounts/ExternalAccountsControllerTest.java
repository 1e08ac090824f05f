package com.wellerix.server.web.cmf.accounts;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams;
import com.wellerix.cmf.service.objectstore.adls.AdlsParams;
import com.wellerix.cmf.service.objectstore.s3.S3Params;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for ExternalAccountsController.getConnectivityInfo. Each test builds a mock cluster,
 * creates an external account and checks the connectivity entries returned for that account name.
 */
public class ExternalAccountsControllerTest extends MockBaseTest {
  private ExternalAccountsController controller = null;

  @Before
  public void setupController() {
    // The overrides point the controller at the test's shr and em, so lookups go through the
    // mocked registry and entity manager instead of real ones.
    controller = new ExternalAccountsController() {
      @Override
      protected ServiceHandlerRegistry getServiceHandlerRegistry() {
        return shr;
      }
      @Override
      protected CmfEntityManager createCmfEntityManager() {
        return em;
      }
    };
  }

  @Test
  public void testConnInfoS3NotConnected() {
    MockTestCluster c = MockTestCluster.builder(this)
        .services("HDFS", "AWS_S3").build();

    // Create an external account that is unrelated to the services in the cluster.
    DbExternalAccount account = createExternalAccount(
        1L, "s3_account", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);

    List<Map<String, Object>> connInfoList =
        controller.getConnectivityInfo(account.getName());
    // Only the HDFS service depends on the object store here, so exactly one entry is expected
    // whether or not the account is linked.
    Assert.assertEquals(1L, connInfoList.size());
    // Verify the HDFS service that is registered with s3. Note that the account is not
    // actually connected.
    Map<String, Object> expectedConnInfo =
        ConnectivityInfo.forCluster(
            c.getCluster(), c.getService("hdfs1"),
            c.getService("aws_s31"), "AWS_S3",
            false, true);
    Assert.assertEquals(expectedConnInfo, connInfoList.get(0));
  }

  @Test
  public void testConnInfoS3Connected() {
    MockTestCluster c = MockTestCluster.builder(this)
        .services("HDFS", "AWS_S3").build();

    DbService dbService = c.getService("aws_s31");

    // Create an external account and associate it with the S3 service.
    DbExternalAccount account = createExternalAccount(
        2L, "s3_account", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    // The link between account and service is a config value holding the account name. Without
    // this config the result matches the not-connected case.
    createConfig(dbService, (ParamSpec) S3Params.ACCOUNT, account.getName());

    List<Map<String, Object>> connInfoList =
        controller.getConnectivityInfo(account.getName());
    Assert.assertEquals(1L, connInfoList.size());
    // Verify the HDFS service that is registered with s3. This time the account is related
    // to the s3 service.
    Map<String, Object> expectedConnInfo =
        ConnectivityInfo.forCluster(
            c.getCluster(), c.getService("hdfs1"),
            dbService, "AWS_S3",
            true, true);
    Assert.assertEquals(expectedConnInfo, connInfoList.get(0));
  }

  @Test
  public void testConnInfoAdlsNotConnected() {
    MockTestCluster c = MockTestCluster.builder(this)
        .services("HDFS", "ADLS_CONNECTOR").build();

    // Create an external account that is unrelated to the services in the cluster.
    DbExternalAccount account = createExternalAccount(
        3L, "adls_account", DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);

    List<Map<String, Object>> connInfoList =
        controller.getConnectivityInfo(account.getName());
    Assert.assertEquals(1L, connInfoList.size());
    // Verify the HDFS service that is registered with adls. Note that the account is not
    // actually connected.
    Map<String, Object> expectedConnInfo =
        ConnectivityInfo.forCluster(
            c.getCluster(), c.getService("hdfs1"),
            c.getService("adls_connector1"), "ADLS_CONNECTOR",
            false, false);
    Assert.assertEquals(expectedConnInfo, connInfoList.get(0));
  }

  @Test
  public void testConnInfoAdlsConnected() {
    MockTestCluster c = MockTestCluster.builder(this)
        .services("HDFS", "ADLS_CONNECTOR").build();

    DbService dbService = c.getService("adls_connector1");

    // Create an external account and associate it with the ADLS service.
    DbExternalAccount account = createExternalAccount(
        4L, "adls_account", DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    // The ADLS service is linked through AdlsParams.ACCOUNT. That is the only difference from the
    // not-connected ADLS test.
    createConfig(dbService, (ParamSpec) AdlsParams.ACCOUNT, account.getName());

    List<Map<String, Object>> connInfoList =
        controller.getConnectivityInfo(account.getName());
    Assert.assertEquals(1L, connInfoList.size());
    // Verify the HDFS service that is registered with adls. This time the account is
    // related to the adls service.
    Map<String, Object> expectedConnInfo =
        ConnectivityInfo.forCluster(
            c.getCluster(), c.getService("hdfs1"),
            dbService, "ADLS_CONNECTOR",
            true, false);
    Assert.assertEquals(expectedConnInfo, connInfoList.get(0));
  }

  @Test
  public void testConnInfoNavigatorNotConnected() {
    // REQUIRED_ONLY adds just the mandatory dependencies. The navigator role is created explicitly
    // so it can be looked up and mocked below.
    MockTestCluster c = MockTestCluster.builder(this)
        .services("HDFS", "MGMT")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY)
        .roles("mgmt1", "host1", MockTestCluster.NAV_RT)
        .build();

    // Create an external account that is unrelated to the services in the cluster.
    DbExternalAccount account = createExternalAccount(
        5L, "s3_account", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);

    DbRole navRole = c.getRole("mgmt1", "host1", MockTestCluster.NAV_RT);
    // Spoof the "findRolesByType" query to return the navigator role.
    Mockito.when(em.findRolesByType("MGMT", MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()))
        .thenReturn(ImmutableList.of(navRole));

    List<Map<String, Object>> connInfoList =
        controller.getConnectivityInfo(account.getName());
    // Two entries are expected: the HDFS entry first and the navigator entry at index 1. The
    // assertion below relies on that order.
    Assert.assertEquals(2L, connInfoList.size());
    // Verify the navigator role. Note that the account is not actually connected with
    // empty bucket names.
    Map<String, Object> expectedConnInfo =
        ConnectivityInfo.forNavigator(navRole, "", false, false);
    Assert.assertEquals(expectedConnInfo, connInfoList.get(1));
  }

  @Test
  public void testConnInfoNavigatorConnected() {
    MockTestCluster c = MockTestCluster.builder(this)
        .services("HDFS", "MGMT")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY)
        .roles("mgmt1", "host1", MockTestCluster.NAV_RT)
        .build();

    // Create an external account and associate it with the navigator role.
    DbExternalAccount account = createExternalAccount(
        5L, "s3_account", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    DbRole navRole = c.getRole("mgmt1", "host1", MockTestCluster.NAV_RT);
    // Extraction and telemetry are linked separately, and each one sets its own flag in the
    // expected entry.
    createConfig(navRole, (ParamSpec) NavMetaServerParams.EXTRACTION_EXTERNAL_ACCOUNT, account.getName());
    createConfig(navRole, (ParamSpec) NavMetaServerParams.TELEMETRY_EXTERNAL_ACCOUNT, account.getName());
    // This bucket name appears verbatim as the bucket field of the expected navigator entry.
    createConfig(navRole, NavMetaServerParams.NAV_TELEMETRY_BUCKET_NAME,
        "nav_telemetry_bucket_name");
    // Spoof the "findRolesByType" query to return the navigator role.
    Mockito.when(em.findRolesByType("MGMT", MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()))
        .thenReturn(ImmutableList.of(navRole));

    List<Map<String, Object>> connInfoList =
        controller.getConnectivityInfo(account.getName());
    Assert.assertEquals(2L, connInfoList.size());
    // Verify the navigator role. Note that the account is actually connected with
    // non-empty bucket names.
    Map<String, Object> expectedConnInfo =
        ConnectivityInfo.forNavigator(navRole, "nav_telemetry_bucket_name",
            true, true);
    Assert.assertEquals(expectedConnInfo, connInfoList.get(1));
  }
}
