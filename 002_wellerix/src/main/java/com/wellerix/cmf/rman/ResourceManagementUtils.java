package com.wellerix.cmf.rman;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.LinkedHashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for resource management.
 */
public class ResourceManagementUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ResourceManagementUtils.class);
  private static final Joiner COMMA_JOINER = Joiner.on(", ");

  /**
   * Creates a list of resources for the given role using the
   * list of param specs used to collect the configuration.
   *
   * @param role The target role
   * @param configSpec A set of param specs containing resource information
   * @param configData A set of configuration entries
   * @return A list of resource entries configured in the given configuration
   */
  public static List<ResourceUnion> makeResources(DbRole role,
      ConfigSpec configSpec, Map<String, Object> configData) {
    List<ResourceUnion> resources = Lists.newArrayList();
    DbHost host = role.getHost();

    try {
      // When resource management is off for the role's host, or its flag cannot be parsed, an
      // empty list is returned and no resource is produced.
      if (!ResourceManagementParams.ENABLED.extractFromStringMapNoVersion(
          host.getConfigsMap()).booleanValue()) {
        return resources;
      }
    } catch (ParamParseException e) {
      LOG.error("Failed to extract RM enabled parameter for host: " + host.getId(), e);
      return resources;
    }

    NumericParamSpec shares = configSpec.getParam(ResourceManagementParams.CPU_SHARES);
    if (shares != null) {
      resources.add(ResourcesUtil.newCPUResource(shares.extract(configData)));
    }

    NumericParamSpec weight = configSpec.getParam(ResourceManagementParams.IO_WEIGHT);
    if (weight != null) {
      resources.add(ResourcesUtil.newIOResource(weight.extract(configData)));
    }

    // Soft limit and hard limit should either both be set or both not set.
    NumericParamSpec softLimit = configSpec.getParam(ResourceManagementParams.MEMORY_SOFT_LIMIT);
    NumericParamSpec hardLimit = configSpec.getParam(ResourceManagementParams.MEMORY_HARD_LIMIT);
    // Both memory limits must be declared together; a spec with only one of them throws
    // IllegalStateException instead of producing a half-filled memory resource.
    Preconditions.checkState((softLimit != null) == (hardLimit != null));
    if (hardLimit != null) {
      resources.add(ResourcesUtil.newMemoryResource(softLimit.extract(configData),
                                                    hardLimit.extract(configData)));
    }

    StringParamSpec customResources = configSpec.getParam(ResourceManagementParams.CUSTOM_RESOURCES);
    if (customResources != null) {
      String value = customResources.extract(configData);
      // A missing custom resource value adds nothing.
      if (value != null) {
        resources.addAll(ResourcesUtil.newCustomCGResourceList(value));
      }
    }

    return resources;
  }

  public static Collection<GroupResourceShare> convertShares(
      Multimap<String, String> supportedTypes,
      DbCluster cluster,
      Collection<ServiceResourceShare> shares) {

    // Figure out what service shares we have.
    List<GroupResourceShare> results = Lists.newArrayList();
    // A service listed twice keeps only its last percentage, since later puts overwrite earlier
    // ones.
    Map<DbService, Integer> service2Percentage = Maps.newHashMap();
    for (ServiceResourceShare share : shares) {
      LOG.info("Input: service {} has share {}", share.getService().getName(), share.getPercentage());
      service2Percentage.put(share.getService(), share.getPercentage());
    }

    // An ordered multimap from DbHost to the groups under that host that are
    // relevant. Example:
    // host1: [group1a, group1b]
    // host2: [group2a]
    // host3: [group1a, group1b]
    // ..
    // This multimap accomplished two goals. Firstly, it facilitates grouping
    // hosts by the groups they belong to, allowing allocating shares correctly.
    // Second, it collects the relevant groups, so we can ignore services
    // using groups that we can't collect data for in our percentage
    // calculations. That avoids the case where someone removes (for example)
    // yarn from a host and it then unfairly dominates the cluster shares, for example.
    Multimap<DbHost, DbRoleConfigGroup> hosts2Groups = LinkedHashMultimap.create();
    Set<DbRoleConfigGroup> loggedGroups = Sets.newHashSet();
    for (DbHost host : cluster.getHosts()) {
      for (DbRole role : host.getRoles()) {
        DbRoleConfigGroup group = role.getRoleConfigGroup();
        DbService service = group.getService();
        Collection<String> supportedRoleTypes = supportedTypes.get(service.getServiceType());
        boolean included = false;
        // If the group supports the type of resources we care about, and is from a service in
        // the spec, include it in the list of groups to process.
        if (service2Percentage.containsKey(service) && supportedRoleTypes.contains(group.getRoleType())) {
          hosts2Groups.put(host, group);
          included = true;
        }
        // Only the first sighting of each group is logged, so a group spread over many hosts logs
        // once.
        if (loggedGroups.add(group)) {
          LOG.info("{}ing group {}", included ? "Includ" : "Exclud", group.getName());
        }
      }
    }

    // Figure out representative host for the multiset of groups.
    Map<Collection<DbRoleConfigGroup>, DbHost> representatives = Maps.newHashMap();
    // Hosts with identical group collections overwrite each other here, so the representative is
    // the last such host in cluster order.
    for (Map.Entry<DbHost, Collection<DbRoleConfigGroup>> e : hosts2Groups.asMap().entrySet()) {
      representatives.put(e.getValue(), e.getKey());
    }

    // A multiset of collections of role config groups that represents what
    // groups we have on which hosts. Since it's a multiset, we don't care about
    // ordering. Example:
    // [group1a, group1b] x 20
    // [group2a] x 5
    // ..
    // etc, meaning that 20 hosts have the same groups, 5 have the same group
    // (and they're both the same service, most likely). Now, suppose that
    // service1 has 60% of the memory (say) and the service2 20%, the rest
    // unallocated. 20/25ths of that 80% should go to service1, 5/25 should go
    // to sevice2, in terms of groups g1a and g1b and g2a specifially.
    Multiset<Collection<DbRoleConfigGroup>> groupCollections = LinkedHashMultiset.create(hosts2Groups.asMap().values());
    Set<DbRoleConfigGroup> visited = Sets.newHashSet();
    // Processing the most common collection first, together with the visited set, means a group
    // shared by several collections takes its share from the collection found on the most hosts.
    Iterator itr = Multisets.copyHighestCountFirst(groupCollections).entrySet().iterator();
    while (itr.hasNext()) {
      Multiset.Entry<Collection<DbRoleConfigGroup>> e =
          (Multiset.Entry<Collection<DbRoleConfigGroup>>)itr.next();
      // The groups we need to allocate for.
      Collection<DbRoleConfigGroup> groupCollection = e.getElement();
      // The number of hosts with that collection.
      int count = e.getCount();
      // Get the representative host for this collection.
      DbHost representative = representatives.get(groupCollection);
      int totalPct = 0;

      // Add up all the pcts for the groups in the collection so we can figure
      // out what percentage to allocate for each of them, in the context of
      // the services on these hosts, not in the context of the sum total of
      // all service shares for the memory, etc.
      List<String> groupNames = Lists.newArrayList();
      for (DbRoleConfigGroup group : groupCollection) {
        // Unboxing cannot fail here because only groups whose service is in service2Percentage
        // were put into hosts2Groups.
        int pct = service2Percentage.get(group.getService());
        totalPct += pct;
        groupNames.add(group.getName());
      }
      LOG.info("Considering group permutation with {} occurrences and {} total percentage", count, totalPct);
      LOG.info("Groups: {}", COMMA_JOINER.join(groupNames));

      // Now, for the current set of groups we're looking at, allocate
      // percentages.
      for (DbRoleConfigGroup group : groupCollection) {
        // If we allocated for this group in a previous iteration, skip it.
        if (visited.contains(group)) {
          continue;
        }

        int pct = service2Percentage.get(group.getService());
        // What percentage of the total pct should this group get?
        int groupPct = (int) (((double) pct / totalPct) * 100);
        results.add(new GroupResourceShare(group, groupPct, representative));
        LOG.info("Output: group {} has share {}", group.getName(), groupPct);
        visited.add(group);
      }
    }

    return results;
  }

  /**
   * Get all parameter specs for parameters which are tagged as resource management, along
   * with lists of the roles they correspond to.
   */
  public static List<ResourceManagementParams.ParamAndHandlers> getAllParamsAndHandlers(
      ServiceHandlerRegistry shr, DbCluster cluster) {
    Release version = cluster.getCdhVersion();
    ImmutableList.Builder<ResourceManagementParams.ParamAndHandlers> b = ImmutableList.builder();
    Map<ParamSpec<?>, Multimap<ServiceHandler, RoleHandler>> roleParams2Handlers = Maps.newHashMap();
    for (ServiceHandler sh : shr.getAllByVersion(version)) {
      // All service params.
      for (ParamSpec<?> ps : sh.getConfigSpec().getParams()) {
        if (ps.supportsVersion(version)) {
          if (ps.getAutoConfigWizard() == AutoConfigWizard.RM) {
            b.add(new ResourceManagementParams.ParamAndHandlers(ps, sh.getServiceType()));
          }
        }
      }

      // For roles, build up collections of mappings from params to handlers
      // since there is not a 1:1 relation here like there is for service params.
      for (RoleHandler rh : sh.getRoleHandlers()) {
        for (ParamSpec<?> ps : rh.getConfigSpec().getParams()) {
          if (ps.supportsVersion(version) && ps.getAutoConfigWizard() == AutoConfigWizard.RM) {
            ParamSpecId<?> id = ps.getId();
            // A role param is dropped when the role's resource handler does not support that kind
            // of resource: CPU shares, memory hard limit, or block IO weight.
            if ((id.equals(ResourceManagementParams.CPU_SHARES) && !rh.getResourceManagementHandler().cpuShares()) ||
                (id.equals(ResourceManagementParams.MEMORY_HARD_LIMIT) && !rh.getResourceManagementHandler().memoryHardLimit()) ||
                (id.equals(ResourceManagementParams.IO_WEIGHT) && !rh.getResourceManagementHandler().blkioWeight())) {
              continue;
            }

            Multimap<ServiceHandler, RoleHandler> handlers = roleParams2Handlers.get(ps);
            if (handlers == null) {
              handlers = HashMultimap.create();
              roleParams2Handlers.put(ps, handlers);
            }
            handlers.put(sh, rh);
          }
        }
      }
    }

    for (Map.Entry<ParamSpec<?>, Multimap<ServiceHandler, RoleHandler>> e : roleParams2Handlers.entrySet()) {
      // Each role param comes out once with every service and role handler pair that uses it,
      // after all service params.
      b.add(new ResourceManagementParams.ParamAndHandlers(e.getKey(), e.getValue()));
    }

    return b.build();
  }
}
