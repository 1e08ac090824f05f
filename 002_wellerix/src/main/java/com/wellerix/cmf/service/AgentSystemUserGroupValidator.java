/*
 * Host-level validator that compares the system user and group from the host's latest heartbeat
 * with root. It returns one suppressible warning when either differs, and an empty collection
 * otherwise.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;

/**
 * Warns when the Agent does not run as the expected system user and system
 * group ('root').
 *
 */
public class AgentSystemUserGroupValidator extends AbstractValidator {
    @VisibleForTesting
    final static String MSG_KEY = "message.validator.agentSystemUserValidator.mismatched";
    private final ScmParamTrackerStore paramTrackerStore;

    public AgentSystemUserGroupValidator(ScmParamTrackerStore paramTrackerStore) {
        super(true /* suppressible */, "agent_system_user_group_validator");
        this.paramTrackerStore = paramTrackerStore;
    }

    @Override
    public Collection<Validation> validate(ServiceHandlerRegistry shr,
            ValidationContext context) {

        // Only host-scope contexts are checked. Any other scope returns an empty collection.
        if (context.getLevel() != ConfigScope.HOST) {
            return Collections.emptyList();
        }

        DbHost host = context.getHost();
        DbHostHeartbeat hb = host.getHeartbeat();

        // With no heartbeat, no host status, or no reported user, nothing is known yet, so no
        // warning is raised. A missing group alone does not skip the check.
        if (hb == null
                || hb.getHostStatus() == null
                || hb.getHostStatus().getAgentSystemUser() == null) {
            return Collections.emptyList();
        }

        final String actualUser = hb.getHostStatus().getAgentSystemUser();
        final String actualGroup = hb.getHostStatus().getAgentSystemGroup();

        String expectedUser = "root";
        String expectedGroup = "root";

        // A null group fails equals, so user root with no group reported yields a warning. User
        // root with group wheel also warns.
        if (!expectedUser.equals(actualUser)
                || !expectedGroup.equals(actualGroup)) {
            // Message arguments are ordered expected user, expected group, actual user, actual
            // group.
            return ImmutableList
                    .of(Validation
                            .warning(context, MessageWithArgs.of(MSG_KEY, expectedUser,
                                    expectedGroup, actualUser, actualGroup)));

        }
        return Collections.emptyList();
    }
}
