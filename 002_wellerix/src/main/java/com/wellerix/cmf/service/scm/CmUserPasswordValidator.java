/*
 * Checks the password policy in the SCM config. None of the three minimum character counts may
 * exceed the minimum password length, and each count that does gives one error naming both
 * settings and their values. Unset values read as 0, and a minimum length of 0 turns the check
 * off.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * The password policy of the server's users: none of the minimum counts of letters, digits and
 * special characters may exceed the minimum password length (a length of 0 sets no limit).
 */
public class CmUserPasswordValidator extends AbstractValidator {
  static final String MSG_EXCEEDS_LENGTH = "message.cmUserPasswordValidator.exceedsLength";

  public CmUserPasswordValidator() {
    super(false, "cm_user_password_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    if (!ScmValidators.isScmContext(context)) {
      return ImmutableList.of();
    }
    DbConfigContainerConfigProvider provider = context.getConfigContainer();
    long minLength = value(ScmParams.PASSWORD_MIN_LENGTH, provider);
    // A length of 0, whether set or unset, skips every count check.
    if (minLength == 0) {
      return ImmutableList.of();
    }
    ImmutableList.Builder<Validation> result = ImmutableList.builder();
    for (ParamSpec<Long> ps : ImmutableList.of(ScmParams.PASSWORD_MIN_NO_OF_LETTERS,
        ScmParams.PASSWORD_MIN_NO_OF_DIGITS, ScmParams.PASSWORD_MIN_NO_OF_SPECIAL_CHARS)) {
      long count = value(ps, provider);
      // Only a strictly larger count fails, and each count is compared on its own. For example, a
      // length of 8 with 10 required digits gives one error with arguments (digits name, "10",
      // length name, "8").
      if (count > minLength) {
        result.add(Validation.error(context, MessageWithArgs.of(MSG_EXCEEDS_LENGTH,
            ps.getDisplayName(), Long.toString(count),
            ScmParams.PASSWORD_MIN_LENGTH.getDisplayName(), Long.toString(minLength))));
      }
    }
    return result.build();
  }

  /**
   * Maps a missing value to 0, so an unset count never fails and an unset length disables the
   * check.
   */
  private static long value(ParamSpec<Long> ps, DbConfigContainerConfigProvider provider) {
    Long v = ScmHandler.getScmConfigValue(ps, provider);
    return v == null ? 0L : v;
  }
}
