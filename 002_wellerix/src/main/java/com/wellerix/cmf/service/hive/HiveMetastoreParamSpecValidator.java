package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Ensures that when the Derby database is used, the Derby path is set and
 * when non-Derby databases are used, host, database name and username are
 * set.
 */
public class HiveMetastoreParamSpecValidator extends
                                             AbstractParamSpecValidator<String> {

  // The paramspecs of Derby that cannot be null
  private static final ImmutableSet<ParamSpec<String>>
      PARAMS_REQUIRED_WITH_DERBY =
      ImmutableSet.of(HiveParams.HIVE_METASTORE_DERBY_PATH);

  // The parameters for non-Derby databases that cannot be null
  private static final ImmutableSet<ParamSpec<String>> PARAMS_REQUIRED_WITH_NON_DERBY
      = ImmutableSet.of(
      HiveParams.HIVE_METASTORE_DATABASE_HOST,
      HiveParams.HIVE_METASTORE_DATABASE_NAME,
      HiveParams.HIVE_METASTORE_DATABASE_USER);

  // Validator should check if any of these parameters have a non-null
  // value.
  public static final ImmutableSet<ParamSpec<String>> PARAMS_TO_VALIDATE =
      ImmutableSet.<ParamSpec<String>>builder()
          .addAll(PARAMS_REQUIRED_WITH_DERBY)
          .addAll(PARAMS_REQUIRED_WITH_NON_DERBY)
          .build();

  // Localization key for the error message.
  private static final String MESSAGE_FAILURE_KEY = "message"
      + ".hive.requiredMetastoreConfigValidator.validationFailure";

  /**
   * Create a HiveMetastoreParamSpecValidator
   *
   * @param paramSpec The paramspec to be validated.
   */

  public HiveMetastoreParamSpecValidator(ParamSpec<String> paramSpec) {
    // Only the three non-Derby specs and the Derby path may be given; any other spec fails at
    // construction, because performValidation decides relevance solely by membership in the two
    // required sets.
    super(paramSpec, false, "hive_metastore_param_spec_validator");
    Preconditions.checkArgument(
        (PARAMS_REQUIRED_WITH_DERBY.contains(paramSpec) ||
            PARAMS_REQUIRED_WITH_NON_DERBY.contains(paramSpec)),
        "Not a Hive Metastore param spec: " + paramSpec.getTemplateName());
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap,
      String paramValue) throws ParamParseException {
    ParamSpec<String> paramSpec = getParamSpec();
    // A non-empty value passes even when it is irrelevant to the chosen database type, e.g. a
    // Derby path set while the type is a non-Derby one.
    if (null != paramValue && !paramValue.isEmpty()) {
      // This should be correct irrespective of the database type that is
      // available as per the configuration so don't bother validating anything
      // further.
      return Collections.emptyList();
    }

    // The value of this parameter is empty -- see if it's applicable in
    // relation to the value of hive_metastore_database_type
    DatabaseParamSpecs.DBType dbType = null;
    // A type that fails to parse is handled like an absent one, so a malformed database type never
    // yields an error for an empty parameter.
    try {
      dbType = HiveParams.HIVE_METASTORE_DATABASE_TYPE.extractFromStringMap(
          configsMap);
    } catch (ParamParseException e) {
      // The value of dbType remains null anyway.
    }

    if (dbType == null) {
      // We absolutely cannot validate anything, that is, we cannot say if
      // this parameter shouldn't be empty.
      return Collections.emptyList();
    }

    ImmutableSet<ParamSpec<String>> requiredParams;
    // Every database type other than Derby demands host, name and user.
    if (dbType == DatabaseParamSpecs.DBType.DERBY) {
      requiredParams = PARAMS_REQUIRED_WITH_DERBY;
    } else {
      requiredParams = PARAMS_REQUIRED_WITH_NON_DERBY;
    }
    if (requiredParams.contains(paramSpec)) {
      return ImmutableList.of(
          Validation.error(context,
              buildErrorMessage(paramSpec.getDisplayName(),
                  EnumParamSpec.getEnumConfigFileString(dbType))));
    }
    return Collections.emptyList();
  }

  @VisibleForTesting
  public String buildErrorMessage(String paramSpecDisplayName, String dbType) {
    // The message uses this validator's own spec display name; the paramSpecDisplayName argument
    // is not used.
    return I18n.t(MESSAGE_FAILURE_KEY, getParamSpec().getDisplayName(), dbType);
  }
}
