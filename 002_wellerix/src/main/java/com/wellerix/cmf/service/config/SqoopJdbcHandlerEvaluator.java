/*
 * Maps the value of the database type parameter to a Sqoop repository handler class name and emits
 * it under the property name passed to evaluateConfig; an unset or unmapped type stops config
 * generation with an exception.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.DatabaseParamSpecs.DBType;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates the repository handler class of the Sqoop 2 server for the type of its repository
 * database.
 */
public class SqoopJdbcHandlerEvaluator extends AbstractConfigEvaluator implements ConfigEvaluator {

  /**
   * Only Derby, PostgreSQL and MySQL have handlers; any other DBType makes evaluateConfig throw.
   */
  private static final Map<DBType, String> HANDLERS = ImmutableMap.of(
      DBType.DERBY, "org.apache.sqoop.repository.derby.DerbyRepositoryHandler",
      DBType.POSTGRESQL, "org.apache.sqoop.repository.postgresql.PostgresqlRepositoryHandler",
      DBType.MYSQL, "org.apache.sqoop.repository.mysql.MySqlRepositoryHandler");

  private final ParamSpec<DBType> databaseType;

  public SqoopJdbcHandlerEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      RangeMap<Release, String> versionToPropertyName, ParamSpec<DBType> databaseType) {
    super(roleTypesToEmitFor, versionToPropertyName);
    this.databaseType = databaseType;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    // The raw arguments are wrapped in a context so the shared helper can read the database type
    // parameter.
    DBType type = ConfigEvaluatorHelpers.getParamSpecValue(
        ConfigEvaluationContext.of(sdp, service, role, rh, configs), databaseType);
    // A null type and an unmapped type both lead to the exception below, whose message then ends
    // in "null" or the type's name.
    String handler = type == null ? null : HANDLERS.get(type);
    if (handler == null) {
      throw new ConfigGenException("No Sqoop repository handler for database type " + type);
    }
    // There is always exactly one config, under the property name chosen by the caller.
    return ImmutableList.of(new EvaluatedConfig(propertyName, handler));
  }
}
