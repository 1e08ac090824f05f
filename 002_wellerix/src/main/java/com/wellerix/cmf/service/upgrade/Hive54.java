/*
 * Upgrade handler for HIVE that reports a single database to back up and, unless the upgrade is
 * rolling, schedules the HiveUpgradeMetastore command afterwards.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.collect.ImmutableList;

import java.util.List;

@RegisteredVersion("5.4.0")
public class Hive54 extends AbstractUpgradeHandler {

  public Hive54(ServiceDataProvider sdp) {
    super("HIVE");
  }

  @Override
  protected boolean hasSingleDbToBackup() {
    return true;
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
      DbService service, boolean isServiceUpgradeRolling) {
    // skip metastore updates and commands during rolling service update
    if (isServiceUpgradeRolling) {
      return ImmutableList.of();
    }
    // The command name goes through RoleCommandServiceWrapper.constructName rather than being used
    // as a bare string.
    return ImmutableList.of(
        RoleCommandServiceWrapper.constructName("HiveUpgradeMetastore"));
  }

}
