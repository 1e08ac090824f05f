/*
 * Serves the command pages and the JSON command tables, either for all clusters or for one
 * cluster, service, role or host. Every handler opens a CmfEntityManager, begins a read-only
 * rollback transaction, validates any entity named in the path, queries the command DAO and closes
 * the manager in a finally block. JSON handlers convert each DbCommand into a CommandSummary and
 * write the list with the command object mapper. Hidden commands are dropped in one of two ways:
 * filterHiddenCommands on an unpaged list, or, for paged tables, a FixedSizeFilteredIterator. That
 * iterator pulls raw batches of DEFAULT_BATCH_SIZE rows and applies the same filter through
 * filterOutInternalCommands.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.cmf.FixedSizeFilteredIterator;
import com.wellerix.cmf.command.CommandObjectMapper;
import com.wellerix.cmf.command.CommandSummary;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.CommandSearchBuilder;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.Alert;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for command pages and command data.
 *
 * This class provides methods like getting recently or currently
 * running commands.
 */
@Controller
@RequestMapping("/*")
public class CommandListController extends BaseCmonController {
  /**
   * Used only by searchCommands, to log the generated query string at debug level.
   */
  private static final Logger LOG =
          LoggerFactory.getLogger(CommandListController.class);

  /**
   * renderCommands serializes every JSON table with the mapper returned by om.getMapper().
   */
  private final CommandObjectMapper om = new CommandObjectMapper();

  /**
   * Passed into every CommandSummary built by convertToCommandSummaryList.
   */
  @Autowired
  private CurrentUserManager currentUserMgr;

  @VisibleForTesting
  static final String DEFAULT_COMMAND_LIMIT_STR = "50"; // Must be a str constant

  /**
   * Number of raw rows fetched per producer call, independent of the requested page size. A
   * request with limit 50 still reads up to 500 rows at a time, so hidden rows rarely force more
   * than one query.
   */
  @VisibleForTesting
  static final int DEFAULT_BATCH_SIZE = 500;

  /**
   * Gets the number of top-level active commands.
   */
  @RequestMapping("commands/topLevelRunningCommandsCount")
  public @ResponseBody
  JsonResponse<Long> getActiveTopLevelCommandsCountJSON() {
    // Every handler in this class uses the same open, begin, work, close-in-finally pattern, so
    // the manager is released even when validation or the DAO throws.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Counts only after hidden commands are removed, so the number matches the row count that
      // activeCommandTable returns for the same data.
      long count = (long) filterHiddenCommands(cmfEM.getCommandDao()
          .getActiveToplevelCommands()).size();
      return new JsonResponse<Long>("OK", new Long(count));
    } catch (RuntimeException ex) {
      // Runtime failures become an error JsonResponse instead of propagating, so the caller still
      // receives JSON.
      return new JsonResponse<Long>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * GET /cmf/commands/commands.
   *
   * Get a cluster agnostic list of recent commands.
   */
  @RequestMapping("commands/commands")
  public ModelAndView allRecentCommands(HttpSession session) throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      TimeControlModel timeControlModel = getTimeControlModel(session);
      // Both URLs point back at JSON endpoints in this controller, activeCommandTable and
      // commandTable, which the rendered page loads separately.
      String activeDataUrl = CmfPath.Commands.buildGetUrl("activeCommandTable", null);
      String recentDataUrl = CmfPath.Commands.buildGetUrl("commandTable", null);
      return JamonModelAndView.of(new AllCommandsPage().makeRenderer(
              timeControlModel, activeDataUrl, recentDataUrl));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * JSON search over all commands in which every filter is optional. Null parameters are handed to
   * CommandSearchBuilder unchanged, and limit falls back to 50 when absent.
   */
  @RequestMapping("commands/searchCommandTable")
  public void searchCommands(
          @RequestParam(value = "active", required = false) Boolean active,
          @RequestParam(value = "clusterName", required = false) String clusterName,
          @RequestParam(value = "clusterId", required = false) Long clusterId,
          @RequestParam(value = "commandName", required = false) String commandName,
          @RequestParam(value = "commandState", required = false) String commandState,
          @RequestParam(value = "endTimeAfter", required = false) Long endTimeAfter,
          @RequestParam(value = "endTimeBefore", required = false) Long endTimeBefore,
          @RequestParam(value = "hostId", required = false) Long hostId,
          @RequestParam(value = "hostName", required = false) String hostName,
          @RequestParam(value = "includeHidden", required = false) Boolean includeHidden,
          @RequestParam(value = "limit", defaultValue = DEFAULT_COMMAND_LIMIT_STR) Integer limit,
          @RequestParam(value = "offset", required = false) Integer offset,
          @RequestParam(value = "orderBy", required = false) String orderBy,
          @RequestParam(value = "resultDataReaped", required = false) Boolean resultDataReaped,
          @RequestParam(value = "roleId", required = false) Long roleId,
          @RequestParam(value = "roleName", required = false) String roleName,
          @RequestParam(value = "serviceId", required = false) Long serviceId,
          @RequestParam(value = "serviceName", required = false) String serviceName,
          @RequestParam(value = "serviceTopLevel", required = false) Boolean serviceTopLevel,
          @RequestParam(value = "startTimeAfter", required = false) Long startTimeAfter,
          @RequestParam(value = "startTimeBefore", required = false) Long startTimeBefore,
          @RequestParam(value = "topLevel", required = false) Boolean topLevel,
          @RequestParam(value = "success", required = false) Boolean success,
          HttpServletResponse response) throws IOException {
    // Placeholder only; each branch below assigns or builds the list it renders.
    List<DbCommand> dbCommandList = Lists.newArrayList();
    // Final because the anonymous producer below captures it and rewrites its offset and limit for
    // each batch.
    final CommandSearchBuilder commandSearchBuilder = new CommandSearchBuilder();

    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();

      // Set up common query parameters
      commandSearchBuilder
              .setOffset(offset)
              .setLimit(limit)
              .setStartTimeAfter(startTimeAfter)
              .setStartTimeBefore(startTimeBefore)
              .setEndTimeAfter(endTimeAfter)
              .setEndTimeBefore(endTimeBefore)
              .setCommand(commandName)
              .setTopLevel(topLevel)
              .setServiceTopLevel(serviceTopLevel)
              .setOrderBy(orderBy)
              .setState(commandState)
              .setResultDataReaped(resultDataReaped)
              .setActive(active)
              .setSuccess(success);

      // Add host to query if it exists
      if (hostId != null) {
        // Host by id is set first, so when hostName is also given the name lookup below replaces
        // it.
        commandSearchBuilder.setHost(validateHost(cmfEM, hostId));
      }

      if (hostName != null) {
        // Applied after hostId, so a host given by name wins when both parameters are present.
        commandSearchBuilder.setHost(validateHostName(cmfEM, hostName));
      }

      // Add role to query if it exists
      if (roleId != null) {
        // As with hosts, roleName is applied afterwards and overrides a role chosen by id.
        commandSearchBuilder.setRole(validateRole(cmfEM, roleId));
      }

      if (roleName != null) {
        commandSearchBuilder.setRole(validateRoleName(cmfEM, roleName));
      }

      // Add service to query if it exists
      if (serviceId != null) {
        // serviceName is applied afterwards and overrides a service chosen by id.
        commandSearchBuilder.setService(validateService(cmfEM, serviceId));
      }

      if (serviceName != null) {
        commandSearchBuilder.setService(validateServiceByName(cmfEM, serviceName));
      }

      // Add cluster to query if it exists
      if (clusterName != null) {
        // For clusters the order is reversed: clusterId is applied last, so the id wins over the
        // name.
        commandSearchBuilder.setCluster(validateClusterByName(cmfEM, clusterName));
      }

      if (clusterId != null) {
        commandSearchBuilder.setCluster(validateCluster(cmfEM, clusterId));
      }

      // Logs the query built from all filters so far. The hidden-filter branch later rewrites
      // offset and limit, so the logged query can differ from what actually runs.
      LOG.debug(commandSearchBuilder.createQueryString());

      // Hidden commands included, no filtering
      if (includeHidden == null || includeHidden) {
        dbCommandList = cmfEM.getCommandDao().searchCommands(
                commandSearchBuilder);
        renderCommands(cmfEM, dbCommandList, response);
      } else {
        // Filter out hidden
        if (limit != null && limit > 0) {
          int offsetAfterFilter = 0;
          if (offset != null) {
            // A missing offset means start at the first visible command.
            offsetAfterFilter = (int) offset;
          }

          FixedSizeFilteredIterator<DbCommand> iter = FixedSizeFilteredIterator
                  .<DbCommand>builder()
                  .limit(limit)
                  .offsetAfterFilter(offsetAfterFilter)
                  .predicate(filterOutInternalCommands)
                  .producer(new Function<Integer, Iterator<DbCommand>>() {
                    // Called by the iterator each time it needs another raw batch. It reuses the
                    // filters already set on the shared builder.
                    @Override
                    public Iterator<DbCommand> apply(Integer input) {
                      // input is the raw row offset for this batch, chosen by the iterator; each
                      // call fetches DEFAULT_BATCH_SIZE raw rows starting there.
                      commandSearchBuilder.setOffset(input).setLimit(DEFAULT_BATCH_SIZE);
                      return cmfEM.getCommandDao().searchCommands(commandSearchBuilder)
                              .iterator();
                    }
                  })
                  .build();

          // Draining the iterator here runs every producer query while the transaction is still
          // open. This must finish before the finally block closes cmfEM.
          List<DbCommand> fixedSizeList = Lists.newArrayList(iter);
          renderCommands(cmfEM, fixedSizeList, response);
        } else {
          // Reached when limit is zero or negative. The query runs with the builder's settings as
          // given, and hidden rows are removed afterwards, so fewer rows can come back than the
          // query matched.
          dbCommandList = cmfEM.getCommandDao().searchCommands(
                  commandSearchBuilder);
          List<DbCommand> filterHiddenCommands = filterHiddenCommands(dbCommandList);
          renderCommands(cmfEM, filterHiddenCommands, response);
        }
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Get the set of recently completed top-level commands between startTime
   * and endTime.
   */
  @RequestMapping("commands/commandTable")
  public void getRecentCommandsData(
          @RequestParam(value = "offset", defaultValue = "0") Integer offset,
          @RequestParam(value = "limit", defaultValue = DEFAULT_COMMAND_LIMIT_STR) Integer limit,
          @RequestParam(value = "startTime", defaultValue = "-1") Long startTime,
          @RequestParam(value = "endTime", defaultValue = "-1") Long endTime,
          @RequestParam(value = "success", required = false) Boolean success,
          HttpServletResponse response)
          throws Exception {

    // Rejects a zero or negative page size with IllegalArgumentException before any database work
    // starts.
    Preconditions.checkArgument(limit > 0);

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // startTime and endTime keep their -1 defaults when absent and pass unchanged to the DAO
      // query.
      List<DbCommand> recent =
              getRecentlyCompletedCommands(cmfEM, startTime, endTime, offset, limit, success);
      renderCommands(cmfEM, recent, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns up to maxResults completed top-level commands with hidden ones removed, after skipping
   * initialOffset visible commands. The caller must already have begun a transaction on cmfEM,
   * because the iterator is drained before this method returns.
   */
  @VisibleForTesting
  List<DbCommand> getRecentlyCompletedCommands(final CmfEntityManager cmfEM,
                                               final long startTime, final long endTime,
                                               int initialOffset, int maxResults,
                                               final Boolean success) {

    FixedSizeFilteredIterator<DbCommand> dbCommandFixedSizeFilteredIterator = FixedSizeFilteredIterator
            .<DbCommand>builder()
            .limit(maxResults)
            .offsetAfterFilter(initialOffset)
            .predicate(filterOutInternalCommands)
            .producer(new Function<Integer, Iterator<DbCommand>>() {
              // Same batch contract as in searchCommands: the DAO receives the iterator's raw
              // offset and DEFAULT_BATCH_SIZE, and success is passed through as a filter that may
              // be null.
              @Override
              public Iterator<DbCommand> apply(Integer input) {
                return cmfEM.getCommandDao()
                        .getAllTopLevelCompletedCommands(startTime, endTime, input,
                                DEFAULT_BATCH_SIZE, success)
                        .iterator();
              }
            })
            .build();

    // Copying into a list drains the iterator eagerly, so all DAO calls happen here rather than
    // while the response is written.
    return Lists.newArrayList(dbCommandFixedSizeFilteredIterator);
  }

  /**
   * GET /cmf/commands/topLevelRunningCommandsPopup.
   *
   * Active command page
   */
  @RequestMapping("commands/topLevelRunningCommandsPopup")
  public ModelAndView getTopLevelRunningCommandsPopup() {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // The modal loads its rows from the global activeCommandTable JSON endpoint.
      String activeDataUrl = CmfPath.Commands.buildGetUrl("activeCommandTable", null);
      String jsPath = "cloudera/cmf/commands/CommandActiveModalPage";
      // The component is looked up by its JavaScript module path and receives the data URL as a
      // parameter.
      SimpleKOComponent p = JSPageController.getSimpleKOComponent(jsPath);
      p.setParameters(ImmutableMap.of("activeDataUrl", activeDataUrl));
      return JamonModelAndView.of(p.makeRenderer("runningCommandsModal"));
    } catch (RuntimeException ex) {
      String title = I18n.t("label.error");
      String message = ex.getMessage();
      return JamonModelAndView.of(new Alert().makeRenderer(title, message));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * GET /cmf/commands/activeCommandTable.
   *
   * Active commands JSON data
   */
  @RequestMapping("commands/activeCommandTable")
  public void getTopLevelRunningCommandsData(HttpServletResponse response)
          throws IOException {
    // Active commands are read unpaged, so the whole list is filtered in memory before rendering.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      List<DbCommand> topLevelRunningCommands = filterHiddenCommands(
              cmfEM.getCommandDao().getActiveToplevelCommands());
      renderCommands(cmfEM, topLevelRunningCommands, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Creates and returns a TimeControlModel for the session provided, ensuring
   * that the range slider is displayed and the marker is not.
   */
  private TimeControlModel getTimeControlModel(HttpSession session) {
    // INTERACTIVE mode is bound to the session. The settings below hide the point-in-time marker
    // and show the range selector that the command tables use.
    TimeControlModel timeControlModel = new TimeControlModel(
        session, TimeControlModel.Mode.INTERACTIVE);
    timeControlModel.setShowMarker(false);
    timeControlModel.setShowRange(true);
    return timeControlModel;
  }

  /**
   * Returns the URL for getting the JSON data for the entity, which can be a role,
   * service, host or a cluster.
   *
   * If {@code activeOnly} is true, the data consists of active commands only.
   * Otherwise, the data consists of recent commands only.
   */
  private String getDataUrl(DbBase entity, boolean activeOnly) {
    // Entity-scoped URLs resolve to the per-entity activeCommandTable or commandTable handlers
    // declared further down.
    if (activeOnly) {
      return CmfPath.Entity.buildGetUrl(entity, "activeCommandTable", null);
    } else {
      return CmfPath.Entity.buildGetUrl(entity, "commandTable", null);
    }
  }

  /**
   * GET /cmf/clusters/{clusterId}/commands
   */
  @RequestMapping({"clusters/{clusterId}/commands"})
  public ModelAndView clusterCommands(HttpSession session,
                                      @PathVariable long clusterId) throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Validation runs before any URL is built, so an invalid id fails before a page is rendered.
      DbCluster cluster = validateCluster(cmfEM, clusterId);

      ClusterCommandsPage page = new ClusterCommandsPage();
      String activeDataUrl = getDataUrl(cluster, true);
      String recentDataUrl = getDataUrl(cluster, false);
      return JamonModelAndView.of(page.makeRenderer(cluster,
              getTimeControlModel(session), activeDataUrl, recentDataUrl));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * GET /cmf/services/{serviceId}/commands
   */
  @RequestMapping({"services/{serviceId}/commands"})
  public ModelAndView serviceCommands(HttpSession session,
                                      @PathVariable long serviceId) throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbService service = validateService(cmfEM, serviceId);
      // The service's handler is passed to the renderer along with the data URLs.
      ServiceHandler serviceHandler = getServiceHandler(service);

      ServiceCommandsPage page = new ServiceCommandsPage();
      // Unlike the cluster page, which passes the time model to makeRenderer, this page receives
      // it through a setter.
      page.setTimeControlModel(getTimeControlModel(session));
      String activeDataUrl = getDataUrl(service, true);
      String recentDataUrl = getDataUrl(service, false);
      return JamonModelAndView.of(page.makeRenderer(service,
              serviceHandler, activeDataUrl, recentDataUrl));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * /cmf/services/{serviceId}/instances/{roleId}/commands.
   */
  @RequestMapping({"services/{serviceId}/instances/{roleId}/commands"})
  public ModelAndView roleInstanceCommands(HttpSession session,
                                           @PathVariable long serviceId,
                                           @PathVariable long roleId) throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The role is resolved from roleId alone.
      DbRole role = validateRole(cmfEM, roleId);

      RoleInstanceCommandsPage page = new RoleInstanceCommandsPage();
      page.setTimeControlModel(getTimeControlModel(session));
      String activeDataUrl = getDataUrl(role, true);
      String recentDataUrl = getDataUrl(role, false);
      // The role's handler, obtained from the base controller, is passed to the renderer.
      return JamonModelAndView.of(page.makeRenderer(role,
              getRoleHandler(role), activeDataUrl, recentDataUrl));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * /cmf/hardware/hosts/{hostId}/commands
   */
  @RequestMapping({"hardware/hosts/{hostId}/commands"})
  public ModelAndView hostCommands(HttpSession session,
                                   @PathVariable long hostId) throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The host is validated before the page and its data URLs are built.
      DbHost host = validateHost(cmfEM, hostId);

      HostCommandsPage page = new HostCommandsPage();
      page.setTimeControlModel(getTimeControlModel(session));
      String activeDataUrl = getDataUrl(host, true);
      String recentDataUrl = getDataUrl(host, false);
      return JamonModelAndView.of(page.makeRenderer(host,
              activeDataUrl, recentDataUrl));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * GET /cmf/services/{serviceId}/activeCommandTable.
   *
   * Lists active service level commands
   */
  @RequestMapping("services/{serviceId}/activeCommandTable")
  public void getActiveServiceCommands(@PathVariable long serviceId,
                                       HttpServletResponse response)
          throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // The service is validated first, so an unknown id never reaches the DAO query.
      DbService service = validateService(cmfEM, serviceId);
      // The DAO call receives null as its second argument, and the unpaged result is then filtered
      // for hidden commands.
      List<DbCommand> activeCommands = filterHiddenCommands(
              cmfEM.getCommandDao().getServiceTopLevelActiveCommands(
                      service, null));
      renderCommands(cmfEM, activeCommands, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * GET /cmf/services/{serviceId}/instances/{roleId}/activeCommandTable
   *
   * Lists active role commands
   */
  @RequestMapping("services/{serviceId}/instances/{roleId}/activeCommandTable")
  public void getActiveRoleCommands(@PathVariable long serviceId,
                                    @PathVariable long roleId,
                                    HttpServletResponse response)
          throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The role is validated before its active commands are queried.
      DbRole role = validateRole(cmfEM, roleId);

      List<DbCommand> activeCommands = filterHiddenCommands(
              cmfEM.getCommandDao().getActiveRoleCommands(role));
      renderCommands(cmfEM, activeCommands, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * GET /cmf/hardware/hosts/{hostId}/activeCommandTable
   *
   * Lists active host commands
   */
  @RequestMapping("hardware/hosts/{hostId}/activeCommandTable")
  public void getActiveHostCommands(@PathVariable long hostId,
                                    HttpServletResponse response)
          throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = validateHost(cmfEM, hostId);
      // Same unpaged pattern as the other active tables: query all active host commands, then drop
      // hidden ones.
      List<DbCommand> activeCommands = filterHiddenCommands(
              cmfEM.getCommandDao().getActiveHostCommands(host));
      renderCommands(cmfEM, activeCommands, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * GET /cmf/services/{serviceId}/commandTable
   *
   * Get service level commands JSON data
   */
  @RequestMapping("services/{serviceId}/commandTable")
  public void serviceCommands(@PathVariable long serviceId,
                              @RequestParam(value = "offset", defaultValue = "0") Integer offset,
                              @RequestParam(value = "limit", defaultValue = DEFAULT_COMMAND_LIMIT_STR) Integer limit,
                              @RequestParam(value = "startTime", defaultValue = "-1") final Long startTime,
                              @RequestParam(value = "endTime", defaultValue = "-1") final Long endTime,
                              @RequestParam(value = "success", required = false) final Boolean success,
                              HttpServletResponse response)
          throws Exception {

    // Unlike getRecentCommandsData, limit and offset go straight to the iterator with no
    // precondition check.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Final so the anonymous producer can capture it; startTime, endTime and success are final
      // for the same reason.
      final DbService service = validateService(cmfEM, serviceId);

      FixedSizeFilteredIterator<DbCommand> iter = FixedSizeFilteredIterator.<DbCommand>builder()
              .limit(limit)
              .offsetAfterFilter(offset)
              .predicate(filterOutInternalCommands)
              .producer(new Function<Integer, Iterator<DbCommand>>() {
                // Fetches one raw batch of completed top-level commands for this service, starting
                // at the raw offset supplied by the iterator.
                @Override
                public Iterator<DbCommand> apply(Integer input) {
                  return cmfEM.getCommandDao()
                          .getServiceTopLevelCompletedCommands(service, startTime, endTime,
                                  input, DEFAULT_BATCH_SIZE, success)
                          .iterator();
                }
              })
              .build();

      // Drained inside the open transaction, as every producer query must run before cmfEM is
      // closed.
      List<DbCommand> recentCommands = Lists.newArrayList(iter);

      renderCommands(cmfEM, recentCommands, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * GET /cmf/services/{serviceId}/instances/{roleId}/commandTable
   */
  @RequestMapping("services/{serviceId}/instances/{roleId}/commandTable")
  public void roleInstanceCommands(@PathVariable long serviceId,
                                   @PathVariable long roleId,
                                   @RequestParam(value = "offset", defaultValue = "0") Integer offset,
                                   @RequestParam(value = "limit", defaultValue = DEFAULT_COMMAND_LIMIT_STR) Integer limit,
                                   @RequestParam(value = "startTime",
                                           defaultValue = "-1") final Long startTime,
                                   @RequestParam(value = "endTime", defaultValue = "-1") final Long endTime,
                                   @RequestParam(value = "success", required = false) final Boolean success,
                                   HttpServletResponse response)
          throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Final so the producer below can capture it.
      final DbRole role = validateRole(cmfEM, roleId);

      FixedSizeFilteredIterator<DbCommand> iter = FixedSizeFilteredIterator.<DbCommand>builder()
              .limit(limit)
              .offsetAfterFilter(offset)
              .predicate(filterOutInternalCommands)
              .producer(new Function<Integer, Iterator<DbCommand>>() {
                // Fetches one raw batch of completed commands for this role, with the same time
                // and success filters.
                @Override
                public Iterator<DbCommand> apply(Integer input) {
                  return cmfEM.getCommandDao()
                          .getRoleCompletedCommands(role, startTime, endTime, input,
                                  DEFAULT_BATCH_SIZE, success)
                          .iterator();
                }
              })
              .build();

      // Materializes the filtered page before rendering and before the finally block closes cmfEM.
      List<DbCommand> recentCommands = Lists.newArrayList(iter);

      renderCommands(cmfEM, recentCommands, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * /cmf/hardware/hosts/{hostId}/commandTable
   */
  @RequestMapping("hardware/hosts/{hostId}/commandTable")
  public void hostCommands(@PathVariable long hostId,
                           @RequestParam(value = "offset", defaultValue = "0") Integer offset,
                           @RequestParam(value = "limit", defaultValue = DEFAULT_COMMAND_LIMIT_STR) Integer limit,
                           @RequestParam(value = "startTime", defaultValue = "-1") final Long startTime,
                           @RequestParam(value = "endTime", defaultValue = "-1") final Long endTime,
                           @RequestParam(value = "success", required = false) final Boolean success,
                           HttpServletResponse response)
          throws Exception {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Final so the producer below can capture it.
      final DbHost host = validateHost(cmfEM, hostId);

      FixedSizeFilteredIterator<DbCommand> iter = FixedSizeFilteredIterator.<DbCommand>builder()
              .limit(limit)
              .offsetAfterFilter(offset)
              .predicate(filterOutInternalCommands)
              .producer(new Function<Integer, Iterator<DbCommand>>() {
                // Fetches one raw batch of completed commands for this host, starting at the
                // iterator's raw offset.
                @Override
                public Iterator<DbCommand> apply(Integer input) {
                  return cmfEM.getCommandDao().getHostCompletedCommands(host,
                          startTime, endTime, input, DEFAULT_BATCH_SIZE, success)
                          .iterator();
                }
              })
              .build();

      // Materializes the filtered page while the transaction is still open.
      List<DbCommand> recentCommands = Lists.newArrayList(iter);

      renderCommands(cmfEM, recentCommands, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Render a list of commands into a JSON structure that can be consumed by
   * a common command datatable.
   */
  private void renderCommands(CmfEntityManager cmfEM, List<DbCommand> commands,
                              HttpServletResponse response) throws IOException {

    // Summaries are built while cmfEM is open because each CommandSummary is constructed with the
    // entity manager.
    List<CommandSummary> res = convertToCommandSummaryList(cmfEM, commands);
    // Writes the summaries as JSON with the command object mapper's Jackson 2 mapper.
    writeJackson2JsonToHttpResponse(res, response, om.getMapper());

  }

  /**
   * Produces one CommandSummary per command, in input order. An empty collection yields an empty
   * list, which renders as an empty JSON array.
   */
  private List<CommandSummary> convertToCommandSummaryList(CmfEntityManager cmfEM,
                                                           Collection<DbCommand> commands) {
    // The registry is fetched once and shared by every summary in the loop.
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    List<CommandSummary> res = Lists.newArrayList();

    for (DbCommand command : commands) {
      res.add(new CommandSummary(shr, opsManager, currentUserMgr, cmfEM, command));
    }

    return res;
  }

  /**
   * Adapts the list-based filterHiddenCommands to a single command: a command passes exactly when
   * filtering a one-element list leaves it in place. The paged iterators therefore keep the same
   * commands the unpaged endpoints keep. As an instance field initializer, it is ready before any
   * handler runs.
   */
  private final Predicate<DbCommand> filterOutInternalCommands = new Predicate<DbCommand>() {
    @Override
    public boolean apply(DbCommand input) {
      return !filterHiddenCommands(Collections.singletonList(input)).isEmpty();
    }
  };
}
