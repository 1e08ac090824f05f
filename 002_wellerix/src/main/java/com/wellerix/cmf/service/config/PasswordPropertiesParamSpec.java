/*
 * Parameter spec for password-policy properties. It parses the string form into a
 * PasswordProperties object, checks the policy's minimum counts and special characters, and writes
 * the object back out with toString. validate turns the first rule broken in validateProperties
 * into a single ERROR validation, or returns a single CHECK when every rule passes. Null values go
 * to the parent's validation.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.security.PasswordProperties;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordPropertiesParamSpec extends ParamSpecImpl<PasswordProperties> {

  private static Logger LOG = LoggerFactory.getLogger(PasswordPropertiesParamSpec.class);
  /**
   * Every character in a policy's specialChars must appear in this string.
   */
  public static final String ALLOWED_CHARS_STRING = "?.!$%^*()-_+=~";

  public PasswordPropertiesParamSpec(PasswordPropertiesParamSpec.Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends PasswordPropertiesParamSpec.Builder<S>>
      extends ParamSpecImpl.Builder<S, PasswordProperties> {
    public PasswordPropertiesParamSpec build() {
      return new PasswordPropertiesParamSpec(this);
    }
  }

  public static PasswordPropertiesParamSpec.Builder<?> builder() {
    return new PasswordPropertiesParamSpec.Builder<>();
  }

  @Override
  public PasswordProperties parse(String passwordProperties)
      throws ParamParseException {
    try {
      // Any failure while parsing, of any exception type, is rethrown as a ParamParseException
      // carrying a localized message and the original cause.
      return PasswordProperties.fromStringParam(passwordProperties);
    } catch (Exception e) {
      throw new ParamParseException(this, passwordProperties, I18n.t("message.validADPasswordProperties"), e);
    }
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context, Object value) {
    if (value == null) {
      return super.validate(shr, context, value);
    }

    List<Validation> validations = Lists.newArrayList();
    // Non-null values are taken to be PasswordProperties; a value of another type would fail here
    // with ClassCastException.
    PasswordProperties passwordProperties = (PasswordProperties)value;

    try {
      validateProperties(passwordProperties);
    } catch(IllegalArgumentException e) {
      // The exception message is already localized by validateProperties and is passed on with no
      // message arguments.
      validations.add(Validation.error(context, MessageWithArgs.of(e.getMessage(), new String[0])));
    }

    if (validations.isEmpty()) {
      validations.add(Validation.check(context));
    }

    return validations;
  }

  public static void validateProperties(PasswordProperties passwordProperties)
      throws IllegalArgumentException {
    // Rules are checked in order and the first failure throws, so only one error is reported even
    // when several rules are broken.
    int length = passwordProperties.length;
    if (length < 12) {
      LOG.error("Minimum password length should be at least 12.");
      throw new IllegalArgumentException(I18n.t("error.passwordProperties.config.badLength"));
    }
    if (passwordProperties.minLowerCaseLetters < 2) {
      LOG.error("Minimum number of lower case letters should be at least 2.");
      throw new IllegalArgumentException(I18n.t("error.passwordProperties.config.badMinLowerCase"));
    }
    if (passwordProperties.minUpperCaseLetters < 2) {
      LOG.error("Minimum number of upper case letters should be at least 2.");
      throw new IllegalArgumentException(I18n.t("error.passwordProperties.config.badMinUpperCase"));
    }
    if (passwordProperties.minDigits < 2) {
      LOG.error("Minimum number of digits should be at least 2.");
      throw new IllegalArgumentException(I18n.t("error.passwordProperties.config.badMinDigits"));
    }
    if (passwordProperties.minSpecialChars < 0) {
      LOG.error("Minimum value of minSpecialChars should be at least 0.");
      throw new IllegalArgumentException(I18n.t("error.passwordProperties.config.badMinSpecialChars"));
    }
    if (passwordProperties.minSpaces < 0) {
      LOG.error("Minimum value of minSpaces should be at least 0.");
      throw new IllegalArgumentException(I18n.t("error.passwordProperties.config.badMinSpaces"));
    }
    // Example: length 12 with 2 lower, 2 upper, 2 digits, 3 special and 4 spaces needs 13
    // characters, more than 12, so this rule fails.
    if (passwordProperties.minLowerCaseLetters + passwordProperties.minUpperCaseLetters +
        passwordProperties.minDigits + passwordProperties.minSpecialChars +
        passwordProperties.minSpaces > length) {
      LOG.error("Total number of required characters cannot be greater than the length.");
      LOG.error("Password properties provided : " + passwordProperties.toString());
      throw new IllegalArgumentException(I18n.t("error.passwordProperties.config.badTotal"));
    }
    boolean badCharFound = false;
    // An empty specialChars array passes; otherwise the loop stops at the first character outside
    // the allowed set.
    for (char c : passwordProperties.specialChars) {
      if (!ALLOWED_CHARS_STRING.contains(String.valueOf(c))) {
        badCharFound = true;
        break;
      }
    }
    if (badCharFound) {
      LOG.error("Allowed values are " + ALLOWED_CHARS_STRING);
      throw new IllegalArgumentException(I18n.t("error.passwordProperties.config.badSpecialChars"));
    }
  }

  @Override
  public String toConfigFileString(PasswordProperties value) {
    return value.toString();
  }

  @Override
  public boolean isSuppressible() {
    return false;
  }
}
