/*
 * Flags an error when the LDAP bind base DN is non-empty and the LDAP bind pattern in the same
 * config map is also non-empty. Otherwise it returns an empty list, with no success check.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Validate the LDAP base DN config.
 */
public class ImpalaLdapBaseDNValidator
    extends AbstractParamSpecValidator<String> {

  // Constants
  private static final String msgPrefix = "message.impala.ldap.basedn";

  private static final String msgKeyBaseDNPattern = msgPrefix + ".pattern.excl";
  /**
   * Package-visible so tests can compare results against this exact message.
   */
  @VisibleForTesting
  static final MessageWithArgs MESSAGE_BASEDN_PATTERN = MessageWithArgs
      .of(msgKeyBaseDNPattern);

  public ImpalaLdapBaseDNValidator() {
    // Binds the validator to the base DN spec; the base class extracts that value and passes it in
    // as baseDN.
    super(ImpalaParams.IMPALA_LDAP_BIND_BASEDN, false, "impala_ldap_basedn_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, String baseDN)
      throws ParamParseException {

    // StringUtils.isEmpty treats both null and "" as unset, while a whitespace-only value such as
    // " " counts as set.
    if (StringUtils.isEmpty(baseDN)) {
      return Collections.emptyList();
    }
    ImmutableList.Builder<Validation> builder = ImmutableList.builder();

    // It is not possible to set baseDN & pattern at the same time
    String pattern = ImpalaParams.IMPALA_LDAP_BIND_PATTERN
        .extractFromStringMap(configsMap, serviceVersion);
    // For example, baseDN "dc=x" with an empty pattern returns an empty list, and with any
    // non-empty pattern it returns one error.
    if (StringUtils.isNotEmpty(pattern)) {
      builder.add(Validation.error(context, MESSAGE_BASEDN_PATTERN));
    }

    return builder.build();
  }
}
