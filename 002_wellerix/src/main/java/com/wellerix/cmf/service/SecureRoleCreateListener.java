/*
 * Reacts to a batch of role changes by starting at most one global "GenerateCredentials" command,
 * when a newly created role needs credentials. It collects the names of created roles, loads them,
 * and stops at the first one whose handler reports that credentials are required. That role's name
 * is used only in the log line.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks at role changes and executes the GenerateCredentials command if a
 * newly created role requires credentials.
 */
public class SecureRoleCreateListener implements EntityUpdateListener<RoleChange> {
  private static final Logger LOG = LoggerFactory.getLogger(SecureRoleCreateListener.class);

  private ServiceHandlerRegistry shr;

  public SecureRoleCreateListener(ServiceHandlerRegistry shr) {
    this.shr = shr;
  }

  @Override
  public void onEntityUpdate(CmfEntityManager cmfEM, List<RoleChange> roleChanges) {
    // Using a set collapses a role that was created more than once in the batch to a single name.
    Set<String> roleNames = Sets.newHashSet();
    for (RoleChange rc : roleChanges) {
      if (rc.getChangeType() == EntityChange.ChangeType.CREATE) {
        roleNames.add(rc.getRoleName());
      }
    }

    String triggeringRole = null;
    List<DbRole> roles = cmfEM.findRolesByNames(ImmutableList.copyOf(roleNames));
    // Throws IllegalArgumentException if any created role name cannot be found.
    Preconditions.checkArgument(roles.size() == roleNames.size());
    for (DbRole r : roles) {
      RoleHandler rh = shr.getRoleHandler(r);
      if (rh.requiresCredentials(cmfEM, r)) {
        triggeringRole = r.getName();
        // One command covers the whole batch, so there is no need to check further roles.
        break;
      }
    }

    if (triggeringRole != null) {
      // Returns null when the global command is not available, which is logged below rather than
      // treated as an error.
      final DbCommand cmd = CommandHelpers.executeGlobalCommandIfAvailable(
          "GenerateCredentials", Lists.newArrayList(),
          cmfEM, shr);
      if (cmd != null) {
        LOG.info(String.format("Generating credentials (command %d) for role creation: %s",
            cmd.getId(), triggeringRole));
      } else {
        LOG.info(String.format("Skipping credentials generation for role creation (%s) "
            + "because command is not available", triggeringRole));
      }
    }
  }
}
