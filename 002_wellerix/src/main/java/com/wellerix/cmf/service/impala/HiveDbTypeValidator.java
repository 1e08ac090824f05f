/*
 * Checks, at service scope, that the Hive service Impala depends on uses a metastore database type
 * Impala accepts. It resolves Hive from Impala's HIVE config, parses Hive's database type, and
 * returns a check for MySQL, PostgreSQL or Oracle and an error otherwise, naming the offending
 * value and the legal list. A parse failure also becomes an error using the raw input, while a
 * non-service scope or missing Hive dependency yields an empty list.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.DatabaseParamSpecs.DBType;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Validates that HIVE_METASTORE_DATABASE_TYPE is compatible with Impala.
 */
public class HiveDbTypeValidator extends AbstractValidator {
  private static final String MESSAGE_KEY_PREFIX =
      "message.impala.hiveDbTypeValidator.validation";

  public static final String MESSAGE_KEY_SUCCESS =
      MESSAGE_KEY_PREFIX + "Success";

  public static final String MESSAGE_KEY_FAILURE =
      MESSAGE_KEY_PREFIX + "Failure";

  /**
   * EnumSet iterates in the enum's declaration order, so LEGAL_DB_STRING joins the names in that
   * order rather than the order listed here.
   */
  private static final Set<DBType> LEGAL_DB_SET = EnumSet.of(DBType.MYSQL, DBType.POSTGRESQL, DBType.ORACLE);
  private static final String LEGAL_DB_STRING = Joiner.on(", ").join(LEGAL_DB_SET);

  private static final EnumParamSpec<DBType> PS =
      HiveParams.HIVE_METASTORE_DATABASE_TYPE;

  public HiveDbTypeValidator() {
    super(false, "hive_database_type_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return Collections.emptyList();
    }

    try {
      DbService impala = context.getService();
      // The HIVE param parsed from Impala's configs gives the Hive service, or null when Impala
      // has none set.
      DbService hive = ImpalaParams.HIVE
          .extractFromStringMap(impala.getServiceConfigsMap(),
          impala.getServiceVersion());
      if (hive == null) {
        return Collections.emptyList();
      }
      DBType dbType = PS.extractFromStringMap(hive.getServiceConfigsMap(), hive.getServiceVersion());
      // A recognized but unsupported type reports its config name in the error message.
      if (LEGAL_DB_SET.contains(dbType)) {
        return ImmutableList.of(Validation.check(context, makeSuccessMessage(dbType.getConfigName())));
      } else {
        return ImmutableList.of(Validation.error(context, makeFailureMessage(dbType.getConfigName())));
      }
    } catch (ParamParseException e) {
      // Unparseable values report the raw input string taken from the exception.
      return ImmutableList.of(Validation.error(context, makeFailureMessage(e.getInput())));
    }
  }

  @VisibleForTesting
  public static MessageWithArgs makeSuccessMessage(String legalInput) {
    return MessageWithArgs.of(MESSAGE_KEY_SUCCESS, legalInput);
  }

  @VisibleForTesting
  public static MessageWithArgs makeFailureMessage(String illegalInput) {
    return MessageWithArgs.of(MESSAGE_KEY_FAILURE, illegalInput,
        LEGAL_DB_STRING);
  }
}
