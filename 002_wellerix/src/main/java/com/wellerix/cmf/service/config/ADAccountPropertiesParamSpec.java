/*
 * Parses, validates and writes back the Active Directory account properties config value. parse
 * hands the raw string to ADAccountProperties.fromStringParam. validate runs the static
 * validateProperties rules and turns their IllegalArgumentException into one error Validation.
 * toConfigFileString writes the value back through its toString.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.security.ADAccountProperties;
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

/**
 * A paramspec for Active Directory Account Properties.
 */
public class ADAccountPropertiesParamSpec extends ParamSpecImpl<ADAccountProperties> {
  private static Logger LOG = LoggerFactory.getLogger(ADAccountPropertiesParamSpec.class);

  public ADAccountPropertiesParamSpec(ADAccountPropertiesParamSpec.Builder<?> builder) {
    super(builder);
  }

  /**
   * The builder type for ADAccountPropertiesParamSpec.
   */
  public static class Builder<S extends Builder<S>>
      extends ParamSpecImpl.Builder<S, ADAccountProperties> {
    public ADAccountPropertiesParamSpec build() {
      return new ADAccountPropertiesParamSpec(this);
    }
  }

  public static ADAccountPropertiesParamSpec.Builder<?> builder() {
    return new ADAccountPropertiesParamSpec.Builder<>();
  }

  @Override
  public ADAccountProperties parse(String adAccountProperties) throws ParamParseException {
    // Any exception from parsing, not just a format error, is logged and rethrown as a
    // ParamParseException carrying the raw string and a localized message, so callers see one
    // exception type.
    try {
      return ADAccountProperties.fromStringParam(adAccountProperties);
    } catch (Exception e) {
      LOG.error("ADAccountProperties parse exception.", e);
      throw new ParamParseException(this, adAccountProperties,
          I18n.t("message.validADAccountProperties"), e);
    }
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                         ValidationContext context, Object value) {
    // A null value gets the parent's validation instead, since validateProperties reads fields of
    // the value directly.
    if (value == null) {
      return super.validate(shr, context, value);
    }
    List<Validation> validations = Lists.newArrayList();
    ADAccountProperties adAccProperties = (ADAccountProperties)value;

    try {
      // validateProperties stops at the first failing rule, so this list holds at most one error,
      // whose message is already localized by I18n.
      validateProperties(adAccProperties);
    } catch (IllegalArgumentException e) {
      validations.add(Validation.error(context,
          MessageWithArgs.of(e.getMessage())));
    }

    // A value that passes every rule yields a single check result rather than an empty list.
    if (validations.isEmpty()) {
      validations.add(Validation.check(context));
    }

    return validations;
  }

  public static void validateProperties(ADAccountProperties adAccProperties)
      throws IllegalArgumentException {

    // Rules run in this order, so a value missing "top" is reported for that alone even if
    // accountExpires is also bad.
    if (!adAccProperties.objectClasses.contains("top")) {
      LOG.error("ObjectClasses should contain top");
      throw new IllegalArgumentException(I18n.t("error.adAccountProperties.config.noTop"));
    }

    // Zero passes this check; only negative values such as -1 are rejected.
    if (adAccProperties.accountExpires < 0) {
      LOG.error("accountExpires should be greater than 0.");
      throw new IllegalArgumentException(I18n.t("error.AdAccountProperties.config.badAccountExpires"));
    }
  }

  @Override
  public String toConfigFileString(ADAccountProperties value) {
    return value.toString();
  }

  @Override
  public boolean isSuppressible() {
    return false;
  }
}
