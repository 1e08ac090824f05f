/*
 * Exercises v2 service endpoints for maintenance mode and client-config download against fixtures
 * shared by the whole class. before() runs once and creates a cluster, an HDFS service with one
 * NAMENODE role on one host, a name-dir setting for that role, and an OOZIE service with no roles.
 * Because these fields are static, every test sees the same objects. A test that changes state,
 * such as testMaintenanceMode, must restore it, as the exit call does.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v2.RootResourceV2;
import com.wellerix.api.v2.ServicesResourceV2;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.DataSource;
import javax.ws.rs.BadRequestException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServicesResourceV2Test extends ApiBaseTest {

  private static ApiCluster cluster;
  private static ApiService service;
  private static ApiHost host;
  /**
   * Used only as a service whose client-config request is expected to be rejected.
   */
  private static ApiService oozie;

  private static RootResourceV2 getRootResource() {
    return getRootProxy().getRootV2();
  }

  @BeforeClass
  public static void before() {
    cluster = ApiTestUtils.createCluster(getRootResource(),
        "svc-test-cluster-1", getOldestSupportedVersion());

    service = ApiTestUtils.createService(getRootResource(), cluster,
        "test-mm", "HDFS");

    host = ApiTestUtils.createHost(getRootResource(), "foo.bar.example", "203.0.113.4");
    ApiTestUtils.createRole(getRootResource(), service, host, "namenode1", "NAMENODE");

    // The CLI line sets dfs_name_dir_list to /data on role namenode1 of service test-mm. Both
    // names must match the service and role created just above.
    TestUtils.interpretCli(
        sdp, Lists.newArrayList("createconfig dfs_name_dir_list /data test-mm namenode1"));

    oozie = ApiTestUtils.createService(getRootResource(), cluster,
        "test-oozie", "OOZIE");
  }

  @AfterClass
  public static void after() {
    // The service is removed before the host that holds its role, and the cluster goes last.
    ApiTestUtils.deleteService(getRootResource(), service);
    ApiTestUtils.deleteHost(getRootResource(), host);
    ApiTestUtils.deleteCluster(getRootResource(), cluster);
  }

  @Test
  public void testMaintenanceMode() {
    ServicesResourceV2 servicesResource = getRootResource()
        .getClustersResource()
        .getServicesResource(cluster.getName());
    ApiService res0 = servicesResource.readService(service.getName());
    Assert.assertFalse(res0.getMaintenanceMode());
    Assert.assertEquals(0, res0.getMaintenanceOwners().size());
    // The call must finish before returning, so the following read already sees maintenance mode
    // switched on.
    ApiCommand cmd = servicesResource.enterMaintenanceMode(service.getName());
    Assert.assertTrue(cmd.getSuccess());
    // Command is synchronous
    Assert.assertFalse(cmd.isActive());
    Assert.assertEquals(service.getName(), cmd.getServiceRef().getServiceName());
    ApiService res1 = servicesResource.readService(service.getName());
    Assert.assertTrue(res1.getMaintenanceMode());
    Assert.assertEquals(1, res1.getMaintenanceOwners().size());
    // Entering maintenance on the service itself gives exactly one owner, the SERVICE entity type.
    Assert.assertEquals(ApiEntityType.SERVICE, res1.getMaintenanceOwners().get(0));
    Assert.assertTrue(
        servicesResource.exitMaintenanceMode(service.getName()).getSuccess());
    ApiService res2 = servicesResource.readService(service.getName());
    Assert.assertFalse(res2.getMaintenanceMode());
    Assert.assertEquals(0, res2.getMaintenanceOwners().size());
  }

  @Test
  public void testDownloadClientConfig() throws IOException {
    ServicesResourceV2 servicesResource = getRootResource()
        .getClustersResource()
        .getServicesResource(cluster.getName());

    // Download config
    DataSource configZip = servicesResource.getClientConfig(service.getName());

    // Entry names are collected until getNextEntry returns null. Only the names are checked, never
    // the file contents.
    HashSet<String> entries = new HashSet<>();
    ZipInputStream zin = new ZipInputStream(configZip.getInputStream());
    ZipEntry ze = zin.getNextEntry();
    while (ze != null) {
      entries.add(ze.getName());
      ze = zin.getNextEntry();
    }

    // The archive must hold at least these three paths under hadoop-conf/; extra entries do not
    // fail the test.
    Assert.assertTrue(entries.contains("hadoop-conf/core-site.xml"));
    Assert.assertTrue(entries.contains("hadoop-conf/hdfs-site.xml"));
    Assert.assertTrue(entries.contains("hadoop-conf/hadoop-env.sh"));
  }

  @Test(expected = BadRequestException.class)
  public void testNoClientConfig() {
    ServicesResourceV2 servicesResource = getRootResource()
        .getClustersResource()
        .getServicesResource(cluster.getName());

    // The test passes only if this call throws BadRequestException; a normal return or any other
    // exception fails it.
    servicesResource.getClientConfig(oozie.getName());
  }
}
