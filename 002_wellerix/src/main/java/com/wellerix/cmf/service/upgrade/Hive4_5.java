/*
 * Upgrade handler for the HIVE service that makes sure the service has a HiveServer2 role after
 * the version change. It also schedules the metastore upgrade command, unless the upgrade is
 * rolling. convertPostVersionChange delegates to createHiveServer2, which places the new role on a
 * host chosen from those already running a Hive metastore.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Add HiveServer2
 */
@RegisteredVersion("5.0.0")
public class Hive4_5 extends AbstractUpgradeHandler {
  private static final String HIVESERVER2 = HiveServiceHandler.RoleNames.HIVESERVER2.name();
  private static final String HIVEMETASTORE = HiveServiceHandler.RoleNames.HIVEMETASTORE.name();

  private final ServiceDataProvider sdp;

  public Hive4_5(ServiceDataProvider sdp) {
    super("HIVE");
    this.sdp = sdp;
  }

  @Override
  protected boolean hasSingleDbToBackup() {
    return true;
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em,
      DbService hive) {
    createHiveServer2(em, hive);
  }

  /**
   * Creates a hiveserver2 (if one doesn't exist already) on one of the same hosts with a
   * hivemetastore role.
   */
  private void createHiveServer2(CmfEntityManager em, DbService hive) {
    // An existing HiveServer2 makes this step a no-op, so rerunning the upgrade never adds a
    // second role.
    if (!hive.getRolesWithType(HIVESERVER2).isEmpty()) {
      return;
    }

    Set<DbRole> hmsRoles = hive.getRolesWithType(HIVEMETASTORE);
    // Without a metastore there is no host to place the new role near, so the upgrade fails with a
    // localized message naming the service.
    if (hmsRoles.isEmpty()) {
      throw new RuntimeException(I18n.t("message.command.cluster.upgrade.hive.missingHMS",
          hive.getDisplayName()));
    }

    List<DbHost> hmsHosts = Lists.newArrayList();
    for (DbRole r : hmsRoles) {
      hmsHosts.add(r.getHost());
    }

    // Sorting by host name fixes the candidate order, so the list passed on does not depend on the
    // set's iteration order.
    Collections.sort(hmsHosts, DbHost.COMPARE_BY_NAME);
    DbHost hs2Host = UpgradeUtils.getHostForNewRole(em, hive.getCluster(), hmsHosts,
        Enums.HostCDHVersion.CDH5);
    // A null result means no candidate host qualified, and the error names the role type in
    // readable form.
    if (hs2Host == null) {
      throw new RuntimeException(I18n.t("message.command.cluster.upgrade.noEligibleHost",
          Humanize.humanizeRoleType(HIVESERVER2)));
    }

    OperationsManager om = sdp.getOperationsManager();
    om.createRole(em, hive.getName(), hs2Host.getHostId(), HIVESERVER2, false);
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
      DbService service, boolean isServiceUpgradeRolling) {
    // A rolling upgrade gets no post-upgrade commands. Otherwise the single HiveUpgradeMetastore
    // name is returned, built through RoleCommandServiceWrapper.
    if (isServiceUpgradeRolling) {
      // Skip adding the metastore upgrade step if we are doing rolling upgrades.
      return ImmutableList.of();
    }
    return ImmutableList.of(
        RoleCommandServiceWrapper.constructName("HiveUpgradeMetastore"));
  }
}
