/*
 * Collects alert descriptions for one service and each of its role types, filling the enabled and
 * disabled description maps it inherits. The constructor resolves the service's handler and
 * validates the model once at service level. It also validates once per role type against that
 * role's base group, and passes each validation collection to the writers. Health entries are
 * written only for subjects the health provider selects, activity entries only for MAPREDUCE, and
 * log entries only for roles whose spec has a log event whitelist parameter. Log status is read by
 * parsing the whitelist JSON for any rule marked to alert.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.event.CategoryRule;
import com.wellerix.cmf.event.FiltererConfig;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.include.ConfigOverrideType;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

/**
 * Alert settings of a service and of its role types.
 */
public class ServiceAlertData extends AlertData {

  /**
   * Set once in the constructor; every writer and getter reads from it.
   */
  private DbService service;

  public ServiceAlertData(DbService service,
                          ServiceHandlerRegistry shr) {
    this.service = service;

    // The handler is chosen by both type and version, so the parameter specs and role handlers
    // match this service's version.
    ServiceHandler sh =
        shr.get(service.getServiceType(), service.getServiceVersion());

    // Health - service level
    ValidationCollection serviceValidations =
        sh.validateModel(shr, this.service);
    if (KaiserHealthProvider.useKaiserForSubjectHealth(sh.getServiceType())) {
      // The cast assumes the parameter is boolean. checkNotNull throws NullPointerException if the
      // handler's spec has no "enable_alerts" parameter, so a selected subject without it fails
      // construction.
      BooleanParamSpec bps =
          (BooleanParamSpec) sh.getConfigSpec().getParam("enable_alerts");
      Preconditions.checkNotNull(bps);
      // A null role type marks the service-level entry, which writeHealthDescriptions gives an
      // empty override page URL and zero overrides.
      writeHealthDescriptions(bps, null, serviceValidations);
    }
    if ("MAPREDUCE".equals(service.getServiceType())) {
      writeActivityDescriptions(serviceValidations);
    }

    // Health and logs - role level
    for (RoleHandler rh : sh.getRoleHandlers()) {
      String roleType = rh.getRoleName();
      DbRoleConfigGroup group = service.getBaseRoleConfigGroup(roleType);
      // Each role type is validated against its base role config group, and the same collection
      // serves both the health and the log entries for that role.
      ValidationCollection allResourceValidations =
          rh.validateModel(shr, service, group);
      if (KaiserHealthProvider.useKaiserForSubjectHealth(roleType)) {
        BooleanParamSpec bps =
            (BooleanParamSpec) rh.getConfigSpec().getParam("enable_alerts");
        Preconditions.checkNotNull(bps);
        writeHealthDescriptions(bps, roleType, allResourceValidations);
      }
      LogEventWhitelistParamSpec logEventParamSpec =
          (LogEventWhitelistParamSpec) rh.getConfigSpec().getParam("log_event_whitelist");
      // Roles whose spec has no whitelist parameter get no log entry at all.
      if (logEventParamSpec != null) {
        writeLogDescriptions(roleType, logEventParamSpec, allResourceValidations);
      }
    }
  }

  private void writeActivityDescriptions(ValidationCollection allResourceValidations) {
    ValidationContext vc = ValidationContext.of(service);
    ParamSpec<Boolean> failedParamSpec =
        MonitoringParams.ACTIVITYMONITOR_ACTIVITY_FAILURE_ALERT;
    // Activity entries are service-level, so they carry zero overrides and a null override page
    // URL.
    AlertData.AlertItemData failedAid = 
        new AlertData.AlertItemData(I18n.t("label.service"),
                                    I18n.t("message.allAlerts.activityFailure"), 0, null);
    writeBooleanConfigDescription(failedParamSpec, vc, failedAid,
        allResourceValidations, AlertData.AlertItemType.ACTIVITY);
    ParamSpec<Boolean> slowParamSpec =
        MonitoringParams.ACTIVITYMONITOR_ACTIVITY_SLOW_ALERT;
    AlertData.AlertItemData slowAid =
        new AlertData.AlertItemData(I18n.t("label.service"),
                                    I18n.t("message.allAlerts.slowActivities"), 0, null);
    writeBooleanConfigDescription(slowParamSpec, vc, slowAid,
        allResourceValidations, AlertData.AlertItemType.ACTIVITY);
  }

  private void writeLogDescriptions(String roleType,
                                    LogEventWhitelistParamSpec logWhitelistParamSpec,
                                    ValidationCollection allResourceValidations) {
    String message = Humanize.humanizeRoleType(roleType);
    DbRoleConfigGroup baseGroup = service.getBaseRoleConfigGroup(roleType);
    // Links to the override page for the whitelist parameter in the role's base group, with the
    // all-alerts page passed along as a link.
    String overridePageUrl = CmfPath.singleConfigCascade(service, roleType,
        baseGroup.getName(), logWhitelistParamSpec, false, CmfPath.getAllAlertsLink(),
        ConfigOverrideType.OVERRIDE);
    AlertData.AlertItemData aid =
      new AlertData.AlertItemData(roleType, message,
          numOverrides(logWhitelistParamSpec, roleType, baseGroup),
          overridePageUrl);
    // NOT_SUPPORTED adds nothing, so a role with no validation for the whitelist appears in
    // neither map.
    switch (hasLogAlerts(logWhitelistParamSpec, roleType, allResourceValidations)) {
      case ENABLED:
        enabledAlertDescriptions.put(AlertData.AlertItemType.LOG, aid);
        break;
      case DISABLED:
        disabledAlertDescriptions.put(AlertData.AlertItemType.LOG, aid);
        break;
      case NOT_SUPPORTED:
        break;
    }
  }

  private void writeHealthDescriptions(BooleanParamSpec bps,
      String roleType,
      ValidationCollection allResourceValidations) {
    // Service-level entries use the service context and role entries use the context of the role's
    // base group, matching how the collections were built in the constructor.
    ValidationContext vc = (roleType != null)
        ? ValidationContext.of(service, service.getBaseRoleConfigGroup(roleType))
        : ValidationContext.of(service);
    String resource = (roleType != null)
        ? Humanize.humanizeRoleType(roleType)
        : I18n.t("label.service");
    String individualMessage =
        getIndividualChecksMessage(resource);
    String individualOverridePageUrl = "";
    int numOverrides = 0;
    if (roleType != null) {
      DbRoleConfigGroup baseGroup = service.getBaseRoleConfigGroup(roleType);
      individualOverridePageUrl = CmfPath.singleConfigCascade(service,
          roleType,
          baseGroup.getName(), bps,
          false,
          CmfPath.getAllAlertsLink(),
          ConfigOverrideType.OVERRIDE);
      numOverrides = numOverrides(bps, roleType, baseGroup);
    }
    AlertData.AlertItemData individualData =
        new AlertData.AlertItemData(roleType, individualMessage, numOverrides,
            individualOverridePageUrl);
    writeBooleanConfigDescription(bps, vc,
        individualData, allResourceValidations,
        AlertData.AlertItemType.HEALTH);
  }

  private String getIndividualChecksMessage(String resource) {
    return I18n.t("message.allAlerts.health", resource);
  }

  private enum LogAlertStatus {
    NOT_SUPPORTED, ENABLED, DISABLED
  }

  /**
   * Returns NOT_SUPPORTED when no validation exists for the parameter in the base group context.
   * Otherwise it takes the configured value, or the version's default when no config is set, as a
   * JSON string.
   */
  private LogAlertStatus hasLogAlerts(LogEventWhitelistParamSpec ps,
                                      String roleType,
                                      ValidationCollection vc) {
    DbRoleConfigGroup group = service.getBaseRoleConfigGroup(roleType);
    Validation v = vc.getSingleParamValidation(ps,
        ValidationContext.of(service, group));
    String json;
    if (v == null || v.getContext().getConfig() == null) {
      if (v == null) {
        return LogAlertStatus.NOT_SUPPORTED;
      } else {
        json = v.getContext().getParamSpec().getDefaultValue(service.getServiceVersion()).toString();
      }
    } else {
      json = v.getContext().getConfig().getValueCoercingNull();
    }
    try {
      // The first rule with alert set makes the status ENABLED; for example, rules with alert
      // false then true return ENABLED at the second. With no such rule, or when parsing throws
      // IOException (only its stack trace is printed), the result is DISABLED.
      for (CategoryRule cr : FiltererConfig.fromJsonString(json).getCategoryRules()) {
        if (cr.getAlert()) {
          return LogAlertStatus.ENABLED;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return LogAlertStatus.DISABLED;
  }

  /**
   * Counts the role-level overrides of the parameter's template name for the given role type and
   * group.
   */
  private int numOverrides(ParamSpec<?> ps, String resource,
      DbRoleConfigGroup group) {
    return
        service.getRoleLevelOverridesForGroup(ps.getTemplateName(), resource, group).size();
  }

  @Override
  public String getContextName() {
    return service.getName();
  }

  @Override
  public String getConfigUrl() {
    // Points at the service's configuration page, with a context query parameter set to the
    // monitoring context.
    return CmfPath.buildGetUrl(
        CmfPath.to(CmfPath.Type.CONFIG, service),
        ImmutableMap.of("context", ParamSpec.ParamContext.MONITORING.toString()));
  }

  public DbService getService() {
    return service;
  }
}
