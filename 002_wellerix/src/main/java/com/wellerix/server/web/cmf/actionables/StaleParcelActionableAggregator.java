/*
 * Turns roles that parcel status reports as needing a restart into warnings. Statuses are built
 * per cluster and merged into one service-to-roles map, which is then walked service by service. A
 * service whose running roles are all stale yields a single service-level warning in place of one
 * warning per role. The count is just the size of the full list, so counting does the same work as
 * listing.
 */
package com.wellerix.server.web.cmf.actionables;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.parcel.ParcelActiveStatus;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StaleParcelActionableAggregator implements ActionableAggregator {

  @Override
  public Map<MessageLevel, Integer> getAggregateActionableCounts(CmfEntityManager cmfEM,
                                                                 ServiceHandlerRegistry shr) {
    // Builds the whole list only to count it; the result always sits under WARN.
    Integer count = getActionables(cmfEM, shr).size();
    return ImmutableMap.of(MessageLevel.WARN, count);
  }

  @Override
  public List<Actionable> getActionables(CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
    return getAllStaleParcelActionables(cmfEM, shr);
  }

  @VisibleForTesting
  Actionable createActionable(DbRole role) {
    // The role is attached to the message so it can be filtered by it, and the link goes to the
    // role's status page.
    FacetableAttributes metadata = FacetableAttributes.of(role, MessageType.STALE_PARCEL);
    return new Actionable(
          I18n.t("message.parcel.roleRunningWithStaleParcel"), null,
          CmfPath.to(CmfPath.Type.STATUS, role),
          MessageLevel.WARN, metadata);
  }

  @VisibleForTesting
  Actionable createActionable(DbService service) {
    // Same shape as the role version, but tagged with and linking to the service.
    FacetableAttributes metadata = FacetableAttributes.of(service, MessageType.STALE_PARCEL);
    return new Actionable(
          I18n.t("message.parcel.serviceRunningWithStaleParcel"), null,
          CmfPath.to(CmfPath.Type.STATUS, service),
          MessageLevel.WARN, metadata);
  }

  private List<Actionable> getAllStaleParcelActionables(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    List<ParcelActiveStatus> clusterStatuses = Lists.newArrayList();

    for (DbCluster cluster : cmfEM.findAllClusters()) {
      // Parcel status is computed once per cluster, using the host handler from the registry.
      clusterStatuses.add(ParcelActiveStatus.of(cmfEM, shr.getHostHandler(), cluster));
    }

    return getAllStaleParcelActionables(cmfEM, clusterStatuses);
  }

  @VisibleForTesting
  List<Actionable> getAllStaleParcelActionables(CmfEntityManager cmfEM,
      List<ParcelActiveStatus> clusterStatuses) {
    Multimap<DbService, DbRole> allStaleRoles = getStaleRolesForCluster(cmfEM, clusterStatuses);
    List<Actionable> actionables = Lists.newArrayList();
    for (DbService service : allStaleRoles.keySet()) {
      // Counts roles whose configured status is anything other than RUNNING, so the role count
      // minus this value is the number of roles meant to be running.
      int rolesNotRunning = 0;
      for (DbRole role : service.getRoles()) {
        if (!role.getConfiguredStatusEnum().equals(RoleState.RUNNING)) {
          rolesNotRunning++;
        }
      }
      // Example: a service with 4 roles, 1 configured as stopped and 3 stale, gives 4 - 1 == 3 and
      // one service warning; with only 2 stale it gives two role warnings instead.
      Collection<DbRole> staleRoles = allStaleRoles.get(service);
      // When every running role is stale, report the whole service instead of each role.
      if (service.getRoles().size() - rolesNotRunning == staleRoles.size()) {
        actionables.add(createActionable(service));
      } else {
        for (DbRole role : staleRoles) {
          actionables.add(createActionable(role));
        }
      }
    }
    return actionables;
  }

  @VisibleForTesting
  Multimap<DbService, DbRole> getStaleRolesForCluster(CmfEntityManager cmfEM,
      List<ParcelActiveStatus> clusterStatuses) {
    // Merges stale roles from every parcel info of every cluster into one service-to-roles map;
    // the infos name them by id.
    Multimap<DbService, DbRole> ret = LinkedHashMultimap.create();
    // A LinkedHashMultimap keeps services and roles in first-insertion order and ignores a
    // repeated service-role pair, so a role reported by several parcels appears only once in the
    // size compared above.
    for (ParcelActiveStatus pas : clusterStatuses) {
      for (ParcelActiveStatus.Info info : pas.getAllInfo().values()) {
        for (Map.Entry<Long, Long> e : info.getRolesRequiringRestart().entries()) {
          ret.put(cmfEM.findService(e.getKey()), cmfEM.findRole(e.getValue()));
        }
      }
    }
    return ret;
  }

}
