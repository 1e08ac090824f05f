package com.wellerix.api.v19.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiHostRecommissionType;
import com.wellerix.api.v19.ClouderaManagerResourceV19;
import com.wellerix.api.v43.impl.RootResourceV43Impl;
import com.wellerix.cmf.user.UserRole;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.ws.rs.ClientErrorException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for ClouderaManagerResourceV19.
 */
public class ClouderaManagerResourceV19ImplTest extends ApiBaseTest {

  /**
   * Every call goes through the v19 root proxy, so the request passes through the same
   * authorization checks a real client would hit.
   */
  private ClouderaManagerResourceV19 getClouderaManagerResource() {
    return getRootProxy().getRootV19().getClouderaManagerResource();
  }

  @Before
  public void setupCluster() {
    // Create two hosts and a cluster to work with
    RootResourceV43Impl rootResource = getRootProxy().getRootV15();

    // Both hosts are created before the cluster and service so that "host1", which the
    // recommission call names, exists for every test.
    ApiTestUtils.createHost(rootResource, "host1", "1.1.1.1");
    ApiTestUtils.createHost(rootResource, "host2", "1.1.1.2");

    ApiCluster cluster =
        ApiTestUtils.createCluster(rootResource, "cluster1", ApiClusterVersion.CDH5);
    ApiTestUtils.createService(rootResource, cluster, "hdfs1", "HDFS");
  }

  @After
  public void cleanup() {
    // Clears the hosts, cluster and service made in setupCluster so that the next test can create
    // them again under the same names.
    cleanDatabase();
  }

  /**
   * With shouldPass true, any exception from the call is rethrown as is. With it false, the call
   * must throw a ClientErrorException carrying status 403. Any other exception is rethrown, so a
   * failure for a reason other than authorization still fails the test.
   */
  private void assertHostRecommissionAndExitMaintenance(boolean shouldPass,
      Set<String> authorities, ApiHostRecommissionType recommissionType) throws Exception {
    // Mock a userRole object to mimic desired permissions
    UserRole role = Mockito.mock(UserRole.class);
    Mockito.when(role.getAuthorities()).thenReturn(authorities);
    // The mocked role replaces the current user's role for the rest of this test, so only the
    // given authority set decides whether the call is allowed.
    currentUserMgr.setUserRole(role);
    Exception caughtException = null;
    try {
      getClouderaManagerResource().hostsRecommissionAndExitMaintenanceModeCommand(
          new ApiHostNameList(ImmutableList.of("host1")), recommissionType);
    } catch (Exception e) {
      caughtException = e;
    }
    if (shouldPass) {
      if (caughtException != null) {
        throw caughtException;
      }
    } else {
      Assert.assertNotNull("Command should have failed", caughtException);
      // A missing permission must come back as HTTP 403 specifically, not as some other client
      // error.
      if (caughtException instanceof ClientErrorException) {
        ClientErrorException cee = (ClientErrorException)caughtException;
        Assert.assertEquals("Expected HTTP forbidden error", 403, cee.getResponse().getStatus());
      } else {
        throw caughtException;
      }
    }
  }

  /**
   * Test login with <tt>ROLE_USER</tt>.
   * In this case, invoking the <tt>hostsRecommissionAndExitMaintenanceModeCommand()</tt>
   * method should fail from an authorization perspective.
   */
  @Test
  public void testCallHostsRecommissionAndExitMaintenanceAsRoleUser() throws Exception {
    assertHostRecommissionAndExitMaintenance(false, UserRole.ROLE_USER.getAuthorities(),
        ApiHostRecommissionType.RECOMMISSION);
  }

  /**
   * Test login with <tt>ROLE_USER</tt>.
   * In this case, invoking the <tt>hostsRecommissionAndExitMaintenanceModeCommand()</tt>
   * method with <tt>RECOMMISSION_WITH_START</tt>
   * should fail from an authorization perspective.
   */
  @Test
  public void testCallHostsRecommissionWithStartAndExitMaintenanceAsRoleUser() throws Exception {
    assertHostRecommissionAndExitMaintenance(false, UserRole.ROLE_USER.getAuthorities(),
        ApiHostRecommissionType.RECOMMISSION_WITH_START);
  }

  /**
   * Test login with <tt>ROLE_ADMIN</tt>.
   * In this case, invoking the <tt>hostsRecommissionAndExitMaintenanceModeCommand()</tt>
   * method should pass authorization.
   */
  @Test
  public void testCallHostsRecommissionAndExitMaintenanceAsRoleAdmin() throws Exception {
    assertHostRecommissionAndExitMaintenance(true, UserRole.ROLE_ADMIN.getAuthorities(),
        ApiHostRecommissionType.RECOMMISSION);
  }

  /**
   * Test login with <tt>ROLE_ADMIN</tt>.
   * In this case, invoking the
   * <tt>hostsRecommissionAndExitMaintenanceModeCommand()</tt>
   * method with <tt>RECOMMISSION_WITH_START</tt> should pass authorization.
   */
  @Test
  public void testCallHostsRecommissionWithStartAndExitMaintenanceAsRoleAdmin() throws Exception {
    assertHostRecommissionAndExitMaintenance(true, UserRole.ROLE_ADMIN.getAuthorities(),
        ApiHostRecommissionType.RECOMMISSION_WITH_START);
  }

  /**
   * Test with the user missing <tt>AUTH_DECOMMISSION_OTHER</tt> permission.
   * In this case, invoking the <tt>hostsRecommissionAndExitMaintenanceModeCommand()</tt>
   * method should fail from an authorization perspective.
   */
  @Test
  public void testCallHostsRecommissionAndExitMaintenanceWithoutDecommissionOtherAuth()
      throws Exception {
    // Has maintenance mode but lacks AUTH_DECOMMISSION_OTHER, so a plain RECOMMISSION must be
    // refused for that missing authority alone.
    assertHostRecommissionAndExitMaintenance(false,
        ImmutableSet.of("ROLE_USER", "AUTH_MAINTENANCE_MODE"),
        ApiHostRecommissionType.RECOMMISSION);
  }

  /**
   * Test with the user missing <tt>AUTH_POWER_OPS</tt> permission.
   * In this case, invoking the
   * <tt>hostsRecommissionAndExitMaintenanceModeCommand()</tt>
   * method with <tt>RECOMMISSION_WITH_START</tt>
   * should fail from an authorization perspective.
   */
  @Test
  public void testCallHostsRecommissionWithStartAndExitMaintenanceWithoutPowerOpsAuth()
      throws Exception {
    // Holds every authority except AUTH_POWER_OPS, which RECOMMISSION_WITH_START requires on top
    // of the plain recommission authorities.
    assertHostRecommissionAndExitMaintenance(false,
        ImmutableSet.of("ROLE_USER", "AUTH_MAINTENANCE_MODE", "AUTH_DECOMMISSION_OTHER"),
        ApiHostRecommissionType.RECOMMISSION_WITH_START);
  }

  /**
   * Test with the user missing <tt>AUTH_MAINTENANCE_MODE</tt> permission.
   * In this case, invoking the <tt>hostsRecommissionAndExitMaintenanceModeCommand()</tt>
   * method should fail from an authorization perspective.
   */
  @Test
  public void testCallHostsRecommissionAndExitMaintenanceWithoutMaintenanceModeAuth()
      throws Exception {
    // This set has no AUTH_POWER_OPS either, so the 403 here is not pinned to
    // AUTH_MAINTENANCE_MODE alone.
    assertHostRecommissionAndExitMaintenance(false,
        ImmutableSet.of("ROLE_USER", "AUTH_DECOMMISSION_OTHER"),
        ApiHostRecommissionType.RECOMMISSION_WITH_START);
  }

  /**
   * Test with the user missing <tt>AUTH_MAINTENANCE_MODE</tt> permission.
   * In this case, invoking the
   * <tt>hostsRecommissionAndExitMaintenanceModeCommand()</tt>
   * method with <tt>RECOMMISSION_WITH_START</tt>
   * should fail from an authorization perspective.
   */
  @Test
  public void testCallHostsRecommissionWithStartAndExitMaintenanceWithoutMaintenanceModeAuth()
      throws Exception {
    // Holds the decommission and power-ops authorities, so the only thing left to refuse the call
    // is the missing AUTH_MAINTENANCE_MODE.
    assertHostRecommissionAndExitMaintenance(false,
        ImmutableSet.of("ROLE_USER", "AUTH_DECOMMISSION_OTHER", "AUTH_POWER_OPS"),
        ApiHostRecommissionType.RECOMMISSION_WITH_START);
  }
}
