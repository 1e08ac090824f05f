/*
 * Promotes the nonsecure limit users setting, for each NodeManager role config group, from the
 * NodeManager safety valve XML into its typed YARN parameter at 7.2.2. The property name searched
 * for is taken from that parameter for CDH 7.2.2. The safety valve entry itself is left in place.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.OperationsManager;

import java.util.List;

/**
 * @see {@link AbstractUpgradeHandler}.
 */
@RegisteredVersion("7.2.2")
public class Yarn722 extends AbstractUpgradeHandler {
  private static final String NONSECURE_LIMIT_CONFIG_NAME =
      YarnParams.YARN_NM_LCE_NONSECURE_LIMIT_USERS.getPropertyName(CdhReleases.CDH7_2_2);
  private final ServiceDataProvider sdp;

  public Yarn722(ServiceDataProvider sdp) {
    super("YARN");
    this.sdp = sdp;
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService yarn) {
    for (DbRoleConfigGroup group : yarn.getRoleConfigGroups(
        YarnServiceHandler.RoleNames.NODEMANAGER.name())) {
      updateGroup(em, yarn, group);
    }
  }

  private void updateGroup(CmfEntityManager em, DbService service, DbRoleConfigGroup group) {
    // Any failure in reading, parsing or writing leaves this group as it is, and the loop goes on
    // with the next group.
    try {
      String safetyValveValues = YarnParams.NM_CONFIG_SAFETY_VALVE.extract(group);
      List<EvaluatedConfig> safetyValveEvaluatedConfigs = ConfigEvaluatorHelpers
          .xmlStringToSafetyValveEvaluatedConfigs(safetyValveValues);

      OperationsManager om = sdp.getOperationsManager();
      for (EvaluatedConfig safetyValveEvaluatedConfig : safetyValveEvaluatedConfigs) {
        // Only the first safety valve entry with that name is used; the break skips any later
        // duplicates.
        if (safetyValveEvaluatedConfig.getName().equals(NONSECURE_LIMIT_CONFIG_NAME)) {
          // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" becomes true
          // while "yes" or "1" becomes false.
          om.setConfig(em,
              YarnParams.YARN_NM_LCE_NONSECURE_LIMIT_USERS,
              Boolean.valueOf(safetyValveEvaluatedConfig.getValue()),
              service,
              null,
              group,
              null,
              null
          );
          break;
        }
      }
    } catch (Exception e) {
      // something wrong when interpreting the value of the safety valve
    }
  }
}
