package com.wellerix.server.web.cmf.view;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.charts.ChartsSearchPage;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.menu.TopNavMenuBuilder;
import com.wellerix.server.web.cmf.view.components.ViewsDao;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.menu.MenuItem;
import com.wellerix.server.web.common.menu.MenuList;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class ViewsController extends WebController {

  @Autowired
  private ViewFactory viewFactory;

  @Autowired
  @VisibleForTesting
  public ViewsDao viewsDao;

  /**
   * A named null, so callers can pass "no override" explicitly. Passing it leaves the view's
   * duration unset.
   */
  public static final Long NO_DURATION_OVERRIDE = null;

  /**
   * Creates a View with the default view JSON.
   *
   * @param viewName name of the view to be created
   * @param durationOverrideMs if specified, the duration to override in milliseconds
   * @return a JsonResponse with the created view (or the error message)
   * @see View
   */
  @RequestMapping(value = "views/add", method = RequestMethod.POST)
  @PreAuthorize("hasRole('AUTH_DASHBOARDS')")
  @ResponseBody
  public JsonResponse<View> addView(
      @RequestParam(value = "viewName", required = true) String viewName,
      @RequestParam(value = "durationOverrideMs", required = false) Long durationOverrideMs) {
    // The empty check comes first, so isNameValid only sees non-empty names, and an invalid name
    // returns a localized error instead of throwing.
    if (StringUtils.isEmpty(viewName) || !Util.isNameValid(viewName)) {
      return new JsonResponse<View>(I18n.t("label.invalidNameMessage"));
    }
    try {
        View newView = View.create();
        newView.setDurationOverrideMs(durationOverrideMs);
        String newViewJson = JsonUtil.valueAsString(newView);
        // Fresh flags are passed and then discarded, so version warnings never reach the caller of
        // addView. The default view built here is what gets serialized.
        viewsDao.createView(viewName, newViewJson, new MutableBoolean(),new MutableBoolean());
        // The response carries the view as re-read from storage after creation, not the object
        // built above.
        return new JsonResponse<View>("OK", viewsDao.getView(viewName));
    } catch (RuntimeException ex) {
        return new JsonResponse<View>(ex);
    }
  }

  /**
   * Imports an existing view from a view file
   * @param viewName name of the view to be imported
   * @param viewFile the view file
   * @return ModelAndView rendering of the page after uploading the view file
   */
  @RequestMapping(value = "views/import", method = RequestMethod.POST)
  @PreAuthorize("hasRole('AUTH_DASHBOARDS')")
  public ModelAndView importView(
      @RequestParam(value = "viewName", required = false) String viewName,
      @RequestParam(value = "viewData", required = false) MultipartFile viewFile) {
    return renderManagePage(importViewFile(viewName, viewFile));
  }

  /**
   * Imports an existing view from a view file
   * @param viewName name of the view to be imported
   * @param viewFile the view file
   * @return errorMessage if any error occurs while uploading the view file
   */
  @VisibleForTesting
  String importViewFile(String viewName, MultipartFile viewFile) {
    if (StringUtils.isEmpty(viewName) || !Util.isNameValid(viewName)) {
      return I18n.t("label.invalidNameMessage");
    }
    if (viewFile == null || viewFile.isEmpty()) {
      return I18n.t("label.importViewRequiresViewFile");
    }

    // Both flags start false and are only set by createView when the imported JSON carries a newer
    // or an unrecognised version, so they stay false on any path that returns before createView
    // finishes.
    MutableBoolean showImportedNewerVersionWarning = new MutableBoolean(false);
    MutableBoolean showImportedUnknownVersionWarning = new MutableBoolean(false);
    try {
        // Because this check is inside the try block, a failure here is reported through the
        // RuntimeException handler as a "failed" message rather than escaping the request.
        Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));
        // The upload bytes are decoded as UTF-8 regardless of any charset the client declares.
        String viewJson = new String(viewFile.getBytes(), "UTF-8");
        viewsDao.createView(viewName, viewJson, showImportedNewerVersionWarning,
            showImportedUnknownVersionWarning);
    } catch (IOException ex) {
        // Read errors from the multipart file and storage errors from createView both come back as
        // a localized "failed" prefix followed by the exception message, never as a thrown
        // exception.
        return I18n.t("label.failed") + ": " +  ex.getMessage();
    } catch (RuntimeException ex) {
        return I18n.t("label.failed") + ": " +  ex.getMessage();
    }
    // A warning is returned only after createView has completed, so the view is already stored.
    // The newer-version warning takes precedence, and only one message is returned even when both
    // flags are set.
    if (showImportedNewerVersionWarning.isTrue()) {
      return I18n.t("label.importedViewWithNewerVersion");
    }
    if (showImportedUnknownVersionWarning.isTrue()) {
      return I18n.t("label.importedViewWithUnknownVersion");
    }
    // Null means the import succeeded with nothing to report, and renderManagePage receives no
    // message.
    return null;
  }

  /**
   * Export an existing view in JSON form.
   * @param response the response to write the view to
   * @param viewName the view to export
   * @throws IOException if there is an error writing to the response
   */
  @RequestMapping(value = "views/export", method = RequestMethod.GET)
  @PreAuthorize("hasRole('AUTH_DASHBOARDS')")
  @ResponseBody
  public void exportView(
      final HttpServletResponse response,
      @RequestParam(value = "viewName", required = true) String viewName)
      throws IOException {
      // An empty name throws before any header or body is written to the response.
      Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));
      // strip quotes so they don't break the quoted file name in the header
      String fileName = viewName.replaceAll("\"", "");
      // The header is added before anything is written, because headers cannot change once the
      // output stream has been committed. For example, the view name a"b downloads as ab.json.
      response.addHeader("Content-disposition",
          "attachment; filename=\"" + fileName + ".json\"");

      View view = viewsDao.getView(viewName);

      // An unknown view name produces a 500 error with a plain-text message. Because the
      // attachment header is already set, the error response still carries it.
      if (view != null) {
        // The content type must be set before the body bytes are written to the stream.
        response.setContentType(MediaType.APPLICATION_JSON.toString());
        response.getOutputStream().write(JsonUtil.valueAsBytes(view, false));
        response.setStatus(HttpServletResponse.SC_OK);
      } else {
        response.setContentType(MediaType.TEXT_PLAIN.toString());
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           I18n.t("message.noResultsFound"));
      }
  }

  /**
   * Update an existing view by replacing it entirely.
   *
   * @param viewJson the serialized JSON the view
   * @see View
   */
  @RequestMapping(value = "views/update", method = RequestMethod.POST)
  @PreAuthorize("hasRole('AUTH_DASHBOARDS')")
  @ResponseBody
  public JsonResponse<String> updateView(
      @RequestParam(value = "viewJson", required = true) String viewJson) {
    try {
      String value = viewsDao.saveView(viewJson);
      return new JsonResponse<String>("OK", value);
    } catch (RuntimeException ex) {
      return new JsonResponse<String>(ex);
    }
  }

  /**
   * Remove the named view.
   *
   * @param viewName the name of the view to remove
   * @see View
   */
  @RequestMapping(value = "views/remove", method = RequestMethod.POST)
  @PreAuthorize("hasRole('AUTH_DASHBOARDS')")
  @ResponseBody
  public JsonResponse<String> removeView(
      @RequestParam(value = "viewName", required = true) String viewName) {
    // This check is outside the try block, so an empty name propagates as IllegalArgumentException
    // instead of becoming an error JsonResponse.
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));

    try {
      String value = viewsDao.removeView(viewName);
      return new JsonResponse<String>("OK", value);
    } catch (RuntimeException ex) {
      return new JsonResponse<String>(ex);
    }
  }

  @VisibleForTesting
  View getView(String viewName) {
    return viewsDao.getView(viewName);
  }


  /**
   * Render a page with a plot built using the passed query parameters.
   *
   * @param session session
   * @param viewName name of view (used with chart specification)
   * @param subject subject (used with chart specification)
   * @param metric metric (used with chart specification)
   * @param tsquery time series query (alternative to chart specification)
   * @param type plot type
   * @param scaleName scale type
   * @param tableLayoutName table layout
   * @param facetting plot facetting
   * @param title plot title
   * @param titleResourceId plot title resource id
   * @param titleResourceArgs plot title resource args
   * @param description plot description
   * @param descriptionResourceId plot description resource id
   * @param width plot width
   * @param height plot height
   * @param ymin y axis min
   * @param ymax y axis max
   * @param showDescription whether to show description within the plot
   * @param hideIfNoSeries whether to hide plot if no series present
   * @param histogramCutPoints bucket endpoints
   * @param densityPlotNumSlices density slices
   * @param unitOverride unit
   * @param desiredRollupName desired rollup
   * @param mustUseDesiredRollup hard matching of desired rollup
   * @param tcParams time period parameters
   * @param errorStyle how to display errors
   * @param interpolation interpolation type
   * @param mode plot mode
   * @param contextJson serialized JSON dictionary of plot context
   * @param returnUrl where to redirect back to when done
   * @param expandRange when true, do not allow plot ranges to shrink
   * @param powerScaleExponent exponent for the power scale
   * @param metricDetailsJSON JSON serialized list of metric details (specializes t-query)
   * @return ChartsSearchPage
   */
  @RequestMapping(value = "views/search", method = RequestMethod.GET)
  public ModelAndView getSearchPage(
      HttpSession session,
      @RequestParam(value = "viewName", required = false) String viewName,
      @RequestParam(value = "subject", required = false) String subject,
      @RequestParam(value = "metric", required = false) String metric,
      @RequestParam(value = "tsquery", required = false) String tsquery,
      @RequestParam(value = "chartType", required = false, defaultValue = "LINE") String type,
      @RequestParam(value = "scale", required = false, defaultValue = "LINEAR") String scaleName,
      @RequestParam(value = "tableLayout", required = false) String tableLayoutName,
      @RequestParam(value = "facetting", required = false) String facetting,
      @RequestParam(value = "title", required = false) String title,
      @RequestParam(value = "titleResourceId", required = false) String titleResourceId,
      @RequestParam(value = "titleResourceArgs[]", required = false) List<String> titleResourceArgs,
      @RequestParam(value = "description", required = false) String description,
      @RequestParam(value = "descriptionResourceId", required = false) String descriptionResourceId,
      @RequestParam(value = "showDescription", required = false) Boolean showDescription,
      @RequestParam(value = "width", required = false) Integer width,
      @RequestParam(value = "height", required = false) Integer height,
      @RequestParam(value = "ymin", required = false) Double ymin,
      @RequestParam(value = "ymax", required = false) Double ymax,
      @RequestParam(value = "expandRange", required = false) Boolean expandRange,
      @RequestParam(value = "powerScaleExponent", required = false) Double powerScaleExponent,
      @RequestParam(value = "hideIfNoSeries", required = false) Boolean hideIfNoSeries,
      @RequestParam(value = "histogramCutPoints[]", required = false) List<Double> histogramCutPoints,
      @RequestParam(value = "densityPlotNumSlices", required = false) Integer densityPlotNumSlices,
      @RequestParam(value = "metricDetails", required = false) String metricDetailsJSON,
      @RequestParam(value = "unitOverride", required = false) String unitOverride,
      @RequestParam(value = "desiredRollup", required = false) String desiredRollupName,
      @RequestParam(value = "mustUseDesiredRollup", required = false) Boolean mustUseDesiredRollup,
      @RequestParam(value = "errorStyle", required = false, defaultValue = "AUTO") String errorStyle,
      @RequestParam(value = "interpolation", required = false, defaultValue = "LINEAR") String interpolation,
      @RequestParam(value = "mode", required = false) String mode,
      @RequestParam(value = "context", required = false) String contextJson,
      @RequestParam(value = "returnUrl", required = false) String returnUrl,
      TimeControlParameters tcParams) {

    // This builds a single plot from query parameters. Unparseable enum-like values are ignored,
    // and the plot keeps its own defaults for them.
    ChartsSearchPage page = new ChartsSearchPage();
    page.setTimeControlModel(getTimeControlModel(session, tcParams));

    // A display name is looked up only when a view name is given. The raw name, possibly null, is
    // set either way.
    if (viewName != null) {
      page.setViewDisplayName(viewFactory.getDisplayNameForStatusPageView(viewName));
    }
    page.setViewName(viewName);

    page.setMode(mode);

    Map<String, String> context = null;
    if (contextJson != null) {
      // Malformed context JSON is not caught here, so a parse failure propagates out of the
      // request.
      context = JsonUtil.valueFromString(Map.class, contextJson);
    }
    page.setContext(context);

    page.setSubject(subject);
    page.setMetric(metric);
    page.setReturnUrl(returnUrl);

    Plot plot = new Plot();

    if (tsquery != null) {
      plot.setTsquery(tsquery);
    }

    // If fromJson throws for an unrecognised value, the exception is swallowed and the plot's
    // default chart type remains.
    if (type != null) {
      try {
        Plot.ChartType chartType = Plot.ChartType.fromJson(type);
        plot.setChartType(chartType);
      } catch (RuntimeException ex) {
        // Bad input
      }
    }

    if (scaleName != null) {
      try {
        Plot.Scale scale = Plot.Scale.fromJson(scaleName);
        plot.setScale(scale);
      } catch (RuntimeException ex) {
        // Bad input
      }
    }

    if (tableLayoutName != null) {
      try {
        Plot.TableLayout tableLayout = Plot.TableLayout.fromJson(tableLayoutName);
        plot.setTableLayout(tableLayout);
      } catch (RuntimeException ex) {
        // Bad input
      }
    }

    // null values for errorStyle and interpolation will use defaults already provided when initialized
    if (errorStyle != null) {
      try {
        plot.setErrorStyle(Plot.ErrorStyle.fromJson(errorStyle));
      } catch (RuntimeException ex) {
        // Bad input
      }
    }
    if (interpolation != null) {
      try {
        plot.setInterpolation(Plot.Interpolation.fromJson(interpolation));
      } catch (RuntimeException ex) {
        // Bad input
      }
    }

    plot.setFacetting(facetting);

    plot.setTitle(title);
    plot.setTitleResourceId(titleResourceId);
    plot.setTitleResourceArgs(titleResourceArgs);

    plot.setDescription(description);
    plot.setDescriptionResourceId(descriptionResourceId);
    // Boxed Booleans are checked for null before being passed on, so an absent parameter keeps the
    // plot's default instead of being unboxed.
    if (showDescription != null) {
      plot.setShowDescription(showDescription);
    }

    // These values are passed through even when null, which clears any value the plot had.
    plot.setWidth(width);
    plot.setHeight(height);
    plot.setYmin(ymin);
    plot.setYmax(ymax);
    plot.setPowerScaleExponent(powerScaleExponent);
    if (expandRange != null) {
      plot.setExpandRange(expandRange);
    }
    
    if (hideIfNoSeries != null) {
      plot.setHideIfNoSeries(hideIfNoSeries);
    }

    plot.setHistogramCutPoints(histogramCutPoints);
    plot.setDensityPlotNumSlices(densityPlotNumSlices);

    if (metricDetailsJSON != null) {
      // Malformed metric-details JSON is not caught and propagates out of the request.
      List<Plot.MetricDetail> metricDetails = JsonUtil.valueFromString(
          new TypeReference<List<Plot.MetricDetail>>() {},
          metricDetailsJSON);
      plot.setMetricDetails(metricDetails);
    }

    plot.setUnitOverride(unitOverride);

    // An unknown rollup name is ignored, and the plot keeps its default rollup.
    if (desiredRollupName != null) {
      try {
        LDBTimeSeriesRollup desiredRollup = LDBTimeSeriesRollup.fromString(desiredRollupName);
        plot.setDesiredRollup(desiredRollup);
      } catch (RuntimeException ex) {
        // Bad input
      }
    }

    if (mustUseDesiredRollup != null) {
      plot.setMustUseDesiredRollup(mustUseDesiredRollup);
    }

    return JamonModelAndView.of(page.makeRenderer(plot));
  }

  /**
   * Describes one dashboard entry for views/listAll. The url may be null, and so may the context
   * parameters for user-created views.
   */
  class ViewInfo implements Comparable<ViewInfo> {
    private final String name;
    private final String displayName;
    private final Set<String> providedContextParameters;
    private final String url;

    public ViewInfo(String name, String displayName, Set<String> providedContextParameters,
        String url) {
      this.name = name;
      this.displayName = displayName;
      this.providedContextParameters = providedContextParameters;
      this.url = url;
    }

    public String getName() {
      return name;
    }

    public String getDisplayName() {
      return displayName;
    }

    public Set<String> getProvidedContextParameters() {
      return providedContextParameters;
    }

    public String getUrl() {
      return url;
    }

    /**
     * Ordering uses the display name ignoring case, so two entries whose names differ only in case
     * compare as equal. A null display name here would throw.
     */
    @Override
    public int compareTo(ViewInfo other) {
      return displayName.compareToIgnoreCase(other.displayName);
    }
  }

  /**
   * Get info for all system views (service, role, host and cluster status pages, home page).
   *
   * @return system views, empty unless the current user is a dashboard admin
   */
  private List<ViewInfo> getAllSystemViewInfo() {
    // Returns system dashboards in discovery order: services, then roles, then host, cluster and
    // home. Callers sort the result afterwards.
    List<ViewInfo> views = Lists.newArrayList();

    // Users who are not dashboard admins get an empty list, and no entity manager is opened for
    // them.
    if (!ViewUtils.isDashboardAdmin()) {
      // If not admin, return empty list.
      return views;
    }

    ViewBinder viewBinder = new ViewBinder();
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      // Runs in a read-only transaction marked for rollback, and the finally block always closes
      // the entity manager.
      cmfEM.beginForRollbackAndReadonly();

      // Service status pages

      Map<String, Boolean> serviceVersionMap = Maps.newHashMap();
      // Only the first monitored service of each type and major version is listed, and its url is
      // the one used. For example, two services of the same type both on major version 5 yield one
      // entry.
      for (DbService service : cmfEM.findAllServices()) {
        // Create a unique key of service type + major version.
        String serviceVersionKey = service.getServiceType() + ':' +
            service.getServiceVersion().major();
        // Unmonitored service types are skipped before their key is recorded, so they never take
        // up a key slot.
        if (SubjectType.isMonitoredServiceType(service.getServiceType()) &&
            !serviceVersionMap.containsKey(serviceVersionKey)) {
          serviceVersionMap.put(serviceVersionKey, true);

          String viewName =
              viewFactory.getServiceStatusPageView(service.getServiceType(),
                  service.getServiceVersion()).getName();
          // The context keys come from the first matching service only. Null is passed for the
          // second argument of getContext.
          Set<String> providedContextParameters = viewBinder.getContext(service, null).keySet();
          String displayName = viewFactory.getDisplayNameForStatusPageView(viewName);
          String url = CmfPath.to(CmfPath.Type.STATUS, service);
          views.add(new ViewInfo(viewName, displayName, providedContextParameters, url));
        }
      }

      // Role status pages

      Map<String, Boolean> roleServiceVersionMap = Maps.newHashMap();
      // Roles are de-duplicated on role type, service type and major version, so one role per
      // combination supplies the name, context and url.
      for (DbRole role : cmfEM.findAllRoles()) {
        // Create a unique key of role type + service type + major version.
        String roleServiceVersionKey = role.getRoleType() + ':' +
            role.getService().getServiceType() + ':' + role.getService().getServiceVersion().major();
        if (SubjectType.isMonitoredRoleType(role.getService().getServiceType(), role.getRoleType()) &&
            !roleServiceVersionMap.containsKey(roleServiceVersionKey)) {
          roleServiceVersionMap.put(roleServiceVersionKey, true);

          String viewName =
              viewFactory.getRoleStatusPageView(
                  role.getService().getServiceType(),
                  role.getRoleType(),
                  role.getService().getServiceVersion()).getName();

          String displayName;
          // Roles of the MGMT service keep the plain status-page display name. All other roles get
          // a name that includes the service.
          if (role.getService().getServiceType().equals("MGMT")) {
            // don't prepend with the CM service name, that's redundant
            displayName = viewFactory.getDisplayNameForStatusPageView(viewName);
          } else {
            // add the service name before the role name for clarity
            displayName = getServicePrependedDisplayNameForRoleStatusPage(role);
          }

          Set<String> providedContextParameters = viewBinder.getContext(role).keySet();
          String url = CmfPath.to(CmfPath.Type.STATUS, role);
          views.add(new ViewInfo(viewName, displayName, providedContextParameters, url));
        }
      }

      // Host status page

      String hostViewName = viewFactory.getHostStatusPageView().getName();
      String hostDisplayName = viewFactory.getDisplayNameForStatusPageView(hostViewName);
      // The host and cluster entries have no url.
      Set<String> hostProvidedContextParameters = viewBinder.getHostStatusViewContextParamters();
      // The host status page is listed without a url.
      ViewInfo hostViewInfo = new ViewInfo(hostViewName, hostDisplayName,
          hostProvidedContextParameters, null);
      views.add(hostViewInfo);

      // Overall cluster status page

      String clusterStatusViewName = viewFactory.getClusterStatusPageView().getName();
      String clusterStatusDisplayName =
          viewFactory.getDisplayNameForStatusPageView(clusterStatusViewName);
      ViewInfo clusterStatusViewInfo =
          new ViewInfo(clusterStatusViewName, clusterStatusDisplayName,
              viewBinder.getClusterStatusViewContextParamters(),
              null);
      views.add(clusterStatusViewInfo);

      // Home page

      String homePageViewName = viewFactory.getHomePageView().getName();
      String homePageDisplayName = viewFactory.getDisplayNameForStatusPageView(homePageViewName);
      ViewInfo homePageViewInfo = new ViewInfo(homePageViewName, homePageDisplayName,
          viewBinder.getHomeViewContextParameters(), CmfPath.AggregateStatus.buildGetUrl("home"));
      views.add(homePageViewInfo);
    } finally {
      cmfEM.close();
    }

    return views;
  }

  /**
   * Display the charts built by the view.
   *
   * @param session the session
   * @param viewName display the plots associated with this view
   * @param tcParams time control parameters
   * @return the ModelAndView
   * @see View
   */
  @RequestMapping(value = "views/view", method = RequestMethod.GET)
  public ModelAndView renderViewPage(HttpSession session,
      @RequestParam(value = "viewName", required = true) String viewName,
      TimeControlParameters tcParams) {
    // An empty name throws here. A name that does not match any view still renders the page, and
    // the view passed to the renderer is null.
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));

    ViewPage page = new ViewPage();
    TimeControlModel timeControlModel = getTimeControlModel(session, tcParams);

    View view = viewsDao.getView(viewName);

    // The duration override applies only when the view exists and has one. Otherwise the session's
    // time control model is used unchanged.
    if (view != null) {
        Long durationOverrideMs = view.getdurationOverrideMs();
        if (durationOverrideMs != null) {
            timeControlModel.overrideDuration(durationOverrideMs);
        }
    }
    page.setTimeControlModel(timeControlModel);
    return JamonModelAndView.of(page.makeRenderer(view, ViewMenuHelper.getActionsMenuForViewPage(view)));
  }

  /**
   * Render the dashboards management page/tab.
   *
   * @param message optional result message (passed to the page when present)
   */
  @RequestMapping(value = "views/manage", method = RequestMethod.GET)
  public ModelAndView renderManagePage(
      @RequestParam(value = "message", required = false) String message) {
    SimplePage page = JSPageController.getSimplePage("cloudera/cmf/dashboards/DashboardsPage");
    page.setSelectedAppTab("charts");

    // ImmutableMap rejects null values, so a null username escaped by escapeForJS would make
    // this call throw.
    ImmutableMap.Builder<String, Object> params = ImmutableMap.<String, Object>builder()
        .put("isAdmin", ViewUtils.isAdmin())
        .put("currentUsername", Util.escapeForJS(CurrentUser.getUsername()))
        .put("canManage", ViewUtils.isDashboardUser());
    // SimpleScript already applies escapeForJS to the parameters' JSON, so the message goes in as
    // it is; escaping it here too would show a stray backslash in "</".
    if (message != null) {
      params.put("message", message);
    }
    page.setParameters(params.build());
    return JamonModelAndView.of(page.makeRenderer());
  }

  /**
   * Render view menu.
   */
  @RequestMapping("views/menu")
  public ModelAndView renderViewMenu() {
    SortedMap<String, View> myViewsByName = getUserCreatedViewsByName(SHOW_MY_VIEWS);
    SortedMap<String, View> otherViewsByName = getUserCreatedViewsByName(SHOW_OTHER_VIEWS);
    TopNavMenuBuilder builder = new TopNavMenuBuilder();

    // The menu shows at most 20 view items, split between the user's own views and other users'
    // views.
    int maxViewMenuItems = 20;
    List<MenuItem> viewMenuItems = builder.getViewMenuItems(
        myViewsByName, otherViewsByName, maxViewMenuItems);
    return JamonModelAndView.of(new MenuList().makeRenderer(viewMenuItems));
  }

  private static Predicate<View> SHOW_ALL_VIEWS = new Predicate<View>() {
    @Override
    public boolean apply(@Nonnull View view) {
      return true;
    }
  };
  /**
   * When there is no current username, a view matches neither SHOW_MY_VIEWS nor SHOW_OTHER_VIEWS,
   * so the menu lists no user views.
   */
  private static Predicate<View> SHOW_MY_VIEWS = new Predicate<View>() {
    @Override
    public boolean apply(@Nonnull View view) {
      String username = CurrentUser.getUsername();
      return username != null && username.equals(view.getOwner());
    }
  };
  /**
   * Views whose owner is null count as other users' views whenever a user is logged in.
   */
  private static Predicate<View> SHOW_OTHER_VIEWS = new Predicate<View>() {
    @Override
    public boolean apply(@Nonnull View view) {
      String username = CurrentUser.getUsername();
      return username != null && !username.equals(view.getOwner());
    }
  };
  /**
   * Admins see all user-created views, and other users see only the views they own.
   */
  private static Predicate<View> SHOW_ALL_IF_ADMIN_OR_MY_VIEWS = new Predicate<View>() {
    @Override
    public boolean apply(@Nonnull View view) {
      return ViewUtils.isAdminOrOwnedByCurrentUser(view);
    }
  };

  /**
   * Get a map of all user-created views by view name.
   *
   * The returned map is sorted by view name.
   *
   * @param predicate a filtering predicate to only include views we want to return
   * @return map of views keyed by viewname
   */
  private SortedMap<String, View> getUserCreatedViewsByName(Predicate<View> predicate) {
    // Only user-created views that pass the predicate are kept. The map is a TreeMap keyed by
    // name, so ordering is case-sensitive natural String order, and a later duplicate name would
    // overwrite an earlier one.
    SortedMap<String, View> views = Maps.newTreeMap();

    for (View view : viewsDao.getUserCustomizedViews()) {
      if (view.isUserCreated() && predicate.apply(view)) {
        views.put(view.getName(), view);
      }
    }

    return views;
  }

  /**
   * Get the names of user defined views.
   *
   * @return list of user defined view names
   */
  @RequestMapping(value = "views/list", method = RequestMethod.GET)
  @ResponseBody
  public List<String> getUserDefinedViewNames() {
    return viewsDao.getUserDefinedViewNames();
  }

  /**
   * Get info for all views, split into two groups: system dashboards and
   * user created dashboards.
   *
   * @return a map from group name to the sorted list of view info of that
   *         group. Each entry holds the name, display name, the optional set
   *         of context parameters that the dashboard can bind against and
   *         its url.
   */
  @RequestMapping(value = "views/listAll", method = RequestMethod.GET)
  @ResponseBody
  public Map<String, List<ViewInfo>> getAllViewList() {
    // The names arrive in case-sensitive order and are re-sorted below by display name ignoring
    // case. For user views the display name is the same as the name.
    Set<String> userCreatedViewNames = getUserCreatedViewsByName(SHOW_ALL_IF_ADMIN_OR_MY_VIEWS)
        .keySet();
    List<ViewInfo> userCreatedViews = Lists.newArrayList();
    for (String viewName : userCreatedViewNames) {
      String url = CmfPath.View.buildViewPageUrl(viewName);
      // user-created views have display names that match their names
      userCreatedViews.add(new ViewInfo(viewName, viewName, null, url));
    }
    Collections.sort(userCreatedViews);
    // The system list is empty for users who are not dashboard admins.
    List<ViewInfo> systemViews = getAllSystemViewInfo();
    Collections.sort(systemViews);

    // Send back as two separate lists, leaving it for the caller to
    // group them.
    return ImmutableMap.of("userCreatedDashboards", userCreatedViews, "systemDashboards",
        systemViews);
  }

  /**
   * Edit an existing view.
   *
   * @param oldName the current name of the view to be edited
   * @param viewName the new name of the view
   * @param durationOverrideMs if specified, the duration to override in milliseconds
   * @return a JsonResponse with the edited view (or the error message)
   * @see View
   */
  @RequestMapping(value = "views/edit", method = RequestMethod.POST)
  @PreAuthorize("hasRole('AUTH_DASHBOARDS')")
  @ResponseBody
  public JsonResponse<View> editView(
      @RequestParam(value = "oldName", required = true) String oldName,
      @RequestParam(value = "viewName", required = true) String viewName,
      @RequestParam(value = "durationOverrideMs", required = false) Long durationOverrideMs) {
    try {
      // Inside the try block, an empty old name becomes an error JsonResponse, while an invalid
      // new name returns the localized invalid-name message.
      Preconditions.checkArgument(StringUtils.isNotEmpty(oldName));
      if (StringUtils.isEmpty(viewName) || !Util.isNameValid(viewName)) {
        return new JsonResponse<View>(I18n.t("label.invalidNameMessage"));
      }

      viewsDao.editView(oldName, viewName, durationOverrideMs);
      // The view is looked up under its new name, because editView may have renamed it.
      return new JsonResponse<View>("OK", viewsDao.getView(viewName));
    } catch (RuntimeException ex) {
      return new JsonResponse<View>(ex);
    }
  }

  /**
   * Create a view by cloning an existing view.
   *
   * @param clonedViewName the original view name of the view to be cloned
   * @param viewName the name of the new (cloned) view
   * @param durationOverrideMs if specified, the duration to override in milliseconds
   * @return a JsonResponse with the created view (or the error message)
   * @see View
   */
  @RequestMapping(value = "views/clone", method = RequestMethod.POST)
  @PreAuthorize("hasRole('AUTH_DASHBOARDS')")
  @ResponseBody
  public JsonResponse<View> cloneView(
      @RequestParam(value = "clonedViewName", required = true) String clonedViewName,
      @RequestParam(value = "viewName", required = true) String viewName,
      @RequestParam(value = "durationOverrideMs", required = false) Long durationOverrideMs) {
    try {
      // An empty source name is reported as an error JsonResponse. The new name is validated in
      // the same way as in addView.
      Preconditions.checkArgument(StringUtils.isNotEmpty(clonedViewName));
      if (StringUtils.isEmpty(viewName) || !Util.isNameValid(viewName)) {
        return new JsonResponse<View>(I18n.t("label.invalidNameMessage"));
      }

      viewsDao.cloneView(clonedViewName, viewName, durationOverrideMs);
      // The response carries the clone as re-read from storage under its new name.
      return new JsonResponse<View>("OK", viewsDao.getView(viewName));
    } catch (RuntimeException ex) {
      return new JsonResponse<View>(ex);
    }
  }


  /**
   * Add a Plot to a View.
   *
   * @param viewName the name of view to which the Plot should be added
   * @param plotJson the Plot JSON to add
   * @see View
   */
  @RequestMapping(value = "views/addPlot", method = RequestMethod.POST)
  @PreAuthorize("hasRole('AUTH_DASHBOARDS')")
  @ResponseBody
  public JsonResponse<View> addPlot(
      @RequestParam(value = "viewName", required = true) String viewName,
      @RequestParam(value = "plotJson", required = true) String plotJson) {
    // This check sits outside the try block, so an empty name is thrown rather than returned as an
    // error JsonResponse.
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));

    try {
      View result = viewsDao.addPlot(viewName, plotJson, viewFactory);
      return new JsonResponse<View>("OK", result);
    } catch (RuntimeException ex) {
      return new JsonResponse<View>(ex);
    }
  }

  /**
   * Replace a plot within a view.
   *
   * @param viewName the name of view containing the Plot
   * @param oldPlotJson the Plot JSON to replace
   * @param newPlotJson the new Plot JSON
   * @see View
   */
  @RequestMapping(value = "views/replacePlot", method = RequestMethod.POST)
  @PreAuthorize("hasRole('AUTH_DASHBOARDS')")
  @ResponseBody
  public JsonResponse<String> replacePlot(
      @RequestParam(value = "viewName", required = true) String viewName,
      @RequestParam(value = "oldPlotJson", required = true) String oldPlotJson,
      @RequestParam(value = "newPlotJson", required = true) String newPlotJson) {
    try {
      // Inside the try block, an empty name becomes an error JsonResponse.
      Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));

      viewsDao.replacePlot(viewName, oldPlotJson, newPlotJson, viewFactory);
      return new JsonResponse<String>("OK", null);
    } catch (RuntimeException ex) {
      return new JsonResponse<String>(ex);
    }
  }

  /**
   * Remove a Plot from a View.
   *
   * @param viewName the name of view from which the Plot should be removed
   * @param plotJson the Plot JSON to remove
   * @see View
   */
  @RequestMapping(value = "views/removePlot", method = RequestMethod.POST)
  @PreAuthorize("hasRole('AUTH_DASHBOARDS')")
  @ResponseBody
  public JsonResponse<String> removePlot(
      @RequestParam(value = "viewName", required = true) String viewName,
      @RequestParam(value = "plotJson", required = true) String plotJson) {
    try {
      Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));

      viewsDao.removePlot(viewName, plotJson, viewFactory);
      return new JsonResponse<String>("OK", null);
    } catch (RuntimeException ex) {
      return new JsonResponse<String>(ex);
    }
  }


  /**
   * Create and initialize new TimeControlModel.
   * @param session the session
   * @param tcParams the time control parameters
   * @return TimeControlModel the instance of TimeControlModel
   */
  private TimeControlModel getTimeControlModel(HttpSession session, TimeControlParameters tcParams) {
    // Each request builds a new interactive model from the session and the request parameters, and
    // the time range is always shown.
    TimeControlModel timeControlModel = new TimeControlModel(
        session, TimeControlModel.Mode.INTERACTIVE, tcParams);
    timeControlModel.setShowRange(true);
    return timeControlModel;
  }

  private String getServicePrependedDisplayNameForRoleStatusPage(DbRole role) {
    Preconditions.checkNotNull(role);

    // Combines the humanized role and service types with the service's major version into a
    // localized status-page name.
    String humanizeRoleType = Humanize.humanizeRoleType(role.getRoleType());
    String humanizeServiceType = Humanize.humanizeServiceType(role.getService().getServiceType());

    // avoid affixing service type if unnecessary
    if (humanizeRoleType.indexOf(humanizeServiceType) == -1) {
      humanizeRoleType = humanizeServiceType + " " + humanizeRoleType;
    }

    // The major version is passed as a String to the localized template.
    return I18n.t("message.view.cdh_status_page_view.name", humanizeRoleType, String.valueOf(role
        .getService().getServiceVersion().major()));
  }

  @VisibleForTesting
  public void setViewFactory(ViewFactory viewFactory) {
    // Null is rejected, because every status-page and plot operation uses the factory.
    Preconditions.checkNotNull(viewFactory);
    this.viewFactory = viewFactory;
  }

  /**
   * Returns the predefined view used by the chart builder tutorial.
   *
   * @return view
   */
  @RequestMapping(value = "views/chartBuilderTutorial", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<View> chartBuilderTutorial() {
    // The tutorial view is returned directly from the factory's predefined views, not loaded from
    // viewsDao.
    View view = viewFactory.getPredefinedViews().getChartBuilderTutorial();
    return new JsonResponse<View>("OK", view);
  }
}
