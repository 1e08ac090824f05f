package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to configuration changes on the Kerberos principal name and regenerates
 * credentials when changed. The GenerateCredentials command is only run when
 * the roles of the given type require credentials.
 */
public class RoleKerbPrincConfigUpdateListener implements ConfigUpdateListener {
  private static final Logger LOG = LoggerFactory.getLogger(RoleKerbPrincConfigUpdateListener.class);

  private final StringParamSpec paramSpec;
  private final DaemonRoleHandler roleHandler;
  private final ServiceHandlerRegistry serviceHandlerRegistry;

  /**
   * @param roleHandler    the role handler associated with a role type
   * @param paramSpec      the paramspec associated with the Kerberos principal
   *                       name for users of the given role type
   */
  public RoleKerbPrincConfigUpdateListener(DaemonRoleHandler roleHandler,
                                           StringParamSpec paramSpec,
                                           ServiceHandlerRegistry serviceHandlerRegistry) {
    this.paramSpec = paramSpec;
    this.roleHandler = roleHandler;
    this.serviceHandlerRegistry = serviceHandlerRegistry;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
                             Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    // Changes to any other parameter are ignored.
    if (!configChanges.containsKey(paramSpec)) {
      return;
    }
    boolean needToGenerateCred = false;
    for (ConfigChange configChange : configChanges.get(paramSpec)) {
      // An unchanged value needs no new credentials.
      if (Objects.equal(configChange.getOldValue(), configChange
              .getNewValue())) {
        // no change
        continue;
      }
      DbService changedService = configChange.getService();
      ServiceHandler handler = serviceHandlerRegistry.get(changedService);
      // Only changes on services of this handler's service type are handled; other services are
      // skipped.
      if (roleHandler.getServiceHandler().equals(handler)) {
        // The change belongs to a service of this role handler's service type.
        Set<DbRole> roles = configChange.getService().getRolesWithType(
                roleHandler.getRoleName());
        if (roles.isEmpty())
          continue;
        // Only the last role is checked, so this assumes every role of the type gives the same
        // answer. The |= keeps an earlier true.
        needToGenerateCred |= roleHandler.requiresCredentials(cmfEM, Iterables.getLast(roles));

        // Clear the merged keytabs for all the roles of this role type.
        for (DbRole role : roles) {
          // Merged keytabs are cleared even when no credentials are generated, so they get rebuilt
          // with the new principal.
          role.setMergedKeytab(null);
        }
      }
    }
    if (!needToGenerateCred)
      return;
    // A single global command covers every change in the batch; it may return null when the
    // command can't run.
    DbCommand cmd = CommandHelpers.executeGlobalCommandIfAvailable(
            "GenerateCredentials", Lists.newArrayList(), cmfEM,
            serviceHandlerRegistry);
    if (cmd != null) {
      LOG.info(String.format("Generating credentials (command %d) for config change: %s",
                             cmd.getId(), paramSpec.getDisplayName()));
    }
  }
}
