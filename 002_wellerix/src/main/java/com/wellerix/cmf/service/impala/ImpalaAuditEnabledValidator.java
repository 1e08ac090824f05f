/*
 * Checks that the Impala daemon auditing parameter is on whenever Navigator audit collection is
 * enabled on the Impala service. performValidation first requires a role or role-config-group
 * scope, then the Navigator feature in FeatureManager, then at least one Navigator role in some
 * MGMT service. It returns an empty list as soon as any of these is missing. Only after all three
 * hold does it read the service setting and report a check or a warning.
 */
package com.wellerix.cmf.service.impala;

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
 * Validates that auditing is enabled for Navigator if Impala audit log
 * collection is enabled.
 */
public class ImpalaAuditEnabledValidator extends AbstractParamSpecValidator<Boolean> {

  /**
   * Package-private constructor that binds the validator to the daemon auditing parameter, which
   * arrives in performValidation as paramValue.
   */
  ImpalaAuditEnabledValidator() {
    super(ImpalaParams.IMPALAD_ENABLE_IMPALA_AUDITING,
        true,
        "impala_audit_enabled_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, Boolean paramValue)
      throws ParamParseException {
    // Service and other scopes produce nothing, because the Impala service can only be reached
    // through a role or a role config group below.
    Enums.ConfigScope level = context.getLevel();
    if (level != Enums.ConfigScope.ROLE &&
        level != Enums.ConfigScope.ROLE_CONFIG_GROUP) {
      return Collections.emptyList();
    }

    FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
    if (!fm.hasFeature(ProductState.Feature.NAVIGATOR)) {
      return Collections.emptyList();
    }

    // Scans every MGMT service and stops at the first one with a positive Navigator role count;
    // with no MGMT services, navPresent stays false.
    boolean navPresent = false;
    for (DbService mgmt : CmfEntityManager.currentCmfEntityManager().findServicesByType("MGMT")) {
      if (mgmt.getRoleInstanceCountOfRoleType(MgmtServiceHandler.RoleNames.NAVIGATOR.name()) > 0) {
        navPresent = true;
        break;
      }
    }
    if (!navPresent) {
      return Collections.emptyList();
    }

    // At ROLE level the service comes from the role, otherwise from the group; the scope check
    // above guarantees that one of them applies.
    DbService impala = level == Enums.ConfigScope.ROLE ? context.getRole().getService() :
        context.getRoleConfigGroup().getService();
    if (ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED
        .extractFromStringMap(impala.getServiceConfigsMap(), serviceVersion)) {
      // Example: with collection on, a null paramValue gives the warning because
      // BooleanUtils.isTrue treats null as false, while true gives the success check.
      return BooleanUtils.isTrue(paramValue) ? ImmutableList.of(
          Validation.check(context, MessageWithArgs.of("message.impalaAuditEnabledValidator.success"))) :
          ImmutableList.of(Validation.warning(context, MessageWithArgs.of("message.impalaAuditEnabledValidator.failure")));
    }
    // With collection off, neither the check nor the warning is reported.
    return Collections.emptyList();
  }
}
