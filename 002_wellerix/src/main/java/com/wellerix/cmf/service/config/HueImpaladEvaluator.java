/*
 * Produces the Hue server's Impala connection settings, and only when the Hue configs name an
 * Impala service. A helper picks the host and HS2 port from an IMPALAD role that is not
 * executor-only. The first non-empty load balancer setting found among the impalads, taken in host
 * name order, replaces that host and, if it has a port, the port. When the Impala service requires
 * credentials, an impala_principal of the form principal/host is added, built from the final host.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.Util;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.HostAndPort;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Evaluate Hue configs related to impalad dependency.
 */
public class HueImpaladEvaluator extends AbstractGenericConfigEvaluator {

  private static final String HUE_IMPALA_SERVER_HOST = "server_host";
  private static final String HUE_IMPALA_SERVER_PORT = "server_port";
  private static final String HUE_IMPALA_PRINCIPAL = "impala_principal";

  public HueImpaladEvaluator() {
    super(ImmutableSet.of(HueServiceHandler.RoleNames.HUE_SERVER), null);
  }

  /**
   * Filter handed to the host/port helper so an IMPALAD whose specialization is EXECUTOR_ONLY is
   * never the one picked. A specialization that fails to parse lets the role through instead of
   * failing the whole evaluation.
   */
  private static class AvoidExecutorOnlyFilter implements HostNameEvaluator.Filter {
    private static final AvoidExecutorOnlyFilter INSTANCE =
        new AvoidExecutorOnlyFilter();

    @Override
    public boolean allow(DbRole role) {
      try {
        return !"EXECUTOR_ONLY".equals(
            ImpalaParams.IMPALAD_SPECIALIZATION.extract(role));
      } catch (ParamParseException pe) {
        return true;
      }
    }
  }

  /**
   * Helper looks up IMPALAD roles of the IMPALA service type that pass the filter, taking the port
   * from the impalad HS2 port parameter; the third argument is left null.
   */
  private HostNameAndPortEvaluatorHelper getHostPortHelper(Release hueVersion) {
    PortNumberParamSpec portPS = ImpalaParams.IMPALAD_HS2_PORT;
    return new HostNameAndPortEvaluatorHelper(
        "IMPALA",
        ImpalaServiceHandler.RoleNames.IMPALAD,
        null, portPS, AvoidExecutorOnlyFilter.INSTANCE);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext ctx,
      String propertyName)
          throws ConfigGenException {
    ServiceDataProvider sdp = ctx.getSdp();
    DbService evalService = ctx.getService();
    Map<String, Object> configs = ctx.getConfigs();
    // Only add impalad_host & port if there is a valid dependency
    if (!hasImpalaDependency(configs)) {
      // An empty list means none of the three properties is written, so Hue gets no Impala section
      // values at all.
      return Collections.emptyList();
    }

    String hostAndPort[] = getHostPortHelper(evalService.getServiceVersion()).getHostAndPort(ctx);
    // The helper returns a two-element array of host and port, and the indexing below relies on
    // that.
    Preconditions.checkState(hostAndPort.length == 2);

    String host = hostAndPort[0];
    String port = hostAndPort[1];

    DbService impala = HueParams.IMPALA.extract(configs);
    String loadBalancer = null;
    try {
      // Sorting by host name makes the chosen load balancer stable: the first impalad with a
      // non-empty value wins, so two impalads set to different values always yield the value from
      // the lower host name.
      for (DbRole impalad : Util.sortRolesByHostNames(impala.getRolesWithType(
          ImpalaServiceHandler.RoleNames.IMPALAD.name()))) {
        loadBalancer = ImpalaParams.IMPALAD_LOAD_BALANCER.extractFromStringMap(
            impalad.getConfigsMap(), impala.getServiceVersion());
        if (StringUtils.isNotEmpty(loadBalancer)) {
          break;
        }
      }
    } catch (ParamParseException ppe) {
      throw new ConfigGenException(ppe);
    }
    // Example: a value of "lb-host:25003" gives host lb-host and port 25003, while "lb-host" alone
    // replaces the host and keeps the helper's port.
    if (StringUtils.isNotEmpty(loadBalancer)) {
      HostAndPort hp = HostAndPort.fromString(loadBalancer);
      host = hp.getHostText();
      if (hp.hasPort()) {
        port = Integer.toString(hp.getPort());
      }
    }

    ImmutableList.Builder<EvaluatedConfig> builder = new ImmutableList.Builder<EvaluatedConfig>();
    builder.add(
        new EvaluatedConfig(HUE_IMPALA_SERVER_HOST, host),
        new EvaluatedConfig(HUE_IMPALA_SERVER_PORT, port));

    ServiceHandler impalaSH = sdp.getServiceHandlerRegistry().get(impala);
    if (impalaSH.requiresCredentials(
        CmfEntityManager.currentCmfEntityManager(), impala)) {
      // The principal uses the host after any load balancer override, e.g. "impala/lb-host", so it
      // names the address Hue actually connects to.
      String impalaPrinc = impalaSH.getKerberosPrincipalName(impala);
      EvaluatedConfig princEC =
          new EvaluatedConfig(
              HUE_IMPALA_PRINCIPAL,
              String.format("%s/%s", impalaPrinc, host));
      builder.add(princEC);
    }

    return builder.build();
  }

  private boolean hasImpalaDependency(Map<String, Object> configs) {
    return HueParams.IMPALA.extract(configs) != null;
  }
}
