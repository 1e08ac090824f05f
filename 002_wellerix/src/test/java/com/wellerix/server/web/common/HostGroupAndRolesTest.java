/*
 * Tests how HostGroupAndRoles groups hosts that carry the same set of roles, and how it compresses
 * their names into a bracketed range such as host-1-[2-10]. Mockito stubs supply only what the
 * grouping reads: a host's display name, and for each role its host, role type and service type.
 * fromRoles is fed a flat role list whose mocks point back at their hosts. fromHosts is fed hosts
 * whose getRoles returns roles built by createHostFromRoles.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class HostGroupAndRolesTest {
  /**
   * Half-open range, so range(1, 11) yields 1 through 10.
   */
  private List<Integer> range(int start, int end) {
    List<Integer> result = Lists.newArrayList();
    for (int i = start; i < end; i++) {
      result.add(i);
    }
    return result;
  }

  /**
   * Only the display name is stubbed, and unstubbed calls return Mockito defaults.
   */
  private DbHost createHost(String hostName) {
    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getDisplayName()).thenReturn(hostName);
    return host;
  }

  /**
   * The service is a separate mock, because the role exposes its service type only through
   * getService().
   */
  private DbRole createRoleFromHost(String serviceType, String roleType, DbHost host) {
    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getHost()).thenReturn(host);
    Mockito.when(role.getRoleType()).thenReturn(roleType);

    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getServiceType()).thenReturn(serviceType);
    Mockito.when(role.getService()).thenReturn(service);
    return role;
  }

  // Variant of createHost() that creates the roles as well.
  private DbHost createHostFromRoles(String hostName,
                                     List<HostGroupAndRoles.DisplayRole> displayRoles) {
    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getDisplayName()).thenReturn(hostName);

    // A LinkedHashSet keeps the roles in the order of displayRoles.
    Set<DbRole> roles = Sets.newLinkedHashSet();
    for (HostGroupAndRoles.DisplayRole displayRole : displayRoles) {
      DbRole role = createRoleFromHost(displayRole.getServiceType(),
        displayRole.getRoleType(), host);
      roles.add(role);
    }
    Mockito.when(host.getRoles()).thenReturn(roles);
    return host;
  }

  @Test
  public void testFromRoles() {
    List<DbHost> hosts = Lists.newArrayList();
    List<DbRole> roles = Lists.newArrayList();
    // Ten hosts, host-1-1 to host-1-10, each with one HDFS DataNode role.
    for (Integer i : range(1, 11)) {
      DbHost host = createHost("host-1-" + i);
      hosts.add(host);

      DbRole role = createRoleFromHost("HDFS",
        HdfsServiceHandler.RoleNames.DATANODE.toString(), host);
      roles.add(role);
    }

    // The NameNode role is also placed on host-1-1, so its role set differs from the other nine
    // hosts.
    DbRole role = createRoleFromHost("HDFS",
      HdfsServiceHandler.RoleNames.NAMENODE.toString(), hosts.get(0));
    roles.add(role);

    List<HostGroupAndRoles> hostGroupAndRolesList =
      HostGroupAndRoles.fromRoles(roles);
    // Two groups are expected: host-1-1 on its own with DataNode and NameNode, then host-1-2 to
    // host-1-10 with DataNode only, rendered as a range.
    Assert.assertEquals(2, hostGroupAndRolesList.size());

    Assert.assertEquals("host-1-1",
      hostGroupAndRolesList.get(0).getHostGroup().toString());
    Assert.assertEquals("host-1-[2-10]",
      hostGroupAndRolesList.get(1).getHostGroup().toString());
  }

  @Test
  public void testFromHosts() {
    List<DbHost> hosts = Lists.newArrayList();
    for (Integer i : range(1, 11)) {
      HostGroupAndRoles.DisplayRole displayRole =
        new HostGroupAndRoles.DisplayRole("HDFS", HdfsServiceHandler.RoleNames.DATANODE.toString());
      DbHost host = createHostFromRoles("host-1-" + i, ImmutableList.of(displayRole));
      hosts.add(host);
    }

    HostGroupAndRoles.DisplayRole displayRole =
      new HostGroupAndRoles.DisplayRole("HDFS", HdfsServiceHandler.RoleNames.NAMENODE.toString());
    // An eleventh host carries only a NameNode role.
    DbHost host = createHostFromRoles("host-1-11", ImmutableList.of(displayRole));
    hosts.add(host);

    List<HostGroupAndRoles> hostGroupAndRolesList =
      HostGroupAndRoles.fromHosts(hosts);
    Assert.assertEquals(2, hostGroupAndRolesList.size());

    // The single NameNode host is expected first, although it was added last.
    Assert.assertEquals("host-1-11",
      hostGroupAndRolesList.get(0).getHostGroup().toString());
    Assert.assertEquals("host-1-[1-10]",
      hostGroupAndRolesList.get(1).getHostGroup().toString());
  }
}
