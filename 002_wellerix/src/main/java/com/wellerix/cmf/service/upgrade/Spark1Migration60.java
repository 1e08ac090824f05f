/*
 * Upgrade handler registered at 6.0.0 for SPARK_ON_YARN services. getConfirmations always returns
 * the same single warning. convertConfigs looks up the history server role handler twice: once for
 * the service's current version and once for SPARK_ON_YARN at the registered version. For each
 * SPARK_YARN_HISTORY_SERVER role config group, it passes both handlers to the inherited
 * preserveGroupConfig with the event log cleaner template name.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/**
 * Preserves Spark history server config params when upgrading SPARK_ON_YARN
 * services to 6.0.0.
 */
@RegisteredVersion("6.0.0")
public class Spark1Migration60 extends AbstractUpgradeHandler {

  private final ServiceDataProvider sdp;

  /**
   * Raw message keys, resolved through I18n.t without arguments.
   */
  protected static final String SPARK_UPGRADE_WARNING_KEY =
      "message.upgrade.spark1UpgradeToSpark2.warning";
  protected static final String SPARK_UPGRADE_WARNING_CONFIRMATON_KEY =
      "message.upgrade.spark1UpgradeToSpark2.warning_confirmation";

  public Spark1Migration60(ServiceDataProvider sdp) {
    super("SPARK_ON_YARN");
    this.sdp = sdp;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ConfirmInfo> getConfirmations(DbService spark) {
    // Exactly one confirmation is returned, whatever the service's configuration.
    ImmutableList.Builder<ConfirmInfo> confirmations = new ImmutableList.Builder<>();
    confirmations.add(new ConfirmInfo(
        I18n.t(SPARK_UPGRADE_WARNING_KEY),
        I18n.t(SPARK_UPGRADE_WARNING_CONFIRMATON_KEY)));
    return confirmations.build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void convertConfigs(CmfEntityManager em, DbService spark) {
    try {
      OperationsManager om = sdp.getOperationsManager();
      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      ServiceHandler sh = shr.get(spark);
      // The source handler comes from the service itself, and the target is the SPARK_ON_YARN
      // handler at this handler's registered version.
      ServiceHandler shTarget = shr.get("SPARK_ON_YARN", getRegisteredVersion());
      RoleHandler rh =
          sh.getRoleHandler("SPARK_YARN_HISTORY_SERVER");
      RoleHandler rhTarget =
          shTarget.getRoleHandler("SPARK_YARN_HISTORY_SERVER");

      Set<DbRoleConfigGroup> cfgGroups =
          spark.getRoleConfigGroups("SPARK_YARN_HISTORY_SERVER");
      // If the service has no history server groups, nothing is copied.
      for (DbRoleConfigGroup rcg : cfgGroups) {
        // The same template name serves as both the source and the target param.
        preserveGroupConfig(em, om, spark, rcg, rh, rhTarget,
            FirstPartyCsdServiceTypes.RoleTypes.SPARK_EVTLOG_CLEANER_ENABLED.getTemplateName(),
            FirstPartyCsdServiceTypes.RoleTypes.SPARK_EVTLOG_CLEANER_ENABLED.getTemplateName());
      }
    } catch (ParamParseException e) {
      // Throwables.propagate rethrows the exception, wrapping it in a RuntimeException when it is
      // checked.
      Throwables.propagate(e);
    }
  }
}
