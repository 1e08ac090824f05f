/*
 * Checks at service scope that the configured container-usage job user is not banned on the YARN
 * NodeManager. It returns at most one error and otherwise an empty result. A null or empty user, a
 * service with no NodeManager, or a user missing from the banned list all produce no validation.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container Usage Job User Validator
 */
public class YarnContainerUsageJobUserValidator
extends AbstractParamSpecValidator<String> {

  /**
   * Message key, exposed for testing
   */
  @VisibleForTesting
  static final String MESSAGE_KEY =
      "message.yarnContainerUsageJobUserValidator.userBanned";

  /**
   * Default constructor.
   */
  YarnContainerUsageJobUserValidator() {
    super(MonitoringParams.CM_CONTAINER_USAGE_JOB_USER, false,
        "yarn_container_usage_job_user_validator");
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr,
      ValidationContext context,
      Release serviceVersion,
      Map<String, String> configsMap,
      String user) throws ParamParseException {

    if (Enums.ConfigScope.SERVICE != context.getLevel()) {
      // only validate at service level
      return Collections.emptyList();
    }
    if (user == null || user.isEmpty()) {
      return Collections.emptyList();
    }

    DbService service = context.getService();

    // Find nodemanagers.
    Set<DbRole> roles = service.getRolesWithType(YarnServiceHandler.RoleNames.NODEMANAGER.name());
    // Only the first NodeManager in the set's iteration order is read, so banned lists set
    // differently on other NodeManagers are not checked here.
    DbRole role = Iterables.getFirst(roles, null);
    if (role == null) {
      // There are no nodemanagers. nothing to be done.
      return Collections.emptyList();
    }

    // Users banned on the NodeManager.
    List<String> bannedUsers = YarnParams.NM_BANNED_USERS.extract(role);
    // Example: user "hdfs" with the banned list [hdfs, yarn] reaches the error below. User "alice"
    // with the same list, or any user when the list is null, returns empty.
    if (bannedUsers == null || !bannedUsers.contains(user)) {
      return Collections.emptyList();
    }

    // The error carries MESSAGE_KEY with the rejected user name as its single argument.
    return Collections.singletonList(Validation.error(context,
        MessageWithArgs.of(MESSAGE_KEY, user)));
  }
}
