package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AlarmConfigParamSpec;
import com.wellerix.cmf.service.config.NotificationSuppressionConfig;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.health.HostHealthDetailsPage;
import com.wellerix.server.web.cmf.health.RoleInstanceHealthDetailsPage;
import com.wellerix.server.web.cmf.health.ServiceHealthDetailsPage;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.kaiser.ActionItem;
import com.wellerix.server.web.kaiser.ActionItemFactory;
import com.wellerix.server.web.kaiser.AdviceMap;
import com.wellerix.server.web.kaiser.DeprecatedHealthTestAdvice;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.wellerix.server.web.kaiser.components.HealthAdviceManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class HealthCheckController extends BaseCmonController {
  private static final Logger LOG = LoggerFactory
      .getLogger(HealthCheckController.class);

  /**
   * Throttling caps repeated warnings about unhandled dependency tests to one burst per 15
   * minutes, since these fire on every page view.
   */
  protected static final Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  private static final String HEALTH_CHECK_JSON = "healthCheck.json";
  private static final String CHECK_DETAILS = "checkDetails";

  @Autowired
  private ViewFactory viewFactory;
  @Autowired
  private HealthAdviceManager healthAdviceManager;

  /**
   * Creates a read-only TimeControlModel.
   */
  private static TimeControlModel createTimeControlModel(HttpSession session) {
    // Read-only mode shows a single marker at the chosen time and hides the range selector,
    // because details pages describe one point in time.
    TimeControlModel timeControlModel = new TimeControlModel(
        session, TimeControlModel.Mode.READONLY);
    timeControlModel.setShowMarker(true);
    timeControlModel.setShowRange(false);

    return timeControlModel;
  }

  /**
   * Returns the health states and explanations for the specified service.
   *
   * @return the HealthStatusResponse for the specified service
   */
  @RequestMapping("services/{serviceId}/"
      + HealthCheckController.HEALTH_CHECK_JSON)
  public @ResponseBody JsonResponse<HealthStatusResponse>
  serviceStatusHealthCheckJSON(HttpSession session,
                               @PathVariable long serviceId,
                               @RequestParam(value = "timestamp", required = true) Long timestamp,
                               @RequestParam(value = "currentMode", required = true) boolean currentMode,
                               @RequestParam(value = "key", required = false) String key)
      throws Exception {
    // Every handler opens a read-only transaction meant to be rolled back, and closes the entity
    // manager in finally even when validation throws.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Validate service.
      DbService service = validateService(cmfEM, serviceId);

      AvroHealthReport healthReport = getHealthReportHelper()
          .getHealthReport(service, new Instant(timestamp), currentMode, key);

      // Populate the NotificationSuppressionConfig for each health test.
      Map<String, NotificationSuppressionConfig> suppressionConfig = null;
      // The suppression map is only built for current mode with a report present; otherwise the
      // response carries a null map, so clients must treat a null map as "no suppression data"
      // rather than an empty one.
      if (currentMode && healthReport != null) {
        suppressionConfig = Maps.newHashMap();
        for (AvroHealthTestResult result : healthReport.getTestResults()) {
          HealthTestDescriptor descriptor = AllTestDescriptors
              .safeGetDescriptorForHealthTestOrAlarm(SubjectType
                      .fromServiceType(service.getServiceType()), result.getTestName()
              );

          NotificationSuppressionConfig config;
          // Alarms and ordinary health tests take different suppression paths: alarms carry their
          // own trigger config and a link to toggle it, while plain tests are suppressed through
          // the entity's handler.
          if (descriptor.isAlarm()) {
            // If this is an alarm, then we look for the corresponding alarm config.
            //
            // If an AlarmConfig doesn't exist for this entity with the health test's
            // name (i.e. it was null), then the client will know to ignore this test.
            // Skipping it here helps reduce the size of the response message.
            AlarmConfig alarmConfig = getAlarmConfigForHealthTest(service, descriptor);
            if (alarmConfig == null) {
              continue;
            }
            config = NotificationSuppressionConfig.create(alarmConfig,
                service.getDisplayName(),
                CmfPath.to(CmfPath.Type.SETSUPPRESSED_TRIGGER, service),
                Authorizer.getServiceAuthScope(service)
            );
          } else {
            config = NotificationSuppressionConfig.create(
                NotificationProducer.NotificationType.HEALTH,
                descriptor.getNotificationProducerId(), service,
                getServiceHandler(service));
          }
          // Keyed by test name, so a report holding two results with the same name keeps only the
          // config built for the later one.
          suppressionConfig.put(result.getTestName(), config);
        }
      }
      HealthStatusResponse statusResponse = new HealthStatusResponse(healthReport, suppressionConfig);
      return new JsonResponse<HealthStatusResponse>("OK", statusResponse);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the page displaying the details for a single service health check.
   */
  @RequestMapping("services/{serviceId}/"
      + HealthCheckController.CHECK_DETAILS)
  public ModelAndView serviceHealthDetailsPage(HttpSession session,
                                               @PathVariable String serviceId,
                                               @RequestParam(value = "timestamp", required = true) Long timestamp,
                                               @RequestParam(value = "currentMode", required = true) boolean currentMode,
                                               @RequestParam(value = "healthTestName", required = true) String healthTestName,
                                               @RequestParam(value = "key", required = false, defaultValue = "") String key)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Validate service.
      DbService service = validateServiceByNameOrId(cmfEM, serviceId);
      TimeControlModel timeControlModel = createTimeControlModel(session);

      // Find the detailed health test or alarm explanation.
      SubjectType subjectType = SubjectType
          .fromServiceType(service.getServiceType());
      HealthTestDescriptor healthTest = AllTestDescriptors
          .safeGetDescriptorForHealthTestOrAlarm(subjectType, healthTestName);

      // Handle health checks that are based on dependencies.
      // For these checks there is not a good place to indicate
      // which service is causing problems.  Therefore, instead of showing
      // the check details, redirect to some other entity (e.g. a role).
      SubjectType dependencySubjectType = healthTest
          .getStrictDependencyCheckOnSubjectType();
      // A dependency-based test only redirects when exactly one role of the dependent type exists;
      // with zero or several roles the normal details page is shown.
      if (dependencySubjectType != null) {
        if (dependencySubjectType.isRoleSubjectType()) {
          // If we find only a single role (say, on a flume agent,)
          // redirect to the status page of that role.
          Set<DbRole> roles = service
              .getRolesWithType(dependencySubjectType.getAssociatedRoleType());
          // Iterables.getOnlyElement is safe here because the size was just checked to be one.
          if (roles.size() == 1) {
            return redirectTo(CmfPath.to(CmfPath.Type.STATUS, Iterables.getOnlyElement(roles)));
          }
        } else {
          THROTTLING_LOGGER.warn("Unhandled dependency for service health test: {}: {}.",
              healthTestName, dependencySubjectType.toString());
        }
      }

      HealthAdvice advice;
      if (healthTest.isAlarm()) {
        advice = getAdviceForAlarm(service.getDisplayName(), healthTestName,
            SubjectType.fromServiceType(service.getServiceType()));
      } else {
        advice = healthAdviceManager.getAdvice(service, healthTest);
      }

      // Get the action items for the health details table.
      List<ActionItem> actionItems = ActionItemFactory.createItemsForService(
          service, advice.getConfigurationOptions());
      String smonStatusLink = getSmonStatusLink(cmfEM);

      // Build the context map. 'key' can be null or empty, that's ok.
      Map<String, String> context = new ViewBinder().getContext(service, key);

      AlarmConfig unboundAlarmConfig = null;
      AlarmConfig boundAlarmConfig = null;
      String editTriggerUrl = null;

      // If alarm, then render alarm info in the details page
      if (healthTest.isAlarm()) {
        unboundAlarmConfig = getAlarmConfigForHealthTest(service, healthTest);
        // The bound copy has its variables resolved for this entity and drives the view, while the
        // unbound original is what the page and edit URL use so edits keep the placeholders.
        boundAlarmConfig = unboundAlarmConfig == null ? null : bindAlarmConfig(unboundAlarmConfig, context);
        editTriggerUrl = unboundAlarmConfig == null ? null : CmfPath.Triggers.buildEditTriggerUrl(unboundAlarmConfig,
            context,
            timeControlModel.getTimeRange().getStartTime(),
            timeControlModel.getTimeRange().getEndTime());
      }
      // An empty key is normalised to null so the page sees a single "no nameservice" value.
      String nameserviceName = Strings.isNullOrEmpty(key) ? null : key;
      final ServiceHealthDetailsPage page = new ServiceHealthDetailsPage();
      page.setBreadcrumbs(EntityLinkHelper.getBreadcrumbsForService(service));
      return JamonModelAndView.of(
          page.makeRenderer(
              service, nameserviceName, healthTest, timeControlModel, advice,
              actionItems,
              viewFactory.getViewForHealthTestDetailsPage(healthTest,
                  boundAlarmConfig),
              unboundAlarmConfig, context,
              editTriggerUrl, smonStatusLink));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns null when no service-monitoring role exists, so the page can omit the link; with
   * several roles the first listed one is used.
   */
  private String getSmonStatusLink(CmfEntityManager cmfEM) {
    String smonLink = null;
    List<DbRole> smonRoles = getMonitoringRoles(cmfEM, NozzleType.SERVICE_MONITORING);
    if (smonRoles.size() > 0) {
      smonLink = CmfPath.to(CmfPath.Type.DEFAULT, smonRoles.get(0));
    }
    return smonLink;
  }

  /**
   * Returns the health states and explanations for the specified role instance.
   *
   * @return the HealthStatusResponse for the specified role instance
   */
  @RequestMapping("services/{serviceId}/instances/{roleId}/"
      + HealthCheckController.HEALTH_CHECK_JSON)
  public @ResponseBody JsonResponse<HealthStatusResponse>
  instanceStatusHealthCheckJSON(HttpSession session,
                                @PathVariable long serviceId,
                                @PathVariable long roleId,
                                @RequestParam(value = "timestamp", required = true) Long timestamp,
                                @RequestParam(value = "currentMode", required = true) boolean currentMode,
                                @RequestParam(value = "key", required = false) String key)
      throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Validate role.
      DbRole role = validateRole(cmfEM, roleId);
      // Unlike the service report, the role report takes no key, so the key parameter is accepted
      // but not used here.
      AvroHealthReport healthReport = getHealthReportHelper()
          .getHealthReport(role, new Instant(timestamp), currentMode);

      // Populate the NotificationSuppressionConfig for each health test.
      Map<String, NotificationSuppressionConfig> suppressionConfig = null;
      // Same rule as the service endpoint: historical views and missing reports produce a null
      // suppression map.
      if (currentMode && healthReport != null) {
        suppressionConfig = Maps.newHashMap();
        for (AvroHealthTestResult result : healthReport.getTestResults()) {
          HealthTestDescriptor descriptor = AllTestDescriptors
              .safeGetDescriptorForHealthTestOrAlarm(SubjectType
                  .fromRoleType(role.getService().getServiceType(),
                      role.getRoleType()), result.getTestName()
              );

          NotificationSuppressionConfig config;
          // Alarms use the role's parent service for the auth scope, so suppression permission
          // follows the service rather than the role.
          if (descriptor.isAlarm()) {
            // If this is an alarm, then we look for the corresponding alarm config.
            //
            // If an AlarmConfig doesn't exist for this entity with the health test's
            // name (i.e. it was null), then the client will know to ignore this test.
            // Skipping it here helps reduce the size of the response message.
            AlarmConfig alarmConfig = getAlarmConfigForHealthTest(role, descriptor);
            if (alarmConfig == null) {
              continue;
            }
            config = NotificationSuppressionConfig.create(alarmConfig,
                role.getDisplayName(),
                CmfPath.to(CmfPath.Type.SETSUPPRESSED_TRIGGER, role),
                Authorizer.getServiceAuthScope(role.getService())
            );
          } else {
            config = NotificationSuppressionConfig.create(
                NotificationProducer.NotificationType.HEALTH,
                descriptor.getNotificationProducerId(), role,
                getRoleHandler(role)
            );
          }
          suppressionConfig.put(result.getTestName(), config);
        }
      }
      HealthStatusResponse statusResponse = new HealthStatusResponse(healthReport, suppressionConfig);
      return new JsonResponse<HealthStatusResponse>("OK", statusResponse);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the page displaying the details for a single health check.
   */
  @RequestMapping("services/{serviceId}/instances/{roleId}/"
      + HealthCheckController.CHECK_DETAILS)
  public ModelAndView roleInstanceHealthDetailsPage(HttpSession session,
                                                    @PathVariable String serviceId,
                                                    @PathVariable String roleId,
                                                    @RequestParam(value = "timestamp", required = true) Long timestamp,
                                                    @RequestParam(value = "currentMode", required = true) boolean currentMode,
                                                    @RequestParam(value = "healthTestName", required = true) String healthTestName)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Validate role.
      DbRole role = validateRoleByNameOrId(cmfEM, roleId);
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      RoleHandler roleHandler = shr.getRoleHandler(role);
      TimeControlModel timeControlModel = createTimeControlModel(session);

      // Find the detailed health test or alarm explanation.
      SubjectType subjectType = SubjectType.fromRoleType(
          role.getService().getServiceType(), role.getRoleType());
      HealthTestDescriptor healthTest = AllTestDescriptors
          .safeGetDescriptorForHealthTestOrAlarm(
              subjectType, healthTestName);

      // Handle health checks that are based on dependencies.
      // For these checks there is not a good place to indicate
      // which role is causing problems.  Therefore, instead of showing
      // the check details, redirect to some other entity.
      SubjectType dependencySubjectType = healthTest
          .getStrictDependencyCheckOnSubjectType();
      if (dependencySubjectType != null) {
        // Only host dependencies are redirected, to the role's own host; any other dependency type
        // falls through to the normal page after a throttled warning.
        if (dependencySubjectType.equals(MonitoringTypes.HOST_SUBJECT_TYPE)) {
          return redirectTo(CmfPath.to(CmfPath.Type.STATUS, role.getHost()));
        } else {
          THROTTLING_LOGGER.warn("Unhandled dependency for role health test: {}: {}.",
              healthTestName, dependencySubjectType.toString());
        }
      }

      HealthAdvice advice;
      if (healthTest.isAlarm()) {
        advice = getAdviceForAlarm(role.getDisplayName(), healthTestName,
            SubjectType.fromRoleType(role.getService().getServiceType(),
                role.getRoleType()));
      } else {
        advice = healthAdviceManager.getAdvice(role, healthTest);
      }

      // Get the action items for the health details table.
      List<ActionItem> actionItems = ActionItemFactory.createItemsForRole(
          role, roleHandler, advice.getConfigurationOptions(), timestamp);
      // Add additional action items for commands and logs.
      actionItems.addAll(ActionItemFactory.createCommandItemsForRoleForAdvice(
          role, roleHandler, advice));
      String smonStatusLink = getSmonStatusLink(cmfEM);

      // Build the context map.
      Map<String, String> context = new ViewBinder().getContext(role);

      AlarmConfig unboundAlarmConfig = null;
      AlarmConfig boundAlarmConfig = null;
      String editTriggerUrl = null;

      // If alarm, then render alarm info in the details page
      if (healthTest.isAlarm()) {
        unboundAlarmConfig = getAlarmConfigForHealthTest(role, healthTest);
        // Binding uses the role context, so trigger variables resolve to this role's values.
        boundAlarmConfig = unboundAlarmConfig == null ? null : bindAlarmConfig(unboundAlarmConfig, context);
        editTriggerUrl = unboundAlarmConfig == null ? null : CmfPath.Triggers.buildEditTriggerUrl(unboundAlarmConfig,
            context,
            timeControlModel.getTimeRange().getStartTime(),
            timeControlModel.getTimeRange().getEndTime());
      }
      final RoleInstanceHealthDetailsPage page = new RoleInstanceHealthDetailsPage();
      page.setBreadcrumbs(EntityLinkHelper.getBreadcrumbsForRole(role, true));
      return JamonModelAndView.of(
          page.makeRenderer(
              role, healthTest, timeControlModel, advice, actionItems,
              viewFactory.getViewForHealthTestDetailsPage(healthTest,
                  boundAlarmConfig), unboundAlarmConfig,
              context, editTriggerUrl, smonStatusLink));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the health states and explanations for the specified host.
   */
  @RequestMapping("hardware/hosts/{hostId}/"
      + HealthCheckController.HEALTH_CHECK_JSON)
  public @ResponseBody JsonResponse<HealthStatusResponse>
  hostStatusHealthCheckJSON(HttpSession session,
                            @PathVariable long hostId,
                            @RequestParam(value = "timestamp", required = true) Long timestamp,
                            @RequestParam(value = "currentMode", required = true) boolean currentMode,
                            @RequestParam(value = "key", required = false) String key)
      throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Validate host.
      DbHost host = validateHost(cmfEM, hostId);

      // Get health report.
      AvroHealthReport healthReport = getHealthReportHelper()
          .getHealthReport(host, new Instant(timestamp), currentMode);

      // Populate the NotificationSuppressionConfig for each health test.
      Map<String, NotificationSuppressionConfig> suppressionConfig = null;
      // Same rule as the service endpoint: historical views and missing reports produce a null
      // suppression map.
      if (currentMode && healthReport != null) {
        suppressionConfig = Maps.newHashMap();
        for (AvroHealthTestResult result : healthReport.getTestResults()) {
          HealthTestDescriptor descriptor = AllTestDescriptors
              .safeGetDescriptorForHealthTestOrAlarm(
                  MonitoringTypes.HOST_SUBJECT_TYPE,
                  result.getTestName()
              );

          NotificationSuppressionConfig config;
          if (descriptor.isAlarm()) {
            // If this is an alarm, then we look for the corresponding alarm config.
            //
            // If an AlarmConfig doesn't exist for this entity with the health test's
            // name (i.e. it was null), then the client will know to ignore this test.
            // Skipping it here helps reduce the size of the response message.
            AlarmConfig alarmConfig = getAlarmConfigForHealthTest(host, descriptor);
            if (alarmConfig == null) {
              continue;
            }
            // Hosts have no service, so the alarm suppression scope comes from the host's cluster
            // instead.
            config = NotificationSuppressionConfig.create(alarmConfig,
                host.getDisplayName(),
                CmfPath.to(CmfPath.Type.SETSUPPRESSED_TRIGGER, host),
                Authorizer.getClusterAuthScope(host.getCluster())
            );
          } else {
            config = NotificationSuppressionConfig.create(
                NotificationProducer.NotificationType.HEALTH,
                descriptor.getNotificationProducerId(), host, getHostHandler()
            );
          }
          suppressionConfig.put(result.getTestName(), config);
        }
      }
      HealthStatusResponse statusResponse = new HealthStatusResponse(healthReport, suppressionConfig);
      return new JsonResponse<HealthStatusResponse>("OK", statusResponse);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * A new helper is created on each request, so it holds no state between calls.
   */
  private HealthReportHelper getHealthReportHelper() {
    return new HealthReportHelper(getMgmtServiceLocator(), getServiceHandlerRegistry());
  }

  /**
   * Returns the page displaying the details for a single host health check.
   */
  @RequestMapping("hardware/hosts/{hostId}/"
      + HealthCheckController.CHECK_DETAILS)
  public ModelAndView hostHealthDetailsPage(HttpSession session,
                                            @PathVariable String hostId,
                                            @RequestParam(value = "timestamp", required = true) Long timestamp,
                                            @RequestParam(value = "currentMode", required = true) boolean currentMode,
                                            @RequestParam(value = "healthTestName", required = true) String
                                                healthTestName)

      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Validate host.

      DbHost host = validateHostByHostIdOrId(cmfEM, hostId);
      TimeControlModel timeControlModel = createTimeControlModel(session);

      // Find the detailed health test or alarm explanation.
      HealthTestDescriptor healthTest = AllTestDescriptors
          .safeGetDescriptorForHealthTestOrAlarm(
              MonitoringTypes.HOST_SUBJECT_TYPE, healthTestName);

      // Dependency-based health checks are not handled for hosts; they are
      // only logged.
      SubjectType dependencySubjectType =
          healthTest.getStrictDependencyCheckOnSubjectType();
      // Hosts never redirect on dependency tests; the warning is throttled so repeated page loads
      // do not flood the log.
      if (dependencySubjectType != null) {
        THROTTLING_LOGGER.warn("Unhandled dependency for host health test: {}: {}.",
            healthTestName, dependencySubjectType.toString());
      }

      HealthAdvice advice;
      if (healthTest.isAlarm()) {
        advice = getAdviceForAlarm(host.getShortDisplayName(), healthTestName,
            MonitoringTypes.HOST_SUBJECT_TYPE);
      } else {
        advice = healthAdviceManager.getAdvice(host, healthTest);
      }

      // Get the action items for the health details table.
      List<ActionItem> actionItems = ActionItemFactory.createItemsForHost(
          host, advice.getConfigurationOptions());
      // Host pages also append the advice's own action items, which the service page does not do.
      actionItems.addAll(advice.getActionItems());
      // This link will be null if HMON is not running and there's no point in
      // showing a link to it.
      String hmonStatusLink = null;
      List<DbRole> hmonRoles = getMonitoringRoles(cmfEM, NozzleType.HOST_MONITORING);
      if (hmonRoles.size() > 0) {
        // With several host-monitoring roles, the first one returned is linked.
        hmonStatusLink = CmfPath.to(CmfPath.Type.DEFAULT, hmonRoles.get(0));
      }

      // Build the context map.
      Map<String, String> context = new ViewBinder().getContext(host);

      AlarmConfig unboundAlarmConfig = null;
      AlarmConfig boundAlarmConfig = null;
      String editTriggerUrl = null;

      // If alarm, then render alarm info in the details page
      if (healthTest.isAlarm()) {
        unboundAlarmConfig = getAlarmConfigForHealthTest(host, healthTest);
        // Binding uses the host context, so trigger variables resolve to this host's values.
        boundAlarmConfig = unboundAlarmConfig == null ? null : bindAlarmConfig(unboundAlarmConfig, context);
        editTriggerUrl = unboundAlarmConfig == null ? null : CmfPath.Triggers.buildEditTriggerUrl(unboundAlarmConfig,
            context,
            timeControlModel.getTimeRange().getStartTime(),
            timeControlModel.getTimeRange().getEndTime());
      }
      final HostHealthDetailsPage page = new HostHealthDetailsPage();
      page.setBreadcrumbs(EntityLinkHelper.getBreadcrumbsForHost(host));

      return JamonModelAndView.of(
          page.makeRenderer(host, healthTest, timeControlModel, advice,
              actionItems,
              viewFactory.getViewForHealthTestDetailsPage(healthTest,
                  boundAlarmConfig), unboundAlarmConfig,
              context, editTriggerUrl, hmonStatusLink));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Gets a HealthAdvice from the given trigger name and trigger associated
   * entity subject.
   */
  @VisibleForTesting
  HealthAdvice getAdviceForAlarm(String humanizedEntityName, String healthTestName,
                                 SubjectType subject) {
    // Both names are required; a null entity or test name fails fast here instead of deeper in
    // advice lookup.
    Preconditions.checkNotNull(humanizedEntityName);
    Preconditions.checkNotNull(healthTestName);
    // A null alarm name means the test name does not follow the alarm naming scheme, so a
    // deprecated-test advice is returned instead of failing.
    String alarmName = AlarmHelper.extractAlarmNameFromHealthTestName(healthTestName);
    if (null == alarmName) {
      return new DeprecatedHealthTestAdvice(healthTestName);
    }

    // The param spec depends on the subject type, so advice for the same alarm name can differ
    // between services, roles and hosts.
    AlarmConfigParamSpec ps = MonitoringParams.createAlarmsParamSpec(subject);
    return AdviceMap.getHealthAdviceForAlarm(alarmName, humanizedEntityName, ps);
  }

  /**
   * Returns a map from the unique names of health checks to their associated
   * short name translations without any placeholders.
   *
   * @return a map from the unique names of health checks to their associated
   * short name translations without any placeholders.
   */
  @RequestMapping("resources/healthChecks/shortNameTranslations.json")
  public @ResponseBody Map<String, String> getShortnameTranslationMap() {
    Map<String, String> translations = Maps.newHashMap();
    for (HealthTestDescriptor descriptor : AllTestDescriptors.getAll()) {
      // Every known descriptor is included; if two share a unique name, the later one's
      // translation wins.
      String translation = I18n.t(descriptor.getShortDescriptionKey());
      translations.put(descriptor.getUniqueName(), translation);
    }
    return translations;
  }

  /**
   * Resolves variables in the alarm config and generates a new alarm config
   * for the entity described by the context.
   *
   * @param alarmConfig Un-resolved alarm config.
   * @param context     - Map from ${var} types to values for all vars for the
   *                    entity.
   * @return Instance of AlarmConfig specific to the passed (resolved within)
   * entity.
   * @see AlarmConfig
   */
  private AlarmConfig bindAlarmConfig(AlarmConfig alarmConfig,
                                      Map<String, String> context) {
    // Only the context is checked; a null alarm config fails later when its trigger expression is
    // read.
    Preconditions.checkNotNull(context);
    String boundAlarmExpression = new ViewBinder().bind(
        alarmConfig.getTriggerExpression(), context);
    // All fields other than the trigger expression are copied unchanged, so enablement and
    // suppression state match the original.
    return new AlarmConfig(
        alarmConfig.getTriggerName(),
        boundAlarmExpression,
        alarmConfig.getStreamThreshold(),
        alarmConfig.getValidityWindowInMs(),
        alarmConfig.isEnabled(),
        alarmConfig.isSuppressed(),
        alarmConfig.getExpressionEditorConfig());
  }

  /**
   * Lets tests swap the autowired view factory without a Spring context.
   */
  @VisibleForTesting
  public void setViewFactory(ViewFactory viewFactory) {
    this.viewFactory = viewFactory;
  }

  /**
   * Lets tests swap the autowired advice manager without a Spring context.
   */
  @VisibleForTesting
  public void setHealthAdviceManager(HealthAdviceManager healthAdviceManager) {
    this.healthAdviceManager = healthAdviceManager;
  }
}
