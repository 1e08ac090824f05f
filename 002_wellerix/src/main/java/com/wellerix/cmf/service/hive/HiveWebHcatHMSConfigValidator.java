/*
 * Returns an error at service scope when the service has at least one WebHCat role and the
 * metastore bypass flag is true. The base class parses that flag from the service config and
 * passes it in as bypassmetastore. Other scopes yield an empty list.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Fails validation when the service has WebHCat roles while the metastore
 * server is bypassed.
 *
 */
public class HiveWebHcatHMSConfigValidator extends AbstractParamSpecValidator<Boolean> {

  @VisibleForTesting
  public static final String MESSAGE_FAILURE_KEY = "message.hive.webHcatHMSValidator.validationFailure";

  public HiveWebHcatHMSConfigValidator() {
    super(HiveParams.HIVE_BYPASS_METASTORE_SERVER, false, "hive_webhcat_metastore_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, Boolean bypassmetastore)
      throws ParamParseException {
    if (Enums.ConfigScope.SERVICE != context.getLevel()) {
      return Collections.emptyList();
    }

    Collection<Validation> validations = Lists.newArrayList();
    // E.g. one WebHCat role with bypass true gives one error; zero roles give none whatever the
    // flag. The flag is unboxed here, so it must be non-null whenever a WebHCat role exists.
    if ((context.getService().getRoleInstanceCountOfRoleType(
            HiveServiceHandler.RoleNames.WEBHCAT.name()) > 0) && bypassmetastore) {
      validations.add(Validation.error(context, MessageWithArgs.of(MESSAGE_FAILURE_KEY)));
    }
    // The list holds at most one error.
    return validations;
  }
}
