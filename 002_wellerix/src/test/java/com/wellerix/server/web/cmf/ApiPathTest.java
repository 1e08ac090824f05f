/*
 * Tests the ApiPath builder, which starts at forV8() and turns a chain of calls into a URL string
 * under /api/v8 through toUrl(). Each test stubs only the model getters the builder reads, such as
 * names, parent links and host ids, and compares the whole URL. An object can be addressed either
 * by chaining its parents explicitly or by passing the object alone, in which case the builder
 * follows its parent links to produce the same path.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ApiPathTest {
  @Mock DbCluster mockedCluster;
  @Mock DbRole mockedRole;
  @Mock DbService mockedService;
  @Mock DbRoleConfigGroup mockedRoleConfigGroup;
  @Mock DbHost mockedHost;

  @Test
  public void shouldCreateBaseUrl() {
    // When
    String actual = ApiPath.forV8().toUrl();

    // Then
    Assert.assertEquals("/api/v8", actual);
  }

  @Test
  public void shouldCreateUrlWithResource() {
    // When
    String actual = ApiPath.forV8().withResource("command").toUrl();

    // Then
    Assert.assertEquals("/api/v8/command", actual);
  }

  /**
   * The map becomes a query string after the path: for example, testParam and testValue give
   * ?testParam=testValue.
   */
  @Test
  public void shouldCreateUrlWithParameters() {
    // Given
    Map<String, String> parameters = ImmutableMap.of("testParam", "testValue");

    // When
    String actual = ApiPath.forV8().withParameters(parameters).toUrl();

    // Then
    Assert.assertEquals("/api/v8?testParam=testValue", actual);
  }

  @Test
  public void shouldCreateUrlForCluster() {
    // Given
    Mockito.when(mockedCluster.getName()).thenReturn("clusterName");

    // When
    String actual = ApiPath.forV8().forCluster(mockedCluster).toUrl();

    // Then
    Assert.assertEquals("/api/v8/clusters/clusterName", actual);
  }

  @Test
  public void shouldCreateUrlForClusterAndService() {
    // Given
    Mockito.when(mockedCluster.getName()).thenReturn("clusterName");
    Mockito.when(mockedService.getName()).thenReturn("serviceName");

    // When
    String actual = ApiPath.forV8().forCluster(mockedCluster).forService(mockedService).toUrl();

    // Then
    Assert.assertEquals("/api/v8/clusters/clusterName/services/serviceName", actual);
  }

  @Test
  public void shouldCreateUrlForClusterAndServiceAndRoleConfigGroup() {
    // Given
    Mockito.when(mockedCluster.getName()).thenReturn("clusterName");
    Mockito.when(mockedService.getName()).thenReturn("serviceName");
    Mockito.when(mockedRoleConfigGroup.getName()).thenReturn("roleConfigGroupName");

    // When
    String actual = ApiPath.forV8().forCluster(mockedCluster)
        .forService(mockedService).forRoleConfigGroup(mockedRoleConfigGroup).toUrl();

    // Then
    Assert.assertEquals("/api/v8/clusters/clusterName/services/serviceName/roleConfigGroups/roleConfigGroupName", actual);
  }

  /**
   * Only the role config group is passed, yet the URL still holds the cluster and service, so the
   * builder reaches them through getService() and then getCluster(). Stubbing those links makes
   * the path match the chained form in the previous test.
   */
  @Test
  public void shouldCreateUrlForRoleConfigGroupOnApi() {
    // Given
    Mockito.when(mockedCluster.getName()).thenReturn("clusterName");
    Mockito.when(mockedService.getName()).thenReturn("serviceName");
    Mockito.when(mockedService.getCluster()).thenReturn(mockedCluster);
    Mockito.when(mockedRoleConfigGroup.getName()).thenReturn("roleConfigGroupName");
    Mockito.when(mockedRoleConfigGroup.getService()).thenReturn(mockedService);

    // When
    String actual = ApiPath.forV8().forRoleConfigGroup(mockedRoleConfigGroup).toUrl();

    // Then
    Assert.assertEquals("/api/v8/clusters/clusterName/services/serviceName/roleConfigGroups/roleConfigGroupName", actual);
  }

  @Test
  public void shouldCreateUrlForClusterServiceAndRole() {
    // Given
    Mockito.when(mockedCluster.getName()).thenReturn("clusterName");
    Mockito.when(mockedService.getName()).thenReturn("serviceName");
    Mockito.when(mockedRole.getName()).thenReturn("roleName");

    // When
    String actual = ApiPath.forV8().forCluster(mockedCluster)
        .forService(mockedService).forRole(mockedRole).toUrl();

    // Then
    Assert.assertEquals("/api/v8/clusters/clusterName/services/serviceName/roles/roleName", actual);
  }

  /**
   * As with role config groups, a role passed alone is placed by following getService() and then
   * getCluster().
   */
  @Test
  public void shouldCreateUrlForRoleOnApiPath() {
    // Given
    Mockito.when(mockedCluster.getName()).thenReturn("clusterName");
    Mockito.when(mockedService.getName()).thenReturn("serviceName");
    Mockito.when(mockedService.getCluster()).thenReturn(mockedCluster);
    Mockito.when(mockedRole.getName()).thenReturn("roleName");
    Mockito.when(mockedRole.getService()).thenReturn(mockedService);

    // When
    String actual = ApiPath.forV8().forRole(mockedRole).toUrl();

    // Then
    Assert.assertEquals("/api/v8/clusters/clusterName/services/serviceName/roles/roleName", actual);
  }

  /**
   * Hosts are addressed by getHostId() rather than by a name, and sit directly under /hosts, not
   * under a cluster.
   */
  @Test
  public void shouldCreateUrlForHost() {
    // Given
    Mockito.when(mockedHost.getHostId()).thenReturn("hostId");

    // When
    String actual = ApiPath.forV8().forHost(mockedHost).toUrl();

    // Then
    Assert.assertEquals("/api/v8/hosts/hostId", actual);
  }

  @Test
  public void shouldCreateUrlForCmService() {
    // When
    String actual = ApiPath.forV8().forCm().forService().toUrl();

    // Then
    Assert.assertEquals("/api/v8/cm/service", actual);
  }

  /**
   * A service with no cluster and the service type MGMT maps to the same /cm/service path as
   * forCm().forService(), not to a clusters path.
   */
  @Test
  public void shouldCreateUrlForCmServiceWhenClusterIsMissing() {
    // Given
    Mockito.when(mockedService.getCluster()).thenReturn(null);
    Mockito.when(mockedService.getServiceType()).thenReturn("MGMT");

    // When
    String actual = ApiPath.forV8().forService(mockedService).toUrl();

    // Then
    Assert.assertEquals("/api/v8/cm/service", actual);
  }

  @Test
  public void shouldCreateUrlForAllHosts() {
    // When
    String actual = ApiPath.forV8().forCm().forAllHosts().toUrl();

    // Then
    Assert.assertEquals("/api/v8/cm/allHosts", actual);
  }

  /**
   * Spaces become %20 rather than the "+" of form encoding, and "/" becomes %2F, so a value
   * containing a slash stays one path segment.
   */
  @Test
  public void shouldEncodeUriComponentInAWayThatTheApiAccepts() {
    // Given
    String testString = "foo bar / foo";

    // When
    String encodedString = ApiPath.encodeURIComponent(testString);

    // Then
    Assert.assertEquals("foo%20bar%20%2F%20foo", encodedString);
  }
}
