/*
 * Tests the CDP resource's remote-context call against a small cluster that is built fresh before
 * each test. Setup creates HDFS and HIVE metastore services, stores a metastore database password,
 * places roles on two hosts, and adds a data context that references both services. One test reads
 * the context as a plain user and expects a refusal. The other reads it without changing the
 * current user and expects the stored password to appear among the metastore endpoint's service
 * configs. The database is wiped after each test.
 */
package com.wellerix.api.cdp;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiMapEntry;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.v33.RootResourceV33;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Lists;

import java.util.List;

import javax.ws.rs.ForbiddenException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ResourceCdpTest extends ApiBaseTest {
  /**
   * Both proxies are static and shared by every test, while the cluster objects below are rebuilt
   * per test.
   */
  private static final RootResourceV33 root = getRootProxy().getRootV33();
  private static final ResourceCdp resourceCdp = getRootProxy().getCdpResource();

  private ApiCluster sdx = null;
  private ApiDataContext rDataContext = null;
  private ApiService hms = null;
  private ApiService hdfs = null;

  /**
   * The order matters: the cluster must exist before its services, the services before their
   * config and roles, and the service refs before the data context.
   */
  @Before
  public void setupCluster() {
    sdx = ApiTestUtils.createCluster(
            root,
            "sdx1",
            CdhReleases.CDH7_0_0.majorMinor());

    hdfs = ApiTestUtils.createService(root, sdx, "hdfs-1", "HDFS");
    hms = ApiTestUtils.createService(root, sdx, "metastore-1", "HIVE");

    ApiServiceConfig serviceConfig = new ApiServiceConfig();
    serviceConfig
            .getConfigs()
            .add(new ApiConfig(HiveParams.HIVE_METASTORE_DATABASE_PASSWORD.getTemplateName(), "cloudera"));

    // setConfig only fills the local model; the updateServiceConfig call is what stores the
    // password on the server, where getRemoteContext reads it.
    hms.setConfig(serviceConfig);
    root.getClustersResource().getServicesResource(sdx.getName()).updateServiceConfig(hms.getName(),
            "update metastore password", hms.getConfig());

    ApiHost host1 = ApiTestUtils.createHost(root, "host1", "1.1.1.1");
    ApiHost host2 = ApiTestUtils.createHost(root, "host2", "2.2.2.2");

    ApiTestUtils.createRole(root, hdfs, host1, "dn-1", HdfsServiceHandler.RoleNames.DATANODE.name());
    ApiTestUtils.createRole(root, hdfs, host1, "nn-1", HdfsServiceHandler.RoleNames.NAMENODE.name());

    ApiTestUtils.createRole(root, hms, host2, "hms-1", HiveServiceHandler.RoleNames.HIVEMETASTORE.name());

    ApiServiceRef hdfsRef = new ApiServiceRef(sdx.getName(), hdfs.getName());
    ApiServiceRef hmsRef = new ApiServiceRef(sdx.getName(), hms.getName());
    List<ApiServiceRef> serviceRefs =
            Lists.newArrayList(hdfsRef, hmsRef);
    // The context name is the key later passed to getRemoteContext.
    rDataContext = ApiTestUtils.createDataContextFromServices(root, "rdccs", serviceRefs);
  }

  /**
   * The finally block resets the user manager even when the expected exception is thrown, so later
   * tests do not run as a plain user.
   */
  @Test(expected = ForbiddenException.class)
  public void testHmsRedactionNonAdmin() {
    try {
      currentUserMgr.setUserRole(UserRole.ROLE_USER);
      currentUserMgr.setAuthenticated(true);

      ApiEndPoint point =
              resourceCdp.getRemoteContext(rDataContext.getName())
                      .getEndpoints()
                      .stream()
                      .filter(s -> s.getName().equals(hms.getName()))
                      .findFirst().get();

    } finally {
      currentUserMgr.reset();
    }
  }

  @Test
  public void testHmsRedactionAdmin() {
    // findFirst().get() throws if no endpoint carries the metastore service's name, so the
    // assertion below is reached only when one is found.
    ApiEndPoint hmsEndpoint = resourceCdp.getRemoteContext(rDataContext.getName())
            .getEndpoints()
            .stream()
            .filter(s -> s.getName().equals(hms.getName()))
            .findFirst().get();

    Assert.assertNotNull(hmsEndpoint);

    ApiMapEntry metastorePassword =
            hmsEndpoint
                    .getServiceConfigs()
                    .stream()
                    .filter(s -> s.getKey().equals(HiveParams.HIVE_METASTORE_DATABASE_PASSWORD.getTemplateName()))
                    .findFirst().get();
    Assert.assertNotNull(metastorePassword);
    // The value must equal the one stored in setup, which shows it is returned unredacted to this
    // caller.
    Assert.assertEquals(metastorePassword.getValue(), "cloudera");
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }
}
