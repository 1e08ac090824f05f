/*
 * Abstract JUnit base for testing a HostsResource that subclasses supply through getProxy. Before
 * each test, setupHosts builds ten host records in memory as the expected data in testHosts and
 * testHostIds. Tests push these records to the server with createTestHosts and then list, update,
 * compare views or change config. After each test, every host is deleted and the summary listing
 * must come back empty.
 */
package com.wellerix.api;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.v1.HostsResource;
import com.wellerix.cmf.service.MonitoringParams;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.ws.rs.NotFoundException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the Hosts Resource.
 *
 */
public abstract class HostsResourceBaseTest extends ApiBaseTest {


  /**
   * The test hosts to be added to the server.
   */
  protected List<ApiHost> testHosts = Lists.newArrayList();

  /**
   * The ids of the test hosts.
   */
  protected Set<String> testHostIds = Sets.newHashSet();

  /**
   * Creates test host data to be added to the server.
   * Each HostId is set to a single value, as is the IP address, but using both
   * to ensure assignments are properly assigned in the system.
   */
  @Before
  public void setupHosts() {
    for (int i = 0; i < 10; i ++) {
      String hostname = "hostname" + i;
      String ipAddress = "42.42." + i + "." + i;
      // Cannot rely on DNS or getLocalHost().getHostName() as
      // these are not fully configured and not on a real domain
      // with a resolvable name for the ip
      ApiHost host = new ApiHost();
      host.setHostId(hostname);
      host.setHostname(hostname);
      host.setIpAddress(ipAddress);

      testHosts.add(host);
      testHostIds.add(host.getHostId());
    }
  }

  @After
  public void cleanupAndVerify() {
    // Runs after every test, including tests that created no hosts. Deleting all hosts and then
    // requiring an empty SUMMARY list leaves no hosts behind for the next test.
    HostsResource proxy = getProxy();
    proxy.deleteAllHosts();
    ApiHostList hosts = proxy.readHosts(DataView.SUMMARY);
    Assert.assertTrue("Hosts left in system after delete", hosts.getHosts().isEmpty());
  }

  protected abstract HostsResource getProxy();

  /**
   * Creates the test hosts.
   */
  protected List<ApiHost> createTestHosts() {
    HostsResource proxy = getProxy();
    ApiHostList createdHosts = proxy.createHosts(new ApiHostList(testHosts));
    // Both sides become sets, so the comparison ignores the order in which the server returns
    // hosts and relies on ApiHost equality.
    Set<ApiHost> testHostsSet = Sets.newHashSet(testHosts);
    Set<ApiHost> createdHostsSet = Sets.newHashSet(createdHosts.getHosts());

    Assert.assertEquals("Failed to create hosts", testHostsSet, createdHostsSet);
    // Returns the server's copies rather than testHosts, so callers work with whatever fields the
    // server filled in.
    return createdHosts.getHosts();
  }

  @Test
  public void createDeleteHosts() {
    createTestHosts();
  }

  /**
   * We cannot add a host more than once.
   */
  @Test
  public void recreateSameHosts() {
    // The second createTestHosts must throw, and any Exception counts as the expected failure.
    // Assert.fail throws an AssertionError, which is not an Exception, so it escapes the catch and
    // fails the test.
    try {
      createTestHosts();
      createTestHosts();
      Assert.fail("Creating the same hosts twice succeeded but should have failed");
    } catch (Exception e) {
      // Expected.
    }
  }

  @Test
  public void createListDeleteMultiHosts() {
    createTestHosts();
    ApiHostList hostList = getProxy().readHosts(DataView.SUMMARY);
    // Equal size plus every expected id being present means the ten listed hosts are exactly the
    // test hosts.
    Assert.assertEquals("Host list wrong size", testHosts.size(), hostList.getHosts().size());
    Set<String> fetchedHostIds = Sets.newHashSet();
    for (ApiHost fetchedHost : hostList.getHosts()) {
      fetchedHostIds.add(fetchedHost.getHostId());
    }
    for (ApiHost host : testHosts) {
      String expectedId = host.getHostId();
      Assert.assertTrue ("HostId mismatch", fetchedHostIds.contains(expectedId));
    }
  }

  @Test
  public void updateNonexistentHost() {
    HostsResource proxy = getProxy();
    ApiHost host = new ApiHost();
    try {
      // An empty ApiHost sent under an id that was never created must raise NotFoundException. Any
      // other exception type is not caught and fails the test.
      proxy.updateHost("Idonotexistyet", host);
      Assert.fail("Updating a non-existent host succeeded");
    } catch (NotFoundException e) {
      // Expected.
    }
  }

  @Test
  public void updateRackId() {
    List<ApiHost> createdHosts = createTestHosts();
    ApiHost host = createdHosts.get(0);
    String initialRackId = host.getRackId();
    String newRackId = "/this/is/a/new/rackId";
    // If the host already had this rack id, the update would prove nothing.
    Assert.assertTrue("Test requires new rackId is different", !initialRackId.equals(newRackId));
    host.setRackId(newRackId);
    HostsResource proxy = getProxy();
    ApiHost updatedHost = proxy.updateHost(host.getHostId(), host);
    Assert.assertEquals("Updated host does not have updated rackId", newRackId, updatedHost.getRackId());
    // Cleanup
    proxy.deleteHost(host.getHostId());
  }

  @Test
  public void testViews() {
    createTestHosts();

    HostsResource proxy = getProxy();
    ApiHostList fullList = proxy.readHosts(DataView.FULL);
    ApiHostList summaryList = proxy.readHosts(DataView.SUMMARY);

    for (ApiHost host : summaryList.getHosts()) {
      // SUMMARY must leave heartbeat, role refs, health summary and health checks unset. The FULL
      // list is checked only for its count.
      Assert.assertNull("Summary contained a heartbeat", host.getLastHeartbeat());
      Assert.assertNull("Summary contained role refs", host.getRoleRefs());
      Assert.assertNull("Summary contained health summary", host.getHealthSummary());
      Assert.assertNull("Summary contained health checks", host.getHealthChecks());
    }

    Assert.assertEquals("Different views returned different number of hosts",
        fullList.getHosts().size(), summaryList.getHosts().size());
    // Without this check, two empty lists would pass the size comparison above.
    Assert.assertFalse("Failed to retrieve any hosts", fullList.getHosts().isEmpty());
  }

  @Test
  public void testConfig() {
    List<ApiHost> createdHosts = createTestHosts();
    ApiHost host = createdHosts.get(0);

    ApiConfigList config = getProxy().readHostConfig(host.getHostId(), DataView.FULL);
    Assert.assertFalse(config.getConfigs().isEmpty());

    final String HEALTH_ENABLED = MonitoringParams.HOST_SCM_HEALTH_ENABLED.getTemplateName();
    final String HEALTH_ENABLED_VAL = "false";

    final String MEM_SWAP_THRESH = MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS.getTemplateName();
    final String MEM_SWAP_THRESH_VAL = String.valueOf(-2);

    config = new ApiConfigList();
    config.add(new ApiConfig(HEALTH_ENABLED, HEALTH_ENABLED_VAL));
    config.add(new ApiConfig(MEM_SWAP_THRESH, MEM_SWAP_THRESH_VAL));

    // found counts the returned entries named after either parameter and checks each one's value
    // ("false" or the string "-2"). The count must end at 2.
    config = getProxy().updateHostConfig(host.getHostId(), null, config);
    int found = 0;
    for (ApiConfig cfg : config) {
      if (Objects.equal(cfg.getName(), HEALTH_ENABLED)) {
        Assert.assertEquals("false", cfg.getValue());
        found++;
      } else if (Objects.equal(cfg.getName(), MEM_SWAP_THRESH)) {
        Assert.assertEquals(MEM_SWAP_THRESH_VAL, cfg.getValue());
        found++;
      }
    }
    Assert.assertEquals(2, found);
  }
}
