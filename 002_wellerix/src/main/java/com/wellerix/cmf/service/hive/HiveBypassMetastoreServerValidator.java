/*
 * Warns when hive.bypass.metastore.server is enabled, returning a single warning for true on
 * releases at CDH 4.3.0 or later and an empty list otherwise.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A validator to warn on enabling hive.bypass.metastore.server.
 *
 */
public class HiveBypassMetastoreServerValidator extends
    AbstractParamSpecValidator<Boolean> {

  /**
   * Message key with no arguments; makeWarningMessage wraps it so tests can build the same message
   * that performValidation returns.
   */
  private static final String MESSAGE_KEY_WARNING =
      "message.hive.bypassMetastoreServerValidator.validationWarning";

  public HiveBypassMetastoreServerValidator() {
    super(HiveParams.HIVE_BYPASS_METASTORE_SERVER, true,
        "hive_bypass_metastore_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, Boolean bypassHMSEnabled)
      throws ParamParseException {

    // Only warns when hive.bypass.metastore.server is true and cdh version
    // is at 4.3 or above.
    if (bypassHMSEnabled && !serviceVersion.lessThan(CdhReleases.CDH4_3_0)) {
      return ImmutableList.of(Validation.warning(context,
          makeWarningMessage()));
    }
    // False, or an older release, gives an empty list, which reports no problem for this
    // parameter.
    return Collections.emptyList();
  }

  @VisibleForTesting
  public static MessageWithArgs makeWarningMessage() {
    return MessageWithArgs.of(MESSAGE_KEY_WARNING);
  }

}
