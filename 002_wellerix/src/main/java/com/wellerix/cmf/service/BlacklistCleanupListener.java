/*
 * Listens for role changes and removes the hosts of deleted slave roles from their service's
 * blacklist config. It groups the deleted host names by service. Only services whose handler is
 * decommissionable, does not skip the blacklist, and whose slave role type matches are kept. If
 * any remain, it starts one config work unit and updates each service's blacklist.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This service entity update listener removes deleted hosts from the blacklist
 * config of the corresponding service yarn,mapred ...
 */
public class BlacklistCleanupListener implements
    EntityUpdateListener<RoleChange> {

  private final ServiceHandlerRegistry shr;
  private final OperationsManager om;

  public BlacklistCleanupListener(ServiceHandlerRegistry shr,
                                  OperationsManager om) {
    this.shr = shr;
    this.om = om;
  }


  @Override
  public void onEntityUpdate(CmfEntityManager cmfEM,
                             List<RoleChange> roleChanges) {

    // Maps each service to the set of host names to remove, so the same host deleted twice is
    // recorded once.
    Map<DbService, Set<String>> deletedSlaveHosts = Maps.newHashMap();
    for (RoleChange rc : roleChanges) {
      // Only deletions matter; creations and other updates are skipped.
      if (rc.getChangeType() != EntityChange.ChangeType.DELETE) {
        continue;
      }

      DbService service = rc.getService();
      ServiceHandler sh = shr.get(service);
      if (!(sh instanceof DecommissionableServiceHandler)) {
        continue;
      }

      DecommissionableServiceHandler dsh = (DecommissionableServiceHandler) sh;
      // Skips services that opt out of the blacklist, and deletions of any role type other than
      // the handler's slave role type.
      if (dsh.getDecommissionMetadata().skipBlackList || !dsh
          .getDecommissionMetadata().slaveRoleType.name()
          .equals(rc.getRoleType())) {
        continue;
      }

      if(!deletedSlaveHosts.containsKey(service)){
        deletedSlaveHosts.put(service, Sets.<String>newHashSet());
      }

      deletedSlaveHosts.get(service).add(rc.getHost().getName());

    }

    // When nothing qualifies, no config work is started.
    if(deletedSlaveHosts.isEmpty()){
      return;
    }

    // Config work begins once, before any service's blacklist is updated.
    om.beginConfigWork(cmfEM,
        "Removed hosts from blacklist", false);

    for (Map.Entry<DbService, Set<String>> kv : deletedSlaveHosts.entrySet()) {
      DbService service = kv.getKey();
      // Every key was added only after its handler passed the instanceof check above.
      DecommissionableServiceHandler sh = (DecommissionableServiceHandler) shr
          .get(service);
      CommissionHelpers.updateBlacklistConfig(sh, om, cmfEM, service
          , kv.getValue(), false);
    }
  }

}
