/*
 * When the LDAP bind domain is set, checks that neither the base DN nor the pattern is also set,
 * reading both from the same config map and service version. Each conflict adds its own error, so
 * the result holds zero, one or two errors. An empty or null domain returns an empty list, and
 * there is never a success check.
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
 * Validate options for "Bind Domain" config
 */
public class ImpalaLdapDomainValidator
    extends AbstractParamSpecValidator<String> {

  // Constants
  private static final String msgPrefix = "message.impala.ldap.domain";

  private static final String msgKeyDomainBaseDN = msgPrefix + ".basedn.excl";
  @VisibleForTesting
  static final MessageWithArgs MESSAGE_DOMAIN_BASEDN = MessageWithArgs
      .of(msgKeyDomainBaseDN);

  private static final String msgKeyDomainPattern = msgPrefix + ".pattern.excl";
  /**
   * Package visibility lets tests in the same package reference this message as well.
   */
  static final MessageWithArgs MESSAGE_DOMAIN_PATTERN = MessageWithArgs
      .of(msgKeyDomainPattern);

  public ImpalaLdapDomainValidator() {
    super(ImpalaParams.IMPALA_LDAP_BIND_DOMAIN, false, "impala_ldap_domain_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, String bindDomain)
      throws ParamParseException {

    // Null and "" both skip validation; a whitespace-only domain counts as set.
    if (StringUtils.isEmpty(bindDomain)) {
      return Collections.emptyList();
    }
    ImmutableList.Builder<Validation> builder = ImmutableList.builder();

    // It is not possible to set domain with baseDN or pattern
    String baseDN = ImpalaParams.IMPALA_LDAP_BIND_BASEDN
        .extractFromStringMap(configsMap, serviceVersion);
    // Both values are read before either check, so both conflicts can be reported in a single
    // pass.
    String pattern = ImpalaParams.IMPALA_LDAP_BIND_PATTERN
        .extractFromStringMap(configsMap, serviceVersion);

    if (StringUtils.isNotEmpty(baseDN)) {
      builder.add(Validation.error(context, MESSAGE_DOMAIN_BASEDN));
    }

    // The two checks are independent: a domain set together with both a base DN and a pattern
    // gives two errors, base DN first.
    if (StringUtils.isNotEmpty(pattern)) {
      builder.add(Validation.error(context, MESSAGE_DOMAIN_PATTERN));
    }

    return builder.build();
  }
}
