package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;

/**
 * Checks the proxy settings of the Telemetry Publisher while its proxy is enabled: a proxy
 * server is needed, and a user and a password go together. Reports only errors.
 */
public class TelemetryPublisherProxyConfigValidator extends AbstractValidator {

  /** The settings are read from the role itself; sdp is taken like the other role validators. */
  public TelemetryPublisherProxyConfigValidator(ServiceDataProvider sdp) {
    super(false, "telemetrypublisher_proxy_config_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.ROLE) {
      return Collections.emptyList();
    }
    DbRole role = context.getRole();
    String messageId;
    try {
      if (!Boolean.TRUE.equals(MgmtParams.TELEMETRYPUBLISHER_PROXY_ENABLED.extract(role))) {
        return Collections.emptyList();
      }
      boolean hasUser = !Strings.isNullOrEmpty(MgmtParams.TELEMETRYPUBLISHER_PROXY_USER.extract(role));
      boolean hasPassword =
          !Strings.isNullOrEmpty(MgmtParams.TELEMETRYPUBLISHER_PROXY_PASSWORD.extract(role));
      if (Strings.isNullOrEmpty(MgmtParams.TELEMETRYPUBLISHER_PROXY_SERVER.extract(role))) {
        messageId = "message.telemetryPublisherProxyValidator.serverRequired";
      } else if (hasUser && !hasPassword) {
        messageId = "message.telemetryPublisherProxyValidator.passwordRequired";
      } else if (hasPassword && !hasUser) {
        messageId = "message.telemetryPublisherProxyValidator.userRequired";
      } else {
        return Collections.emptyList();
      }
    } catch (ParamParseException e) {
      return Collections.emptyList();
    }
    return ImmutableList.of(Validation.error(context, MessageWithArgs.of(messageId)));
  }
}
