/*
 * Emits the JDBC driver class name for a database-type param. It reads the param's value in a
 * context built from the call's arguments, renders that value in the spec's config-file form, and
 * maps the resulting string through DatabaseParamSpecs.getJdbcDriver. It always returns exactly
 * one entry under the given property name; role types and the version-to-property-name map go to
 * the base class.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBDriverEvaluator<T> extends AbstractConfigEvaluator implements ConfigEvaluator {
  private final ParamSpecEvaluator<T> databaseTypePSE;

  public DBDriverEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
                           RangeMap<Release, String> versionToPropertyName,
                           ParamSpec<T> databaseTypePS) {
    super(roleTypesToEmitFor, versionToPropertyName);
    // The wrapper reads the database-type param's value from an evaluation context.
    this.databaseTypePSE = new ParamSpecEvaluator<T>(databaseTypePS);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs,
      String propertyName) throws ConfigGenException {

    // The config-file string form of the value is the key passed to getJdbcDriver.
    String dbType = databaseTypePSE.getParamSpec().toConfigFileString(
        databaseTypePSE.getParamSpecValue(ConfigEvaluationContext.of(sdp, service, role, rh, configs)));
    return ImmutableList.of(new EvaluatedConfig(propertyName, DatabaseParamSpecs.getJdbcDriver(dbType)));
  }
}
