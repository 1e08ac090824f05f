/*
 * At role or role config group scope, warns when the Impala lineage parameter is off while
 * Navigator lineage collection is enabled on the owning Impala service, and returns a success
 * check when it is on. It applies only when the Navigator feature is present, at least one MGMT
 * service has a Navigator role instance, and the service version is in the CDH 5.4.0-and-later
 * set. Otherwise it returns an empty list.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

/**
 * Validator that checks if Impala lineage is enabled when Navigator lineage
 * collection is enabled for the Impala service. This is relevant when there
 * is a Navigator role associated with a MGMT service.
 */
public class ImpalaLineageEnabledValidator
    extends AbstractParamSpecValidator<Boolean> {

  /**
   * Package-private, so only code in this package can create the validator.
   */
  ImpalaLineageEnabledValidator() {
    super(ImpalaParams.IMPALAD_ENABLE_IMPALA_LINEAGE, true,
        "impala_lineage_enabled_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, Boolean paramValue)
      throws ParamParseException {
    Enums.ConfigScope level = context.getLevel();
    if (level != Enums.ConfigScope.ROLE &&
        level != Enums.ConfigScope.ROLE_CONFIG_GROUP) {
      return Collections.emptyList();
    }
    FeatureManager fm =
        AppContext.getBeanByClass(FeatureManager.class);
    if (!fm.hasFeature(ProductState.Feature.NAVIGATOR)) {
      return Collections.emptyList();
    }
    // Iterate through the management services and their associated roles to
    // check if a Navigator role exists.
    boolean navPresent = false;
    // Scans every MGMT service known to the current entity manager and stops at the first one with
    // a Navigator role instance.
    for (DbService mgmt : CmfEntityManager.currentCmfEntityManager()
        .findServicesByType("MGMT")) {
      if (mgmt.getRoleInstanceCountOfRoleType(
          MgmtServiceHandler.RoleNames.NAVIGATOR.name()) > 0) {
        navPresent = true;
        break;
      }
    }
    if (!navPresent) {
      return Collections.emptyList();
    }
    // The owning service is reached through the role or through the role config group, depending
    // on scope.
    DbService impala = level == Enums.ConfigScope.ROLE ?
        context.getRole().getService() : context.getRoleConfigGroup().getService();
    if (!Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0.contains(serviceVersion)) {
      return Collections.emptyList();
    }
    // The collection flag is read from the Impala service's own config map, not from configsMap,
    // and is unboxed directly.
    if (!ImpalaParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED
        .extractFromStringMap(impala.getServiceConfigsMap(), serviceVersion)) {
      return Collections.emptyList();
    }

    // BooleanUtils.isTrue treats null as false, so an unset lineage parameter produces the
    // warning.
    return BooleanUtils.isTrue(paramValue) ?
        ImmutableList.of(Validation.check(context,
            MessageWithArgs.of("message.impalaLineageEnabledValidator.success"))) :
        ImmutableList.of(Validation.warning(context,
            MessageWithArgs.of("message.impalaLineageEnabledValidator.failure")));
  }
}
