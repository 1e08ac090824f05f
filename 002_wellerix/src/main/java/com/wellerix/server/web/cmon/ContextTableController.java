/*
 * Serves the activity monitoring pages for a service through Spring MVC: the activity list, the
 * children or tasks of one activity, the tree-table fragment, saved column and chart choices, and
 * a two-step kill of a job. Every handler opens its own CmfEntityManager and begins a transaction.
 * Pages that only display data use a read-only rollback transaction, while handlers that write
 * settings or issue a command commit explicitly. Each handler closes the manager in a finally
 * block. Per-user settings link the handlers: chart ids saved by updateActivitiesSelectedChartIds
 * are read back by renderActivitiesPage, and column choices saved by
 * updateActivitiesTreeHiddenColumns are read back by contextTable. Activity details fetched by id
 * go through jobDetailGatekeeper before a JobSummaryModel is built from them.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.display.Column;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.include.ContextTreeTable;
import com.wellerix.server.web.cmon.include.KillJobConfirmation;
import com.wellerix.server.web.common.DbUserSettingDaoHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.jamon.Renderer;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@Controller
@RequestMapping("/*")
public class ContextTableController extends BaseCmonController {

  /**
   * Prefix for URLs scoped to one service, so contextTreeTable maps to
   * services/{serviceId}/monitor/contextTreeTable with the id bound to the serviceId path
   * variable.
   */
  private static final String SERVICE_DEPENDENT_PREFIX = "services/{serviceId}/monitor/";
  /**
   * Prefix for URLs with no service id, such as monitor/activities and the two settings-update
   * endpoints.
   */
  private static final String SERVICE_INDEPENDENT_PREFIX = "monitor/";

  final Logger LOG = LoggerFactory.getLogger(ContextTableController.class);

  /**
   * The trailing slash is part of the mapping, so the child-activities page is
   * services/7/activities/job_1/ for service 7 and activity job_1.
   */
  public static final String STATUS = "services/{serviceId}/activities/{activityId}/";
  public static final String TASKS =
      "services/{serviceId}/activities/{activityId}/tasks";
  public static final String KILL =
      "services/{serviceId}/activities/{activityId}/kill";

  /**
   * The same table id is passed to every page and tree-table renderer in this controller, so the
   * pages and the table fragment refer to one id.
   */
  private static final String ACTIVITY_TABLE_ID = "activityTable";

  /**
   * Builds the tree-table fragment for the given parent and filters, and can also store the
   * current query as the user's setting in the same transaction. The time filter comes from
   * tcParams' start and end times. Sort, paging and context come from the bound
   * ContextTableParameters.
   */
  @RequestMapping(SERVICE_DEPENDENT_PREFIX + "contextTreeTable")
  public ModelAndView contextTable(HttpSession session,
                                   TimeControlParameters tcParams,
                                   ContextTableParameters arguments,
                                   @RequestParam(value = "selectedQueryName",
                                                 required = false)
                                   String selectedQueryName,
                                   @RequestParam(value = "updateSettings",
                                                 required = false,
                                                 defaultValue = "false")
                                   Boolean updateSettings,
                                   @PathVariable long serviceId)
      throws Exception {
    // Declared before the try but assigned inside it, so a failure while building the model still
    // reaches the rollback in the catch.
    ContextTableModel tableModel = null;
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      DbService service = validateService(cmfEM, serviceId);

      DbUserSettingDao userSetting = cmfEM.getUserSettingDao(user);
      // Only parent ids with the job_ prefix go through the detail check; a null parent id skips
      // it. The check runs before any model is built, so a refused id creates no table.
      if (arguments.parentId != null && arguments.parentId.startsWith("job_")) {
        jobDetailGatekeeper.checkDetailAllowed(arguments.parentId);
      }
      tableModel = new ContextTableModel(getMgmtServiceLocator(),
          arguments.getParentId(), arguments.getPageDescriptor(),
          arguments.getAvroSort(),
          arguments.getAvroFilterList(tcParams.getStartTime(), tcParams.getEndTime()),
          arguments.getSearchAllJobs(),
          service.getName(), service.getId());
      // Throws IllegalArgumentException for any context other than ACTIVITY or ATTEMPT, and that
      // exception takes the rollback path below.
      List<String> visibleColumnNames = getActivitiesTreeVisibleColumns(userSetting,
          arguments.getContextEnum());
      CMONSchema.MetricContextEnum contextEnum = arguments.getContextEnum();
      Map<String, List<Column>> allColumnsByCategory =
          ContextTableModel.getAllColumns(contextEnum);
      // Index 0 is taken as the sort column and index 1 as the direction, so the array must hold
      // at least two entries.
      String[] sortColumnAndDirection = arguments.getSortColumnAndDirection();
      ModelAndView result = JamonModelAndView.of(new ContextTreeTable().makeRenderer(service,
          tableModel, allColumnsByCategory, visibleColumnNames,
          sortColumnAndDirection[0],
          sortColumnAndDirection[1],
          arguments.getPageDescriptor(),
          arguments.getContextEnum(),
          ACTIVITY_TABLE_ID,
          jobDetailGatekeeper));
      // The renderer is built first and settings are saved only afterwards. A failure while
      // constructing the renderer therefore leaves the saved query unchanged, because the whole
      // transaction rolls back.
      if (updateSettings) {
        ContextQueryModel queryModel = new ContextQueryModel();
        queryModel.setSelectedQueryName(selectedQueryName);
        queryModel.setParameters(arguments);
        ContextQueryDaoHelper helper = new ContextQueryDaoHelper(userSetting, session);
        helper.setQueryModel(service, queryModel);
      }
      cmfEM.commit();
      return result;
    } catch (Exception e) {
      cmfEM.rollback();
      throwFirehoseUnavailableIfAppropriate(e);
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Reads the saved visible columns for the context, but only after the context has passed
   * validation.
   */
  private List<String> getActivitiesTreeVisibleColumns(
      DbUserSettingDao userSetting, CMONSchema.MetricContextEnum contextEnum) {
    validateMetricContextEnum(contextEnum);
    return new DbUserSettingDaoHelper(userSetting).getTableColumnsForContext(contextEnum);
  }

  /**
   * Both the tree-table view and the column update accept only the ACTIVITY and ATTEMPT contexts,
   * and reject the rest through Preconditions.
   */
  private void validateMetricContextEnum(CMONSchema.MetricContextEnum contextEnum) {
    Preconditions.checkArgument(
        contextEnum == CMONSchema.MetricContextEnum.ACTIVITY
            || contextEnum == CMONSchema.MetricContextEnum.ATTEMPT);
  }

  /**
   * Replaces the visible column list for one context with the comma-separated selection and
   * returns OK as the response body.
   */
  @RequestMapping(SERVICE_INDEPENDENT_PREFIX + "updateActivityTableVisibleColumns")
  @ResponseBody
  public String updateActivitiesTreeHiddenColumns(
      @RequestParam(value = "selected", required = true) String selected,
      @RequestParam(value = "contextEnum", required = true)
      CMONSchema.MetricContextEnum contextEnum) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      DbUserSettingDao userSetting = cmfEM.getUserSettingDao(user);
      // Validation happens after the transaction has begun, so a rejected context goes through the
      // rollback in the catch.
      validateMetricContextEnum(contextEnum);
      List<String> list = getSelectionAsList(selected);
      new DbUserSettingDaoHelper(userSetting).setTableColumnsForContext(contextEnum, list);
      cmfEM.commit();
      return "OK";
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  // StatusController maps monitor/updateTimeControl with the same method.
  public String updateTimeControlRange(HttpSession session,
                                       @RequestParam(value = "firstTime",
                                                     required = true)
                                       long firstTime,
                                       @RequestParam(value = "lastTime",
                                                     required = true)
                                       long lastTime,
                                       @RequestParam(value = "startTime",
                                                     required = true)
                                       long startTime,
                                       @RequestParam(value = "endTime",
                                                     required = true)
                                       long endTime,
                                       @RequestParam(value = "markerTime",
                                                     required = true)
                                       long markerTime,
                                       @RequestParam(value = "currentMode",
                                                     required = true)
                                       boolean currentMode) {
    // Joda Interval requires the start to be no later than the end, so a firstTime after lastTime,
    // or a startTime after endTime, throws IllegalArgumentException here.
    Interval totalInterval = new Interval(firstTime, lastTime);
    Interval visibleInterval = new Interval(startTime, endTime);
    // The object is not kept; the call is made for whatever its constructor does with the session
    // and the interactive-mode values.
    new TimeControlModel(
        session,
        TimeControlModel.Mode.INTERACTIVE,
        visibleInterval,
        totalInterval,
        new Instant(markerTime),
        currentMode);
    return "OK";
  }

  /**
   * Stores chart selections always under the ACTIVITY context. That is the same key
   * renderActivitiesPage reads when it builds the chart model.
   */
  @RequestMapping(SERVICE_INDEPENDENT_PREFIX + "updateActivityChartSelections")
  @ResponseBody
  public String updateActivitiesSelectedChartIds(
      @RequestParam(value = "selected", required = true) String selected) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      DbUserSettingDao userSetting = cmfEM.getUserSettingDao(user);
      List<String> list = getSelectionAsList(selected);
      CMONSchema.MetricContextEnum contextEnum = CMONSchema.MetricContextEnum.ACTIVITY;
      new DbUserSettingDaoHelper(userSetting).setChartSelectionForContext(contextEnum, list);
      cmfEM.commit();
      return "OK";
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * The Guava Splitter here neither trims nor drops empty parts. "a,b" gives [a, b], "a,,b" gives
   * [a, "", b], "a, b" keeps the leading space in " b", and an empty string gives a list with one
   * empty string. The result is immutable.
   */
  private List<String> getSelectionAsList(String selected) {
    return ImmutableList.copyOf(Splitter.on(",").split(selected));
  }

  /**
   * Wraps page rendering so that a failure passes through throwFirehoseUnavailableIfAppropriate
   * before the original exception is rethrown. No rollback is done here; the callers use read-only
   * transactions and close them in their finally blocks.
   */
  private ModelAndView checkedRenderActivitiesPage(CmfEntityManager cmfEM,
                                                   DbUser user, HttpSession session,
                                                   DbService service, String activityId,
                                                   TimeControlParameters tcParams,
                                                   boolean eventsWidgetSearchOnLoad)
      throws Exception {
    try {
      return renderActivitiesPage(cmfEM, user, session, service, activityId, tcParams,
          eventsWidgetSearchOnLoad);
    } catch (Exception e) {
      throwFirehoseUnavailableIfAppropriate(e);
      throw e;
    }
  }

  /**
   * Chooses one of three pages. A null activityId gives the service's activity list. An MR or
   * STREAMING job gives its task page. Any other job type gives its child-activities page. The
   * user's saved ACTIVITY chart selection and an interactive time control showing the range are
   * built once and shared by all branches.
   */
  private ModelAndView renderActivitiesPage(CmfEntityManager cmfEM, DbUser user,
                                            HttpSession session,
                                            DbService service, String activityId,
                                            TimeControlParameters tcParams,
                                            boolean eventsWidgetSearchOnLoad)
      throws IOException, MgmtServiceLocatorException {
    // Query tracing is enabled from the session before any request to the monitoring wrapper in
    // this method.
    NozzleIPCWrapper.setQueryTracingEnabled(session);
    List<ContextType> contextTypes = Lists.newLinkedList();
    contextTypes.add(ContextType.ACTIVITY);
    contextTypes.add(ContextType.CLUSTER);

    DbUserSettingDao userSetting = cmfEM.getUserSettingDao(user);
    CMONSchema.MetricContextEnum contextEnum = CMONSchema.MetricContextEnum.ACTIVITY;

    List<String> selectedChartIds =
        new DbUserSettingDaoHelper(userSetting).getChartSelectionForContext(contextEnum);

    ContextChartModel chartModel =
        new ContextChartModel(service, selectedChartIds);

    TimeControlModel timeControlModel = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE,
        tcParams);
    timeControlModel.setShowRange(true);
    ContextQueryDaoHelper helper = new ContextQueryDaoHelper(userSetting, session);
    Renderer renderer = null;
    if (activityId == null) {
      Activities page = new Activities();
      ContextQueryModel queryModel = helper.getQueryModel(service);
      page.setTimeControlModel(timeControlModel);
      renderer = page.makeRenderer(service, queryModel, chartModel, ACTIVITY_TABLE_ID);
    } else {
      NozzleIPCWrapper.DisplayContext context =
          getActivityMonitoringNozzleIPCWrapper().getActivityById(activityId);
      // The fetched context is checked before its summary is built or shown, so a refused detail
      // stops rendering at this point.
      jobDetailGatekeeper.checkDetailAllowed(context);
      JobSummaryModel jobSummaryModel = new JobSummaryModel(service.getId(), context);
      // The job type is compared against the enum's string form, so a job whose type is null falls
      // through to the child-activities branch.
      if (CMONSchema.ActivityType.MR.toString().equals(jobSummaryModel.getJobType())
          || CMONSchema.ActivityType.STREAMING.toString()
          .equals(jobSummaryModel.getJobType())) {
        Tasks page = new Tasks();
        ContextQueryModel queryModel = helper.getQueryModelForLeafActivity(service, activityId);
        page.setTimeControlModel(timeControlModel);
        page.setBreadcrumbs(jobSummaryModel.getBreadcrumbs(service));
        // The task page receives null where the other pages receive the chart model, so no chart
        // selection is passed for leaf activities.
        renderer = page.makeRenderer(service, jobSummaryModel, queryModel, null, ACTIVITY_TABLE_ID);
      } else {
        ChildActivities page = new ChildActivities();
        ContextQueryModel queryModel = helper.getQueryModelForCompositeActivity(service, activityId);
        page.setTimeControlModel(timeControlModel);
        page.setBreadcrumbs(jobSummaryModel.getBreadcrumbs(service));
        renderer = page.makeRenderer(service, jobSummaryModel,
            queryModel, chartModel, ACTIVITY_TABLE_ID);
      }
    }
    return JamonModelAndView.of(renderer);
  }

  /**
   * Shows the activity list for one service. It has no catch of its own because
   * checkedRenderActivitiesPage handles the firehose check, and the read-only transaction is only
   * closed.
   */
  @RequestMapping(SERVICE_DEPENDENT_PREFIX + "activities")
  public ModelAndView monitorActivities(HttpSession session,
                                        TimeControlParameters tcParams,
                                        @PathVariable long serviceId)
      throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      DbService service = validateService(cmfEM, serviceId);
      boolean eventsWidgetSearchOnLoad =
          ScmHandler.getScmConfigValue(
              ScmParams.EVENTS_WIDGET_SEARCH_ON_LOAD, cmfEM.getScmConfigProvider());
      return checkedRenderActivitiesPage(cmfEM, user, session,
          service, null, tcParams, eventsWidgetSearchOnLoad);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Lists clusters with their MAPREDUCE and IMPALA services for the activities menu.
   */
  @RequestMapping("activities/menu")
  public ModelAndView activitiesMenu() {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<DbCluster> sortedClusters =
          Humanize.sortClusters(cmfEM.findAllClusters());
      // Linked maps keep the clusters in the order returned by Humanize.sortClusters. A cluster
      // with no service of a type, or a null result, gets no entry in that map, while the full
      // sorted cluster list is still passed to the page.
      Map<DbCluster, List<DbService>> clustersToMRServices =
          Maps.newLinkedHashMap();
      Map<DbCluster, List<DbService>> clustersToImpalaServices =
          Maps.newLinkedHashMap();
      for (DbCluster cluster : sortedClusters) {
        List<DbService> mrServicesForCluster =
            cmfEM.findServicesInClusterByType(cluster, "MAPREDUCE");
        if (mrServicesForCluster != null && !mrServicesForCluster.isEmpty()) {
          clustersToMRServices.put(cluster, mrServicesForCluster);
        }

        List<DbService> impalaServicesForCluster =
            cmfEM.findServicesInClusterByType(cluster, "IMPALA");
        if (impalaServicesForCluster != null && !impalaServicesForCluster.isEmpty()) {
          clustersToImpalaServices.put(cluster, impalaServicesForCluster);
        }
      }
      ActivitiesMenu page = new ActivitiesMenu();
      return JamonModelAndView.of(
          page.makeRenderer(sortedClusters, clustersToMRServices, clustersToImpalaServices));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Redirects to the activity list of the first MAPREDUCE service in the order findServicesByType
   * returns them. When no such service exists, it redirects to the relative path services/status.
   */
  @RequestMapping(SERVICE_INDEPENDENT_PREFIX + "activities")
  public ModelAndView monitorActivities() {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<DbService> services =
          cmfEM.findServicesByType("MAPREDUCE");
      String redirectUrl;
      if (services.isEmpty()) {
        redirectUrl = "services/status";
      }  else {
        redirectUrl = CmfPath.Monitor.getActivitiesUrl(services.get(0).getId());
      }
      return new ModelAndView(new RedirectView(redirectUrl));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Handles the STATUS path by sending an activity id to the shared renderer, which picks the task
   * or child-activities page from the job type.
   */
  @RequestMapping(STATUS)
  public ModelAndView childActivities(HttpSession session,
                               @PathVariable long serviceId,
                               @PathVariable String activityId,
                               TimeControlParameters tcParams)
      throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      DbService service = validateService(cmfEM, serviceId);
      boolean eventsWidgetSearchOnLoad =
          ScmHandler.getScmConfigValue(
              ScmParams.EVENTS_WIDGET_SEARCH_ON_LOAD, cmfEM.getScmConfigProvider());
      return checkedRenderActivitiesPage(cmfEM, user,
          session, service, activityId, tcParams, eventsWidgetSearchOnLoad);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * POST issues the killJob role command, and only admins may call it. The GET mapping of the same
   * path shows the confirmation page.
   */
  @RequestMapping(value = KILL,
      method = RequestMethod.POST)
  @PreAuthorize ("hasRole('ROLE_ADMIN')")
  @ResponseBody
  public String killJob(HttpSession session,
                      @PathVariable long serviceId,
                      @PathVariable String activityId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      List<DbRole> amonRoles = getMonitoringRoles(cmfEM,
          NozzleType.ACTIVITY_MONITORING);
      // Exactly one activity monitoring role must exist. Zero or several roles throw
      // IllegalStateException, which is logged and rolled back below before anything is executed.
      Preconditions.checkState(1 == amonRoles.size());
      // The command arguments are the activity id followed by the service name, in that order.
      opsManager.executeRoleCommand(cmfEM, amonRoles.get(0), "killJob",
          BasicCmdArgs.of(activityId, service.getName()));
      cmfEM.commit();
    } catch (RuntimeException e) {
      // Logs only the message text, and that text can be null, before rolling back and rethrowing
      // the same exception.
      LOG.error(e.getMessage());
      cmfEM.rollback();
      throw e;
    }
    finally {
      cmfEM.close();
    }
    // The value is returned only after a successful command. The transaction is committed once the
    // command has been issued.
    return "";
  }

  /**
   * Renders the confirmation for killing the activity. It only reads the service and does not look
   * up the activity itself.
   */
  @RequestMapping(value = KILL, method = RequestMethod.GET)
  @PreAuthorize ("hasRole('ROLE_ADMIN')")
  public  ModelAndView displayKillJobConfirmation(HttpSession session,
                                                  @PathVariable long serviceId,
                                                  @PathVariable String activityId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      return JamonModelAndView.of(new KillJobConfirmation().makeRenderer(service,
          activityId));
    } catch (RuntimeException e) {
      LOG.error(e.getMessage());
      cmfEM.rollback();
      throw e;
    }
    finally {
      cmfEM.close();
    }
  }

  /**
   * Always renders the task page for the activity, without checking the job type as the STATUS
   * path does. Failures are not passed through the firehose check.
   */
  @RequestMapping(TASKS)
  public ModelAndView tasks(HttpSession session,
                            @PathVariable long serviceId,
                            @PathVariable String activityId,
                            TimeControlParameters tcParams)
      throws IOException, MgmtServiceLocatorException {
    // Runs before the entity manager is created, so tracing is enabled even if opening the
    // transaction fails.
    NozzleIPCWrapper.setQueryTracingEnabled(session);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      DbService service = validateService(cmfEM, serviceId);

      DbUserSettingDao userSetting = cmfEM.getUserSettingDao(user);
      ContextQueryDaoHelper helper = new ContextQueryDaoHelper(userSetting, session);

      ContextQueryModel queryModel = helper.getQueryModelForLeafActivity(service, activityId);
      NozzleIPCWrapper.DisplayContext context =
          getActivityMonitoringNozzleIPCWrapper().getActivityById(activityId);
      jobDetailGatekeeper.checkDetailAllowed(context);
      // Uses the serviceId path variable directly. The shared renderer instead uses the id of the
      // validated service, and both hold the same value once validation succeeds.
      JobSummaryModel jobSummaryModel = new JobSummaryModel(serviceId, context);
      TimeControlModel timeControlModel = new TimeControlModel(session,
          TimeControlModel.Mode.INTERACTIVE,
          tcParams);
      timeControlModel.setShowRange(true);
      Tasks page = new Tasks();
      page.setTimeControlModel(timeControlModel);
      page.setBreadcrumbs(jobSummaryModel.getBreadcrumbs(service));
      return JamonModelAndView.of(page.makeRenderer(service, jobSummaryModel,
          queryModel, null, ACTIVITY_TABLE_ID));
    } finally {
      cmfEM.close();
    }
  }
}
