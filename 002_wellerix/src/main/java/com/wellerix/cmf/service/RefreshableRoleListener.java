package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * A class to listen on role create and delete changes to refresh certain
 * commands on certain services.
 */
public class RefreshableRoleListener implements EntityUpdateListener<RoleChange> {

  private final ServiceHandlerRegistry shr;

  public RefreshableRoleListener(ServiceHandlerRegistry shr) {
    this.shr = shr;
  }

  @Override
  public void onEntityUpdate(CmfEntityManager cmfEM,
      List<RoleChange> roleChanges) {
    // If there are multiple roles, we want to only refresh up to once per
    // DbService.
    Map<DbService, DecommissionableServiceHandler> services =
        Maps.newHashMap();

    // Only CREATE and DELETE changes are considered. Collecting into a map keyed by service means
    // many role changes in one batch trigger at most one refresh per service.
    for (RoleChange rc : roleChanges) {
      switch (rc.getChangeType()) {
      case CREATE:
      case DELETE:
        DbService service = rc.getService();
        ServiceHandler sh = shr.get(service);

        if (sh instanceof DecommissionableServiceHandler) {
          DecommissionableServiceHandler dsh = (DecommissionableServiceHandler) sh;
          DecommissionMetadata dm = dsh.getDecommissionMetadata();
          // A service qualifies only if its decommission metadata names a master role type and the
          // changed role's type matches the slave role type.
          if (dm.masterRoleType != null &&
              dm.slaveRoleType.name().equals(rc.getRoleType())) {
            // Repeated changes for the same service overwrite the entry with the same handler, so
            // duplicates collapse.
            services.put(service, dsh);
          }
        }
        break;
      default:
        break;
      }
    }

    for (Map.Entry<DbService, DecommissionableServiceHandler> e : services
        .entrySet()) {
      DbService service = e.getKey();
      DecommissionableServiceHandler dsh = e.getValue();
      DecommissionMetadata dm = dsh.getDecommissionMetadata();

      // If the command is available, execute it. Otherwise we'll try again the
      // next time a role changes.
      RoleCommandHandler rch = dsh
          .getRoleHandler(dm.masterRoleType.name())
          .getRoleCommand(dm.refreshCommandName);
      // Every master role of the service is refreshed, but only those whose refresh command is
      // available right now. Unavailable masters are skipped here and only picked up by a later
      // role change.
      for (DbRole master : service.getRolesWithType(dm.masterRoleType.name())) {
        if (rch.isAvailable(master)) {
          shr.executeRoleCommand(master, dm.refreshCommandName,
              BasicCmdArgs.of());
        }
      }
    }
  }
}
