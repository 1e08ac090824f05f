/*
 * Reacts to changes of one string config, the principal setting given at construction, but only
 * for services whose handler is the one given. For each real change it clears the merged keytab of
 * the service's roles, except roles whose types define their own kerberos_role_princ_name. If any
 * changed service needs credentials, it starts the global GenerateCredentials command once.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If a service depends on kerberos principal, and it's changed, credentials
 * need to be regenerated.
 *
 */
public class ServiceKerbPrincConfigUpdateListener implements ConfigUpdateListener {

  private static final Logger LOG = LoggerFactory.getLogger(
          ServiceKerbPrincConfigUpdateListener.class);

  private final StringParamSpec ps;
  private final ServiceHandler sh;
  private final ServiceHandlerRegistry shr;

  public ServiceKerbPrincConfigUpdateListener(ServiceHandler sh, StringParamSpec ps,
                                              ServiceHandlerRegistry shr) {
    this.ps = ps;
    this.sh = sh;
    this.shr = shr;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM, Multimap<ParamSpec<?>,
      ConfigChange> configChanges) {
    // Returns early when this batch of changes does not include the watched param, so nothing is
    // cleared or generated.
    if (!configChanges.containsKey(ps)) {
      return;
    }

    // Roles with template-able kerberos principals need not be cleared.
    Set<String> excludeRoleTypes = Sets.newHashSet();
    for (RoleHandler rh : sh.getRoleHandlers()) {
      if (rh.getConfigSpec().getParam("kerberos_role_princ_name") != null) {
        excludeRoleTypes.add(rh.getRoleName());
      }
    }

    boolean needToGenerateCred = false;
    for (ConfigChange cc : configChanges.get(ps)) {
      if (Objects.equal(cc.getOldValue(), cc.getNewValue())) {
        continue;
      }
      // Changes under this spec can belong to services of other handlers, and those changes are
      // skipped.
      if (!sh.equals(shr.get(cc.getService()))) {
        continue;
      }

      // The flag is OR-accumulated across all changes, so the command below is started at most
      // once per update even when several services changed.
      needToGenerateCred |= sh.requiresCredentials(cmfEM, cc.getService());
      for (DbRole r : cc.getService().getRoles()) {
        if (!excludeRoleTypes.contains(r.getRoleType())) {
          // Clearing the merged keytab drops the old value for roles that take the service-level
          // principal.
          r.setMergedKeytab(null);
        }
      }
    }
    if (!needToGenerateCred) {
      return;
    }

    DbCommand cmd = CommandHelpers.executeGlobalCommandIfAvailable(
            "GenerateCredentials",
            Lists.newArrayList(), cmfEM, shr);
    // A null result means no command was started, so nothing is logged.
    if (cmd != null) {
      LOG.info(String.format("Generating credentials (command %d) for config change: %s", cmd.getId(), ps.getDisplayName()));
    }
  }
}
