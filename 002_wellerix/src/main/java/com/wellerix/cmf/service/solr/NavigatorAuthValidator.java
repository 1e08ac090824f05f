/*
 * Validates at service scope that enabling the Solr navigator collection parameter comes with
 * Sentry authorization. The base class is built with that parameter spec, `false` and a validator
 * name, and passes the parsed Boolean to `performValidation`. A false value produces no results. A
 * true value produces one result: a check when Sentry is configured, otherwise an error.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class NavigatorAuthValidator extends AbstractParamSpecValidator<Boolean> {
  protected NavigatorAuthValidator() {
    super(SolrParams.NAVIGATOR_COLLECTION_ENABLED, false,
        "navigator_auth_validator");
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr,
      ValidationContext context,
      Release serviceVersion,
      Map<String, String> configsMap,
      Boolean navigatorEnabled)
      throws ParamParseException {

    // Any scope other than SERVICE throws IllegalArgumentException before the value is looked at.
    Preconditions.checkArgument(Enums.ConfigScope.SERVICE == context.getLevel());

    // The Boolean is unboxed here, so a null value would throw NullPointerException.
    if (!navigatorEnabled.booleanValue()) {
      return Collections.emptyList();
    }

    // Check sentry is enabled, either directly or through a Sentry service
    // dependency.
    DbService solr = context.getService();
    // True if the SENTRY_ENABLED flag is supported by this version and set to true, or if a Sentry
    // service dependency is set. Example: a version without the flag but with a Sentry service
    // gives true; flag false and no dependency gives the error.
    Boolean sentryEnabled =
        (SolrParams.SENTRY_ENABLED.supportsVersion(serviceVersion) &&
        SolrParams.SENTRY_ENABLED.extractFromStringMap(configsMap,
            solr.getServiceVersion())) || SolrParams.SENTRY_SERVICE
            .extractFromStringMap(configsMap, solr.getServiceVersion()) != null;
    Validation val = sentryEnabled ? Validation.check(context) : Validation.error(
        context,
        MessageWithArgs.of("message.solr.navigatorAuthValidator.error")
    );

    return Collections.singleton(val);
  }
}
