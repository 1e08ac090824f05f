package com.wellerix.cmf.service.config;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class that arbitrates the common pattern of resetting
 * generated credentials if a specific config is changed for specific
 * role types of a service. If any affected role requires credentials,
 * credential generation is triggered.
 */
public abstract class AbstractKeytabResetConfigUpdateListener
  implements ConfigUpdateListener {

  private static Logger LOG =
    LoggerFactory.getLogger(
      AbstractKeytabResetConfigUpdateListener.class);

  private final ServiceHandlerRegistry shr;
  private final ParamSpec<?> triggerPS;
  private final Set<String> roleTypes; // if null, reset any role

  protected AbstractKeytabResetConfigUpdateListener(
    ServiceHandlerRegistry shr,
    ParamSpec<?> triggerPS,
    Set<String> roleTypes) {
    this.shr = shr;
    this.triggerPS = triggerPS;
    this.roleTypes = roleTypes;
  }

  protected AbstractKeytabResetConfigUpdateListener(
    ServiceHandlerRegistry shr,
    ParamSpec<?> triggerPS) {
    this (shr, triggerPS, null);
  }

  @Override
  public final void onConfigUpdate(
    CmfEntityManager cmfEM, Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    boolean generateCreds = false;
    // Only changes to triggerPS are examined; a change whose old and new values are equal is
    // skipped and resets nothing.
    for (ConfigChange triggerChange : configChanges.get(triggerPS)) {
      if (Objects.equal(
        triggerChange.getOldValue(), triggerChange.getNewValue())) {
        continue;
      }
      // Figure out which roles need to reset their keytabs
      DbService svc = triggerChange.getService();
      Set<DbRole> rolesToUpdate = Sets.newHashSet();
      // ROLE_CONFIG_GROUP and ROLE scopes ignore roleTypes, so a narrowed listener still resets
      // every role in the group or the single role changed.
      switch (triggerChange.getConfigScope()) {
      case SERVICE:
        // A null roleTypes means every role of the service is reset.
        if (roleTypes == null) {
          rolesToUpdate.addAll(svc.getRoles());
        } else {
          for (String rt : roleTypes) {
            rolesToUpdate.addAll(svc.getRolesWithType(rt));
          }
        }
        break;
      case ROLE_CONFIG_GROUP:
        // Role types are not checked at this scope
        rolesToUpdate.addAll(triggerChange.getRoleConfigGroup().getRoles());
        break;
      case ROLE:
        rolesToUpdate.add(triggerChange.getRole());
        break;
      default:
        throw new RuntimeException("Unsupported scope: " +
          triggerChange.getConfigScope());
      }
      // If no role matched, no keytab is cleared and generateCreds is left unchanged for this
      // change.
      if (rolesToUpdate.isEmpty()) {
        continue;
      }
      // Reset keytabs and note if credentials need to be updated, as well
      for (DbRole r : rolesToUpdate) {
        r.setMergedKeytab(null);
        // Once one role requires credentials, the remaining roles only have their keytabs cleared;
        // requiresCredentials is not asked again.
        if (!generateCreds) {
          generateCreds = shr.getRoleHandler(r).requiresCredentials(cmfEM, r);
        }
      }
    }
    // If any role will now need credentials, trigger credentials generation
    if (generateCreds) {
      // The command runs at most once per update, however many changes or roles triggered it.
      DbCommand cmd = CommandHelpers.executeGlobalCommandIfAvailable(
        "GenerateCredentials",
        Lists.newArrayList(),
        cmfEM,
        shr);
      // A null command means the command was not run, so nothing is logged.
      if (cmd != null) {
        LOG.info(String.format(
          "Generating credentials (command %s) due to config update: %s",
          cmd, triggerPS.getDisplayName()));
      }
    }
  }
}
