/*
 * During 5.8.0 config conversion, turns an unset admission-control flag or dynamic-resource-pools
 * flag into an explicit false at service level. A flag that already has a stored value keeps it,
 * whether true or false.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;

@RegisteredVersion("5.8.0")
public class Impala58 extends AbstractUpgradeHandler {
  private static final BooleanParamSpec AC_ENABLED =
      ImpalaParams.ADMISSION_CONTROL_ENABLED;
  private static final BooleanParamSpec POOLS_ENABLED =
      ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED;
  private final ServiceDataProvider sdp;

  public Impala58(ServiceDataProvider sdp) {
    super("IMPALA");
    this.sdp = sdp;
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService impala) {
    OperationsManager om = sdp.getOperationsManager();
    // Both lookups run before any write, so each null check sees only what was stored before
    // conversion.
    DbConfig oldAcEnabledCfg = om.getConfig(em, AC_ENABLED, impala, null, null, null, null);
    DbConfig oldPoolsEnabledCfg = om.getConfig(em, POOLS_ENABLED, impala, null, null, null, null);
    // The checks are independent: if admission control is stored as true and pools is unset, only
    // pools is written, as false.
    if (oldAcEnabledCfg == null) {
      om.setConfig(em, AC_ENABLED, Boolean.FALSE, impala, null, null, null, null);
    }
    if (oldPoolsEnabledCfg == null) {
      om.setConfig(em, POOLS_ENABLED, Boolean.FALSE, impala, null, null, null, null);
    }
  }
}
