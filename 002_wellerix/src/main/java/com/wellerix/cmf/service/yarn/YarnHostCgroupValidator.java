/*
 * Runs at service scope only, and only when YARN cgroups are enabled. It then checks that resource
 * management is enabled on the host of each NodeManager. All failing hosts give one error that
 * names up to ten of them and the total count; otherwise it gives one success check.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ParamSpecValidator added to YARN service that validates that all the YARN nodes are using host
 * cgroups.
 */
public class YarnHostCgroupValidator extends AbstractParamSpecValidator<Boolean> {

  private static final Joiner COMMA = Joiner.on(",");

  private static final String MESSAGE_KEY_PREFIX =
      "message.yarn.hostCgroupValidator";
  /**
   * The key of the failure message for this validation.
   */
  public static final String MESSAGE_KEY_FAILURE = MESSAGE_KEY_PREFIX + "Failure";
  /**
   * The key of the success message for this validation.
   */
  public static final String MESSAGE_KEY_SUCCESS = MESSAGE_KEY_PREFIX + "Success";

  YarnHostCgroupValidator() {
    super(YarnParams.YARN_ENABLE_CGROUPS, false, "yarn_host_cgroups_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      Boolean useCgroups)
      throws ParamParseException {
    // Role and host scopes return nothing, so the host scan runs once per service evaluation.
    if (Enums.ConfigScope.SERVICE != context.getLevel()) {
      return Collections.emptyList();
    }

    if (!useCgroups) {
      return Collections.emptyList();
    }

    DbService yarn = context.getService();

    Set<DbRole> nodeManagers = yarn.getRolesWithType(
        YarnServiceHandler.RoleNames.NODEMANAGER.name());
    // A TreeSet removes duplicates when one host runs several NodeManagers and sorts the names, so
    // the reported hosts come first alphabetically.
    Set<String> badHosts = Sets.newTreeSet();
    for (DbRole nm : nodeManagers) {
      boolean rm = ResourceManagementParams.ENABLED.extractFromStringMapNoVersion(
          nm.getHost().getConfigsMap());
      if (!rm) {
        badHosts.add(nm.getHost().getName());
      }
    }

    // The count is taken before truncation, so with 13 bad hosts the message lists 10 names but
    // reports 13.
    int badHostCount = badHosts.size();
    List<String> firstBadHosts = firstTenHosts(badHosts);

    Collection<Validation> validations = Lists.newArrayList();

    if (!badHosts.isEmpty()) {
      validations.add(Validation.error(context, MessageWithArgs.of(MESSAGE_KEY_FAILURE,
          COMMA.join(firstBadHosts), Integer
          .toString(badHostCount), ResourceManagementParams.ENABLED.getDisplayName())));
    } else {
      // Also reached when the service has no NodeManagers, since the bad-host set stays empty.
      validations.add(Validation.check(context, MessageWithArgs.of(MESSAGE_KEY_SUCCESS)));
    }

    return validations;
  }

  @VisibleForTesting
  List<String> firstTenHosts(Set<String> badHosts) {
    List<String> firstBadHosts = Lists.newArrayListWithExpectedSize(10);
    for (String h : badHosts) {
      firstBadHosts.add(h);
      if (firstBadHosts.size() >= 10) {
        break;
      }
    }
    return firstBadHosts;
  }
}
