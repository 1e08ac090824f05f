/*
 * Groups hosts that carry the same set of roles, where a role counts as a service type plus role
 * type pair. Each group pairs a compact HostGroup description of its host names with its roles
 * sorted by display text. fromRoles starts from roles and groups them by host, while fromHosts
 * starts from hosts and also sorts the groups by host description. DisplayRole equality on the two
 * raw type strings lets role sets serve as multimap keys.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Representation of a set of hosts sharing the same roles. Holds the
 * full display name of the hosts (HostGroup) and formatted representation of
 * their roles (List<DisplayRole>).
 */
public class HostGroupAndRoles {

  public HostGroup getHostGroup() {
    return hostGroup;
  }

  public List<DisplayRole> getDisplayRoles() {
    return displayRoles;
  }

  private final HostGroup hostGroup;
  private final List<DisplayRole> displayRoles;

  /**
   * Copies the set into a list and sorts it alphabetically by each role's display text, for
   * example "Foo Gateway" before "Foo Server".
   */
  private HostGroupAndRoles(
      HostGroup hostGroup,
      Set<DisplayRole> displayRoles) {
    this.hostGroup = hostGroup;
    this.displayRoles = Lists.newArrayList(displayRoles);
    Collections.sort(this.displayRoles, new Comparator<DisplayRole>() {
      @Override
      public int compare(DisplayRole r1, DisplayRole r2) {
        return r1.toString().compareTo(r2.toString());
      }
    });
  }

  /**
   * Hosts that have no role in the input do not appear; the returned list is not sorted, so its
   * order follows the multimap's iteration.
   */
  public static List<HostGroupAndRoles> fromRoles(Collection<DbRole> roles) {
    // Get hosts to roles.
    Multimap<DbHost, DbRole> rolesByHost = ArrayListMultimap.create();
    for (DbRole role : roles) {
      rolesByHost.put(role.getHost(), role);
    }

    // Get roles to hosts names
    Multimap<Set<DisplayRole>, String> hostsByRoles = ArrayListMultimap.create();
    for (Map.Entry<DbHost, Collection<DbRole>> e : rolesByHost
        .asMap().entrySet()) {
      // ImmutableSet drops duplicates, so two roles of service S and role type R on one host count
      // as a single DisplayRole.
      ImmutableSet.Builder<DisplayRole> builder = ImmutableSet.builder();
      for (DbRole r : e.getValue()) {
        builder.add(new DisplayRole(r));
      }
      // Sets compare by content regardless of insertion order, so hosts with the same roles end up
      // under one key and one group.
      hostsByRoles.put(builder.build(), e.getKey().getDisplayName());
    }

    // Finally get the list
    List<HostGroupAndRoles> result = Lists.newArrayList();
    for (Map.Entry<Set<DisplayRole>, Collection<String>> e : hostsByRoles
        .asMap().entrySet()) {
      Set<DisplayRole> roleset = e.getKey();
      Collection<String> hostNames = e.getValue();
      result.add(new HostGroupAndRoles(new HostGroup(hostNames), roleset));
    }

    return result;
  }

  /**
   * Unlike fromRoles, a host without roles is kept under the empty role set, and the groups are
   * sorted by their host description string.
   */
  public static List<HostGroupAndRoles> fromHosts(Collection<DbHost> hosts) {
    // Get roles to hosts names
    Multimap<Set<DisplayRole>, String> hostsByRoles = ArrayListMultimap.create();
    for (DbHost host : hosts) {
      ImmutableSet.Builder<DisplayRole> builder = ImmutableSet.builder();
      for (DbRole r : host.getRoles()) {
        builder.add(new DisplayRole(r));
      }
      hostsByRoles.put(builder.build(), host.getDisplayName());
    }

    // Finally get the list
    List<HostGroupAndRoles> result = Lists.newArrayList();
    for (Map.Entry<Set<DisplayRole>, Collection<String>> e : hostsByRoles
        .asMap().entrySet()) {
      Set<DisplayRole> roles = e.getKey();
      Collection<String> hostNames = e.getValue();
      result.add(new HostGroupAndRoles(new HostGroup(hostNames), roles));
    }
    Collections.sort(result, new Comparator<HostGroupAndRoles>() {
      @Override
      public int compare(
          HostGroupAndRoles g1,
          HostGroupAndRoles g2) {
        return g1.getHostGroup().toString().compareTo(g2.getHostGroup().toString());
      }
    });
    return result;
  }

  /**
   * Formatted representation of a Role.
   */
  public static class DisplayRole {
    private final String serviceType;
    private final String roleType;

    public String getServiceType() {
      return serviceType;
    }

    public String getRoleType() {
      return roleType;
    }

    /**
     * Keeps only capital letters and digits of the humanized name, so a humanized "Data Node 2"
     * becomes "DN2".
     */
    public String getAbbreviation() {
      return Humanize.humanizeRoleType(roleType).replaceAll("[^A-Z0-9]", "");
    }

    /**
     * Reads the service type through the role's service, so the role must have a service.
     */
    public DisplayRole(DbRole role) {
      this(role.getService().getServiceType(), role.getRoleType());
    }

    public DisplayRole(String serviceType, String roleType) {
      this.serviceType = serviceType;
      this.roleType = roleType;
    }

    /**
     * Avoids repeating the service name: with service "Foo", a role shown as "Foo Server" stays
     * "Foo Server", but "Gateway" becomes "Foo Gateway".
     */
    @Override
    public String toString() {
      String displayServiceType = Humanize.humanizeServiceType(serviceType);
      String displayRoleType = Humanize.humanizeRoleType(roleType);

      if (displayRoleType.indexOf(displayServiceType) != -1) {
        return displayRoleType;
      }

      return displayServiceType + " " + displayRoleType;
    }

    /**
     * hashCode and equals both use the raw type strings rather than the display text, so they stay
     * consistent; two roles that display alike but have different raw strings stay distinct.
     */
    @Override
    public int hashCode() {
      return Objects.hashCode(serviceType, roleType);
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof DisplayRole)) {
        return false;
      }

      DisplayRole other = (DisplayRole) obj;

      return Objects.equal(this.serviceType, other.serviceType)
          && Objects.equal(this.roleType, other.roleType);
    }
  }
}
