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
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A service validator to ensure Sentry configuration is complete
 */
public class SolrSentryValidator extends AbstractParamSpecValidator<Boolean> {

  protected SolrSentryValidator() {
    super(SolrParams.SENTRY_ENABLED, false, "solr_sentry_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr, ValidationContext context,
                                                     Release serviceVersion, Map<String, String> configsMap,
                                                     Boolean sentryPolicyFilesEnabled) throws ParamParseException {
    Preconditions.checkArgument(Enums.ConfigScope.SERVICE == context.getLevel());
    DbService solr = context.getService();
    SolrServiceHandler sh = (SolrServiceHandler) shr.get(solr);
    Collection<Validation> ret = Lists.newArrayList();

    // 1) at most one of [Sentry_Service, Sentry policy file] can be enabled, not both
    // 2) if Sentry is enable, then one of [Sentry_Service, Sentry policy file] must be enabled
    // a) if one of Sentry policy files or Sentry service is enabled and Sentry authentication
    //    is enabled => OK
    String sentryServiceStr = configsMap.get(SolrParams.SENTRY_SERVICE.getTemplateName());

    // A missing value or the literal "none" means no Sentry service is selected.
    boolean sentryServiceEnabled = (sentryServiceStr != null) &&
            !(sentryServiceStr.equals("none"));

    // With neither policy files nor a Sentry service in use there is nothing to check, so an empty
    // list is returned and no check result is recorded.
    if (!sentryPolicyFilesEnabled && !sentryServiceEnabled) {
      // nothing to validate
      return Collections.emptyList();
    }

    // Having both enabled is an error, but validation goes on so the authentication result is
    // still reported.
    if (sentryPolicyFilesEnabled && sentryServiceEnabled) {
      ret.add(Validation.error(context,
              MessageWithArgs.of("message.solr.sentry.service.validationFailure")));
    }

    Validation val;
    // Either Sentry mode requires Solr authentication; the result is always one check or one
    // error, after any conflict error.
    if (sh.requiresAuthentication(solr)) {
      val = Validation.check(context);
    } else {
      val = Validation.error(context,
              MessageWithArgs.of("message.solr.sentryValidator.error"));
    }
    ret.add(val);

    return ret;
  }
}
