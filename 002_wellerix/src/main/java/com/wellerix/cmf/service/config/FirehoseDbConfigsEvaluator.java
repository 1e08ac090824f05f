/*
 * Emits Hibernate database settings for the activity monitor role. It reads the firehose database
 * type, host and name from the role's config spec. When host and name are both present it outputs
 * the dialect, JDBC driver class and a JDBC URL built by the type's database handler; otherwise
 * the list is empty.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class FirehoseDbConfigsEvaluator extends AbstractConfigEvaluator {

  protected FirehoseDbConfigsEvaluator() {
    // The superclass receives a role-type set containing only ACTIVITYMONITOR.
    super(ImmutableSet.of(MgmtServiceHandler.RoleNames.ACTIVITYMONITOR), null);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ServiceDataProvider sdp, DbService service, DbRole role, RoleHandler rh, Map<String, Object> configs,
      String propertyName)
    throws ConfigGenException {
    ConfigSpec cs = rh.getConfigSpec();
    String dbTypeStr = ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, "firehose_database_type");
    // The database type is required for every role that reaches this method.
    Preconditions.checkNotNull(dbTypeStr);
    String firehoseHost = ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, "firehose_database_host");
    // Host and name are mandatory only for ACTIVITYMONITOR; other role types may leave them null
    // and then get no configs.
    if (role.getRoleType().equals(MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name())) {
      Preconditions.checkNotNull(firehoseHost);
    }
    String firehoseDbName = ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, "firehose_database_name");
    if (role.getRoleType().equals(MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name())) {
      Preconditions.checkNotNull(firehoseDbName);
    }

    // The type string is mapped to a DbType, which supplies the dialect, driver class and handler
    // for the URL.
    DbType dbType = DbType.getDbTypeFromPropertyValue(dbTypeStr);
    DatabaseHandler dbHandler = dbType.getDbHandler();
    List<EvaluatedConfig> ecs = Lists.newArrayList();

    // Both values are needed, since the URL is built from host and name together; otherwise an
    // empty list is returned.
    if (firehoseHost != null && firehoseDbName != null) {
      ecs.add(new EvaluatedConfig("db.hibernate.dialect", dbType.getDialect()));
      ecs.add(new EvaluatedConfig("db.hibernate.connection.driver_class", dbType.getJdbcDriver()));
      ecs.add(new EvaluatedConfig("db.hibernate.connection.url", dbHandler.getJdbcUrl(firehoseHost, firehoseDbName)));
    }
    return ecs;
  }

}
