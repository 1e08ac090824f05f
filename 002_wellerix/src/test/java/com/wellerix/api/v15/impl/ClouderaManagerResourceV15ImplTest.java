/*
 * Checks that the hosts recommission-with-start command on the version 15 Cloudera Manager
 * resource is allowed or refused according to the caller's authorities. Before each test, a
 * fixture of two hosts, a CDH5 cluster and an HDFS service is built through the root proxy, and
 * the database is cleaned after each test. Each test passes a set of authorities to one shared
 * helper. The helper installs a mocked role on the current user manager, runs the command on
 * host1, and expects either success or an HTTP 403 refusal.
 */
package com.wellerix.api.v15.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.v15.ClouderaManagerResourceV15;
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

public class ClouderaManagerResourceV15ImplTest extends ApiBaseTest {

  /**
   * Fetched from the root proxy on each call rather than kept in a field.
   */
  private ClouderaManagerResourceV15 getClouderaManagerResource() {
    return getRootProxy().getRootV15().getClouderaManagerResource();
  }

  @Before
  public void setupCluster() {
    RootResourceV43Impl rootV15 = getRootProxy().getRootV15();
    // host1 is the host that the recommission command targets in every test.
    ApiTestUtils.createHost(rootV15,"host1","1.1.1.1");
    ApiTestUtils.createHost(rootV15,"host2","1.1.1.2");
    ApiCluster cluster = ApiTestUtils.createCluster
        (rootV15, "cluster1", ApiClusterVersion.CDH5);
    ApiTestUtils.createService(rootV15, cluster, "hdfs1", "HDFS");
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  private void assertHostRecommissionWithStart(boolean shouldPass, Set<String> authorities) throws Exception {
    UserRole role = Mockito.mock(UserRole.class);
    Mockito.when(role.getAuthorities()).thenReturn(authorities);
    currentUserMgr.setUserRole(role);
    // The exception is held rather than asserted inside the catch, so a single branch afterwards
    // can judge both expected outcomes.
    Exception caughtException = null;
    try {
      getClouderaManagerResource().hostsRecommissionWithStartCommand(
          new ApiHostNameList(ImmutableList.of("host1")));
    } catch (Exception e) {
      caughtException = e;
    }
    if (shouldPass) {
      if (caughtException != null) {
        throw caughtException;
      }
    } else {
      Assert.assertNotNull("Command should have failed", caughtException);
      // Any failure other than a ClientErrorException is rethrown unchanged, so an unexpected
      // error is reported as itself rather than as a failed assertion.
      if (!(caughtException instanceof ClientErrorException)) {
        throw caughtException;
      }
      ClientErrorException cee = (ClientErrorException)caughtException;
      Assert.assertEquals("Expected HTTP forbidden error", 403, cee.getResponse().getStatus());
    }
  }

  @Test
  public void testCallHostsRecommissionWithStartAsRoleUser() throws Exception {
    assertHostRecommissionWithStart(false, UserRole.ROLE_USER.getAuthorities());
  }

  @Test
  public void testCallHostsRecommissionWithStartAsRoleOperator() throws Exception {
    assertHostRecommissionWithStart(true, UserRole.ROLE_OPERATOR.getAuthorities());
  }

  @Test
  public void testCallHostsRecommissionWithStartAsRoleDecommissionOtherOnly() throws Exception {
    // ROLE_USER plus AUTH_DECOMMISSION_OTHER still gets a 403, so that extra authority alone does
    // not grant the command.
    assertHostRecommissionWithStart(
        false, ImmutableSet.of(
            "ROLE_USER",
            "AUTH_DECOMMISSION_OTHER"));
  }

}
