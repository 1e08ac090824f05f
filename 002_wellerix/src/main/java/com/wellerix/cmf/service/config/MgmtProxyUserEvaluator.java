/*
 * Generates hadoop.proxyuser host and group entries for the Service Monitor and Telemetry
 * Publisher users when the current service requires credentials. Each user's values come from its
 * own pair of core settings parameters. A user is skipped when its name equals the Hue user.
 * Telemetry Publisher is also skipped when its name equals the Service Monitor user, so no user's
 * entries are emitted twice.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Evaluates the proxy user hosts and groups configs for the Service Monitor and
 * Telemetry Publisher users, unless they are the same as the Hue user.
 */
public class MgmtProxyUserEvaluator extends AbstractGenericConfigEvaluator {
  private final ParamSpecEvaluator<List<String>> smonGroups = new ParamSpecEvaluator<>(CoreSettingsParams.SMON_PROXY_GROUPS);
  private final ParamSpecEvaluator<List<String>> smonHosts = new ParamSpecEvaluator<>(CoreSettingsParams.SMON_PROXY_HOSTS);
  private final ParamSpecEvaluator<List<String>> tpGroups = new ParamSpecEvaluator<>(CoreSettingsParams.TP_PROXY_GROUPS);
  private final ParamSpecEvaluator<List<String>> tpHosts = new ParamSpecEvaluator<>(CoreSettingsParams.TP_PROXY_HOSTS);


  protected MgmtProxyUserEvaluator() {
    super(null, CoreSettingsParams.SMON_PROXY_GROUPS.getPropertyNameMap());
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    DbService currentService = Preconditions.checkNotNull(context.getService());
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    ServiceDataProvider sdp = context.getSdp();

    // Services that need no credentials get no proxy-user entries at all.
    if (!sdp.getServiceHandlerRegistry().get(currentService).requiresCredentials(cmfEM, currentService)) {
      return ImmutableList.of();
    }

    String smonUser = ConfigEvaluatorHelpers.getHadoopUser(currentService, cmfEM, sdp, "MGMT", MgmtServiceHandler.RoleNames.SERVICEMONITOR.name());
    String hueUser = ConfigEvaluatorHelpers.getHadoopUser(currentService, cmfEM, sdp, "HUE", null);
    String tpUser = ConfigEvaluatorHelpers.getHadoopUser(currentService, cmfEM, sdp, "MGMT", MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());
    ImmutableList.Builder<EvaluatedConfig> builder = ImmutableList.builder();

    // Example: with Service Monitor user "a", Hue user "b" and Telemetry Publisher user "a",
    // entries for "a" are emitted once, from the Service Monitor settings.
    if (!Objects.equal(smonUser, hueUser)){
      addConfigs(builder, smonUser, smonHosts, smonGroups, context);
    }
    if (!Objects.equal(tpUser, hueUser) && !Objects.equal(tpUser, smonUser)){
      addConfigs(builder, tpUser, tpHosts, tpGroups, context);
    }
    return builder.build();
  }

  private void addConfigs(ImmutableList.Builder<EvaluatedConfig> builder, String user,
      ParamSpecEvaluator<List<String>> hosts, ParamSpecEvaluator<List<String>> groups, ConfigEvaluationContext context) throws ConfigGenException {

    // The key has the form hadoop.proxyuser.<user>.<type>, where the type suffix comes from
    // ProxyParamType. The value is the list rendered in its param spec's config-file format.
    EvaluatedConfig hostsConfig = new EvaluatedConfig(String.format("hadoop.proxyuser.%s.%s",
        user,
        ProxyUserParamSpecs.ProxyParamType.HOSTS.getParamType()),
        hosts.getParamSpec().toConfigFileString(hosts.getParamSpecValue(context)));
    builder.add(hostsConfig);

    EvaluatedConfig groupsConfig = new EvaluatedConfig(String.format("hadoop.proxyuser.%s.%s",
        user,
        ProxyUserParamSpecs.ProxyParamType.GROUPS.getParamType()),
        groups.getParamSpec().toConfigFileString(groups.getParamSpecValue(context)));
    builder.add(groupsConfig);
  }
}
