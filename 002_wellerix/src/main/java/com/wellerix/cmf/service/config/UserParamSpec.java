/*
 * Validates Linux user name parameters. Null or empty values are passed to StringParamSpec
 * validation. Any other value goes through checkValidLinuxUser, which tests the length and a
 * character pattern. Each failure becomes an error Validation, and a name that passes both tests
 * gets a single check Validation.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Linux user name, checked against a portable character pattern and a
 * maximum length of 32.
 */
public class UserParamSpec extends StringParamSpec {
  /** A strict regex based on portable filename rules. */
  private static final String LINUX_USERNAME_REGEX = "[A-Za-z0-9_.][A-Za-z0-9_.-]*[$]?";
  /** A pre-compiled pattern for the above regex. */
  private static final Pattern LINUX_USERNAME_PATTERN = Pattern.compile(LINUX_USERNAME_REGEX);
  /** The shortest acceptable Linux username. */
  private static final int LINUX_USERNAME_MINLENGTH = 1;
  /** The longest acceptable Linux username. */
  private static final int LINUX_USERNAME_MAXLENGTH = 32;

  /**
   * Message keys are "message." plus the suffix. Each key takes one argument, the user name
   * wrapped in single quotes.
   */
  enum I18nKeys implements I18nKey {
    USERNAME_TOO_LONG("usernameTooLong", 1),
    USERNAME_INVALID_SYNTAX("usernameInvalidSyntax", 1);

    private final String suffix;
    private final int argc;

    private I18nKeys(String suffix, int argc) {
      this.suffix = suffix;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return "message." + suffix;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    // Only null and empty values get the parent's string validation. All other values skip it and
    // get only the Linux checks below.
    if (value == null || value.toString().isEmpty()) {
      return super.validate(shr, context, value);
    }

    String user = (String) value;
    Collection<MessageWithArgs> errors = checkValidLinuxUser(user);

    // Errors are returned instead of the parent's results, not added to them.
    if (!errors.isEmpty()) {
      Collection<Validation> validations = new ArrayList<Validation>();
      for (MessageWithArgs message : errors) {
        validations.add(Validation.error(context, message));
      }
      return validations;
    }

    return Collections.singleton(Validation.check(context));
  }

  @VisibleForTesting
  static Collection<MessageWithArgs> checkValidLinuxUser(String user) {
    Collection<MessageWithArgs> result = new ArrayList<MessageWithArgs>();

    // Length and syntax are checked independently; both errors may be reported.
    if (user.length() > LINUX_USERNAME_MAXLENGTH) {
      result.add(MessageWithArgs.of(I18nKeys.USERNAME_TOO_LONG,
          String.format("'%s'", user)));
    }
    // The whole name must match. The first character is a letter, digit, underscore or dot, later
    // characters may also be hyphens, and a single trailing $ is allowed. "hdfs" passes, while
    // "-x" and "a b" fail.
    if (!LINUX_USERNAME_PATTERN.matcher(user).matches()) {
      result.add(MessageWithArgs.of(I18nKeys.USERNAME_INVALID_SYNTAX,
          String.format("'%s'", user)));
    }

    return result;
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  public static class Builder<S extends Builder<S>> extends StringParamSpec.Builder<S> {
    @Override
    public UserParamSpec build() {
      return new UserParamSpec(this);
    }
  }

  public UserParamSpec(Builder<?> builder) {
    super(builder);
  }
}
