package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hue.HueLoadBalancerRoleHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class HueLoadBalancerEvaluator extends AbstractGenericConfigEvaluator {

  public HueLoadBalancerEvaluator(String propertyName) {
    // No role type restriction; the property is emitted under the given name only for versions in
    // the load balancer's SINCE range.
    super(null, ImmutableRangeMap.of(HueLoadBalancerRoleHandler.SINCE, propertyName));
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
          throws ConfigGenException {
    DbService service = context.getService();
    Preconditions.checkArgument(service.getServiceType().equals("HUE"));

    try {
      List<DbRole> hueLbRoles = Lists.newArrayList(
          service.getRolesWithType(HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name()));
      // Sorting by host name keeps the list order stable between generations.
      Collections.sort(hueLbRoles, DbRole.COMPARE_BY_HOSTNAME);
      service.getServiceVersion();
      StringBuilder builder = new StringBuilder();
      String prefix = "";
      for (DbRole hueLbRole : hueLbRoles) {
        hueLbRole.getConfigsMap();
        String hostName = hueLbRole.getHost().getName();
        Preconditions.checkNotNull(hostName);
        builder.append(prefix);
        if (Strings.isNullOrEmpty(HttpdParams.SSL_CERT.extract(hueLbRole))) {
          builder.append("http://");
        } else {
          builder.append("https://");
        }
        // Hostnames longer than 64 characters are shortened to their
        // first label.
        if (hostName.length() > 64 && hostName.contains(".")) {
          builder.append(hostName.split("\\.")[0]);
        } else {
          builder.append(hostName);
        }
        Long port = HttpdParams.LISTEN_PORT.extract(hueLbRole);
        if (port != null) {
          builder.append(String.format(":%d", port));
        }
        // The separator is set only after the first entry, so the list has no leading comma.
        prefix = ",";
      }
      return ImmutableList.of(new EvaluatedConfig(propertyName, builder.toString()));
    } catch (ParamParseException ppe) {
      // A parameter parse failure is rethrown unchecked instead of as ConfigGenException.
      throw new RuntimeException(ppe);
    }
  }
}
