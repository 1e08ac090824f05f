/*
 * Serves the web endpoints for alarm triggers on services, hosts and roles: it lists them as JSON,
 * renders the create and edit pages, and creates, deletes, enables, suppresses and previews
 * triggers. Each handler that reads or changes entities opens its own CmfEntityManager, begins
 * either a rollback/read-only transaction or a writable one that it commits, and closes the
 * manager in a finally block. Create requests build an AlarmConfig from the form fields, dry-run
 * it over the last five minutes through previewTriggerImpl, and persist it through TriggersDao
 * only if that run reports no error. A preview binds the trigger expression to the page context,
 * queries time series, evaluates the condition and returns the outcome as a health report and a
 * view inside PreviewInfo. The page context is a JSON map of strings, and its $ROLENAME,
 * $SERVICENAME or $HOSTID key, checked in that order, selects the entity.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.util.AvroHealthUtil;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.alarms.AlarmActionFactory;
import com.wellerix.cmon.alarms.AlarmConditionEvaluator;
import com.wellerix.cmon.alarms.AlarmDescriptor;
import com.wellerix.cmon.alarms.AlarmException;
import com.wellerix.cmon.alarms.AlarmHealthTestResult;
import com.wellerix.cmon.alarms.HealthAction;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryResponseException;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.triggers.EditRawTrigger;
import com.wellerix.server.web.cmf.triggers.components.TriggersDao;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for operations related to alarm triggers
 */
@Controller
@RequestMapping("/*")
public class TriggersController extends BaseCmonController {
  private static final Logger LOG = LoggerFactory.getLogger(TriggersController.class);
  /**
   * Built over LOG with a 15-minute duration. The preview and time-series query paths log through
   * it, and they turn failures into AlarmException messages instead of rethrowing them.
   */
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));
  /**
   * Named null, passed as the error argument when the editor page is rendered without a prior
   * error.
   */
  private static final AlarmException NO_ERROR = null;
  private static final String DEFAULT_ALARM_VALIDITY_WINDOW = "120000";

  /**
   * Reads and stores trigger definitions per service, host and role. Every mutating handler calls
   * it inside a begun transaction and commits only after the call returns.
   */
  @Autowired
  private TriggersDao triggersDao;

  /**
   * Builds the health-test details view attached to each successful preview. It can be replaced
   * through setViewFactory.
   */
  @Autowired
  private ViewFactory viewFactory;

  /**
   * Supplies the username and the ROLE_ADMIN flag that evaluateAlarm forwards with every
   * time-series query. It is package-visible so tests can replace it.
   */
  @Autowired
  @VisibleForTesting
  CurrentUserManager currentUserManager;

  /**
   * Returns the trigger summary of one service, read in a rollback/read-only transaction.
   * includeRoles defaults to false and is passed unchanged to TriggersDao.getTriggersForService.
   */
  @RequestMapping (value="services/{serviceId}/triggers.json")
  @ResponseBody
  public JsonResponse<TriggersDao.ServiceAlarmSummary> triggersForService(
      HttpSession session,
      @PathVariable Long serviceId,
      @RequestParam(value = "includeRoles", required = false, defaultValue = "false") Boolean includeRoles) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Nothing here writes. The finally block closes the manager whether the lookup or the DAO
      // call throws.
      cmfEM.beginForRollbackAndReadonly();
      // Resolves the path id to the service entity that the DAO reads from.
      DbService service = validateService(cmfEM, serviceId);
      TriggersDao.ServiceAlarmSummary ret = triggersDao.getTriggersForService(service, includeRoles);
      return new JsonResponse<TriggersDao.ServiceAlarmSummary>("OK", ret);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the trigger summary of one host. Like every host handler, it passes the DAO the hosts
   * config container taken from the same entity manager that loaded the host.
   */
  @RequestMapping (value="hardware/hosts/{hostId}/triggers.json")
  @ResponseBody
  public JsonResponse<TriggersDao.HostOrRoleAlarmSummary> triggersForHost(
      HttpSession session,
      @PathVariable Long hostId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = validateHost(cmfEM, hostId);
      TriggersDao.HostOrRoleAlarmSummary ret = triggersDao.getTriggersForHost(host,
          cmfEM.getHostsConfigProvider().getConfigContainer());
      return new JsonResponse<TriggersDao.HostOrRoleAlarmSummary>("OK", ret);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Only roleId is bound from the path, and the role is looked up by that id alone.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/triggers.json")
  @ResponseBody
  public JsonResponse<TriggersDao.HostOrRoleAlarmSummary> triggersForRole(
      HttpSession session,
      @PathVariable Long roleId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = validateRole(cmfEM, roleId);
      TriggersDao.HostOrRoleAlarmSummary ret = triggersDao.getTriggersForRole(role);
      return new JsonResponse<TriggersDao.HostOrRoleAlarmSummary>("OK", ret);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders the trigger editor for an existing trigger given as JSON, with the expression editor
   * shown. The service, role and host arguments are null, and only the submit URL is derived from
   * the context.
   */
  @RequestMapping(value = "triggers/edit", method = RequestMethod.GET)
  public ModelAndView editServiceAlarmPage(
      HttpSession session,
      @RequestParam(value = "triggerJson", required = true) String triggerJson,
      @RequestParam(value = "context", required = true) String context) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      AlarmConfig alarmConfig =
          JsonUtil.valueFromString(AlarmConfig.class, triggerJson);
      Map<String, String> contextMap = JsonUtil.valueFromString(
          new TypeReference<Map<String, String>>() {}, context);

      // Also checks that the user holds ROLE_ADMIN on the role, service or host named by the
      // context.
      String createTriggerUrl = getCreateTriggerUrlFromContext(cmfEM, contextMap);

      // A context with none of $ROLENAME, $SERVICENAME or $HOSTID yields null here, and the
      // request fails with NullPointerException before anything is rendered.
      Preconditions.checkNotNull(createTriggerUrl);
      return JamonModelAndView.of(new EditRawTrigger().makeRenderer(
          getInteractiveTimeControlModel(session),
          alarmConfig,
          /* isEditingExistingTrigger */ true,
          context,
          /* service */ null,
          /* role */ null,
          /* host */ null,
          createTriggerUrl,
          NO_ERROR,
          /* showExpressionEditor */ true));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Creates or replaces a service trigger in three stages: build the AlarmConfig, dry-run it, then
   * store it and answer with a link to its health details page. overwrite and oldName reach
   * TriggersDao.addTriggerForService unchanged.
   */
  @RequestMapping(value = "services/{serviceId}/triggers/create",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Map<String, String>> createServiceAlarm(
      HttpSession session,
      @PathVariable Long serviceId,
      @RequestParam(value = "name", required = true) String name,
      @RequestParam(value = "expression",  required = true) String expression,
      @RequestParam(value = "streamThreshold", required = true) int streamThreshold,
      @RequestParam(value = "validityWindowInMs", required = false,
          defaultValue = DEFAULT_ALARM_VALIDITY_WINDOW) long validityWindowInMs,
      @RequestParam(value = "enabled", required = false, defaultValue = "true") Boolean enabled,
      @RequestParam(value = "suppressed", required = false, defaultValue = "false")
      Boolean suppressed,
      @RequestParam(value = "overwrite", required = true) Boolean overwrite,
      @RequestParam(value = "context", required = true) String context,
      @RequestParam(value = "oldName", required = false) String oldName,
      @RequestParam(value = "expressionEditorConfig", required = true)
      String expressionEditorConfigJson) {

    // If expressionEditorConfig parses to a config, the expression it generates for the context
    // replaces the submitted expression. The result is trimmed either way.
    AlarmConfig alarmConfig = getAlarmConfigFromParameters(name, expression, streamThreshold,
        validityWindowInMs, enabled, suppressed, expressionEditorConfigJson, context);

    // Verify that we can actually handle querying on this alarm
    try {
      // Runs before this handler's entity manager exists, because the dry run opens and closes its
      // own read-only managers to find the subject type. A failed dry run returns its message as
      // the error response, and nothing is written.
      verifyTriggerForCreate(alarmConfig, context);
    } catch (MessageException ex) {
      return new JsonResponse<Map<String, String>>(ex.getMessage());
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Writable transaction. It is committed below only after the lookup, the ROLE_ADMIN check
      // and the DAO change all succeed.
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      // Authorization comes after the service lookup and before any change is made.
      verifyUserAnyAuth(service, "ROLE_ADMIN");
      triggersDao.addTriggerForService(service, alarmConfig, overwrite, oldName);
      // The commit comes before the response is built. A MessageException thrown anywhere in this
      // block skips the commit and is returned as the error text.
      cmfEM.commit();

      // Compute the health detail URL to bring user to the health details page.
      String healthDetailsUrl = CmfPath.to(CmfPath.Type.HEALTH_CHECK_DETAILS, service);
      // Query parameters for the details page are timestamp 0 and currentMode true. The third is
      // the unique health test name that AlarmHelper derives from the trigger name;
      // previewTriggerImpl uses the same name for its descriptor.
      ImmutableMap<String, Object> parameters = ImmutableMap.<String, Object>builder()
          .put("timestamp", 0L)
          .put("currentMode", true)
          .put("healthTestName", AlarmHelper.getAlarmUniqueHealthTestName(name))
          .build();

      // The single response entry is the health details path with these three parameters attached
      // by CmfPath.buildGetUrl.
      Map<String, String> response =
          ImmutableMap.of("healthDetailsUrl", CmfPath.buildGetUrl(healthDetailsUrl, parameters));

      return new JsonResponse<Map<String, String>>("OK", response);
    } catch (MessageException e) {
      return new JsonResponse<Map<String, String>>(e.getMessage());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Same flow as createServiceAlarm, but for a host. allHosts defaults to true and is passed to
   * TriggersDao.addTriggerForHost together with the hosts config container.
   */
  @RequestMapping (value="hardware/hosts/{hostId}/triggers/create", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Map<String, String>> createHostAlarm(
      HttpSession session,
      @PathVariable Long hostId,
      @RequestParam(value = "name", required = true) String name,
      @RequestParam(value = "expression", required = true) String expression,
      @RequestParam(value = "streamThreshold", required = true) int streamThreshold,
      @RequestParam(value = "validityWindowInMs", required = false,
          defaultValue = DEFAULT_ALARM_VALIDITY_WINDOW) long validityWindowInMs,
      @RequestParam(value = "enabled", required = false, defaultValue = "true") Boolean enabled,
      @RequestParam(value = "suppressed", required = false, defaultValue = "false")
      Boolean suppressed,
      @RequestParam(value = "overwrite", required = true) Boolean overwrite,
      @RequestParam(value = "allHosts", required = false, defaultValue = "true")
      Boolean allHosts,
      @RequestParam(value = "context", required = true) String context,
      @RequestParam(value = "oldName", required = false) String oldName,
      @RequestParam(value = "expressionEditorConfig", required = true)
      String expressionEditorConfigJson) {
    AlarmConfig alarmConfig = getAlarmConfigFromParameters(name, expression, streamThreshold,
        validityWindowInMs, enabled, suppressed, expressionEditorConfigJson, context);

    // Verify that we can actually handle querying on this alarm
    try {
      // Dry run over the last five minutes. Its error message, if any, is returned before a write
      // transaction opens.
      verifyTriggerForCreate(alarmConfig, context);
    } catch (MessageException ex) {
      return new JsonResponse<Map<String, String>>(ex.getMessage());
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbHost host = validateHost(cmfEM, hostId);
      verifyUserAnyAuth(host, "ROLE_ADMIN");
      // The hosts config container is fetched from this transaction's manager and handed to the
      // DAO with the host.
      DbConfigContainer container = cmfEM.getHostsConfigProvider().getConfigContainer();
      triggersDao.addTriggerForHost(host, alarmConfig, overwrite, container, allHosts, oldName);
      cmfEM.commit();

      // Compute the health detail URL to bring user to the health details page.
      String healthDetailsUrl = CmfPath.to(CmfPath.Type.HEALTH_CHECK_DETAILS, host);
      ImmutableMap<String, Object> parameters = ImmutableMap.<String, Object>builder()
          .put("timestamp", 0L)
          .put("currentMode", true)
          .put("healthTestName", AlarmHelper.getAlarmUniqueHealthTestName(name))
          .build();

      Map<String, String> response =
          ImmutableMap.of("healthDetailsUrl", CmfPath.buildGetUrl(healthDetailsUrl, parameters));

      return new JsonResponse<Map<String, String>>("OK", response);
    } catch (MessageException e) {
      return new JsonResponse<Map<String, String>>(e.getMessage());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Dry-runs the config over the five minutes ending now. For example, at now = 1,000,000 ms it
   * evaluates [700,000, 1,000,000]. If the preview records an error, it throws MessageException
   * with that error's message. Null arguments fail at once with NullPointerException.
   */
  @VisibleForTesting
  void verifyTriggerForCreate(AlarmConfig alarmConfig, String context) {
    Preconditions.checkNotNull(alarmConfig);
    Preconditions.checkNotNull(context);

    final Instant endTime = Instant.now();
    final Instant startTime = endTime.minus(Duration.standardMinutes(5));
    PreviewInfo info = previewTriggerImpl(alarmConfig, context,
        startTime.getMillis(), endTime.getMillis());

    // Only the error field matters here. On success the report and view of the dry run are
    // discarded.
    if (null != info.getError()) {
      throw new MessageException(info.getError().getMessage());
    }
  }

  /**
   * Same flow for a role. The request parameter roleConfigGroup defaults to true and reaches
   * TriggersDao.addTriggerForRole as createOnRoleConfigGroup.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/triggers/create",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Map<String, String>> createRoleAlarm(
      HttpSession session,
      @PathVariable Long roleId,
      @RequestParam(value = "name", required = true) String name,
      @RequestParam(value = "expression", required = true) String expression,
      @RequestParam(value = "streamThreshold", required = true) int streamThreshold,
      @RequestParam(value = "validityWindowInMs", required = false,
          defaultValue = DEFAULT_ALARM_VALIDITY_WINDOW) long validityWindowInMs,
      @RequestParam(value = "enabled", required = false, defaultValue = "true") Boolean enabled,
      @RequestParam(value = "suppressed", required = false, defaultValue = "false")
      Boolean suppressed,
      @RequestParam(value = "overwrite", required = true) Boolean overwrite,
      @RequestParam(value = "roleConfigGroup", required = false, defaultValue = "true")
      Boolean createOnRoleConfigGroup,
      @RequestParam(value = "context", required = true) String context,
      @RequestParam(value = "oldName", required = false) String oldName,
      @RequestParam(value = "expressionEditorConfig", required = true)
      String expressionEditorConfigJson) {
    AlarmConfig alarmConfig = getAlarmConfigFromParameters(name, expression, streamThreshold,
        validityWindowInMs, enabled, suppressed, expressionEditorConfigJson, context);

    // Verify that we can actually handle querying on this alarm
    try {
      // The dry run resolves the subject type from the context, not from roleId, so it checks the
      // context entity's data.
      verifyTriggerForCreate(alarmConfig, context);
    } catch (MessageException ex) {
      return new JsonResponse<Map<String, String>>(ex.getMessage());
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbRole role = validateRole(cmfEM, roleId);
      verifyUserAnyAuth(role, "ROLE_ADMIN");
      triggersDao.addTriggerForRole(role, alarmConfig, overwrite, createOnRoleConfigGroup,
          oldName);
      cmfEM.commit();

      // Compute the health detail URL to bring user to the health details page.
      String healthDetailsUrl = CmfPath.to(CmfPath.Type.HEALTH_CHECK_DETAILS, role);
      ImmutableMap<String, Object> parameters = ImmutableMap.<String, Object>builder()
          .put("timestamp", 0L)
          .put("currentMode", true)
          .put("healthTestName", AlarmHelper.getAlarmUniqueHealthTestName(name))
          .build();

      Map<String, String> response =
          ImmutableMap.of("healthDetailsUrl", CmfPath.buildGetUrl(healthDetailsUrl, parameters));

      return new JsonResponse<Map<String, String>>("OK", response);
    } catch (MessageException e) {
      return new JsonResponse<Map<String, String>>(e.getMessage());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Deletes one service trigger by name. An empty name returns the localized alarm-name-required
   * error before any entity manager is opened. A missing parameter is rejected by Spring, because
   * it is required.
   */
  @RequestMapping(value = "services/{serviceId}/triggers/delete", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> deleteServiceAlarm(
      HttpSession session,
      @PathVariable Long serviceId,
      @RequestParam(value = "triggerName", required = true) String triggerName) {
    if ("".equals(triggerName)) {
      return new JsonResponse<Void>(I18n.t("error.triggers.alarm_name.required"));
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      // ROLE_ADMIN on the service is checked before the DAO removes anything.
      verifyUserAnyAuth(service, "ROLE_ADMIN");
      triggersDao.deleteTriggerForService(service, triggerName);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Same steps as deleteServiceAlarm, but for a host. The DAO also receives the hosts config
   * container, which is fetched after the authorization check.
   */
  @RequestMapping(value = "hardware/hosts/{hostId}/triggers/delete", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> deleteHostAlarm(
      HttpSession session,
      @PathVariable Long hostId,
      @RequestParam(value = "triggerName", required = true) String triggerName) {
    if ("".equals(triggerName)) {
      return new JsonResponse<Void>(I18n.t("error.triggers.alarm_name.required"));
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbHost host = validateHost(cmfEM, hostId);
      verifyUserAnyAuth(host, "ROLE_ADMIN");
      DbConfigContainer container = cmfEM.getHostsConfigProvider().getConfigContainer();
      triggersDao.deleteTriggerForHost(host, container, triggerName);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Same steps for a role, looked up only by roleId.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/triggers/delete",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> deleteRoleAlarm(
      HttpSession session,
      @PathVariable Long roleId,
      @RequestParam(value = "triggerName", required = true) String triggerName) {
    if ("".equals(triggerName)) {
      return new JsonResponse<Void>(I18n.t("error.triggers.alarm_name.required"));
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbRole role = validateRole(cmfEM, roleId);
      verifyUserAnyAuth(role, "ROLE_ADMIN");
      triggersDao.deleteTriggerForRole(role, triggerName);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Enables or disables one service trigger by name. It follows the delete handlers' order: reject
   * an empty name, look up the entity, check ROLE_ADMIN, call the DAO, commit.
   */
  @RequestMapping(value = "services/{serviceId}/triggers/setEnabled", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> setEnabledServiceAlarm(
      HttpSession session,
      @PathVariable Long serviceId,
      @RequestParam(value = "alarmName", required = true) String alarmName,
      @RequestParam(value = "enabled", required = true) Boolean enabled) {
    if ("".equals(alarmName)) {
      return new JsonResponse<Void>(I18n.t("error.triggers.alarm_name.required"));
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "ROLE_ADMIN");
      triggersDao.setEnabledForServiceTrigger(service, alarmName, enabled);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Sets the suppressed flag of one service trigger. The optional comment may be null when it
   * reaches the DAO.
   */
  @RequestMapping(value = "services/{serviceId}/triggers/setSuppressed",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> setSuppressedServiceAlarm(
      HttpSession session,
      @PathVariable Long serviceId,
      @RequestParam(value = "alarmName", required = true) String alarmName,
      @RequestParam(value = "suppressed", required = true) Boolean suppressed,
      @RequestParam(value = "comment", required = false) String comment) {
    if ("".equals(alarmName)) {
      return new JsonResponse<Void>(I18n.t("error.triggers.alarm_name.required"));
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "ROLE_ADMIN");
      triggersDao.setSuppressedForServiceTrigger(service, alarmName, suppressed, comment);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Host variant of setEnabled. It needs the hosts config container like the other host mutations.
   */
  @RequestMapping(value = "hardware/hosts/{hostId}/triggers/setEnabled", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> setEnabledHostAlarm(
      HttpSession session,
      @PathVariable Long hostId,
      @RequestParam(value = "alarmName", required = true) String alarmName,
      @RequestParam(value = "enabled", required = true) Boolean enabled) {
    if ("".equals(alarmName)) {
      return new JsonResponse<Void>(I18n.t("error.triggers.alarm_name.required"));
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbHost host = validateHost(cmfEM, hostId);
      verifyUserAnyAuth(host, "ROLE_ADMIN");
      DbConfigContainer container = cmfEM.getHostsConfigProvider().getConfigContainer();
      triggersDao.setEnabledForHostTrigger(host, container, alarmName, enabled);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Host variant of setSuppressed. The comment is optional and is passed along with the hosts
   * config container.
   */
  @RequestMapping(value = "hardware/hosts/{hostId}/triggers/setSuppressed",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> setSuppressedHostAlarm(
      HttpSession session,
      @PathVariable Long hostId,
      @RequestParam(value = "alarmName", required = true) String alarmName,
      @RequestParam(value = "suppressed", required = true) Boolean suppressed,
      @RequestParam(value = "comment", required = false) String comment) {
    if ("".equals(alarmName)) {
      return new JsonResponse<Void>(I18n.t("error.triggers.alarm_name.required"));
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbHost host = validateHost(cmfEM, hostId);
      verifyUserAnyAuth(host, "ROLE_ADMIN");
      DbConfigContainer container = cmfEM.getHostsConfigProvider().getConfigContainer();
      triggersDao.setSuppressedForHostTrigger(host, container, alarmName, suppressed, comment);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Role variant of setEnabled, keyed only by roleId.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/triggers/setEnabled",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> setEnabledRoleAlarm(
      HttpSession session,
      @PathVariable Long roleId,
      @RequestParam(value = "alarmName", required = true) String alarmName,
      @RequestParam(value = "enabled", required = true) Boolean enabled) {
    if ("".equals(alarmName)) {
      return new JsonResponse<Void>(I18n.t("error.triggers.alarm_name.required"));
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbRole role = validateRole(cmfEM, roleId);
      verifyUserAnyAuth(role, "ROLE_ADMIN");
      triggersDao.setEnabledForRoleTrigger(role, alarmName, enabled);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Role variant of setSuppressed. The comment is optional and may be null.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/triggers/setSuppressed",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> setSuppressedRoleAlarm(
      HttpSession session,
      @PathVariable Long roleId,
      @RequestParam(value = "alarmName", required = true) String alarmName,
      @RequestParam(value = "suppressed", required = true) Boolean suppressed,
      @RequestParam(value = "comment", required = false) String comment) {
    if ("".equals(alarmName)) {
      return new JsonResponse<Void>(I18n.t("error.triggers.alarm_name.required"));
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbRole role = validateRole(cmfEM, roleId);
      verifyUserAnyAuth(role, "ROLE_ADMIN");
      triggersDao.setSuppressedForRoleTrigger(role, alarmName, suppressed, comment);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the tsquery expression that an expression editor config generates for the given
   * context, without storing anything. The read-only transaction serves only the context-based
   * authorization lookup.
   */
  @RequestMapping(value = "triggers/getExpressionForConfig", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Map<String, String>> getExpressionForConfig(
      HttpSession session,
      @RequestParam(value = "context", required = true) String context,
      @RequestParam(value = "expressionEditorConfig", required = true)
      String expressionEditorConfigJson) {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();
      Map<String, String> contextMap = JsonUtil.valueFromString(
          new TypeReference<Map<String, String>>() {}, context);

      // Called for its authorization checks; the URL itself is not needed here
      getCreateTriggerUrlFromContext(cmfEM, contextMap);
      // Placeholder name, empty expression, threshold 1 and the default window. Only the resulting
      // expression is returned, so if the editor config parses to null, the answer is the empty
      // string.
      AlarmConfig alarmConfig = getAlarmConfigFromParameters(I18n.t("label.trigger.name.unnamed"),
          /* expression */ "", /* streamThreshold */ 1,
          AlarmConfig.DEFAULT_VALIDITY_WINDOW, /* enabled */ true, /* suppressed */ false,
          expressionEditorConfigJson, context);

      Map<String, String> response =
          ImmutableMap.of("expression", alarmConfig.getTriggerExpression());

      return new JsonResponse<Map<String, String>>("OK", response);
    } catch (MessageException e) {
      return new JsonResponse<Map<String, String>>(e.getMessage());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Picks the entity from the context, role first, then service, then host. It checks ROLE_ADMIN
   * on that entity and returns the entity's CREATE_TRIGGER path, or null if none of the three keys
   * is present. Roles are found by name, hosts by host id, and services through
   * getAndValidateService.
   */
  private String getCreateTriggerUrlFromContext(CmfEntityManager cmfEM,
      Map<String, String> contextMap) {

    String createTriggerUrl = null;
    DbRole role;
    if (contextMap.get("$ROLENAME") != null) {
      String roleName = contextMap.get("$ROLENAME");
      role = cmfEM.findRoleByName(roleName);
      verifyUserAnyAuth(role, "ROLE_ADMIN");
      createTriggerUrl = CmfPath.to(CmfPath.Type.CREATE_TRIGGER, role);
    } else if (contextMap.get("$SERVICENAME") != null) {
      String serviceName = contextMap.get("$SERVICENAME");
      // Throws IllegalArgumentException for an unknown service. Names in HDFS nameservice format
      // are mapped to their service first.
      DbService service = getAndValidateService(serviceName, cmfEM);
      verifyUserAnyAuth(service, "ROLE_ADMIN");
      createTriggerUrl = CmfPath.to(CmfPath.Type.CREATE_TRIGGER, service);
    } else if (contextMap.get("$HOSTID") != null) {
      String hostId = contextMap.get("$HOSTID");
      DbHost host = cmfEM.findHostByHostId(hostId);
      verifyUserAnyAuth(host, "ROLE_ADMIN");
      createTriggerUrl = CmfPath.to(CmfPath.Type.CREATE_TRIGGER, host);
    }
    return createTriggerUrl;
  }

  /**
   * Opens the editor for a new trigger seeded from a plot. An empty plotJson leaves a default Plot
   * and hides the expression editor; a non-empty one is parsed and shows the editor.
   */
  @RequestMapping(value = "triggers/createForPlot", method = RequestMethod.GET)
  public ModelAndView createTriggerFromPlot(
      HttpSession session,
      @RequestParam(value = "plotJson", required = true) String plotJson,
      @RequestParam(value = "context", required = true) String context) {
    Plot plot = new Plot();
    boolean showExpressionEditor = false;
    if (!Strings.isNullOrEmpty(plotJson)) {
      plot = JsonUtil.valueFromString(Plot.class,  plotJson);
      showExpressionEditor = true;
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      Map<String, String> contextMap = JsonUtil.valueFromString(
          new TypeReference<Map<String, String>>() {}, context);

      // Pick the entity from the context: role first, then service, then host.
      DbRole role = null;
      DbService service = null;
      DbHost host = null;
      String createTriggerUrl = null;
      if (contextMap.get("$ROLENAME") != null) {
        String roleName = contextMap.get("$ROLENAME");
        role = cmfEM.findRoleByName(roleName);
        verifyUserAnyAuth(role, "ROLE_ADMIN");
        // The role and host submit URLs are built as the entity path plus triggers/create. The
        // service uses the CREATE_TRIGGER path type, as getCreateTriggerUrlFromContext does for
        // all three.
        createTriggerUrl = CmfPath.Role.buildGetUrl(role, "triggers/create");
      } else if (contextMap.get("$SERVICENAME") != null) {
        String serviceName = contextMap.get("$SERVICENAME");
        service = getAndValidateService(serviceName, cmfEM);
        verifyUserAnyAuth(service, "ROLE_ADMIN");
        createTriggerUrl = CmfPath.to(CmfPath.Type.CREATE_TRIGGER, service);
      } else if (contextMap.get("$HOSTID") != null) {
        String hostId = contextMap.get("$HOSTID");
        host = cmfEM.findHostByHostId(hostId);
        verifyUserAnyAuth(host, "ROLE_ADMIN");
        createTriggerUrl = CmfPath.Host.buildGetUrl(host, "triggers/create");
      }
      // Fails with NullPointerException when the context names no entity.
      Preconditions.checkNotNull(createTriggerUrl);
      // Unlike the edit page, the matched entity is passed to the renderer and the other two stay
      // null. The initial config is an IF ... DO health:concerning trigger built from the plot's
      // tsquery.
      return JamonModelAndView.of(new EditRawTrigger().makeRenderer(
          getInteractiveTimeControlModel(session),
          getRawAlarmConfigForPlot(plot),
          /* isEditingExistingTrigger */ false,
          context,
          service,
          role,
          host,
          createTriggerUrl,
          NO_ERROR,
          showExpressionEditor));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * A class used to communicate alarm evaluation result information.
   *
   * The class is populated using its setters, none of which accept null.
   */
  @VisibleForTesting
  static class PreviewInfo {
    // Alarm information
    private HealthTestDescriptor healthTest;
    /**
     * The config as submitted, before its expression is bound to the context.
     */
    private AlarmConfig unboundAlarmConfig;
    /**
     * Copy of the config whose expression is bound to the context and whose editor config is
     * dropped. Its trigger name also names the health test.
     */
    private AlarmConfig boundAlarmConfig;

    // Formatting information
    private Map<String, String> context;

    // Error information
    private AlarmException error;

    // View and health report representing the result of querying
    private View view;
    /**
     * Single-result health report from evaluating the bound config over the requested range.
     */
    private AvroHealthReport alarmEvaluationResult;

    @JsonIgnore
    public HealthTestDescriptor getHealthTest() {
      return healthTest;
    }

    public void setHealthTest(HealthTestDescriptor healthTest) {
      Preconditions.checkNotNull(healthTest);
      this.healthTest = healthTest;
    }

    public AlarmConfig getUnboundAlarmConfig() {
      return unboundAlarmConfig;
    }

    public void setUnboundAlarmConfig(AlarmConfig unboundAlarmConfig) {
      Preconditions.checkNotNull(unboundAlarmConfig);
      this.unboundAlarmConfig = unboundAlarmConfig;
    }

    public AlarmConfig getBoundAlarmConfig() {
      return boundAlarmConfig;
    }

    public void setBoundAlarmConfig(AlarmConfig boundAlarmConfig) {
      Preconditions.checkNotNull(boundAlarmConfig);
      this.boundAlarmConfig = boundAlarmConfig;
    }

    public Map<String, String> getContext() {
      return context;
    }

    public void setContext(Map<String, String> context) {
      Preconditions.checkNotNull(context);
      this.context = context;
    }

    public AlarmException getError() {
      return error;
    }

    /**
     * A set error marks the whole preview as failed. previewTrigger and verifyTriggerForCreate
     * look only at this field to decide.
     */
    public void setError(AlarmException error) {
      Preconditions.checkNotNull(error);
      this.error = error;
    }

    public View getView() {
      return view;
    }

    public void setView(View view) {
      Preconditions.checkNotNull(view);
      this.view = view;
    }

    public AvroHealthReport getAlarmEvaluationResult() {
      return alarmEvaluationResult;
    }

    public void setAlarmEvaluationResult(AvroHealthReport alarmEvaluationResult) {
      Preconditions.checkNotNull(alarmEvaluationResult);
      this.alarmEvaluationResult = alarmEvaluationResult;
    }
  }

  /**
   * Builds an {@link com.wellerix.cmon.AlarmConfig} from the given parameters and evaluates it
   * over the time region [startTime, endTime].
   *
   * {@link com.wellerix.server.web.cmf.TriggersController.PreviewInfo} contains information
   * about the result of the evaluation.
   *
   * @param name the name of the trigger
   * @param expression the tsquery expression for the trigger
   * @param streamThreshold the stream threshold of the trigger
   * @param validityWindowInMs the validity window of the trigger, in milliseconds
   * @param enabled whether or not the trigger is enabled
   * @param suppressed whether or not the trigger is suppressed
   * @param expressionEditorConfigJson the configuration used for the "Visual Builder" to generate
   *         the tsquery expression, if at all. If not set, the given {@code expression} is used
   * @param context information about the context of the current page (specifies the
   *         service/role/host on which the triggers are being configured)
   * @param startTime the beginning time for which the data is to be evaluated
   * @param endTime the ending time for which the data is to be evaluated
   * @return information about the result of the trigger evaluation
   */
  @RequestMapping(value = "triggers/preview", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<PreviewInfo> previewTrigger(
      HttpSession session,
      @RequestParam(value = "name", required = true) String name,
      @RequestParam(value = "expression", required = true) String expression,
      @RequestParam(value = "streamThreshold", required = true) int streamThreshold,
      @RequestParam(value = "validityWindowInMs", required = false,
          defaultValue = DEFAULT_ALARM_VALIDITY_WINDOW) long validityWindowInMs,
      @RequestParam(value = "enabled", required = false, defaultValue = "true") Boolean enabled,
      @RequestParam(value = "suppressed", required = false, defaultValue = "false")
      Boolean suppressed,
      @RequestParam(value = "expressionEditorConfig", required = true)
      String expressionEditorConfigJson,
      @RequestParam(value = "context", required = true) String context,
      @RequestParam(value = "startTime", required = true) Long startTime,
      @RequestParam(value = "endTime", required = true) Long endTime) {
    // Builds the config exactly as the create handlers do, so a preview and a later create
    // evaluate the same expression.
    try {
      AlarmConfig alarmConfig = getAlarmConfigFromParameters(name, expression, streamThreshold,
          validityWindowInMs, enabled, suppressed, expressionEditorConfigJson, context);

      PreviewInfo info = previewTriggerImpl(alarmConfig, context, startTime, endTime);

      // On success, the health test, bound config and context must all be set. A missing one
      // throws NullPointerException, which the MessageException catch below does not handle.
      if (null == info.getError()) {
        Preconditions.checkNotNull(info.getHealthTest());
        Preconditions.checkNotNull(info.getBoundAlarmConfig());
        Preconditions.checkNotNull(info.getContext());
        return new JsonResponse<PreviewInfo>("OK", info);
      } else {
        // The recorded AlarmException becomes the error response.
        return new JsonResponse<PreviewInfo>(info.getError());
      }
    } catch (MessageException e) {
      // A MessageException raised while building the config becomes the error text.
      return new JsonResponse<PreviewInfo>(e.getMessage());
    }
  }

  /**
   * Given an {@link com.wellerix.cmon.AlarmConfig} to evaluate, evaluate whether the alarm would
   * be triggered given the time region [startTime, endTime]
   *
   * {@link com.wellerix.server.web.cmf.TriggersController.PreviewInfo} contains information
   * about the result of the evaluation, or the error encountered.
   *
   * @param unboundAlarmConfig the {@link AlarmConfig} to evaluate
   * @param context information about the context of the current page (specifies the
   *         service/role/host on which the triggers are being configured)
   * @param startTime the beginning time for which the data is to be evaluated
   * @param endTime the ending time for which the data is to be evaluated
   * @return information about the result of the trigger evaluation
   */
  @VisibleForTesting
  PreviewInfo previewTriggerImpl(final AlarmConfig unboundAlarmConfig,
      final String context, final long startTime, final long endTime) {
    // Errors are recorded on the returned PreviewInfo instead of being thrown. Each stage fills
    // its field in turn, so after a failure the later fields stay null.
    PreviewInfo ret = new PreviewInfo();

    // Parse context
    try {
      // A context that cannot be parsed ends the preview at once with a generic internal error,
      // logged as a warning.
      ret.setContext(JsonUtil.valueFromString(
          new TypeReference<Map<String, String>>() {}, context));
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Could not parse context for trigger " +
          unboundAlarmConfig.getTriggerName(), ex);
      ret.setError(new AlarmException(I18n.t("error.internalError")));
      return ret;
    }

    try {
      ret.setUnboundAlarmConfig(unboundAlarmConfig);
      // ViewBinder binds the expression against the parsed context. The stored copy is what the
      // response shows and what names the health test below.
      ret.setBoundAlarmConfig(bindAlarmConfig(unboundAlarmConfig, ret.getContext()));

      // Prepare the alarm, and evaluate it
      AvroHealthReport alarmReport =
          getHealthReportForTriggerPreview(unboundAlarmConfig, context, startTime, endTime);
      // The report comes from getHealthReportForTriggerPreview, which parses the context string
      // and binds the config again on its own.
      ret.setAlarmEvaluationResult(alarmReport);
      // Role and service contexts are resolved through separate read-only entity managers. Other
      // contexts map to the host subject type.
      SubjectType subjectType = getSubjectTypeFromContext(ret.getContext());

      // We use the special alarm health test descriptor to represent this alarm health test
      ret.setHealthTest(AlarmHelper.generateDescriptorFromAlarmUniqueName(
          subjectType, AlarmHelper.getAlarmUniqueHealthTestName(
              ret.getBoundAlarmConfig().getTriggerName())));

      // Problems summary
      View view = viewFactory.getViewForHealthTestDetailsPage(ret.getHealthTest(),
          ret.getBoundAlarmConfig());
      ret.setView(view);
    } catch (QueryException ex) {
      // QueryException is reported as an invalid expression, IOException as a failed time-series
      // fetch. An AlarmException from the action check or the query keeps its own message, and any
      // other exception is logged as a warning and reported as a generic internal error.
      THROTTLED_LOG.info("Could not parse trigger expression: " +
          ret.getBoundAlarmConfig().getTriggerExpression() +
          " for trigger named " + ret.getBoundAlarmConfig().getTriggerName(), ex);
      ret.setError(new AlarmException(I18n.t("error.triggers.invalid_trigger_expression")));
    } catch (IOException ex) {
      THROTTLED_LOG.info("Could not retrieve time-series response for trigger named " +
          ret.getBoundAlarmConfig().getTriggerName(), ex);
      ret.setError(new AlarmException(I18n.t("error.triggers.internalErrorWhileQuerying")));
    } catch (AlarmException ex) {
      // Stored as is, so its localized message reaches the user directly.
      THROTTLED_LOG.info("Error processing alarm " + ret.getBoundAlarmConfig().getTriggerName() +
          ": " + ex.getMessage());
      ret.setError(ex);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("An internal error while processing " +
          ret.getBoundAlarmConfig().getTriggerName(), ex);
      ret.setError(new AlarmException(I18n.t("error.internalError")));
    }

    return ret;
  }

  /**
   * Evaluates one alarm end to end: bind it, wrap it in an AlarmDescriptor, require a health
   * action, run its conditions over [startTime, endTime], and convert the single
   * AlarmHealthTestResult into an Avro report with that result's summary. IOException from the
   * query propagates. A trigger without a health action throws AlarmException before any query
   * runs.
   */
  @VisibleForTesting
  AvroHealthReport getHealthReportForTriggerPreview(
      AlarmConfig unboundAlarmConfig, String context, long startTime, long endTime)
      throws IOException {
    Map<String, String> contextMap = JsonUtil.valueFromString(
        new TypeReference<Map<String, String>>() {}, context);
    AlarmConfig boundAlarmConfig = bindAlarmConfig(unboundAlarmConfig, contextMap);
    AlarmDescriptor alarmDescriptor = new AlarmDescriptor(boundAlarmConfig);
    // Obtained before evaluation, so an unsupported action is reported without querying time
    // series.
    HealthAction healthAction = getHealthAction(alarmDescriptor);
    AlarmConditionEvaluator.AlarmEvaluationResult alarmResult = evaluateAlarm(alarmDescriptor,
        new Instant(startTime), new Instant(endTime));
    SubjectType subjectType = getSubjectTypeFromContext(contextMap);

    // wasTriggerRemoved is false because the previewed trigger is treated as present.
    AlarmHealthTestResult result = new AlarmHealthTestResult(subjectType, alarmDescriptor,
        healthAction, alarmResult, /* wasTriggerRemoved */ false);
    return AvroHealthUtil.toAvroHealthReport(ImmutableList.of(result),
        result.getTestSummary());
  }

  /**
   * Previews accept only triggers whose actions affect health. Otherwise it throws AlarmException
   * listing the actions joined by commas; for example, actions a and b appear as "a,b".
   */
  private HealthAction getHealthAction(AlarmDescriptor alarmDescriptor) {
    if (!alarmDescriptor.doesAffectHealth()) {
      throw new AlarmException(I18n.t(
          "error.triggers.invalid_health_action",
          Joiner.on(",").join(alarmDescriptor.getAlarm().getActions())));
    }

    return AlarmActionFactory.getHealthAction(alarmDescriptor);
  }

  /**
   * Uses the same role, service, host precedence as the page context. A context with neither
   * $ROLENAME nor $SERVICENAME yields HOST_SUBJECT_TYPE.
   */
  private SubjectType getSubjectTypeFromContext(Map<String, String> context) {
    Preconditions.checkNotNull(context);
    if (null != context.get("$ROLENAME")) {
      return extractSubjectTypeForRole(context.get("$ROLENAME"));
    } else if (null != context.get("$SERVICENAME")) {
      return extractSubjectTypeForService(context.get("$SERVICENAME"));
    } else if (null != "$HOSTID") {
      return MonitoringTypes.HOST_SUBJECT_TYPE;
    }

    throw new UnsupportedOperationException("Unsupported context. Cannot extract SubjectType");
  }

  /**
   * Works with whichever entity manager the caller holds. A name in HDFS nameservice format is
   * first mapped to its service name, and an unknown service throws IllegalArgumentException
   * instead of returning null.
   */
  private static DbService getAndValidateService(String serviceName, CmfEntityManager cmfEM) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(cmfEM);

    // Map to the service name if this is an HDFS nameservice
    if (ReadOnlyScmDescriptorPlus.isServiceNameHDFSNameServiceFormat(serviceName)) {
      serviceName = ReadOnlyScmDescriptorPlus.getServiceNameForNameServiceTSIDName(serviceName);
    }

    DbService service = cmfEM.findServiceByName(serviceName);
    if (null == service) {
      throw new IllegalArgumentException("Could not find service " + serviceName);
    }
    return service;
  }

  /**
   * Opens and closes its own read-only entity manager, separate from any caller transaction. It
   * throws UnsupportedOperationException when the service type has no SubjectType.
   */
  private SubjectType extractSubjectTypeForService(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = getAndValidateService(serviceName, cmfEM);
      SubjectType ret = SubjectType.fromServiceType(service.getServiceType());
      if (null == ret) {
        throw new UnsupportedOperationException("Could not find subject type for "  + serviceName);
      }

      return ret;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Same pattern for roles: look up by name, throw IllegalArgumentException if absent, and take
   * the SubjectType from the role's service type and role type, or throw
   * UnsupportedOperationException when none maps.
   */
  private SubjectType extractSubjectTypeForRole(String roleName) {
    Preconditions.checkNotNull(roleName);

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = cmfEM.findRoleByName(roleName);

      if (null == role) {
        throw new IllegalArgumentException("Could not find role " + roleName);
      }

      SubjectType ret = SubjectType.fromRoleType(role.getService().getServiceType(),
          role.getRoleType());
      if (null == ret) {
        throw new UnsupportedOperationException("Could not find subject type for "  + roleName);
      }

      return ret;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Given an alarm descriptor and a time range, evaluate whether the alarm would fire (or not)
   * using data in the time range [startTime, endTime]
   *
   * @param alarmDescriptor the {@link AlarmDescriptor} to evaluate.
   * @param startTime start time of the time range
   * @param endTime end time of the time range
   * @return an object representing the results of evaluation
   * @throws IOException if the underlying calls to TSQuery raise an {@link IOException}
   */
  private AlarmConditionEvaluator.AlarmEvaluationResult evaluateAlarm(
      AlarmDescriptor alarmDescriptor, Instant startTime, Instant endTime)
      throws IOException {
    Preconditions.checkNotNull(alarmDescriptor);
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(endTime);

    TimeSeriesQueryResponse response;
    try {
      // All tsquery conditions of the alarm go in one request, joined with ';'. For example,
      // conditions q1 and q2 become "q1;q2". The current username and ROLE_ADMIN flag are sent
      // along with the query.
      response = newTimeSeriesQueryService().queryTimeSeries(
          Joiner.on(";").join(alarmDescriptor.getAlarm().getTsqueryAlarmConditions()),
          startTime.getMillis(),
          endTime.getMillis(),
          false,
          false,
          currentUserManager.getUsername(),
          currentUserManager.hasAuthority("ROLE_ADMIN"));
    } catch (TimeSeriesQueryResponseException ex) {
      // Errors reported by the time-series service keep their message inside the localized error.
      // Other runtime failures are logged and replaced by a generic querying error. IOException is
      // not caught here and reaches previewTriggerImpl.
      throw new AlarmException(I18n.t("error.triggers.tsquery_evaluation", ex.getMessage()));
    } catch (RuntimeException ex) {
      THROTTLED_LOG.info("Exception encountered during querying time-series for trigger " +
          alarmDescriptor.getAlarmName(), ex);
      throw new AlarmException(I18n.t("error.triggers.internalErrorWhileQuerying"));
    }

    // Compute the result of the alarm evaluation.
    AlarmConditionEvaluator evaluator = new AlarmConditionEvaluator();
    // A new evaluator is built per call and decides from the response whether the conditions fired
    // over the range.
    return evaluator.getConditionResult(alarmDescriptor, response);
  }

  /**
   * Given an alarm trigger expression and some context, bind the alarm expression using the
   * {@link ViewBinder} and return it as a new {@link AlarmConfig} object.
   *
   * @param alarmConfig the unbound {@link AlarmConfig}
   * @param context used to bind the unbound {@code alarmConfig}
   * @return an {@link AlarmConfig} bound using the given {@code context}.
   */
  private AlarmConfig bindAlarmConfig(AlarmConfig alarmConfig, Map<String, String> context) {
    // Only the context is checked. A null alarmConfig fails at its first getter. The copy keeps
    // the name, threshold, window and flags but carries no expression editor config.
    Preconditions.checkNotNull(context);
    String boundAlarmExpression = new ViewBinder().bind(alarmConfig.getTriggerExpression(),
        context);

    return new AlarmConfig(alarmConfig.getTriggerName(), boundAlarmExpression,
        alarmConfig.getStreamThreshold(), alarmConfig.getValidityWindowInMs(),
        alarmConfig.isEnabled(), alarmConfig.isSuppressed(), /* expressionEditorConfig */ null);
  }

  /**
   * Given a {@link Plot}, create an {@link AlarmConfig} object based on it.
   *
   * @param plot the specified {@link Plot}
   * @return an {@link AlarmConfig} based on the specified {@code plot}
   */
  @VisibleForTesting
  AlarmConfig getRawAlarmConfigForPlot(Plot plot) {
    // Uses the localized unnamed label and AlarmConfig's two-argument constructor, so the
    // remaining settings are whatever that constructor chooses.
    return new AlarmConfig(
        I18n.t("label.trigger.name.unnamed"),
        createAlarmExpressionFromPlot(plot));
  }

  /**
   * Wraps the plot's tsquery in a health-concerning trigger. For example, tsquery "select x" gives
   * "IF (select x) DO health:concerning", and a null tsquery gives "IF () DO health:concerning".
   */
  private String createAlarmExpressionFromPlot(Plot plot) {
    Preconditions.checkNotNull(plot);
    String tsquery = plot.getTsquery();
    StringBuilder sb = new StringBuilder();
    sb.append("IF (");
    if (tsquery != null) {
      sb.append(tsquery);
    }
    sb.append(") DO ");
    sb.append("health:concerning");
    return sb.toString();
  }

  /**
   * Given a bunch of parameters, create an {@link AlarmConfig} object using it.
   *
   * @param name the name of the trigger
   * @param expression the tsquery expression for the trigger
   * @param streamThreshold the stream threshold of the trigger
   * @param validityWindowInMs the validity window of the trigger, in milliseconds
   * @param enabled whether or not the trigger is enabled
   * @param suppressed whether or not the trigger is suppressed
   * @param expressionEditorConfigJson the configuration used for the "Visual Builder" to generate
   *         the tsquery expression, if at all. If not set, the given {@code expression} is used
   * @param contextJson information about the context of the current page (specifies the
   *         service/role/host on which the triggers are being configured)
   * @return an {@link AlarmConfig} based on the specified parameters and context
   */
  @VisibleForTesting
  AlarmConfig getAlarmConfigFromParameters(String name, String expression, int streamThreshold,
      long validityWindowInMs, Boolean enabled, Boolean suppressed, String expressionEditorConfigJson,
      String contextJson) {

    // Parsed first. When it yields a config, the expression that config generates for the context
    // replaces the submitted one.
    AlarmConfig.ExpressionEditorConfig expressionEditorConfig =
        AlarmConfig.ExpressionEditorConfig.getExpressionEditorConfigFromJson(
            expressionEditorConfigJson);
    // The context must be a JSON object of string values. Here it is used only to feed the editor
    // config.
    Map<String, String> contextMap =
        JsonUtil.valueFromString(
        new TypeReference<Map<String, String>>() {}, contextJson);
    if (expressionEditorConfig != null) {
      expression = expressionEditorConfig.getExpression(contextMap);
    }
    // Trimming applies to either source, so leading and trailing whitespace is not kept in the
    // returned config's expression.
    return new AlarmConfig(name, expression.trim(), streamThreshold,
        validityWindowInMs, enabled, suppressed, expressionEditorConfig);
  }

  /**
   * Test hook for swapping the view factory. It rejects null.
   */
  @VisibleForTesting
  public void setViewFactory(ViewFactory viewFactory) {
    Preconditions.checkNotNull(viewFactory);
    this.viewFactory = viewFactory;
  }
}
