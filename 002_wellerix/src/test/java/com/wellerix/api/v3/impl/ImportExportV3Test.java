/*
 * Checks deployment import and export through the v3 manager resource, and that a v2 export leaves
 * out peers and the all-hosts config. Each test builds a deployment holding just an admin user,
 * pushes it with updateDeployment, then reads it back with DataView.EXPORT from the v3 and v2
 * roots. Before each test the built-in auth roles are created and the current user is marked
 * unauthenticated; afterwards the database is wiped.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.v2.ClouderaManagerResourceV2;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ImportExportV3Test extends ApiBaseTest {

  /**
   * Uses its own entity manager on emf. Any exception while creating the roles is rolled back and
   * ignored, so the test still runs, and close in finally releases the manager either way.
   */
  @Before
  public void beforeTests() {
    // Create default built-in auth roles
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  /**
   * Every deployment in these tests carries one admin user with ROLE_ADMIN, password login
   * enabled, and fixed literal hash and salt values.
   */
  private ApiDeployment createEmptyDeployment() {
    ApiDeployment deployment = new ApiDeployment();
    ApiUser admin = new ApiUser();
    admin.setName("admin");
    admin.setRoles(ImmutableSet.of("ROLE_ADMIN"));
    admin.setPwHash("abcde");
    admin.setPwSalt(1234L);
    admin.setPwLogin(true);
    deployment.setUsers(Arrays.asList(admin));
    return deployment;
  }

  private ApiCmPeer createPeer(String name, String url, String user,
      String pw) {
    ApiCmPeer peer = new ApiCmPeer();
    peer.setName(name);
    peer.setUrl(url);
    peer.setUsername(user);
    peer.setPassword(pw);
    return peer;
  }

  @Before
  public void setupAuth() {
    // Marks the current user as not authenticated before each test.
    currentUserMgr.setAuthenticated(false);
  }

  @After
  public void clean() {
    cleanDatabase();
  }

  @Test
  public void testPeerImportExport() {
    ApiDeployment deployment = createEmptyDeployment();

    // Adds two peers, make sure everything works.
    ApiCmPeer p1 = createPeer("p1", "http://p1", "up1", "pp1");
    ApiCmPeer p2 = createPeer("p2", "http://p2", "up2", "pp2");
    deployment.setPeers(Arrays.asList(p1, p2));

    ClouderaManagerResourceV2 cmV2 = getRootProxy().getRootV3().getClouderaManagerResource();
    // The returned deployment must list the two peers in the same order they were given.
    ApiDeployment createdDeployment = cmV2.updateDeployment(deployment, true);
    Assert.assertEquals(Arrays.asList(p1, p2), createdDeployment.getPeers());

    // Make sure peers are shown in a DataView.EXPORT deployment from the v3 API.
    ApiDeployment currentDeployment = cmV2.getDeployment(DataView.EXPORT);
    Assert.assertEquals(Arrays.asList(p1, p2), createdDeployment.getPeers());

    // Make sure peers are not shown in a DataView.EXPORT deployment from the v2 API.
    currentDeployment = getRootProxy().getRootV2().getClouderaManagerResource().getDeployment(
        DataView.EXPORT);
    // A v2 export gives null for peers, not an empty list.
    Assert.assertNull(currentDeployment.getPeers());
  }

  @Test
  public void testAllHostsConfigExport() {
    ApiDeployment deployment = createEmptyDeployment();
    ClouderaManagerResourceV2 cmV2 = getRootProxy().getRootV3().getClouderaManagerResource();
    // PARCELS_DIRECTORY is set to "foo" at the all-hosts level only.
    ApiConfigList config = new ApiConfigList();
    config.add(new ApiConfig(HostParams.PARCELS_DIRECTORY.getTemplateName(), "foo"));
    deployment.setAllHostsConfig(config);

    // Add a host to the deployment and make sure it doesn't have allHostsConfigs.
    ApiHost host = new ApiHost();
    host.setHostId("foo");
    host.setHostname("foo");
    host.setIpAddress("1.2.3.4");
    deployment.setHosts(Arrays.asList(host));

    deployment = cmV2.updateDeployment(deployment, true);
    Assert.assertEquals(config, deployment.getAllHostsConfig());
    // The single host ends up with zero config entries, both right after the update and in the v3
    // export, so the all-hosts value is not copied into per-host config.
    Assert.assertEquals(0, deployment.getHosts().get(0).getConfig().size());

    deployment = cmV2.getDeployment(DataView.EXPORT);
    Assert.assertEquals(config, deployment.getAllHostsConfig());
    Assert.assertEquals(0, deployment.getHosts().get(0).getConfig().size());

    deployment = getRootProxy().getRootV2().getClouderaManagerResource().getDeployment(
        DataView.EXPORT);
    // As with peers, the v2 export returns null for the all-hosts config.
    Assert.assertNull(deployment.getAllHostsConfig());
  }
}
