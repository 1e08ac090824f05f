/*
 * At service scope, checks that an Impala service has a Llama role exactly when its YARN
 * resource-management dependency is set. The base class extracts that dependency from YARN_FOR_RM
 * and passes it in as yarnDependency. The result is one of two errors or a success check; other
 * scopes return an empty list.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ImpalaLlamaValidator extends AbstractParamSpecValidator<DbService> {

  /**
   * Suffixes are appended without a separator, so the success key is
   * "message.impala.llamaValidator.validationSuccess".
   */
  private static final String MESSAGE_KEY_PREFIX =
      "message.impala.llamaValidator.validation";

  public static final String MESSAGE_KEY_FAILURE_NO_LLAMA_ROLE =
      MESSAGE_KEY_PREFIX + "FailureNoLlamaRole";
  public static final String MESSAGE_KEY_FAILURE_LLAMA_ROLE_BUT_NO_YARN =
      MESSAGE_KEY_PREFIX + "FailureLlamaRoleButNoYarn";
  public static final String MESSAGE_KEY_SUCCESS =
      MESSAGE_KEY_PREFIX + "Success";

  public ImpalaLlamaValidator() {
    super(ImpalaParams.YARN_FOR_RM, false, "impala_llama_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context,
      Release serviceVersion,
      Map<String, String> configsMap, DbService yarnDependency)
      throws ParamParseException {

    // If it is not running at the service scope level, we can ignore it.
    if (Enums.ConfigScope.SERVICE != context.getLevel()) {
      return Collections.emptyList();
    }

    DbService impalaSvc = context.getService();

    // Only whether a Llama role exists matters; getFirst returns null when the service has none.
    DbRole llamaRole = Iterables.getFirst(impalaSvc.getRolesWithType(
        ImpalaServiceHandler.RoleNames.LLAMA.name()), null);

    Collection<Validation> validations = Lists.newArrayList();

    // A Llama role and a Yarn dependency must be either both present or both absent.
    if (llamaRole == null && yarnDependency != null) {
      validations.add(Validation.error(context,
          MessageWithArgs.of(MESSAGE_KEY_FAILURE_NO_LLAMA_ROLE)));
    } else if (llamaRole != null && yarnDependency == null) {
      validations.add(Validation.error(context,
          MessageWithArgs.of(MESSAGE_KEY_FAILURE_LLAMA_ROLE_BUT_NO_YARN)));
    } else {
      // The else branch covers both matching cases, with both present or both absent, and each one
      // passes.
      validations.add(Validation.check(context,
          MessageWithArgs.of(MESSAGE_KEY_SUCCESS)));
    }

    // At service scope the list always holds exactly one entry.
    return validations;
  }
}
