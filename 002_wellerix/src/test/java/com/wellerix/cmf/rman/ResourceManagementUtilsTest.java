/*
 * Tests ResourceManagementUtils in two areas: convertShares, which turns service-level percentage
 * shares into role config group shares each with a representative host, and
 * getAllParamsAndHandlers, which lists resource parameters and their role handlers per release.
 * The layout tests build four stype services, each with base rtype and bad_rtype groups. Three of
 * them get shares of 20, 20 and 60, and their roles are placed on generated hosts. Results are
 * matched by removing each expected entry as it is found, then asserting that nothing expected is
 * left.
 */
package com.wellerix.cmf.rman;

import static com.wellerix.cmf.service.ResourceManagementParams.CPU_SHARES;
import static com.wellerix.cmf.service.ResourceManagementParams.IO_WEIGHT;
import static com.wellerix.cmf.service.ResourceManagementParams.MEMORY_HARD_LIMIT;
import static com.wellerix.cmf.service.ResourceManagementParams.ROLE_PARAMS;
import static com.wellerix.cmf.version.CdhReleases.CDH5_0_0;
import static com.wellerix.cmf.version.CdhReleases.CDH6_0_0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Unit tests for ResourceManagementUtils
 */
public class ResourceManagementUtilsTest extends MockBaseTest {

  private static final String STYPE = "stype";
  private static final String RTYPE = "rtype";
  private static final String BAD_RTYPE = "bad_rtype";

  /**
   * bad_rtype is absent from this mapping, so the bad_rtype roles created below fall outside the
   * supported types.
   */
  private static final Multimap<String, String> SUPPORTED_TYPES
      = ImmutableMultimap.of(STYPE, RTYPE);

  /**
   * Shared across getCluster calls within one test, so hosts from two clusters built in the same
   * test get distinct names and IPs. Because each test gets a fresh instance, it restarts at 0.
   */
  private int hostCount = 0;

  @Test
  public void testNoHosts() {
    assertTrue(ResourceManagementUtils.convertShares(
        HashMultimap.<String, String>create(),
        new DbCluster("c", -1),
        Collections.<ServiceResourceShare>emptyList()
    ).isEmpty());
  }

  @Test
  public void testHostNoRoles() {
    assertTrue(ResourceManagementUtils.convertShares(
        HashMultimap.<String, String>create(),
        new DbCluster("c", -1),
        Collections.<ServiceResourceShare>emptyList()
    ).isEmpty());
  }

  // return four services, each with a base rtype role config group
  // and a base bad_rtype role config group
  private List<DbService> getServices() {
    List<DbService> services = Lists.newArrayList();
    for (int i = 1; i <= 4; i++) {
      DbService s = new DbService("s" + i, STYPE);
      assertTrue(services.add(s));

      DbRoleConfigGroup g = new DbRoleConfigGroup(RTYPE, "g" + i);
      g.setBase(true);
      assertTrue(s.addRoleConfigGroup(g));

      g = new DbRoleConfigGroup(BAD_RTYPE, "bad_g" + i);
      g.setBase(true);
      assertTrue(s.addRoleConfigGroup(g));
    }
    return services;
  }

  private List<ServiceResourceShare> getServiceShares(
      List<DbService> services) {
    assertEquals(4, services.size());
    // Only three of the four services get a share, and s4 has none. The percentages 20 + 20 + 60
    // sum to 100.
    List<ServiceResourceShare> serviceShares = Lists.newArrayList(
        new ServiceResourceShare(services.get(0), 20),
        new ServiceResourceShare(services.get(1), 20),
        new ServiceResourceShare(services.get(2), 60));

    return serviceShares;
  }

  // return a new cluster of numHosts hosts, each holding one rtype role
  // and one bad_rtype role of every given service
  private DbCluster getCluster(int numHosts, List<DbService> services) {
    DbCluster cluster = new DbCluster("c", -1);

    // generate a cluster with numHosts total hosts
    for (int i = 0; i < numHosts; i++) {
      DbHost h = new DbHost("h" + hostCount,
          "h" + hostCount + ".host.com", "1.1.1." + hostCount, "/default");

      for (DbService s : services) {
        // Computed once per service per host from the current role count, so the good and bad role
        // share a suffix. The first host gives r1 and bad_r1, and the second host gives r3 and
        // bad_r3, keeping names unique even across clusters.
        int next = s.getRoles().size() + 1;

        // good role and bad role
        DbRole r = new DbRole(s.getName() + "-r" + next, RTYPE);
        assertTrue(s.addRole(r));
        assertTrue(h.addRole(r));

        r = new DbRole(s.getName() + "-bad_r" + next, BAD_RTYPE);
        assertTrue(s.addRole(r));
        assertTrue(h.addRole(r));
      }

      assertTrue(cluster.addHost(h));

      hostCount++;
    }

    return cluster;
  }

  /**
   * Passes only if the representative host carries at least one role of the share's group.
   */
  private void assertValidRepresentative(GroupResourceShare grs) {
    boolean found = false;
    for (DbRole role : grs.getGroup().getRoles()) {
      if (grs.getRepresentative().equals(role.getHost())) {
        found = true;
        break;
      }
    }
    assertTrue(found);
  }

  @Test
  public void testUniformLayout() {
    List<DbService> services = getServices();
    List<ServiceResourceShare> shares = getServiceShares(services);

    // every service has roles on all four hosts
    DbCluster cluster = getCluster(4, services);

    // assert that the role configs were derived properly
    for (GroupResourceShare grs : ResourceManagementUtils.convertShares(
        SUPPORTED_TYPES, cluster, shares)) {

      // Because matched shares are removed, the final isEmpty check fails if any service share
      // produced no group share of the same service with the same percentage.
      Iterator<ServiceResourceShare> iter = shares.iterator();
      while (iter.hasNext()) {
        ServiceResourceShare srs = iter.next();
        if (grs.getGroup().getService().equals(srs.getService()) &&
            grs.getPercentage() == srs.getPercentage()) {
          iter.remove();
          assertValidRepresentative(grs);
        }
      }
    }

    assertTrue(shares.isEmpty());
  }

  private void runNonUniformTest(
      List<ServiceResourceShare> shares,
      List<DbService> services,
      DbCluster cluster) {

    // These values fit rescaling each share over the shares of the services present on one host.
    // On the first hosts only s1 and s2 are present, and 20/(20+20) gives 50. s3 appears only on
    // full hosts, where 60/(20+20+60) stays 60.
    List<GroupResourceShare> expected = Lists.newArrayList(
        new GroupResourceShare(
            services.get(0).getBaseRoleConfigGroup(RTYPE), 50),
        new GroupResourceShare(
            services.get(1).getBaseRoleConfigGroup(RTYPE), 50),
        new GroupResourceShare(
            services.get(2).getBaseRoleConfigGroup(RTYPE), 60));

    // assert that the role configs were derived properly
    for (GroupResourceShare grs : ResourceManagementUtils.convertShares(
        SUPPORTED_TYPES, cluster, shares)) {

      Iterator<GroupResourceShare> iter = expected.iterator();
      while (iter.hasNext()) {
        GroupResourceShare grs2 = iter.next();
        if (grs.getGroup().equals(grs2.getGroup()) &&
            grs.getPercentage() == grs2.getPercentage()) {
          iter.remove();
          assertValidRepresentative(grs);
        }
      }
    }

    assertTrue(expected.isEmpty());
  }

  @Test
  public void testNonUniformLayout() {
    List<DbService> services = getServices();
    List<ServiceResourceShare> shares = getServiceShares(services);
    // the first three hosts hold roles of the first two services only,
    // the last two hosts hold roles of all four services
    DbCluster cluster = getCluster(3, services.subList(0, 2));
    // The second cluster's hosts are added to the first cluster's host collection. hostCount keeps
    // their names distinct: h0 to h2, then h3 and h4.
    cluster.getHosts().addAll(getCluster(2, services).getHosts());
    runNonUniformTest(shares, services, cluster);
  }

  @Test
  public void testNonUniformLayoutTieBreaker() {
    List<DbService> services = getServices();
    List<ServiceResourceShare> shares = getServiceShares(services);
    // the first three hosts hold roles of the first two services only,
    // the last three hosts hold roles of all four services
    DbCluster cluster = getCluster(3, services.subList(0, 2));
    // Three hosts of each kind make the two layouts equally common, yet the expected 50/50/60
    // result is unchanged.
    cluster.getHosts().addAll(getCluster(3, services).getHosts());

    runNonUniformTest(shares, services, cluster);
  }

  @Test
  public void testGetAllParamsAndHandlers() {
    // Repeated for every release in MAJOR_SUPPORTED; the cluster mock supplies only the release.
    for (Release version : CdhReleases.MAJOR_SUPPORTED) {
      DbCluster cluster = mock(DbCluster.class);
      when(cluster.getCdhVersion()).thenReturn(version);
      Multiset<ParamSpecId<?>> foundCgroupParams = HashMultiset.create();
      int foundDNLockedMemoryParams = 0;
      int foundServiceLevelParams = 0;
      for (ResourceManagementParams.ParamAndHandlers pah : ResourceManagementUtils
          .getAllParamsAndHandlers(shr, cluster)) {
        ParamSpec<?> ps = pah.getParamSpec();
        ParamSpecId<?> id = ps.getId();
        // ROLE_PARAMS members are counted once per occurrence. Each role handler attached to one
        // must report support for the matching cgroup control, and any role param other than the
        // three listed fails the test.
        if (ROLE_PARAMS.contains(id)) {
          foundCgroupParams.add(id);
          for (RoleHandler rh : pah.getRoleHandlers().values()) {
            if (CPU_SHARES.equals(id)) {
              assertTrue(
                  rh.getResourceManagementHandler().cpuShares());
            } else if (MEMORY_HARD_LIMIT.equals(id)) {
              assertTrue(
                  rh.getResourceManagementHandler().memoryHardLimit());
            } else if (IO_WEIGHT.equals(id)) {
              assertTrue(
                  rh.getResourceManagementHandler().blkioWeight());
            } else {
              fail("Should have been an autoconfigured cgroup parameter");
            }
          }
        } else if (ps.equals(HdfsParams.DFS_DATANODE_MAX_LOCKED_MEMORY)) {
          ++foundDNLockedMemoryParams;
        } else if (ps.equals(ImpalaParams.YARN_FOR_RM)) {
          ++foundServiceLevelParams;
        }
      }
      // Make sure we got two distinct cgroup params, each from one or
      // more roles.
      assertEquals(2, foundCgroupParams.entrySet().size());
      // Check the total number of cgroup params found across roles.
      if (version == CDH5_0_0) {
        // CDH5_0_0 is matched by identity and expects 12 cgroup param entries across roles,
        // releases from 6.0.0 on expect 10, and any other release in the list fails.
        assertEquals(12, foundCgroupParams.size());
      } else if (version.atLeast(CDH6_0_0)) {
        assertEquals(10, foundCgroupParams.size());
      } else {
        fail("Unhandled CDH major version");
      }
      // Non-cgroup params are found once from CDH5 on
      assertEquals(version.atLeast(CdhReleases.CDH5_0_0) ? 1 : 0,
          foundDNLockedMemoryParams);
      assertEquals(version.atLeast(CdhReleases.CDH5_0_0) ? 1 : 0,
          foundServiceLevelParams);
    }
  }
}
