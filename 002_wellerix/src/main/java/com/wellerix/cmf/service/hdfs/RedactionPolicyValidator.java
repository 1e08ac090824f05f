/*
 * Checks the redaction policy parameter for common mistakes. A blank or whitespace-only policy
 * gives a warning, but only when the enabled flag is explicitly true. A non-blank policy is parsed
 * with StringRedactor only to see whether parsing succeeds. A parse error becomes a validation
 * error carrying the parser's message.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Map;

import org.cloudera.log4j.redactor.RedactionPolicyParseException;
import org.cloudera.log4j.redactor.StringRedactor;

/**
 * Validator for looking for common mistakes in the redaction policy.
 * Parses the policy format while checking other things.
 */
public class RedactionPolicyValidator
    extends AbstractParamSpecValidator<String> {

  // keys for internationalization messages
  public enum I18nKeys implements I18nKey {

    /**
     * BLANK takes no argument and JSON_PARSE takes one, the parser's error message. getKey
     * lowercases the constant name, so JSON_PARSE becomes "message.redaction.policy.json_parse".
     */
    BLANK(0), JSON_PARSE(1);

    private final int numArgs;
    private static final String MSG_PREFIX = "message.redaction.policy.";

    private I18nKeys(int numArgs) {
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MSG_PREFIX + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  public RedactionPolicyValidator() {
    super(SecurityParams.REDACTION_POLICY, true, "redaction_policy_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, String redactionPolicy)
      throws ParamParseException {

    ImmutableList.Builder<Validation> builder = ImmutableList.builder();

    // The flag may be null when unset; null is treated the same as false below.
    Boolean enabled = SecurityParams.REDACTION_POLICY_ENABLED.
        extractFromStringMap(configsMap, serviceVersion);

    // A policy made only of whitespace counts as blank, just like a null one.
    if (redactionPolicy == null || redactionPolicy.trim().isEmpty()) {
      // empty redactionpolicy, then we warn only if enabled is true
      if (enabled != null && enabled) {
        builder.add(Validation.warning(context, MessageWithArgs.of(
            I18nKeys.BLANK)));
      }
    } else {
      // attempt to parse it without validating it
      try {
        // The redactor returned here is discarded; only whether parsing throws matters.
        StringRedactor.createFromJsonString(redactionPolicy);
      } catch (RedactionPolicyParseException rppe) {
        builder.add(Validation.error(context, MessageWithArgs.of(
            I18nKeys.JSON_PARSE.getKey(), rppe.getMessage())));
      } catch (Exception e) {
        // Any other exception is wrapped in RuntimeException and thrown out of the validator
        // instead of becoming a validation result.
        throw new RuntimeException(e);
      }
    }

    return builder.build();
  }
}
