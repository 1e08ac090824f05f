/*
 * Keeps two host lists that live as configs on the role config groups of a service's master roles:
 * the host-exclusion list and the maintenance-state host list. The public entry points start
 * config work on the OperationsManager, turn the slave roles into host names and delegate to the
 * matching ...Config method. The ...Config methods read each master group's stored value, add or
 * remove hosts, and then write the result back or delete the config. updateBlacklistConfig also
 * drops the same hosts from the maintenance list when the handler defines that param. getMasters
 * checks that the service type matches the handler and finds the master roles, which every other
 * method relies on.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.HdfsMaintenanceStateHostsParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsMaintenanceStateHost;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Some helper methods for writing decommissionable service handlers.
 */
public class CommissionHelpers {
  /**
   * Starts a config-work unit described by a localized message, then passes the slaves' host names
   * to updateBlacklistConfig, which does the actual reads and writes.
   */
  public static void updateBlacklist(
      final DecommissionableServiceHandler sh, ServiceDataProvider sdp,
      final CmfEntityManager em, String cmdName, final DbService service,
      Collection<DbRole> slaves, boolean add) {
    Set<DbRole> masters = getMasters(sh, service);
    // Throws IllegalStateException when the handler names no master role type or the service has
    // no role of that type, because there would be no config group to hold the list.
    Preconditions.checkState(!masters.isEmpty());
    final OperationsManager om = sdp.getOperationsManager();
    // Builds the key "message.blacklistedRole" when adding and "message.unblacklistedRole" when
    // removing, with cmdName as its argument.
    String desc = I18n.t(
        String.format("message.%sblacklistedRole", add ? "" : "un"), cmdName);
    om.beginConfigWork(em, desc, false);

    // A hash set keeps each host name once, even when several slaves run on the same host.
    final Set<String> slaveHosts = Sets.newHashSet();
    for (DbRole slave : slaves) {
      slaveHosts.add(slave.getHost().getName());
    }
    updateBlacklistConfig(sh, om, em, service, slaveHosts, add);
  }

  /**
   * Unlike updateBlacklist it neither starts config work nor checks that masters exist, so a
   * caller that uses it directly takes on both.
   */
  public static void updateBlacklistConfig(final DecommissionableServiceHandler sh,
      final OperationsManager om, CmfEntityManager em, final DbService service,
      final Set<String> slaveHosts, boolean add) {
    final StringListParamSpec hostExcludePs =
        sh.getDecommissionMetadata().hostExcludeParam;
    // Masters that share one role config group collapse to a single entry, so each group is read
    // and written only once.
    Set<DbRoleConfigGroup> masterRcgs = getMasters(sh, service).stream().map(
        (DbRole role) -> role.getRoleConfigGroup()).collect(Collectors.toSet());
    for (final DbRoleConfigGroup rcg : masterRcgs) {
      DbConfig existing = rcg.getConfig(hostExcludePs.getTemplateName());
      // A group with no stored config starts from an empty list.
      List<String> existingList = Collections.emptyList();
      if (existing != null) {
        try {
          existingList = hostExcludePs.extract(existing.getValueCoercingNull(),
              service.getServiceVersion());
        } catch (ParamParseException e) {
          // A stored value that cannot be parsed stops the whole update instead of being
          // overwritten.
          throw new IllegalStateException(e);
        }
      }
      // Example: stored [a, b] with slaveHosts {b, c} gives {a, b, c} when adding and {a} when
      // removing; the stored order is not kept.
      final Set<String> hostnames = Sets.newHashSet(existingList);

      for (String host : slaveHosts) {
        if (add) {
          hostnames.add(host);
        } else { // just remove the hosts, don't touch the existing ones
          hostnames.remove(host);
        }
      }
      
      // An empty result deletes the config rather than storing an empty list.
      if (hostnames.isEmpty()) {
        om.deleteConfigIfFound(em, hostExcludePs, service, null, rcg, null,
            null);
        continue;
      }

      om.setConfig(em, hostExcludePs, Lists.newArrayList(hostnames), service,
          null, rcg, null, null);
    }
    // The hosts are removed from the maintenance list (add is false) whichever way the exclusion
    // list was changed.
    if (sh.getDecommissionMetadata().hostsInMaintenanceParam != null) {
      updateOfflineListConfig(sh, om, em, service, slaveHosts, false, null);
    }

  }

  /**
   * Works like updateBlacklist but for the maintenance list, and it needs a timeout whenever hosts
   * are being added.
   */
  public static void updateOfflineList(
      final DecommissionableServiceHandler sh, ServiceDataProvider sdp,
      final CmfEntityManager em, String cmdName, final DbService service,
      Collection<DbRole> slaves, boolean addToOffline, Long timeout) {
    Set<DbRole> masters = getMasters(sh, service);
    Preconditions.checkState(!masters.isEmpty());
    // A timeout is needed only when adding, because it sets each new entry's expiry.
    Preconditions.checkState(!addToOffline || timeout != null);
    final OperationsManager om = sdp.getOperationsManager();
    String desc = I18n.t(
        String.format("message.%sblacklistedRole", addToOffline ? "" : "un"),
        cmdName);
    om.beginConfigWork(em, desc, false);

    Set<String> slaveHostnames =
        slaves.stream().map((DbRole slave) -> slave.getHost().getName())
            .collect(Collectors.toSet());
    updateOfflineListConfig(sh, om, em, service, slaveHostnames, addToOffline,
        timeout);
  }

  public static void updateOfflineListConfig(
      final DecommissionableServiceHandler sh, final OperationsManager om,
      CmfEntityManager em, final DbService service, final Set<String> hostnames,
      boolean add, Long timeoutMs) {
    Long expirationTimeMs = null;
    if (add) {
      // The expiry is absolute and computed once, so every added host in every group gets the same
      // value; for example, a timeout of 60000 at time T gives T + 60000.
      expirationTimeMs = System.currentTimeMillis() + timeoutMs;
    }

    Set<DbRoleConfigGroup> masterRcgs = getMasters(sh, service).stream().map(
        (DbRole role) -> role.getRoleConfigGroup()).collect(Collectors.toSet());

    HdfsMaintenanceStateHostsParamSpec maintHostsParam =
        sh.getDecommissionMetadata().hostsInMaintenanceParam;
    for (DbRoleConfigGroup rcg : masterRcgs) {
      List<HdfsMaintenanceStateHost> existingHosts;
      try {
        // Reads the current maintenance entries directly from the group; a parse failure aborts
        // the update as IllegalStateException.
        existingHosts = maintHostsParam.extract(rcg);
      } catch (ParamParseException e) {
        throw new IllegalStateException(e);
      }
      List<HdfsMaintenanceStateHost> newList = Lists.newLinkedList();

      if (add) {
        // Adding appends new entries after the existing ones and does not check whether a host is
        // already listed.
        newList.addAll(existingHosts);
        for (String host : hostnames) {
          newList.add(new HdfsMaintenanceStateHost(host, expirationTimeMs));
        }
      } else {
        // Removing keeps only the entries whose host is not in hostnames.
        for (HdfsMaintenanceStateHost host : existingHosts) {
          if (!hostnames.contains(host.getHost())) {
            newList.add(host);
          }
        }
      }

      // Writes only when the list became empty (the config is deleted) or its size changed;
      // removing hosts that are not listed leaves the size unchanged, so nothing is written.
      if (newList.isEmpty()) {
        om.deleteConfigIfFound(em, maintHostsParam, service, null, rcg, null,
            null);
      } else if (newList.size() != existingHosts.size()) {
        // we have changed the value.
        om.setConfig(em, maintHostsParam, newList, service, null, rcg, null,
            null);
      }
    }
  }

  public static Set<DbRole> getMasters(DecommissionableServiceHandler sh,
      DbService service) {
    Preconditions.checkNotNull(service, "Service is null");
    // Throws IllegalArgumentException when the service's type differs from the handler's type.
    Preconditions.checkArgument(
        service.getServiceType().equals(sh.getServiceType()),
        "Service is not " + sh.getServiceType() + ", rather it's "
            + service.getServiceType());
    // With no master role type the result is empty, which makes both update entry points fail
    // their checkState and makes mastersAvailable return false.
    if (sh.getDecommissionMetadata().masterRoleType == null) {
      return Collections.emptySet();
    }
    return service.getRolesWithType(
        sh.getDecommissionMetadata().masterRoleType.name());
  }

  /**
   * Returns true if at least one master is running or busy and every other
   * master is stopped.
   */
  public static boolean mastersAvailable(DecommissionableServiceHandler sh,
      DbService service) {
    // Examples: RUNNING and STOPPED gives true; all STOPPED gives false; any master in another
    // state returns false at once.
    boolean oneRunning = false;
    for (DbRole master : getMasters(sh, service)) {
      RoleState state = master.getConfiguredStatusEnum();
      // Ignore stopped roles, assume they were explicitly stopped by somebody.
      if (state == RoleState.RUNNING || state == RoleState.BUSY) {
        oneRunning = true;
      } else if (state != RoleState.STOPPED) {
        return false;
      }
    }
    return oneRunning;
  }
}
