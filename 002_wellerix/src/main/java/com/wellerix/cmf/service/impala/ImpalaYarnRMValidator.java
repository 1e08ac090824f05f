/*
 * Validates, at service level, the YARN settings Impala depends on when a YARN service is
 * configured through ImpalaParams.YARN_FOR_RM. performValidation receives that service as yarn and
 * reports nothing when it is null or the level is not SERVICE. Each failing rule adds its own
 * error that names the offending parameter, so several errors can come back together. Only when no
 * rule fails is a single success check returned.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * When Impala's resources are managed by YARN (through Llama), checks that YARN is set up for
 * it: dynamic resource pools on in Impala, cgroups on in YARN, the Linux container executor
 * always used (a secure cluster uses it anyway), and scheduler minimums of zero memory and
 * vcores on every ResourceManager, since Impala asks for small increments of resources.
 */
public class ImpalaYarnRMValidator extends AbstractParamSpecValidator<DbService> {

  private static final String MESSAGE_KEY_PREFIX = "message.impala.yarnrmvalidator.";

  public ImpalaYarnRMValidator() {
    super(ImpalaParams.YARN_FOR_RM, false, "impala_yarn_rm_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      DbService yarn) throws ParamParseException {
    if (context.getLevel() != Enums.ConfigScope.SERVICE || yarn == null) {
      return Collections.emptyList();
    }
    DbService impala = context.getService();
    List<Validation> errors = Lists.newArrayList();

    // Boolean.TRUE.equals treats an unset (null) value the same as false, so an unset flag fails
    // this check.
    if (!Boolean.TRUE.equals(ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED.extract(impala))) {
      errors.add(error(context, "validationFailureDynamicResourcePoolsRequired",
          ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED.getDisplayName()));
    }
    if (!Boolean.TRUE.equals(YarnParams.YARN_ENABLE_CGROUPS.extract(yarn))) {
      errors.add(error(context, "validationFailureCgroupsRequired",
          YarnParams.YARN_ENABLE_CGROUPS.getDisplayName()));
    }
    // YARN's own handler decides whether credentials are required; when they are, the Linux
    // container executor check below is skipped.
    boolean secure = shr.get(yarn).requiresCredentials(
        CmfEntityManager.currentCmfEntityManager(), yarn);
    if (!secure
        && !Boolean.TRUE.equals(
            YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS.extract(yarn))) {
      errors.add(error(context, "validationFailureLCERequired",
          YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS.getDisplayName()));
    }

    // These flags are ORed across every ResourceManager, so one RM with a non-zero or unset
    // minimum fails the whole check; with no ResourceManager roles, both stay false and pass.
    boolean memNotZero = false;
    boolean vcoresNotZero = false;
    for (DbRole rm : yarn.getRolesWithType(
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name())) {
      Long mem = YarnParams.RM_SCHEDULER_MEMORY_MIN.extract(rm);
      // Example: RMs with minimums 0 and 1024 give false and then true, so memNotZero ends up
      // true; a null value also counts as not zero.
      memNotZero |= mem == null || mem != 0L;
      Long vcores = YarnParams.RM_SCHEDULER_VCORES_MIN.extract(rm);
      vcoresNotZero |= vcores == null || vcores != 0L;
    }
    if (memNotZero) {
      errors.add(error(context, "validationFailureMinMemoryNotZero",
          YarnParams.RM_SCHEDULER_MEMORY_MIN.getDisplayName()));
    }
    if (vcoresNotZero) {
      errors.add(error(context, "validationFailureMinVCoresNotZero",
          YarnParams.RM_SCHEDULER_VCORES_MIN.getDisplayName()));
    }

    // Errors are returned without a check, and the check is returned without errors, never both.
    if (errors.isEmpty()) {
      return ImmutableList.of(Validation.check(context, MessageWithArgs.of(
          MESSAGE_KEY_PREFIX + "validationSuccessYarnConfiguredCorrectly")));
    }
    return errors;
  }

  /**
   * Prefixes the key and passes the parameter's display name as the message's only argument.
   */
  private static Validation error(ValidationContext context, String key, String paramName) {
    return Validation.error(context, MessageWithArgs.of(MESSAGE_KEY_PREFIX + key, paramName));
  }
}
