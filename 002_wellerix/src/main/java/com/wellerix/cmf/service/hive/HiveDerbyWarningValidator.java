/*
 * Warns when a Hive service's metastore database type is Derby, and otherwise reports a passing
 * check naming the configured type. Only service-scope validation yields a result; other scopes,
 * and configs whose type cannot be parsed, return an empty list. The two static message builders
 * are public so tests can build the exact messages the validator emits.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;

/**
 * A service validator that'll warn the user against using an embedded db
 * (derby) for the hive metastore database.
 */
public class HiveDerbyWarningValidator extends AbstractValidator {

  private static final String MESSAGE_KEY_PREFIX = "message.hive.hiveDerbyWarningValidator.validation";

  /**
   * Concatenation gives "message.hive.hiveDerbyWarningValidator.validationSuccess", and the
   * warning key below likewise ends in "validationWarning".
   */
  public static final String MESSAGE_KEY_SUCCESS = MESSAGE_KEY_PREFIX + "Success";

  public static final String MESSAGE_KEY_WARNING = MESSAGE_KEY_PREFIX + "Warning";

  /**
   * The enum parameter spec whose value decides between the success and warning result.
   */
  private final static EnumParamSpec<DatabaseParamSpecs.DBType> PS = HiveParams.HIVE_METASTORE_DATABASE_TYPE;

  public HiveDerbyWarningValidator() {
    super(true, "hive_derby_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      // Ignore all but service-level validation to avoid visual clutter
      return Collections.emptyList();
    }

    try {
      DbService hive = context.getService();
      // The type is parsed from the service's own config map against its version; a parse failure
      // jumps straight to the catch block below.
      DatabaseParamSpecs.DBType type = PS.extractFromStringMap(hive.getServiceConfigsMap(),
          hive.getServiceVersion());
      // Every type except DERBY takes this branch, and the success message carries the type's
      // config-file string as its argument.
      if (DatabaseParamSpecs.DBType.DERBY != type) {
        return ImmutableList.of(Validation.check(context,
            makeSuccessMessage(EnumParamSpec.getEnumConfigFileString(type))));
      }
      return ImmutableList.of(Validation.warning(context, makeWarningMessage()));

    } catch (ParamParseException ex) {
      // Parsing problems should be caught by the other Validators,
      // so we'll just do nothing in the face of a
      // ParamParseException.
    }
    // Reached only after a ParamParseException, leaving the report to other validators.
    return Collections.emptyList();
  }

  @VisibleForTesting
  public static MessageWithArgs makeSuccessMessage(String legalInput) {
    return MessageWithArgs.of(MESSAGE_KEY_SUCCESS, legalInput);
  }

  @VisibleForTesting
  public static MessageWithArgs makeWarningMessage() {
    return MessageWithArgs.of(MESSAGE_KEY_WARNING);
  }
}
