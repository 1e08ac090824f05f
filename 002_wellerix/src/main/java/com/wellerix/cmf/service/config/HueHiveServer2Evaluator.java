package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hive.exec.HiveExecutionServiceHandler;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.net.HostAndPort;

import java.util.List;

/**
 * Evaluates hive_server_host and hive_server_port in Hue conf by looking for HS2
 * roles and parsing their hostname and port.
 */
public class HueHiveServer2Evaluator extends AbstractGenericConfigEvaluator {

  // Names of properties in hue.ini for the Hive server host and port.
  private static final String HUE_HS2_HOST = "hive_server_host";
  /**
   * Value carried in the port property; filled from the HS2 role's port or the load balancer port
   * when one is set.
   */
  private static final String HUE_HS2_PORT = "hive_server_port";

  /**
   * Holds the service, first HS2 role and its resolved host and port, so the caller can read the
   * role's load balancer config.
   */
  private class HostPortInfo {
    DbService service;
    DbRole role;
    String host;
    String port;

    public HostPortInfo(DbService service, DbRole role, String host,
                        String port) {
      this.service = service;
      this.role = role;
      this.host = host;
      this.port = port;
    }

    public DbService getService() {
      return service;
    }

    public DbRole getRole() {
      return role;
    }

    public String getHost() {
      return host;
    }

    public String getPort() {
      return port;
    }

    public void setHost(String host) {
      this.host = host;
    }

    public void setPort(String port) {
      this.port = port;
    }
  }

  public HueHiveServer2Evaluator() {
    // TODO: Do we need to limit this to some versions?
    super(
        ImmutableSet.of(HueServiceHandler.RoleNames.HUE_SERVER),
        ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5, "<custom>"));
  }

  /**
   * Returns both properties in every case: empty strings when no Hive-type dependency resolves, so
   * hue.ini always gets both keys.
   */
  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext ctx, String propertyName)
          throws ConfigGenException {

    // Priority order to get the HiveServer2 connection info:
    //    1 - Check for a Hive On Tez dependency and use the HiveServer2 from there.
    //    2 - Check for a Hive Execution dependency and use the HiveServer2 from there.
    //    3 - Check for a legacy Hive dependency and use the HiveServer2 from there.
    //    4 - If none of these are found, put empty strings in the config.
    HostPortInfo info = getHostPortFromHS(ctx, "HIVE_ON_TEZ",
        HiveOnTezServiceHandler.RoleNames.HIVESERVER2.name());
    // Each lookup runs only while the one before it found no service or no HS2 role; the first
    // match wins.
    if (info == null) {
      info = getHostPortFromHS(ctx, "HIVE_EXEC",
          HiveExecutionServiceHandler.RoleNames.HIVESERVER2.name());
    }
    if (info == null) {
      info = getHostPortFromHS(ctx, "HIVE",
          HiveServiceHandler.RoleNames.HIVESERVER2.name());
    }
    if (info == null) {
      // No Hive dependency, so return empty strings
      return ImmutableList.of(
          new EvaluatedConfig(HUE_HS2_HOST, ""),
          new EvaluatedConfig(HUE_HS2_PORT, ""));
    }

    // The load balancer setting is read from this HS2 role's own configs, not from the Hue
    // service.
    DbRole hs2 = info.getRole();

    // Defaults, assuming we do not have load balancing enabled.
    String host = info.getHost();
    String port = info.getPort();

    try {
      // If this HS2 uses load balancing, use the "hs2_load_balancer" string
      // to determine hostname and port.
      String loadBalancer = HiveParams.HS2_LOAD_BALANCER.extractFromStringMap(
          hs2.getConfigsMap(), hs2.getService().getServiceVersion());

      // A load balancer replaces the host always, and the port only when the string gives one;
      // "lb.example:10000" yields host lb.example and port 10000, while "lb.example" keeps the HS2
      // port.
      if (loadBalancer != null) {
        HostAndPort hp = HostAndPort.fromString(loadBalancer);
        host = hp.getHostText();
        if (hp.hasPort()) {
          port = Integer.toString(hp.getPort());
        }
      }
    } catch (ParamParseException pe ) {
      // Parse failures of the load balancer value abort evaluation rather than falling back to the
      // role's host and port.
      throw new ConfigGenException(pe);
    }

    return ImmutableList.of(
        new EvaluatedConfig(HUE_HS2_HOST, host),
        new EvaluatedConfig(HUE_HS2_PORT, port));
  }

  /**
   * @return host and port of the first HS2 role of the given dependency type,
   *         or null if there is no such dependency or role
   * @throws ConfigGenException
   */
  private HostPortInfo getHostPortFromHS(ConfigEvaluationContext ctx,
                                         String serviceType,
                                         String roleType)
      throws ConfigGenException {
    // Stays null unless both the dependency service and one of its HS2 roles are found.
    HostPortInfo info = null;
    CmfEntityManager cmfEm = CmfEntityManager.currentCmfEntityManager();
    // Dependencies in another cluster are accepted.
    DbService hive = DependencyUtils.getDependencyTypeFromChain(
        ctx.getService(), ctx.getSdp().getServiceHandlerRegistry(), cmfEm,
        serviceType, false /* requireSameCluster */);
    if (hive != null) {
      // Only the first HS2 role is used even if the service has several.
      final DbRole hs2 = Iterables.getFirst(
          hive.getRolesWithType(roleType), null);
      if (hs2 != null) {
        RoleHandler rh = ctx.getSdp().getServiceHandlerRegistry().getRoleHandler(hs2);
        // No role filter, so any HS2 role qualifies; the port comes from HS2_PORT.
        HostNameAndPortEvaluatorHelper hostPortHelper = new HostNameAndPortEvaluatorHelper(
            hive.getServiceType(),
            rh.getRoleTypeEnum(),
            null,
            HiveParams.HS2_PORT,
            HostNameEvaluator.AlwaysTrueFilter.INSTANCE);

        // Use these configs to provide the role config override, if one exists
        String hiveServerHost[] = hostPortHelper.getHostAndPort(
            ConfigEvaluationContext.of(ctx.getSdp(), hive, hs2,
                ctx.getSdp().getServiceHandlerRegistry().getRoleHandler(hs2)));

        // The helper's array is read as host at index 0 and port at index 1.
        info = new HostPortInfo(hive, hs2, hiveServerHost[0], hiveServerHost[1]);
      }
    }
    return info;
  }

}
