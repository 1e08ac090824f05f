/*
 * Unit tests for AgentLogFetcherImpl with Mockito. The real object runs with mocked HTTP client,
 * mapper, data provider and entity manager injected, and is also a spy, so single methods such as
 * getAllTargetHosts and createEntityManager can be stubbed while the method under test runs for
 * real. The tests cover building the agent search URL, picking roles by type, host and id filters,
 * resolving target hosts from a hostname filter, and whether agent log hosts are returned
 * depending on the role-id filter.
 */
package com.wellerix.server.cmf.log.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.web.cmf.LogSearchFilters;
import com.wellerix.server.web.cmf.LogSearchFiltersTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.asynchttpclient.AsyncHttpClient;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class AgentLogFetcherImplTest {

  @Mock
  private AsyncHttpClient asyncHttpClient;

  @Mock
  private ObjectMapper mapper;

  @Mock
  private ServiceDataProvider serviceDataProvider;

  @Mock
  private CmfEntityManager cmfEM;


  @Mock
  private EntityManagerFactory emFactory;

  /**
   * doReturn(...).when(spy) is used on this spy so the real method is not called while the stub is
   * being set up.
   */
  @Spy
  @InjectMocks
  private AgentLogFetcherImpl agentLogFetcher;

  @Test
  public void makeAgentSearchUrlWithAgentLogs() {
     helperMakeAgentSearchUrlWithoutAgentLogs(true);
  }

  @Test
  public void makeAgentSearchUrlWithoutAgentLogs() {
    helperMakeAgentSearchUrlWithoutAgentLogs(false);
  }

  /**
   * Shared by both URL tests. With an empty log set and a host URL ending in a slash, the URL must
   * contain the search_logs path and the flag as add_agent_logs=true or add_agent_logs=false.
   */
  private void helperMakeAgentSearchUrlWithoutAgentLogs(boolean addAgentLogs) {
    String agentHostUrl = "hostURL/";
    String baseQuery = "baseQuery";
    Set<LogInfo> logs = Sets.newHashSet();
    String eQuery = agentLogFetcher.makeAgentSearchUrl(agentHostUrl, baseQuery, logs, addAgentLogs);
    assertTrue(eQuery.contains("add_agent_logs=" + addAgentLogs));
    assertTrue(eQuery.contains("hostURL/search_logs"));
  }

  @Test
  public void generateRolesToSearchTest() {
    // Only DATANODE is requested. host1 gets a DATANODE role and host2 a role of another type, and
    // the stubbed host lookup returns just those two hosts, so exactly one role, the DATANODE one,
    // must come back.
    final Set<String> roleTypesFilter = ImmutableSet.of(HdfsServiceHandler.RoleNames.DATANODE.name());
    final Set<Long> serviceIdFilter = Sets.newHashSet();
    final Set<String> hostNamesFilter = Sets.newHashSet("host1");
    final Set<Long> roleIdsFilter = Sets.newHashSet();
    final DbRole role = new DbRole("roleName", HdfsServiceHandler.RoleNames.DATANODE.name());
    final List<DbHost> hosts = listOfHosts();
    hosts.get(0).addRole(role);
    hosts.get(1).addRole(new DbRole("role2", "Not this type"));
    // The stub matches only when generateRolesToSearch passes this same entity manager and
    // hostname filter.
    doReturn(Sets.newHashSet(hosts.subList(0, 2))).when(agentLogFetcher).getAllTargetHosts(cmfEM, hostNamesFilter);

    final List<DbRole> aList = agentLogFetcher.generateRolesToSearch(cmfEM, roleTypesFilter, serviceIdFilter, hostNamesFilter,
        roleIdsFilter);

    assertEquals(1, aList.size());
    for (DbRole roleItem : aList) {
      assertEquals(HdfsServiceHandler.RoleNames.DATANODE.name(), roleItem.getRoleType());
    }
  }

  @Test
  public void generateRolesToSearchTestRoleIdFiltering() {
    final Set<String> roleTypesFilter = ImmutableSet.of();
    final Set<Long> serviceIdFilter = Sets.newHashSet();
    final Set<String> hostNamesFilter = Sets.newHashSet();
    // With no type, service or host filter, roles come only from findRole for ids 1 and 2. The
    // list must hold both, named role1 then role2.
    final Set<Long> roleIdsFilter = Sets.newHashSet(1L, 2L);
    doReturn(new DbRole("role1", "rolename1")).when(cmfEM).findRole(1L);
    doReturn(new DbRole("role2", "rolename2")).when(cmfEM).findRole(2L);

    final List<DbRole> aList = agentLogFetcher.generateRolesToSearch(cmfEM, roleTypesFilter, serviceIdFilter, hostNamesFilter,
        roleIdsFilter);

    assertEquals(2, aList.size());
    assertEquals("role1", aList.get(0).getName());
    assertEquals("role2", aList.get(1).getName());
  }

  @Test
  public void generateRolesToSearchTestRoleIdNotPresent() {
    // findRole yields null for id 1; the test only requires a list back, not its size.
    doReturn(null).when(cmfEM).findRole(1L);

    final List<DbRole> aList = agentLogFetcher.generateRolesToSearch(cmfEM, Sets.<String>newHashSet(), Sets.<Long>newHashSet(),
        Sets.<String>newHashSet(), Sets.newHashSet(1L));

    assertNotNull(aList);
  }

  @Test
  public void testGetAllTargetHostsWithFilter() {
    final Set<String> hostNamesFilter = ImmutableSet.of("host1");
    final List<DbHost> e_hosts = listOfHosts();
    // The stub matches only if the method asks for a list equal to [host1]. It returns all four
    // hosts, and the result is compared as a set.
    doReturn(e_hosts).when(cmfEM).findHostsByHostNames(Lists.newArrayList(hostNamesFilter));

    final Set<DbHost> a_hosts = agentLogFetcher.getAllTargetHosts(cmfEM, hostNamesFilter);

    assertEquals(a_hosts, Sets.newHashSet(e_hosts));
  }

  @Test
  public void testGetAllTargetHostsEmptyFilter() {
    final List<DbHost> e_hosts = listOfHosts();
    // An empty hostname filter must go through findAllHosts instead of the by-name lookup.
    doReturn(e_hosts).when(cmfEM).findAllHosts();

    final Set<DbHost> a_hosts = agentLogFetcher.getAllTargetHosts(cmfEM, Sets.<String>newHashSet());

    assertEquals(a_hosts, Sets.newHashSet(e_hosts));
  }

  @Test
  public void testGetAgentLogsHostsNotEnabled() {
    // Only the required fields and no role ids, so no agent log hosts are selected and the result
    // is an empty set.
    final LogSearchFilters f = LogSearchFiltersTest.createBuilderWithRequiredFields().validateAndBuild();
    assertEquals(Sets.newHashSet(), agentLogFetcher.getAgentLogHosts(f));
  }

  @Test
  public void testGetAgentLogsHosts() {
    // Role id -1 turns on agent logs. The test also checks that the entity manager is opened
    // read-only and closed afterwards.
    final LogSearchFilters f = LogSearchFiltersTest.createBuilderWithRequiredFields().
        withRoleIds("-1").
        validateAndBuild();
    final Set<DbHost> eHosts = Sets.newHashSet(listOfHosts());
    doReturn(cmfEM).when(agentLogFetcher).createEntityManager();
    doReturn(eHosts).when(agentLogFetcher).getAllTargetHosts(cmfEM, f.getHostnames());

    final Set<DbHost> aHosts = agentLogFetcher.getAgentLogHosts(f);

    assertEquals(eHosts, aHosts);
    verify(cmfEM).beginForRollbackAndReadonly();
    verify(cmfEM).close();
  }

  /**
   * Four hosts named host1 to host4. The list is immutable, but tests still attach roles to the
   * host objects inside it.
   */
  private List<DbHost> listOfHosts() {
    return ImmutableList.of(
        new DbHost("myhost1.com", "host1", "192.167.1.2", "/1"),
        new DbHost("myhost2.com", "host2", "192.167.1.3", "/2"),
        new DbHost("myHost3.com", "host3", "192.167.1.4", "/3"),
        new DbHost("myHost4.com", "host4", "192.167.1.5", "/4"));
  }

  /**
   * Builds a heartbeat whose host status carries the given agent URL, with the given agent
   * protocol version.
   */
  private DbHostHeartbeat createHostHeatbeat(String url, long version) {
    final DbHostHeartbeat heartbeat = new DbHostHeartbeat();
    final HostStatus status = new HostStatus();
    status.setAgentUrl(url);
    heartbeat.setHostStatus(status);
    heartbeat.setAgentProtocolVersion(version);
    return heartbeat;
  }
}
