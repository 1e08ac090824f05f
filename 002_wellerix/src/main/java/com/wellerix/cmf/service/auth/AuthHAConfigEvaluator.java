package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.AbstractGenericConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Evaluator for the auth service HA config. Returns the host and name of the
 * current role, plus the sorted host names of all commissioned Authentication
 * Servers of the service.
 */
public class AuthHAConfigEvaluator extends AbstractGenericConfigEvaluator {
  AuthHAConfigEvaluator() {
    super(null, null);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    /**
     * The generated output looks like this: host=host1 role_name=role1
     * all_hosts=host1, host2
     */
    DbRole thisRole = context.getRole();
    // Output is host=<this host>, role_name=<this role>, all_hosts=<comma-separated sorted names>.
    DbService service = context.getService();
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    List<String> hosts = Lists.newArrayList();
    evaluatedConfigs.add(new EvaluatedConfig("host", thisRole.getHost()
        .getName()));
    evaluatedConfigs.add(new EvaluatedConfig("role_name", thisRole.getName()));

    List<DbRole> roles = Lists.newArrayList(service
        .getRolesWithType(AuthServiceHandler.RoleNames.AUTHSERVER.name()));
    // Requires at least one auth server role; with none, evaluation fails.
    Preconditions.checkArgument(!roles.isEmpty());
    Collections.sort(roles, DbRole.COMPARE_BY_HOSTNAME);
    for (DbRole role : roles) {
      DbHost host = role.getHost();
      // Decommissioned hosts are left out of all_hosts, yet this role's own host is always
      // reported.
      if (host.isCommissioned()) {
        hosts.add(host.getName());
      }
    }
    // Sorting by name again makes the order independent of the role comparator, e.g. "a.example,
    // b.example".
    Collections.sort(hosts);
    evaluatedConfigs.add(new EvaluatedConfig("all_hosts", StringUtils.join(
        hosts, ", ")));
    return evaluatedConfigs;
  }
}
