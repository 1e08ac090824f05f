/*
 * Runs the entity-manager tests through an authorization-filtering wrapper backed by a mocked
 * current-user manager, then checks what each permission setup lets through. Each test first
 * writes data with full access and then swaps in narrower stubs before reading it back. Every
 * entity manager comes from protectedGetEntityManager, which reads the userMgr field when it is
 * called. The mock must therefore be reset and stubbed before the manager that should see those
 * stubs is built. The mock's filter method hands its work to the real helper filter, so visibility
 * depends on the stubbed authority checks.
 */
package com.wellerix.server.web.cmf;

import com.beust.jcommander.internal.Maps;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTag;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.CmfEntityManagerTest;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.common.Util;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class AuthFilterEntityManagerTest extends CmfEntityManagerTest {
  /**
   * Replaced with a fresh mock by resetUserManager; it has no stubs from earlier tests, and any
   * authority check left unstubbed answers false.
   */
  private CurrentUserManager userMgr;

  /**
   * Gives each test, and each inherited test, a filtering manager that permits every scope unless
   * the test narrows it later.
   */
  @Before
  public void beforeTest() {
    resetUserManager();
    giveFullAccess();
  }

  /**
   * The inherited batch-fetch test is expected to throw UnsupportedOperationException when it runs
   * through the filtering manager.
   */
  @Test(expected = UnsupportedOperationException.class)
  @Override
  public void testCommandBatchFetching() {
    super.testCommandBatchFetching();
  }

  /**
   * Only builds a cluster-attached host, two unassigned hosts and two MGMT roles under full
   * access; success means the writes and commit pass through the filtering wrapper without error.
   */
  @Test
  public void testFetchingHosts() {
    String clusterName = "cluster1";
    String hostName1 = "host_1";
    String hostName2 = "host_2";
    String hostName3 = "host_3";

    String role_1_name = "service1-role1";
    String role_2_name = "service2-role2";
    String roleType = "RT";

    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      DbCluster cluster = new DbCluster(clusterName, 3L);
      cmfEM.persistCluster(cluster);

      DbHost h1 = new DbHost("idxx_1", hostName1, "1.1.1.1", "/default");
      h1.setCluster(cluster);
      cmfEM.persistHost(h1);

      DbHost h2 = new DbHost("idxx_2", hostName2, "2.2.2.2", "/default");
      cmfEM.persistHost(h2);

      DbHost h3 = new DbHost("idxx_3", hostName3, "3.3.3.3", "/default");
      cmfEM.persistHost(h3);

      DbService s1 = new DbService("service1", "MGMT");
      cmfEM.persistService(s1);

      DbRoleConfigGroup rcg = s1.getOrCreateRoleConfigGroup("roletype");
      cmfEM.persistRoleConfigGroup(rcg);

      DbRole r1 = DbTestUtils.createRole(role_1_name, h1, roleType, s1);
      DbRole r2 = DbTestUtils.createRole(role_2_name, h1, roleType, s1);

      r1.setRoleConfigGroup(rcg);
      r2.setRoleConfigGroup(rcg);

      cmfEM.persistRole(r1);
      cmfEM.persistRole(r2);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Two roles of an MGMT service sit on a host in cluster c1; the reader is granted only c1, and
   * both roles must still land in the management set.
   */
  @Test
  public void testFetchingMgmtRoles() {
    String clusterName = "c1";
    String hostName = "h_1";

    String role_1_name = "s1-role1";
    String role_2_name = "s2-role2";
    String roleType = "RT";

    CmfEntityManager cmfEM = protectedGetEntityManager();
    // First, create data without any restriction
    try {
      cmfEM.begin();
      DbCluster cluster = new DbCluster(clusterName, 3L);
      cmfEM.persistCluster(cluster);
      DbHost h1 = new DbHost("id_1", hostName, "1.1.1.1", "/default");
      h1.setCluster(cluster);
      cmfEM.persistHost(h1);

      DbService s1 = new DbService("s1", "MGMT");
      cmfEM.persistService(s1);

      DbRoleConfigGroup rcg = s1.getOrCreateRoleConfigGroup("roletype");
      cmfEM.persistRoleConfigGroup(rcg);

      DbRole r1 = DbTestUtils.createRole(role_1_name, h1, roleType, s1);
      DbRole r2 = DbTestUtils.createRole(role_2_name, h1, roleType, s1);
      r1.setRoleConfigGroup(rcg);
      r2.setRoleConfigGroup(rcg);

      cmfEM.persistRole(r1);
      cmfEM.persistRole(r2);

      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Now fetch the data back.
    resetUserManager();
    // After the reset, only the c1 scope is stubbed to true; global checks and other clusters fall
    // back to the mock default of false.
    giveClusterAccess("c1");
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      Set<DbRole> mgmtRoles = Sets.newHashSet();
      // partitionRoles sorts the fetched roles, putting the management ones into mgmtRoles; the
      // map argument receives the rest and is not checked here.
      Util.partitionRoles(cmfEM.findRolesOnHosts(null, Arrays.asList("h_1")),
          Maps.newHashMap(), mgmtRoles);

      Assert.assertEquals(2, mgmtRoles.size());
      // Verify the roles.
      Assert.assertTrue(mgmtRoles.contains(new DbRole(role_1_name, roleType)));
      Assert.assertTrue(mgmtRoles.contains(new DbRole(role_2_name, roleType)));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Builds one cluster, host, service and role per cluster and tags each of them, giving 8 tags.
   * It then checks that restricting access to c1 keeps only that cluster's 4 tags and that paging
   * works on the filtered result.
   */
  @Test
  public void testFetchingTags() {
    String cluster_1_name = "c1";
    String host_1_name = "h_1";
    String role_1_name = "s1-role1";

    String cluster_2_name = "c2";
    String host_2_name = "h_2";
    String role_2_name = "s2-role2";
    String roleType = "RT";

    // First, create data without any restriction
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      DbCluster cluster1 = new DbCluster(cluster_1_name, 3L);
      DbCluster cluster2 = new DbCluster(cluster_2_name, 3L);

      cmfEM.persistCluster(cluster1);
      cmfEM.persistCluster(cluster2);

      addTagToEntity("cluster_1_tag", "foo", cluster1, cmfEM);
      addTagToEntity("cluster_2_tag", "foo", cluster2, cmfEM);

      DbHost h1 = new DbHost("id_1", host_1_name, "1.1.1.1", "/default");
      DbHost h2 = new DbHost("id_2", host_2_name, "1.1.1.1", "/default");
      h1.setCluster(cluster1);
      h2.setCluster(cluster2);

      cmfEM.persistHost(h1);
      cmfEM.persistHost(h2);

      addTagToEntity("host_1_tag", "foo", h1, cmfEM);
      addTagToEntity("host_2_tag", "foo", h2, cmfEM);

      DbService s1 = new DbService("s1", "HDFS");
      DbService s2 = new DbService("s2", "HDFS");
      s1.setCluster(cluster1);
      s2.setCluster(cluster2);
      cmfEM.persistService(s1);
      cmfEM.persistService(s2);

      addTagToEntity("service_1_tag", "foo", s1, cmfEM);
      addTagToEntity("service_2_tag", "foo", s2, cmfEM);

      DbRoleConfigGroup rcg = s1.getOrCreateRoleConfigGroup("roletype");
      cmfEM.persistRoleConfigGroup(rcg);

      DbRole r1 = DbTestUtils.createRole(role_1_name, h1, roleType, s1);
      DbRole r2 = DbTestUtils.createRole(role_2_name, h2, roleType, s2);
      r1.setRoleConfigGroup(rcg);
      r2.setRoleConfigGroup(rcg);
      cmfEM.persistRole(r1);
      cmfEM.persistRole(r2);

      addTagToEntity("role_1_tag", "foo", r1, cmfEM);
      addTagToEntity("role_2_tag", "foo", r2, cmfEM);

      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Checking all the tags
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Made current before findAllTags, which is run from the thread's current manager here.
      CmfEntityManager.setCurrentCmfEntityManager(cmfEM);
      List<DbTag> tags = cmfEM.findAllTags(0, 10);
      // Full access from beforeTest is still in force: 2 clusters × (cluster, host, service, role)
      // tags = 8, and the limit of 10 does not cut the list.
      Assert.assertEquals(8, tags.size());
    } finally {
      cmfEM.close();
    }

    // Restrict access to cluster c1 only.
    cmfEM = protectedGetEntityManager();
    giveClusterAccess(cluster_1_name);
    // The mock is not reset here, so these stubs sit on top of the full-access ones; Mockito uses
    // the latest matching stub, so only global and c2 checks change, while single-argument
    // hasAuthority still answers true.
    denyGlobalAccess();
    denyClusterAccess("c2");
    try {
      cmfEM.beginForRollbackAndReadonly();
      CmfEntityManager.setCurrentCmfEntityManager(cmfEM);
      List<DbTag> tags = cmfEM.findAllTags(0, 10);
      Assert.assertEquals(4, tags.size());

      // All returned tags belong to entities of c1
      List<String> tagNames = tags.stream().map(tag -> tag.getName())
          .collect(Collectors.toList());

      Assert.assertTrue(tagNames.contains("cluster_1_tag"));
      Assert.assertTrue(tagNames.contains("host_1_tag"));
      Assert.assertTrue(tagNames.contains("service_1_tag"));
      Assert.assertTrue(tagNames.contains("role_1_tag"));
    } finally {
      cmfEM.close();
    }

    // test paging
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      CmfEntityManager.setCurrentCmfEntityManager(cmfEM);

      // The c1 restrictions are still stubbed, so paging runs over the 4 visible tags: offset 1,
      // limit 2 should yield the second and third, which the assertions expect to be host_1_tag
      // and service_1_tag.
      List<DbTag> tags = cmfEM.findAllTags(1, 2);
      Assert.assertEquals(2, tags.size());
      List<String> tagNames = tags.stream().map(tag -> tag.getName())
          .collect(Collectors.toList());
      Assert.assertTrue(tagNames.contains("host_1_tag"));
      Assert.assertTrue(tagNames.contains("service_1_tag"));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Both named hosts are placed in c1, and h3 and h4 have no cluster. A cluster creator should see
   * only the two unassigned hosts, while full access shows all four. Under both setups exactly the
   * unassigned hosts are eligible for a new cluster.
   */
  @Test
  public void testFetchHosts() {

    String cluster1 = "c1";
    String cluster2 = "c2";
    String host1 = "h_1";
    String host2 = "h_2";

    CmfEntityManager cmfEM = protectedGetEntityManager();
    // First, create data without any restruction
    DbHost h3, h4;
    try {
      cmfEM.begin();

      DbCluster c1 = new DbCluster(cluster1, 3L);
      cmfEM.persistCluster(c1);
      DbHost h1 = new DbHost("id_1", host1, "1.1.1.1", "/default");
      h1.setCluster(c1);
      cmfEM.persistHost(h1);

      DbCluster c2 = new DbCluster(cluster2, 3L);
      cmfEM.persistCluster(c2);
      DbHost h2 = new DbHost("id_2", host2, "2.2.2.2", "/default");
      h2.setCluster(c1);
      cmfEM.persistHost(h2);

      h3 = new DbHost("id_3", "h_3", "3.3.3.3", "/default");
      h3.setCluster(null);
      cmfEM.persistHost(h3);
      h4 = new DbHost("id_4", "h_4", "4.4.4.4", "/default");
      h4.setCluster(null);
      cmfEM.persistHost(h4);

      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Now fetch the data back.
    resetUserManager();
    // The only true answers stubbed are the cluster-creation and see-available-hosts checks;
    // ROLE_USER is stubbed false for global and c1, so clustered hosts stay hidden.
    giveClusterCreatorAccess();
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<DbHost> all = cmfEM.findAllHosts();
      Assert.assertEquals(all.size(), 2);
      Assert.assertTrue(all.contains(h3));
      Assert.assertTrue(all.contains(h4));

      // Lookup by id must still find an unassigned host under the creator's limited rights.
      DbHost h3found = cmfEM.findHostByHostId(h3.getHostId());

      Assert.assertTrue(h3found != null);
      Assert.assertEquals(h3.getName(), h3found.getName());

      List<DbHost> eligible = cmfEM.findEligibleHostsForNewCluster();
      Assert.assertEquals(eligible.size(), 2);
      Assert.assertTrue(eligible.contains(h3));
      Assert.assertTrue(eligible.contains(h4));
    } finally {
      cmfEM.close();
    }

    resetUserManager();
    giveFullAccess();
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<DbHost> all = cmfEM.findAllHosts();
      // With every scope allowed, both c1 hosts and both free hosts come back: 2 + 2 = 4.
      Assert.assertEquals(all.size(), 4);

      List<DbHost> eligible = cmfEM.findEligibleHostsForNewCluster();
      Assert.assertEquals(eligible.size(), 2);
      Assert.assertTrue(eligible.contains(h3));
      Assert.assertTrue(eligible.contains(h4));

    } finally {
      cmfEM.close();
    }

  }

  /**
   * The access stubs change in the middle of an open transaction, so only the count query runs
   * filtered. Of the three host tags, two belong to h2 in the denied cluster2, leaving one entry,
   * keyed by h1's id.
   */
  @Test
  public void testCountTags() {
    CmfEntityManager cmfEM = protectedGetEntityManager();
    // First, create data without any restriction
    cmfEM.begin();

    DbCluster c1 = new DbCluster("cluster1", 7L);
    DbCluster c2 = new DbCluster("cluster2", 7L);
    cmfEM.persistCluster(c1);
    cmfEM.persistCluster(c2);
    DbHost h1 = new DbHost("host1", "host1", "0.0.0.0", "/default");
    DbHost h2 = new DbHost("host2", "host2", "0.0.0.0", "/default");
    cmfEM.persistHost(h1);
    cmfEM.persistHost(h2);
    // Hosts join their clusters only after being persisted, and nothing is committed; the filter
    // works from this in-session state.
    c1.addHost(h1);
    c2.addHost(h2);

    addTagToEntity("foo", "bar", h1, cmfEM);
    addTagToEntity("foo", "bar", h2, cmfEM);
    addTagToEntity("foo2", "bar", h2, cmfEM);

    giveClusterAccess("cluster1");
    denyClusterAccess("cluster2");

    Map<Long, Long> counts = cmfEM.countTagsPerEntity(EntityType.HOST);
    Assert.assertEquals(1, counts.size());
    Assert.assertTrue(counts.keySet().contains(h1.getId()));
    cmfEM.close();
  }

  /**
   * Persists one tag pointing at the given entity by type and id. The type comes from the entity's
   * runtime class; an entity that is none of the four checked classes leaves the type unset. Every
   * caller persists the entity before tagging it, so getId reads the id held after persistence.
   */
  private void addTagToEntity(String name, String value, DbBase entity,
      CmfEntityManager cmfEM) {
    DbTag tag = new DbTag();
    tag.setName(name);
    tag.setValue(value);

    tag.setCreatedInstant(Instant.now());

    if (entity instanceof DbCluster) {
      tag.setEntityType(EntityType.CLUSTER);
    } else if (entity instanceof DbService) {
      tag.setEntityType(EntityType.SERVICE);
    } else if (entity instanceof DbRole) {
      tag.setEntityType(EntityType.ROLE);
    } else if (entity instanceof DbHost) {
      tag.setEntityType(EntityType.HOST);
    }

    tag.setEntityId(entity.getId());

    cmfEM.persistTag(tag);
  }

  /**
   * Stubs exact argument sets only; any other scope or authority set, such as a cluster other than
   * c1, falls back to false on the fresh mock.
   */
  private void giveClusterCreatorAccess() {
    Mockito.when(userMgr.hasAuthority("AUTH_SEE_AVAILABLE_HOSTS"))
        .thenReturn(true);

    Mockito.when(userMgr.hasAllAuthorities(AuthScope.global(),
        Sets.newHashSet("AUTH_CREATE_CLUSTER"))).thenReturn(true);

    Mockito.when(userMgr.hasAllAuthorities(AuthScope.global(),
        Sets.newHashSet("AUTH_SEE_AVAILABLE_HOSTS"))).thenReturn(true);

    Mockito.when(userMgr.hasAllAuthorities(AuthScope.cluster("c1"),
        Sets.newHashSet("ROLE_USER"))).thenReturn(false);

    Mockito.when(userMgr.hasAllAuthorities(AuthScope.global(),
        Sets.newHashSet("ROLE_USER"))).thenReturn(false);

  }

  /**
   * Matchers make these stubs apply to every scope and authority, for both the scoped and unscoped
   * overloads; later, narrower stubs override them for the calls they match.
   */
  private void giveFullAccess() {
    // give access to any scope by default
    Mockito.when(userMgr.hasAuthority(Matchers.any(AuthScope.class),
        Matchers.any(String.class))).thenReturn(true);

    Mockito
    .when(userMgr.hasAllAuthorities(Matchers.any(AuthScope.class),
        Matchers.any()))
        .thenReturn(true);

    Mockito.when(userMgr.hasAuthority(Matchers.any(String.class)))
    .thenReturn(true);
  }

  /**
   * thenReturn takes a value, so the privileged-mode flag is read once here at stubbing time;
   * later changes to that mode do not alter what the stub returns.
   */
  private void denyGlobalAccess() {
    Mockito.when(userMgr.hasAuthority(Matchers.eq(AuthScope.global()),
        Matchers.any(String.class)))
        .thenReturn(AuthScopeContext.inPriviledgedMode());
    Mockito
    .when(userMgr.hasAllAuthorities(Matchers.eq(AuthScope.global()),
        Matchers.any()))
        .thenReturn(AuthScopeContext.inPriviledgedMode());
  }

  /**
   * Same pattern as denyGlobalAccess, limited to one named cluster's scope and using the same flag
   * read at stubbing time.
   */
  private void denyClusterAccess(String clusterName) {
    Mockito.when(userMgr.hasAuthority(Matchers.eq(AuthScope.cluster(clusterName)),
        Matchers.any(String.class)))
        .thenReturn(AuthScopeContext.inPriviledgedMode());
    Mockito
    .when(userMgr.hasAllAuthorities(Matchers.eq(AuthScope.cluster(clusterName)),
        Matchers.any()))
        .thenReturn(AuthScopeContext.inPriviledgedMode());
  }

  /**
   * Grants every authority in one cluster's scope, for both single and all-of checks.
   */
  private void giveClusterAccess(String clusterName) {
    Mockito.when(userMgr.hasAuthority(Matchers.eq(AuthScope.cluster(clusterName)),
        Matchers.any(String.class)))
        .thenReturn(true);
    Mockito
    .when(userMgr.hasAllAuthorities(Matchers.eq(AuthScope.cluster(clusterName)),
        Matchers.any()))
        .thenReturn(true);
  }

  /**
   * Overrides the parent's factory so every inherited test also runs through the filtering
   * wrapper, built around the current userMgr and an unstubbed handler-registry mock.
   */
  protected CmfEntityManager protectedGetEntityManager() {
    return (new AuthFilterEntityManager(new CmfEntityManager(
        getEntityManagerFactory()), userMgr,
        Mockito.mock(ServiceHandlerRegistry.class)));
  }

  /**
   * Discards all earlier stubs by creating a new mock; callers must re-apply access stubs
   * afterwards.
   */
  private void resetUserManager() {
    // Mimic the helper filter behavior from CurrentUserManager#filter
    userMgr = Mockito.mock(CurrentUserManager.class);
    Mockito
    .doAnswer(new Answer<ImmutableList<Object>>() {
      @Override
      public ImmutableList<Object> answer(InvocationOnMock invocation)
          throws Throwable {
        // Delegates to the real helper, passing the mock itself, so filtering decisions flow back
        // into whatever hasAuthority stubs are active when filter is called.
        return CurrentUserManager.helperFilter(userMgr,
            invocation.getArgumentAt(0, Collection.class),
            invocation.getArgumentAt(1, Function.class),
            invocation.getArgumentAt(2, String.class));
      }
    })
    .when(userMgr)
    .filter(Matchers.any(Collection.class),
        Matchers.any(Function.class),
        Matchers.any(String[].class));
  }
}
