/*
 * Exercises the version 31 performance-inspector commands and license read through the test proxy,
 * checking how the caller's role and the arguments decide between an active command, a failed
 * command and a thrown HTTP exception. Before each test, setupClusters creates four hosts and
 * splits them two and two into cluster1 and cluster2. Each test then installs a mocked UserRole
 * whose authorities are copied from a real role, so the resource's permission checks see that
 * role. The argument builders name hosts and clusters that the passing tests expect this fixture
 * to resolve, and cleanup wipes the database after each test so the next fixture starts empty.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiClustersPerfInspectorArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiHostsPerfInspectorArgs;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.api.v31.ClouderaManagerResourceV31;
import com.wellerix.api.v31.RootResourceV31;
import com.wellerix.cmf.user.UserRole;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ClouderaManagerResourceV31ImplTest extends ApiBaseTest {

  /**
   * Fetches the resource from the root proxy on each call rather than keeping it in a field.
   */
  private ClouderaManagerResourceV31 getClouderaManagerResource() {
    return getRootProxy().getRootV31().getClouderaManagerResource();
  }

  /**
   * Pairs two source hosts with two target hosts; the invalid-list test starts from this and
   * replaces only one side, so the other side stays valid.
   */
  private ApiHostsPerfInspectorArgs getHostsPerfArgs() {
    ApiHostsPerfInspectorArgs args = new ApiHostsPerfInspectorArgs();
    args.setSourceHostList(new ApiHostNameList(ImmutableList.of("host0", "host1")));
    args.setTargetHostList(new ApiHostNameList(ImmutableList.of("host2", "host3")));
    return args;
  }

  /**
   * Source and target are the two clusters that setupClusters creates, so the cluster-mode
   * inspector has existing clusters on both ends.
   */
  private ApiClustersPerfInspectorArgs getClustersPerfArgs() {
    ApiClustersPerfInspectorArgs args = new ApiClustersPerfInspectorArgs();
    args.setSourceCluster("cluster1");
    args.setTargetCluster("cluster2");
    return args;
  }

  @Before
  public void setupClusters() {
    RootResourceV31 root = getRootProxy().getRootV31();
    // Four hosts: indexes 0 and 1 go to cluster1 and indexes 2 and 3 go to cluster2, so the two
    // clusters share no host.
    List<ApiHost> hostList = ApiTestUtils.createNumHosts(root, 4);
    ApiTestUtils.createCluster(root, "cluster1", ApiClusterVersion.CDH6);
    ApiTestUtils.addHostsToCluster(getRootProxy().getRootV31(), "cluster1",
        ImmutableList.of(hostList.get(0).getHostId(), hostList.get(1).getHostId()));
    ApiTestUtils.createCluster(root, "cluster2", ApiClusterVersion.CDH6);
    ApiTestUtils.addHostsToCluster(getRootProxy().getRootV31(), "cluster2",
        ImmutableList.of(hostList.get(2).getHostId(), hostList.get(3).getHostId()));
  }

  @After
  public void cleanup() {
    // Removes what setupClusters created, so each test starts from the same two-cluster fixture
    // instead of the previous test's leftovers.
    cleanDatabase();
  }

  @Test
  public void testHostsPerfInspectorFullAdmin() {
    // Only getAuthorities is stubbed, so any other call on this mocked role gets Mockito's default
    // answers.
    UserRole role = Mockito.mock(UserRole.class);
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    // currentUserMgr is inherited from the base test; the role set here governs the resource calls
    // that follow in this test.
    currentUserMgr.setUserRole(role);
    ApiCommand cmd = getClouderaManagerResource().hostsPerfInspectorCommand
        (getHostsPerfArgs());
    // An active command means the request got past the permission check and the argument
    // validation instead of being rejected or returned as failed.
    Assert.assertTrue(cmd.isActive());
  }

  @Test
  public void testHostsPerfInspectorGlobalClusterAdmin() {
    UserRole role = Mockito.mock(UserRole.class);
    // Cluster-admin authorities are expected to be enough for the host-to-host inspector, the same
    // as full admin.
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_CLUSTER_ADMIN
        .getAuthorities());
    currentUserMgr.setUserRole(role);
    ApiCommand cmd = getClouderaManagerResource().hostsPerfInspectorCommand
        (getHostsPerfArgs());
    Assert.assertTrue(cmd.isActive());
  }

  @Test(expected = BadRequestException.class)
  public void testHostsPerfInspectorWithNoArgs() {
    UserRole role = Mockito.mock(UserRole.class);
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    currentUserMgr.setUserRole(role);
    // A null body is rejected with BadRequestException rather than producing a failed command.
    getClouderaManagerResource().hostsPerfInspectorCommand(null);
  }

  @Test(expected = BadRequestException.class)
  public void testHostsPerfInspectorWithEmptyHostsArgs() {
    UserRole role = Mockito.mock(UserRole.class);
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    currentUserMgr.setUserRole(role);
    // An args object with neither host list set is also a bad request, so validation looks at the
    // lists and not only at whether the object exists.
    ApiHostsPerfInspectorArgs cmdArgs = new ApiHostsPerfInspectorArgs();
    getClouderaManagerResource().hostsPerfInspectorCommand(cmdArgs);
  }

  @Test
  public void testHostsPerfInspectorInvalidSourceHostListArgs() {
    UserRole role = Mockito.mock(UserRole.class);
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    currentUserMgr.setUserRole(role);
    ApiHostsPerfInspectorArgs cmdArgs = getHostsPerfArgs();
    // Only the source list is replaced; the targets host2 and host3 are unchanged, so the failure
    // message is expected to name just host10.
    cmdArgs.setSourceHostList(new ApiHostNameList(ImmutableList.of("host10")));
    ApiCommand cmd = getClouderaManagerResource().hostsPerfInspectorCommand(cmdArgs);
    // Unlike the null and empty cases, an unknown host does not throw: the command comes back
    // inactive with success false and the reason in its result message, which is compared word for
    // word.
    Assert.assertFalse(cmd.isActive());
    Assert.assertFalse(cmd.getSuccess());
    Assert.assertEquals("Host(s) host10 specified in source host list not found.",
        cmd.getResultMessage());
  }

  @Test(expected = ForbiddenException.class)
  public void testHostsPerfInspectorWithLessPrivilege() {
    UserRole role = Mockito.mock(UserRole.class);
    // ROLE_USER authorities do not meet the inspector's permission check, so the call throws
    // ForbiddenException even with valid arguments.
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_USER.getAuthorities());
    currentUserMgr.setUserRole(role);
    getClouderaManagerResource().hostsPerfInspectorCommand(getHostsPerfArgs());
  }

  @Test(expected = BadRequestException.class)
  public void testClustersPerfInspectorNoArgs() {
    UserRole role = Mockito.mock(UserRole.class);
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    currentUserMgr.setUserRole(role);
    // Cluster mode answers a null body with a bad request, the same as host mode.
    getClouderaManagerResource().clustersPerfInspectorCommand(null);
  }

  @Test
  public void testClustersPerfInspectorFullAdmin() {
    UserRole role = Mockito.mock(UserRole.class);
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    currentUserMgr.setUserRole(role);
    ApiCommand cmd = getClouderaManagerResource().clustersPerfInspectorCommand
        (getClustersPerfArgs());
    Assert.assertTrue(cmd.isActive());
  }

  @Test
  public void testClustersPerfInspectorGlobalClusterAdmin() {
    UserRole role = Mockito.mock(UserRole.class);
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_CLUSTER_ADMIN
        .getAuthorities());
    currentUserMgr.setUserRole(role);
    ApiCommand cmd = getClouderaManagerResource().clustersPerfInspectorCommand
        (getClustersPerfArgs());
    Assert.assertTrue(cmd.isActive());
  }

  @Test(expected = ForbiddenException.class)
  public void testClustersPerfInspectorWithLessPrivilege() {
    UserRole role = Mockito.mock(UserRole.class);
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_USER.getAuthorities());
    currentUserMgr.setUserRole(role);
    getClouderaManagerResource().clustersPerfInspectorCommand(getClustersPerfArgs());
  }

  /**
   * Test to verify that readLicense returns license without features for backward compatibility
   */
  @Test
  public void testLicenseFeaturesNotPresentForBackwardCompatibility() {
    // Set ADMIN authorization on resources
    UserRole role = Mockito.mock(UserRole.class);
    // ADMIN authorities let readLicense pass its permission check, so the test reaches the
    // features assertion.
    Mockito.when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    currentUserMgr.setUserRole(role);

    ApiLicense license = getClouderaManagerResource().readLicense();

    // Verify that features field is null
    Assert.assertNull(license.getFeatures());
  }

  /**
   * Test to verify that no read access shows permission issue for backward compatibility.
   */
  @Test(expected = ForbiddenException.class)
  public void testLicenseNoAccessForBackwardCompatibility() {
    UserRole role = Mockito.mock(UserRole.class);
    // An empty authority set means the caller holds no permission at all; readLicense must answer
    // with ForbiddenException instead of returning a license.
    Mockito.when(role.getAuthorities()).thenReturn(Collections.emptySet());
    currentUserMgr.setUserRole(role);

    getClouderaManagerResource().readLicense();
  }
}
