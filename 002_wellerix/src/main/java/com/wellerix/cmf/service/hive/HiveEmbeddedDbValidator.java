package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ORMProperties;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * This Validator checks that, when the Hive metastore uses the cloudera manager
 * embedded database, the database name equals the database user name.
 */
public class HiveEmbeddedDbValidator
    extends AbstractParamSpecValidator<String> {

  private static final String MESSAGE_FAILURE_KEY =
      "message.hive.embeddedDbValidator.validationFailure";

  /**
   * The embedded database config.
   */
  private final ORMProperties embeddedDbAdminConfig;
  /**
   * The host name for an externally resolvable embedded db host.
   */
  private final String embeddedDbExternalHost;

  /**
   * Both embedded-db values are captured once here; if either is null, performValidation skips the
   * check for this validator's whole lifetime.
   */
  public HiveEmbeddedDbValidator(final EmbeddedDbManager embeddedDb) {
    // Registered against the metastore database user param, which the base class parses and hands
    // in as paramValue.
    super(HiveParams.HIVE_METASTORE_DATABASE_USER, false,
        "hive_embedded_database_validator");

    Preconditions.checkNotNull(embeddedDb);

    embeddedDbAdminConfig = embeddedDb.getDbAdminProperties();
    embeddedDbExternalHost = DbTestConnUtil.getEmbeddedDbExternalHost(embeddedDb);
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, String paramValue) throws ParamParseException {
    // only perform this validation at the service level
    if (!Enums.ConfigScope.SERVICE.equals(context.getLevel())) {
      // Validation runs only at service scope; every other scope returns nothing.
      return Collections.emptyList();
    }

    // If the database is not embedded or the embedded db engine type is not
    // supported no need to check that the database name is equal to the user
    // name
    if (null == embeddedDbAdminConfig || null == embeddedDbExternalHost) {
      return Collections.emptyList();
    }

    // Parse the database properties outside the conditional statement below,
    // because DbTestConnUtil.parseDbProperties may throw a RuntimeException
    // that we want to ignore.
    ORMProperties dbProperties = null;
    try {
      // A RuntimeException here is treated as "nothing to check" rather than a failure, so a
      // partial config never raises an error from this validator.
      dbProperties = DbTestConnUtil.parseDbProperties(ConfigLocator.getConfigLocator("HIVE"), configsMap,
          shr.get(context.getService()), serviceVersion);
    } catch (RuntimeException ex) {
      // The database properties can't be parsed, so there is nothing to check.
      return Collections.emptyList();
    }

    // Make sure this is an embedded db configuration, i.e. It uses the CM
    // database or uses a database that resolves equal to the CM database
    // instance
    if (DbTestConnUtil.isEmbeddedDbConfig(embeddedDbAdminConfig,
        embeddedDbExternalHost, dbProperties.getHost(), dbProperties.getType(),
        dbProperties.getName(), dbProperties.getUser())) {

      // Reports an error only when the config resolves to the embedded database and name and user
      // differ, e.g. name "metastore" with user "hive".
      if (!dbProperties.getName().equals(dbProperties.getUser())) {
        return ImmutableList.of(Validation.error(context,
            buildErrorMessage(dbProperties.getName(), dbProperties.getUser())));
      }
    }
    return Collections.emptyList();
  }

  @VisibleForTesting
  public static MessageWithArgs buildErrorMessage(String database, String user) {
    return MessageWithArgs.of(MESSAGE_FAILURE_KEY, database, user);
  }
}
