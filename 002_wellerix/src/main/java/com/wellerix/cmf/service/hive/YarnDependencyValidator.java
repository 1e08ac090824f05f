/*
 * Decides whether Hive's service dependency, checked by the conditional validator base, must be
 * set for a given service. It returns false when the dependency parameter does not support the
 * service's release. Otherwise it returns true when the parameter is required at that release, or
 * when the service has a HiveServer2 role and no YARN service is configured.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConditionalServiceDependencyValidator;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.version.Release;

public class YarnDependencyValidator extends ConditionalServiceDependencyValidator {
  private static final String HS2_ROLETYPE = HiveServiceHandler.RoleNames.HIVESERVER2.toString();

  public YarnDependencyValidator(ServiceParamSpec dependencyPS, String translatedConditionDescription
      , String notificationProducerId) {
    super(dependencyPS, translatedConditionDescription, notificationProducerId);
  }

  @Override
  protected boolean isDependencyRequired(ServiceHandlerRegistry shr, ServiceHandler sh, DbService service) {
    Release version = service.getServiceVersion();
    ParamSpec<DbService> ps = getParamSpec();
    DbService yarn;
    try {
      // A parse failure is rethrown unchecked before the version check, so it surfaces even for
      // releases that the parameter does not support.
      yarn = HiveParams.MAPREDUCE_YARN.extract(service);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    if (!ps.supportsVersion(version)) {
      return false;
    }
    return ps.isRequired(version)
            || (!service.getRolesWithType(HS2_ROLETYPE).isEmpty() && yarn == null);
  }
}
