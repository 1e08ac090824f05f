/*
 * Merges the role config groups of a service that share a role type, and combines groups whose
 * configs hold identical key/value pairs into one new group. Each merged group gets fresh copies
 * of the configs, and the roles move into it. Every public entry point groups the input by service
 * and role type and hands each bucket to the private merge. That private merge builds the new
 * groups, then renames them so that the largest one takes the base name. merge(DbService) applies
 * the new groups and configs to the service by set differences. The collection variants return
 * Results for the caller to persist, and pass through unchanged any groups and configs they did
 * not touch. The directive variant first moves roles into existing groups outside the merge and
 * then delegates.
 */
package com.wellerix.cmf.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleConfigGroupMerger {

  private static final Logger LOG =
      LoggerFactory.getLogger(RoleConfigGroupMerger.class);

  /**
   * Builds non-base group names from service name, role type and counter, e.g. "svc", "T", 2 gives
   * "svc-T-2".
   */
  private static final Joiner JOINER = Joiner.on('-');

  /**
   * Ignores the counter and returns the group's current name; because the private merge sets the
   * new hyphenated name before asking for a display name, that name is what comes back.
   */
  private static final DbRoleConfigGroup.DisplayNameGenerator DEFAULT_GENERATOR =
      new DbRoleConfigGroup.DisplayNameGenerator() {
        @Override
        public String getDisplayName(DbRoleConfigGroup group, int counter) {
          return group.getName();
        }
      };

  /**
   * Collects merge output; the lists allow duplicates, and the getters return the live lists
   * rather than copies.
   */
  public static class Results {
    private final List<DbRoleConfigGroup> groups = Lists.newArrayList();
    private final List<DbConfig> configs = Lists.newArrayList();

    @VisibleForTesting
    void addGroups(Collection<DbRoleConfigGroup> newGroups) {
      groups.addAll(newGroups);
    }

    private void addConfigs(Collection<DbConfig> newConfigs) {
      configs.addAll(newConfigs);
    }

    private void addResults(Results other) {
      addGroups(other.getGroups());
      addConfigs(other.getConfigs());
    }

    /**
     * Returns role config groups sorted by number of roles, with
     * the largest groups comming first. When two groups have the
     * same number of roles, the one with the highest hashcode first.
     */
    @VisibleForTesting
    List<DbRoleConfigGroup> getGroupsSortedByRoles() {
      // Sorts a copy, so the order of the groups list itself is left as added.
      List<DbRoleConfigGroup> sortedGroups =
          Lists.newArrayList(getGroups());
      Collections.sort(sortedGroups, new Comparator<DbRoleConfigGroup>() {
        public int compare(DbRoleConfigGroup g1, DbRoleConfigGroup g2) {
          Set<DbRole> rs1 = g1.getRoles();
          Set<DbRole> rs2 = g2.getRoles();
          // reverse sort by group size
          int result = Ints.compare(rs2.size(), rs1.size());
          if (result != 0) {
            return result;
          } else {
            // Break ties by the role set's hash code, in reverse.
            return Ints.compare(rs2.hashCode(), rs1.hashCode());
          }
        }
      });
      return sortedGroups;
    }

    public Collection<DbRoleConfigGroup> getGroups() {
      return groups;
    }

    public Collection<DbConfig> getConfigs() {
      return configs;
    }

    @Override
    public String toString() {
      return Objects.toStringHelper(this)
          .add("groups", groups)
          .add("configs", configs)
          .toString();
    }
  }

  /**
   * Consulted only for non-base groups during renaming.
   */
  private final DbRoleConfigGroup.DisplayNameGenerator generator;

  public RoleConfigGroupMerger() {
    this(DEFAULT_GENERATOR);
  }

  public RoleConfigGroupMerger(
      DbRoleConfigGroup.DisplayNameGenerator generator) {
    this.generator = generator;
  }

  /**
   * Merges role config groups. Newly created groups are not persisted.
   */
  public void merge(DbService service) {
    Preconditions.checkNotNull(service);

    dump("input", ImmutableSet.of(service), service.getRoleConfigGroups(),
        service.getConfigs());

    // Groups of different role types are never merged together, so each role type's bucket is
    // handled on its own.
    Multimap<String, DbRoleConfigGroup> roleType2Groups =
        HashMultimap.create();
    for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
      roleType2Groups.put(group.getRoleType(), group);
    }

    for (Collection<DbRoleConfigGroup> groups : roleType2Groups.asMap().values()) {
      Multimap<DbRoleConfigGroup, DbConfig> group2Configs =
          HashMultimap.create();
      for (final DbRoleConfigGroup group : groups) {
        // A config belongs to a group when its group equals that group; service-scoped configs
        // with no group match none and are left alone.
        group2Configs.putAll(group,
            Collections2.filter(service.getImmutableConfigs(),
                new Predicate<DbConfig>() {
                  @Override
                  public boolean apply(DbConfig config) {
                    return Objects.equal(config.getRoleConfigGroup(),
                        group);
                  }
                }));
      }

      // Every group in the results is newly created, so the differences below remove all of this
      // role type's old groups, including a dropped empty base group, and add all the new ones.
      Results results = merge(service, groups, group2Configs);

      Set<DbRoleConfigGroup> beforeGroups = Sets.newHashSet(groups);
      Set<DbRoleConfigGroup> afterGroups = Sets.newHashSet(results.getGroups());

      for (DbRoleConfigGroup toRemove : Sets.difference(beforeGroups, afterGroups)) {
        service.removeRoleConfigGroup(toRemove);
      }
      for (DbRoleConfigGroup toAdd : Sets.difference(afterGroups, beforeGroups)) {
        service.addRoleConfigGroup(toAdd);
      }

      // Only configs of this role type's groups are compared, so other configs of the service stay
      // untouched.
      Set<DbConfig> beforeConfigs = Sets.newHashSet(group2Configs.values());
      Set<DbConfig> afterConfigs = Sets.newHashSet(results.getConfigs());

      for (DbConfig toRemove : Sets.difference(beforeConfigs, afterConfigs)) {
        service.removeConfig(toRemove);
      }
      for (DbConfig toAdd : Sets.difference(afterConfigs, beforeConfigs)) {
        service.addConfig(toAdd);
      }
    }

    dump("output", ImmutableSet.of(service), service.getRoleConfigGroups(),
        service.getConfigs());

  }

  /**
   * Merges role config groups of the given services. The caller
   * is responsible for persisting the objects referenced by the
   * results.
   */
  public Results merge(Collection<DbService> allServices,
      Collection<DbRoleConfigGroup> allGroups, Collection<DbConfig> allConfigs) {
    Preconditions.checkNotNull(allServices);
    Preconditions.checkNotNull(allGroups);
    Preconditions.checkNotNull(allConfigs);

    dump("input", allServices, allGroups, allConfigs);

    // Whatever no service in allServices claims stays in these sets and is returned unchanged at
    // the end.
    Set<DbRoleConfigGroup> leftoverGroups = Sets.newHashSet(allGroups);
    Set<DbConfig> leftoverConfigs = Sets.newHashSet(allConfigs);

    Results total = new Results();
    Multimap<DbService, DbRoleConfigGroup> service2Groups =
        HashMultimap.create();
    for (DbRoleConfigGroup group : allGroups) {
      service2Groups.put(group.getService(), group);
    }

    Multimap<DbService, DbConfig> service2Configs = HashMultimap.create();
    for (DbConfig config : allConfigs) {
      // Such configs are never put into service2Configs, so they remain in leftoverConfigs.
      if (config.getService() == null) {
        // Configs without a service are left as they are.
        continue;
      }
      service2Configs.put(config.getService(), config);
    }

    // A service listed here with no groups in allGroups produces no output.
    for (DbService service : allServices) {
      Multimap<String, DbRoleConfigGroup> roleType2Groups =
          HashMultimap.create();
      for (DbRoleConfigGroup group : service2Groups.get(service)) {
        roleType2Groups.put(group.getRoleType(), group);
      }

      for (Collection<DbRoleConfigGroup> groups : roleType2Groups.asMap().values()) {
        Multimap<DbRoleConfigGroup, DbConfig> group2Configs =
            HashMultimap.create();
        // A config whose group is outside this bucket, or is null, is skipped here and stays
        // leftover unless another bucket claims it.
        for (DbConfig config : service2Configs.get(service)) {
          DbRoleConfigGroup group = config.getRoleConfigGroup();
          if (groups.contains(group)) {
            group2Configs.put(group, config);
          }
        }

        // Removing claimed items here keeps them from reappearing when leftovers are appended
        // below.
        leftoverGroups.removeAll(groups);
        leftoverConfigs.removeAll(group2Configs.values());

        Results results = merge(service, groups, group2Configs);
        total.addResults(results);
      }
    }
    total.addGroups(leftoverGroups);
    total.addConfigs(leftoverConfigs);

    dump("output", allServices, total.getGroups(), total.getConfigs());

    return total;
  }

  /**
   * Merges as the three argument merge does, after moving each directive's role into an existing
   * group of its service: of the service's groups of the role's type, other than the groups to
   * merge, the one with the most roles, the base group on a tie, then the first by name. A
   * directive whose service is among the services to merge is refused with
   * IllegalStateException, since its groups would be merged away.
   */
  public Results merge(Collection<DbService> allServices,
      Collection<DbRoleConfigGroup> allGroups, Collection<DbConfig> allConfigs,
      Collection<MergeIntoExistingGroupDirective> directives) {
    Preconditions.checkNotNull(directives);
    // Linked sets keep the caller's order of groups and targets.
    Set<DbRoleConfigGroup> remaining = Sets.newLinkedHashSet(allGroups);
    Set<DbRoleConfigGroup> targets = Sets.newLinkedHashSet();
    for (MergeIntoExistingGroupDirective directive : directives) {
      DbRole role = directive.getRole();
      DbService service = role.getService();
      // Directives may only touch services outside the merge; the target search below skips groups
      // in allGroups, so a target is a group that survives.
      Preconditions.checkState(!allServices.contains(service),
          "Service %s of role %s is merged and cannot take a merge directive",
          service, role.getName());
      DbRoleConfigGroup from = role.getRoleConfigGroup();
      // The target is chosen before the role leaves its old group, so the role's own group still
      // counts in the size comparison.
      DbRoleConfigGroup target = findExistingGroup(service, role, allGroups);
      Preconditions.checkState(target != null, "No existing role config group for role %s",
          role.getName());
      if (from != null) {
        from.removeRole(role);
        // A source group left with roles is still merged; one that becomes empty is dropped from
        // the merge input entirely.
        if (from.getRoles().isEmpty()) {
          remaining.remove(from);
        }
      }
      target.addRole(role);
      remaining.remove(target);
      targets.add(target);
    }
    Results total = merge(allServices, remaining, allConfigs);
    // Targets are appended so the caller also persists the groups that received roles.
    total.addGroups(targets);
    return total;
  }

  /**
   * Candidates are the service's groups of the role's type that are not in mergedGroups. Ordering
   * puts more roles first, then a base group, then names in ascending order. With A (3 roles), B
   * (3 roles, base) and C (1 role), B wins.
   */
  private static DbRoleConfigGroup findExistingGroup(DbService service, final DbRole role,
      Collection<DbRoleConfigGroup> mergedGroups) {
    List<DbRoleConfigGroup> candidates = Lists.newArrayList();
    for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
      if (!mergedGroups.contains(g) && g.getRoleType().equals(role.getRoleType())) {
        candidates.add(g);
      }
    }
    Collections.sort(candidates, new Comparator<DbRoleConfigGroup>() {
      @Override
      public int compare(DbRoleConfigGroup g1, DbRoleConfigGroup g2) {
        int result = Ints.compare(g2.getRoles().size(), g1.getRoles().size());
        if (result != 0) {
          return result;
        }
        result = Boolean.compare(g2.isBase(), g1.isBase());
        if (result != 0) {
          return result;
        }
        return g1.getName().compareTo(g2.getName());
      }
    });
    // A null result makes the caller fail its checkState.
    return candidates.isEmpty() ? null : candidates.get(0);
  }

  /**
   * Combines one service's groups of a single role type, given each group's configs, and returns
   * newly built groups and configs. The input groups end up without roles.
   */
  private Results merge(DbService service, Collection<DbRoleConfigGroup> groups,
      Multimap<DbRoleConfigGroup, DbConfig> group2Configs) {
    Preconditions.checkNotNull(group2Configs);
    Preconditions.checkNotNull(groups);

    String roleType = null;
    DbRoleConfigGroup baseGroup = null;

    for (DbRoleConfigGroup group : groups) {
      // A second base group lands in the else branch and fails checkArgument with
      // IllegalArgumentException.
      if (baseGroup == null && group.isBase()) {
        baseGroup = group;
      } else {
        Preconditions.checkArgument(!group.isBase());
      }

      // With an empty groups collection, roleType stays null and the result is empty.
      if (roleType == null) {
        roleType = group.getRoleType();
      } else {
        Preconditions.checkArgument(group.getRoleType().equals(roleType));
      }
    }

    // Copy input data.
    groups = Sets.newHashSet(groups);
    // Copies let the empty base group be dropped without changing the caller's collections.
    group2Configs = HashMultimap.create(group2Configs);

    // Drop the base group if it is empty.
    if (baseGroup != null && baseGroup.getRoles().isEmpty() &&
        group2Configs.get(baseGroup).isEmpty() && groups.size() > 1) {
      groups.remove(baseGroup);
    }

    // Build map of group -> k,v map
    Map<DbRoleConfigGroup, Map<String, String>> group2KVMap =
        Maps.newHashMap();
    // A group without configs maps to an empty map, so every config-less group merges into the
    // same destination.
    for (DbRoleConfigGroup group : groups) {
      Map<String, String> kvs = Maps.newHashMap();
      for (DbConfig config : group2Configs.get(group)) {
        kvs.put(config.getAttr(), config.getValueCoercingNull());
      }
      group2KVMap.put(group, kvs);
    }

    // Build k,v map -> group map
    Multimap<Map<String, String>, DbRoleConfigGroup> configMap2Groups =
        HashMultimap.create();
    // Groups whose maps are equal as maps, i.e. have the same entries, share one key and are
    // merged into one destination.
    for (DbRoleConfigGroup group : groups) {
      configMap2Groups.put(group2KVMap.get(group), group);
    }

    // k,v map -> group name
    Results results = new Results();
    // These numeric names are temporary; the renaming pass below replaces them.
    int groupNameSuffix = 1;
    for (Map.Entry<Map<String, String>, Collection<DbRoleConfigGroup>> e :
        configMap2Groups.asMap().entrySet()) {
      Map<String, String> configs = e.getKey();
      Collection<DbRoleConfigGroup> toMerge = e.getValue();
      DbRoleConfigGroup destination =
          new DbRoleConfigGroup(roleType, String.valueOf(groupNameSuffix++));
      destination.setConfigRevision(service.getCurrentConfigRevision());
      List<DbConfig> destinationConfigs = Lists.newArrayList();
      for (Map.Entry<String, String> config : configs.entrySet()) {
        DbConfig merged = new DbConfig(service, destination, config.getKey(), config.getValue());
        // The merged config keeps the update context (e.g. AUTO_CONFIG) of those it stands for.
        for (DbConfig source : group2Configs.get(toMerge.iterator().next())) {
          if (source.getAttr().equals(config.getKey())) {
            merged.setUpdateContext(source.getUpdateContext());
          }
        }
        destinationConfigs.add(merged);
      }
      for (DbRoleConfigGroup group : toMerge) {
        // Iterates over a copy because removeRole changes the set being walked.
        for (DbRole role : Sets.newHashSet(group.getRoles())) {
          group.removeRole(role);
          // Only the role's group changes: addRole would also enter the role in its service,
          // which the caller does when it creates the role.
          destination.getRoles().add(role);
          role.setRoleConfigGroup(destination);
        }
      }
      results.addGroups(ImmutableList.of(destination));
      results.addConfigs(destinationConfigs);
    }

    // Give the groups new names.
    groupNameSuffix = 1;
    // Largest groups come first. Given a base group and results of 5, 3 and 1 roles, the 5-role
    // group gets the base name, and the others become "svc-T-1" and "svc-T-2".
    for (DbRoleConfigGroup group : results.getGroupsSortedByRoles()) {
      String newName;
      String newDisplayName;
      if (baseGroup != null) {
        // Clearing baseGroup makes only the first sorted group the base and lets the check after
        // the loop pass.
        baseGroup = null;
        group.setBase(true);
        newName = DbRoleConfigGroup.getBaseName(service, group.getRoleType());
        newDisplayName = newName;
      } else {
        newName = JOINER.join(service.getName(), roleType, groupNameSuffix);
        // The name is set before calling the generator so it sees the final name.
        group.setName(newName);
        newDisplayName = generator.getDisplayName(group, groupNameSuffix);
        groupNameSuffix++;
      }
      group.setName(newName);
      group.setDisplayName(newDisplayName);
    }

    // The base group we got was not utilized; that's bad.
    Preconditions.checkArgument(baseGroup == null);

    return results;
  }

  /**
   * Logs services, groups with their role names, and configs with scope and value at info level.
   */
  private void dump(String phase, Collection<DbService> services,
      Collection<DbRoleConfigGroup> groups, Collection<DbConfig> configs) {
    LOG.info("Dumping " + phase);
    for (DbService s : services) {
      LOG.info(String.format("Service '%s'", s.getName()));
    }
    for (DbRoleConfigGroup g : groups) {
      Collection<String> rolenames = Collections2.transform(g.getRoles(),
          new Function<DbRole, String>() {
            @Override
            public String apply(DbRole input) {
              return "'" + input.getName() + "'";
            }
          });
      LOG.info(String.format("Group '%s' with %s", g.getName(),
          rolenames.isEmpty() ? "no members" : ("members " +
            Joiner.on(", ").join(rolenames))));
    }
    for (DbConfig c : configs) {
      String context;
      switch (c.getConfigScope()) {
        case SERVICE:
          context = String.format("service '%s'", c.getService().getName());
          break;
        case ROLE_CONFIG_GROUP:
          context = String.format("group '%s'", c.getRoleConfigGroup().getName());
          break;
        case ROLE:
          context = String.format("role '%s'", c.getRole().getName());
          break;
        case CONFIG_CONTAINER:
          context = String.format("container '%s'", c.getConfigContainer().getConfigType());
          break;
        case HOST:
          context = String.format("host '%s'", c.getHost().getHostId());
          break;
        // Any other scope throws, which aborts the surrounding merge.
        default:
          throw new IllegalArgumentException("config with unknown scope " +
              c.getConfigScope());
      }
      LOG.info(String.format("Config for %s with kv '%s','%s'", context,
          c.getAttr(), c.getValueCoercingNull()));
    }
  }
}
