/*
 * Requires the keystore path, keystore password and key password of the Navigator Metadata Server
 * once its SSL_ENABLED param is true. Each of the three params is checked on its own, so a
 * configuration missing all of them yields three errors. Each error is attached to a detail
 * context for that param's service config. With SSL off, or with all three values present, the
 * result is empty.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NavMetaServerSSLValidator extends AbstractParamSpecValidator<Boolean> {

  private static final String SSL_CONFIG_REQUIRED_FAILURE = "message.nav.metaserver.sslConfigRequiredFailure";

  /**
   * This package-visible list drives the loop in performValidation, so adding a spec here makes it
   * required whenever SSL is on.
   */
  static final List<StringParamSpec> REQUIRED_SSL_SERVICE_PARAMS = ImmutableList.of(
      NavMetaServerParams.KEYSTORE_PATH, NavMetaServerParams.KEYSTORE_PASSWORD,
      NavMetaServerParams.KEYSTORE_KEY_PASSWORD);

  public NavMetaServerSSLValidator() {
    super(NavMetaServerParams.SSL_ENABLED, false, "navigator_metaserver_ssl_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, Boolean navmsSSLEnabled)
      throws ParamParseException {
    if (!navmsSSLEnabled) {
      return Collections.emptyList();
    }
    Collection<Validation> validations = Lists.newArrayList();
    DbService service = context.getService();

    for (StringParamSpec param : NavMetaServerSSLValidator.REQUIRED_SSL_SERVICE_PARAMS) {
      String requiredValue = param.extractFromStringMap(configsMap,
          serviceVersion);

      // trimToNull treats null, empty and whitespace-only values alike, so a password made only of
      // spaces counts as missing.
      if (StringUtils.trimToNull(requiredValue) == null) {
        // The detail context ties the error to the service config found by the param's template
        // name, not to the SSL flag that triggered the check.
        ValidationContext paramContext = context.detail(param,
            service.getServiceConfig(param.getTemplateName()));
        validations.add(Validation.error(paramContext,
            MessageWithArgs.of(SSL_CONFIG_REQUIRED_FAILURE)));
      }
    }

    return validations;
  }
}
