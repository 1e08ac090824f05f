package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Evaluates the "krbShortName" config. Krb short name can be determined
 * on the basis of:
 * <ul>
 * <li>Use the value directly from the config</li>
 * <li>Use the Hue Kerberos principal</li>
 * <li>Use the activity monitor's Kerberos principal</li>
 * <li>Use the Navigator metadata server's Kerberos principal</li>
 * <li>Use "hue" by default</li>
 * </ul>
 */
public class HueKrbShortNameEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * Supplies both the emit settings and the service-level value that takes priority.
   */
  private final StringParamSpec ps;

  protected HueKrbShortNameEvaluator(StringParamSpec ps) {
    super(ps.getRoleTypesToEmitFor(), ps.getPropertyNameMap());
    this.ps = ps;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName)
          throws ConfigGenException {

    ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
    DbService service = context.getService();

    // Look for the config directly from Hue config.
    String configuredValue = null;
    try {
      configuredValue = ps.extractFromStringMap(
          service.getServiceConfigsMap(),
          service.getServiceVersion());
    } catch (ParamParseException ppe) {
      throw new ConfigGenException(ppe);
    }

    // An explicitly set value wins over every derived source.
    if (null != configuredValue) {
      return ImmutableList.of(
          new EvaluatedConfig(propertyName, configuredValue));
    }

    // If we get here, the configuredValue was null and we have to enforce our
    // priority logic.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    // See if there's an HUE dependent service
    DbService hue =
        Iterables.getFirst(
            context.getSdp().getConfigHelper().getDependentServicesOfType(
                CmfEntityManager.currentCmfEntityManager(),
                        service, "HUE", false /* allowBypass */,
                        false), null);
    // A Hue service depending on this service supplies its own principal name.
    if (hue != null) {
      return ImmutableList.of(
          new EvaluatedConfig(propertyName,
              shr.get(hue).getKerberosPrincipalName(hue)));
    }

    // Get activity monitor
    List<DbService> mgmts = cmfEM.findServicesByType("MGMT");
    // Only the first MGMT service is examined; activity monitor is tried before the Navigator
    // metadata server.
    if (!mgmts.isEmpty()) {
        DbService mgmt = mgmts.get(0);
        DbRole amon = Iterables.getFirst(
                mgmt.getRolesWithType(
                        MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name()),
                null);
        if (amon != null) {
            // Assumes the role handler is a DaemonRoleHandler; any other handler makes the cast
            // fail.
            return ImmutableList.of(
                    new EvaluatedConfig(propertyName,
                            ((DaemonRoleHandler) shr.getRoleHandler(amon)).getKerberosPrincipalName(amon)));
        }

        DbRole nav = Iterables.getFirst(
                mgmt.getRolesWithType(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()),
                null);
        if (nav != null) {
            return ImmutableList.of(
                    new EvaluatedConfig(propertyName,
                            ((DaemonRoleHandler) shr.getRoleHandler(nav)).getKerberosPrincipalName(nav)));
        }
    }

    // Return "hue" by default
    return ImmutableList.of(
        new EvaluatedConfig(propertyName, "hue"));
  }

}
