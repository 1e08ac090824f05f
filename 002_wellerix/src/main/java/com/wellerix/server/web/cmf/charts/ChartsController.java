/*
 * Serves the chart pages and chart-view JSON for services, role instances and hosts. The service
 * and role chart endpoints first validate the entity in a read-only, rollback-only transaction and
 * ask the ViewFactory whether its type uses the newer charts library. If it does, they delegate to
 * the matching library page method; otherwise a ChartableEntity fills a legacy page renderer
 * through the populate callbacks. Each library page works in three steps: a first transaction
 * collects the library, subject type and view context, then the time-series entity lookup runs
 * with no entity manager open, then a second transaction reloads the entity and builds the
 * renderer. The chartsLibraryView endpoints return the View chosen by entity name, by the "status"
 * section, or by section and topic.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.cmon.components.ViewFactory.ChartsLibrary;
import com.wellerix.cmon.components.ViewFactory.EntityDescription;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.cmf.CmfEntityController;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.cmf.MetricMapsContainer;
import com.wellerix.server.web.cmf.MetricMapsContainerFactory;
import com.wellerix.server.web.cmf.RoleInstanceCharts;
import com.wellerix.server.web.cmf.ServiceCharts;
import com.wellerix.server.web.cmf.SimpleHostViewPage;
import com.wellerix.server.web.cmf.SimpleRoleViewPage;
import com.wellerix.server.web.cmf.SimpleServiceViewPage;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.jamon.Renderer;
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
 * Controller for the charts pages of services, role instances within
 * services, and hosts.
 */
@Controller()
@RequestMapping(value = "/*")
public class ChartsController extends CmfEntityController {

  // TODO: break up into control pages + renderers, so that we
  // can call the renderers from within services' overview page as well.

  protected final static Logger LOG = LoggerFactory.getLogger(ChartsController.class);

  /**
   * Supplies views, charts libraries, tsquery strings and name-attribute names to every handler,
   * including the inner ChartableEntity; tests replace it through setViewFactory.
   */
  @Autowired
  private ViewFactory viewFactory;

  /**
   * Gives the username and the ROLE_ADMIN check that fetchEntitiesForChartsLibrary passes with
   * each time-series query.
   */
  @Autowired
  private CurrentUserManager currentUserMgr;

  /**
   * Helper class -- we can handle either a Service or a RoleInstance.
   * This provides access to the appropriate rendering method.
   */
  public class ChartableEntity extends CmfEntityController.CmfEntity {

    /**
     * Stays null until populateService or populateRole sets it; renderChartsPage wraps whatever
     * value it holds after populateEntity returns.
     */
    private Renderer renderer = null;
    /**
     * Built once in the constructor from the session and request parameters, then handed to
     * whichever page the populate callback creates.
     */
    private final TimeControlModel timeControlModel;
    // View binder currently set for entity associated with this ChartableEntity
    private ViewBinder vb;
    /**
     * May be null on entry; populateService overwrites it with the key resolved by
     * ControllerUtils.getKeyOrFirstNameservice.
     */
    private String key;

    public ChartableEntity(long id, EntityType<?> type, HttpSession session,
                           TimeControlParameters tcParams, String key) {
      super(id, type);
      // Calls the outer controller's helper, so legacy pages get the same interactive mode with
      // the range shown as the library pages.
      this.timeControlModel = getTimeControlModel(session, tcParams);
      this.key = key;
    }

    private ViewFactory getViewFactory() {
      // Reads the outer controller's field on each call, so a factory swapped in with
      // setViewFactory also reaches instances created later.
      return viewFactory;
    }

    private ViewBinder getViewBinder() {
      // Creates the binder lazily on first use; later calls on the same instance reuse it.
      if (vb == null) {
        vb = new ViewBinder();
      }
      return vb;
    }

    /**
     * Expects populateEntity to dispatch to one of the populate callbacks below, which sets
     * renderer while the entity manager is still open.
     */
    private ModelAndView renderChartsPage() {
      CmfEntityManager cmfEM = createCmfEntityManager();
      try {
        // The renderer is made inside a read-only transaction that is rolled back, and the finally
        // block closes the manager even when validation or population throws.
        cmfEM.beginForRollbackAndReadonly();
        populateEntity(cmfEM);
        return JamonModelAndView.of(renderer);
      } finally {
        cmfEM.close();
      }
    }

    /**
     * No endpoint in this controller builds a ChartableEntity for a host; host charts go through
     * getHostChartsLibraryPage instead.
     */
    @Override
    protected void populateHost(DbHost host) {
      // We currently have no support for rendering host charts -- the
      // only charts available are service-level charts, or charts
      // within services.
      throw new UnsupportedOperationException();
    }

    @Override
    protected void populateService(DbService service) {
      ServiceCharts page = new ServiceCharts();
      ServiceHandler sh = getServiceHandler(service);
      // The key is resolved before the context is built, so the bound context, the renderer and
      // the field all use the same resolved key.
      key = ControllerUtils.getKeyOrFirstNameservice(sh, service, key);

      ImmutableList<View> views = getViewFactory().getServiceExhaustiveViews(service);
      Map<String, String> context = getViewBinder().getContext(service, key);

      page.setTimeControlModel(timeControlModel);
      // Looks up the service handler a second time rather than reusing sh; both calls are given
      // the same service.
      renderer = page.makeRenderer(service, getServiceHandler(service), views,
        context, key);
    }

    @Override
    protected void populateRole(DbRole role) {
      RoleInstanceCharts page = new RoleInstanceCharts();
      ImmutableList<View> views = getViewFactory().getRoleExhaustiveViews(role);
      // Role context takes no key, which matches the null key that getRoleChartsPage passes in.
      Map<String, String> context = getViewBinder().getContext(role);

      page.setTimeControlModel(timeControlModel);
      renderer = page.makeRenderer(role, getRoleHandler(role), views, context);
    }
  }

  @RequestMapping(value = "services/{serviceId}/charts", method = RequestMethod.GET)
  public ModelAndView getServiceChartsPage(HttpSession session,
      @PathVariable long serviceId, TimeControlParameters tcParams,
      @RequestParam(value = "key", required = false) String key) {
    // Defensively retrieve the service and check whether it uses the new charts library
    CmfEntityManager cmfEM = createCmfEntityManager();
    // The flag and the service are set inside the try block and read only after the manager has
    // closed.
    boolean useNewChartsLibrary;
    DbService service;
    try {
      cmfEM.beginForRollbackAndReadonly();
      service = validateService(cmfEM, serviceId);
      // Decided by service type alone, so every service of that type takes the same branch.
      useNewChartsLibrary = viewFactory.hasNewChartsLibrary(service.getServiceType());
    } finally {
      // Closed before either branch runs, because both the library page method and
      // renderChartsPage open their own entity manager.
      cmfEM.close();
    }

    if (useNewChartsLibrary) {
      // Calls the library handler directly, so the URL stays the charts URL while the
      // charts-library page is rendered.
      return getServiceChartsLibraryPage(session, tcParams, serviceId, key);
    } else {
      // Legacy path: passes the optional key through so populateService can resolve it.
      return new ChartableEntity(serviceId, EntityType.SERVICE, session, tcParams, key).renderChartsPage();
    }
  }

  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/charts", method = RequestMethod.GET)
  public ModelAndView getRoleChartsPage(HttpSession session,
      @PathVariable long serviceId, @PathVariable long roleId,
      TimeControlParameters tcParams) {
    // Defensively retrieve the role and check whether it uses the new charts library
    CmfEntityManager cmfEM = createCmfEntityManager();
    // Same shape as the service endpoint, but the library check is made on the role object itself
    // rather than on a type.
    boolean useNewChartsLibrary;
    DbRole role;
    try {
      cmfEM.beginForRollbackAndReadonly();
      role = validateRole(cmfEM, roleId);
      useNewChartsLibrary = viewFactory.hasNewChartsLibrary(role);
    } finally {
      cmfEM.close();
    }

    if (useNewChartsLibrary) {
      return getRoleChartsLibraryPage(session, tcParams, roleId);
    } else {
      // Roles have no key request parameter here, so null is passed.
      return new ChartableEntity(roleId, EntityType.ROLE, session, tcParams, null).renderChartsPage();
    }
  }

  /**
   * Shared by the legacy path; the library page methods repeat the same two steps inline.
   */
  private TimeControlModel getTimeControlModel(HttpSession session, TimeControlParameters tcParams) {
    TimeControlModel timeControlModel = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
    timeControlModel.setShowRange(true);
    return timeControlModel;
  }

  @RequestMapping(value = "charts/selectMetric", method = RequestMethod.GET)
  public ModelAndView showSelectMetricsDialog(HttpSession session) {
    // TODO: use an ImmutableList instead; that requires all
    // instances of the filter and of 'metrics' to agree on the generic
    // parameters.
    MetricMapsContainer<?, ?> metrics = new MetricMapsContainerFactory().create(new Predicate<MetricInfo>() {
      @Override
        public boolean apply(MetricInfo metricInfo) {
        // All activity-specific metrics are inappropriate for selection.
        if (MetricSchema.getCurrentSchema().isActivityOnlyRelatedMetric(metricInfo)) {
          return false;
        }
        // All hidden metrics are inappropriate for selection.
        if (metricInfo.isHidden()) {
          return false;
        }
        return true;
      }
    });
    // The filtered container is the dialog's only input.
    return JamonModelAndView.of(new SelectMetricDialog().makeRenderer(metrics));
  }

  /**
   * Sets the view factory to use.
   */
  @VisibleForTesting
  protected void setViewFactory(ViewFactory viewFactory) {
    // Rejects null at once with a NullPointerException, so the field is never replaced by null
    // through this setter.
    Preconditions.checkNotNull(viewFactory);
    this.viewFactory = viewFactory;
  }

  /**
   * Sets the current user manager.
   */
  @VisibleForTesting
  protected void setCurrentUserManager(CurrentUserManager currentUserMgr) {
    // Same null rule as setViewFactory, applied to the user manager.
    Preconditions.checkNotNull(currentUserMgr);
    this.currentUserMgr = currentUserMgr;
  }

  /**
   * Get the charts library page for the service.
   */
  @RequestMapping(value = "services/{serviceId}/chartsLibrary", method = RequestMethod.GET)
  public ModelAndView getServiceChartsLibraryPage(HttpSession session, TimeControlParameters tcParams,
                                           @PathVariable long serviceId,
                                           @RequestParam(value = "key", required = false) String key) {

    // The page object is filled in stages across both transactions and rendered only at the end of
    // the second one.
    SimpleServiceViewPage page = new SimpleServiceViewPage();

    // Its time range sets the start and end times used by the entity lookup below.
    TimeControlModel timeControlModel =
      new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
    timeControlModel.setShowRange(true);
    page.setTimeControlModel(timeControlModel);

    // Defensively retrieve a service, its charts library, and the charts
    // library panels that should be shown.
    // TODO: Improve error handling. Flash an error message maybe?
    CmfEntityManager cmfEM = createCmfEntityManager();
    ViewFactory.ChartsLibrary chartsLibrary;
    SubjectType subjectType;
    Map<String, String> viewContext;
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      // The library is chosen with the raw request key, which may be null, before the key is
      // resolved two lines below.
      chartsLibrary = viewFactory.getChartsLibrary(service, key);
      subjectType = SubjectType.fromServiceType(service.getServiceType());
      ServiceHandler sh = getServiceHandler(service);
      // Resolves the key before building viewContext, so the tsquery binding and the page use the
      // same key.
      key = ControllerUtils.getKeyOrFirstNameservice(sh, service, key);
      viewContext = new ViewBinder().getContext(service, key);
    } finally {
      cmfEM.close();
    }

    // Runs after the first manager has closed, so no transaction is held while the time-series
    // service is queried.
    Map<String, List<EntityDescription>> entities = fetchEntitiesForChartsLibrary(subjectType,
        chartsLibrary, viewContext, newTimeSeriesQueryService(),
        timeControlModel.getTimeRange().getStartTime(), timeControlModel.getTimeRange().getEndTime());

    // A fresh manager is needed because the first one is closed; the DbService loaded there is not
    // reused for rendering.
    cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Check serviceId again
      DbService service = validateService(cmfEM, serviceId);
      ServiceHandler sh = getServiceHandler(service);
      page.setChartsLibrary(chartsLibrary);
      page.setEntities(entities);
      page.setContext(viewContext);
      page.setSelectedPathType(CmfPath.Type.CHARTS);
      page.setKey(key);
      // The URL passed points at the chartsLibraryView endpoint of this same service.
      return JamonModelAndView.of(page.makeRenderer(service, sh,
          I18n.t("label.chartsLibrary"),
          CmfPath.Service.buildGetUrl(service, "chartsLibraryView")));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Get the charts library page for the role.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/chartsLibrary", method = RequestMethod.GET)
  public ModelAndView getRoleChartsLibraryPage(HttpSession session, TimeControlParameters tcParams,
                                           @PathVariable long roleId) {

    // Follows the same three steps as the service library page, without a key.
    SimpleRoleViewPage page = new SimpleRoleViewPage();
    TimeControlModel timeControlModel =
      new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
    timeControlModel.setShowRange(true);
    page.setTimeControlModel(timeControlModel);

    // Defensively retrieve a role, its charts library and the charts
    // library panels that should be shown.
    // TODO: Improve error handling. Flash an error message maybe?
    CmfEntityManager cmfEM = createCmfEntityManager();
    ViewFactory.ChartsLibrary chartsLibrary;
    SubjectType subjectType;
    Map<String, String> viewContext;
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = validateRole(cmfEM, roleId);
      chartsLibrary = viewFactory.getChartsLibrary(role);
      // The role's subject type depends on both its service's type and its own role type.
      subjectType = SubjectType.fromRoleType(role.getService().getServiceType(), role.getRoleType());
      viewContext = new ViewBinder().getContext(role);
    } finally {
      cmfEM.close();
    }

    Map<String, List<EntityDescription>> entities = fetchEntitiesForChartsLibrary(subjectType,
        chartsLibrary, viewContext, newTimeSeriesQueryService(),
        timeControlModel.getTimeRange().getStartTime(), timeControlModel.getTimeRange().getEndTime());

    // Second manager, for the same reason as on the service page: the role must be reloaded in an
    // open transaction.
    cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Check roleId again.
      DbRole role = validateRole(cmfEM, roleId);
      page.setChartsLibrary(chartsLibrary);
      page.setEntities(entities);
      page.setContext(viewContext);
      page.setSelectedPathType(CmfPath.Type.CHARTS);
      // The view URL points at this role's chartsLibraryView endpoint.
      return JamonModelAndView.of(page.makeRenderer(role, getRoleHandler(role), I18n.t("label.chartsLibrary"),
                                                    CmfPath.Role.buildGetUrl(role, "chartsLibraryView")));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Get the charts library page for the host.
   */
  @RequestMapping(value = "hardware/hosts/{hostId}/charts", method = RequestMethod.GET)
  public ModelAndView getHostChartsLibraryPage(HttpSession session, TimeControlParameters tcParams,
                                           @PathVariable long hostId) {

    // Same three steps as the service page, with no key and no handler.
    SimpleHostViewPage page = new SimpleHostViewPage();

    TimeControlModel timeControlModel =
      new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
    timeControlModel.setShowRange(true);
    page.setTimeControlModel(timeControlModel);

    // Defensively retrieve a host, its charts library, and the charts
    // library panels that should be shown.
    // TODO: Improve error handling. Flash an error message maybe?
    CmfEntityManager cmfEM = createCmfEntityManager();
    ViewFactory.ChartsLibrary chartsLibrary;
    Map<String, String> viewContext;
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = validateHost(cmfEM, hostId);
      chartsLibrary = viewFactory.getChartsLibrary(host);
      viewContext = new ViewBinder().getContext(host);
    } finally {
      cmfEM.close();
    }

    // Hosts use the fixed host subject type instead of deriving one from the entity.
    Map<String, List<EntityDescription>> entities = fetchEntitiesForChartsLibrary(MonitoringTypes.HOST_SUBJECT_TYPE,
        chartsLibrary, viewContext, newTimeSeriesQueryService(),
        timeControlModel.getTimeRange().getStartTime(), timeControlModel.getTimeRange().getEndTime());

    cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Check hostId again.
      DbHost host = validateHost(cmfEM, hostId);

      page.setChartsLibrary(chartsLibrary);
      page.setEntities(entities);
      page.setContext(viewContext);
      page.setSelectedPathType(CmfPath.Type.CHARTS);
      // Unlike the service and role pages, the host renderer takes no handler argument.
      return JamonModelAndView.of(page.makeRenderer(host, I18n.t("label.chartsLibrary"),
                                                    CmfPath.Host.buildGetUrl(host, "chartsLibraryView")));
    } finally {
      cmfEM.close();
    }
  }

  /*
   * Queries tsquery for the entities of each displayed entity type and
   * returns them per type, de-duplicated and sorted by display name.
   */
  Map<String, List<EntityDescription>> fetchEntitiesForChartsLibrary(SubjectType subjectType,
      ChartsLibrary chartsLibrary, Map<String, String> viewContext,
      TimeSeriesQueryService queryService, long startTime, long endTime) {
    // Keyed by entity type; a type with no matching metadata still gets an entry holding an empty
    // list.
    Map<String, List<EntityDescription>> entities = Maps.newHashMap();
    for (String entityType : chartsLibrary.getDisplayedEntityTypes()) {
      // The query string comes unbound from the factory and is filled from viewContext just below
      // with a new ViewBinder.
      String query = viewFactory.getTsqueryForEntitiesOfType(subjectType, entityType);
      // The query is capped by the stream limit and runs with the current user's name and admin
      // flag.
      List<TimeSeriesResponse.Metadata> entityMetadataList =
          queryService.getEntityMetadataListFromQuery(
              new ViewBinder().bind(query, viewContext), startTime, endTime,
              TimeSeriesQueryService.ENTITY_METADATA_QUERY_STREAM_LIMIT,
              currentUserMgr.getUsername(),
              currentUserMgr.hasAuthority("ROLE_ADMIN"));
      // Tracks names already added, so only the first metadata record with a given name gives an
      // entry.
      Set<String> entityNames = Sets.newHashSet();
      List<EntityDescription> entitiesOfType = Lists.newArrayList();
      for (TimeSeriesResponse.Metadata metadata : entityMetadataList) {
        // Use the type-specific name attribute, falling back to the generic
        // entity name attribute.
        String entityName = metadata.getAttributes().get(viewFactory.getNameAttributeNameForEntitiesOfType(entityType));
        if (entityName == null) {
          entityName = metadata.getAttributes().get(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString());
        }
        // Example: records named b, a, b and one with no name give [b, a] here, and [a, b] after
        // the sort.
        if (entityName != null && !entityNames.contains(entityName)){
          // Name and display name are the same string.
          entitiesOfType.add(new EntityDescription(entityName, entityName));
          entityNames.add(entityName);
        }
      }
      // String.compareTo sorts by character code, so it is case-sensitive: "Zeta" sorts before
      // "alpha".
      Collections.sort(entitiesOfType, new Comparator<EntityDescription>() {
        @Override
        public int compare(EntityDescription o1, EntityDescription o2) {
          return o1.getDisplayName().compareTo(o2.getDisplayName());
        }
      });
      // If getDisplayedEntityTypes lists a type twice, the later list replaces the earlier one.
      entities.put(entityType, entitiesOfType);
    }
    return entities;
  }

  /**
   * Get the charts library view.
   */
  @RequestMapping(value = "services/{serviceId}/chartsLibraryView", method = RequestMethod.GET)
  public @ResponseBody JsonResponse<View> getServiceChartsLibraryView(HttpSession session, TimeControlParameters tcParams,
                                                               @PathVariable long serviceId,
                                                               @RequestParam(value = "sectionName", required = true) String sectionName,
                                                               @RequestParam(value = "topicName", required = false) String topicName,
                                                               @RequestParam(value = "entityName", required = false) String entityName,
                                                               @RequestParam(value = "entityTypeTopicName", required = false) String entityTypeTopicName,
                                                               @RequestParam(value = "key", required = false) String key) {
    // One read-only transaction covers the validation and the view lookup.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The returned service is used for every lookup below, so the view is always built from a
      // validated service.
      DbService service = validateService(cmfEM, serviceId); // security
      // Create a separate call for "entity based" charts library view.
      View view;
      // It may be used after the user has selected some entity from the UI.
      if (entityName != null) {
        view = viewFactory.getChartsLibraryView(service, sectionName, entityName, entityTypeTopicName, key);
      } else if ("status".equals(sectionName)) {
        View defaultStatusPageView = viewFactory.getServiceStatusPageView(service);
        try {
          // Looks up a saved view under the default view's name; a null result keeps the default.
          DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
          view = ViewUtils.getView(dao, defaultStatusPageView.getName());
          if (view == null) {
            view = defaultStatusPageView;
          }
        } catch (Exception ex) {
          LOG.error("Exception while looking up saved status page view ", ex);
          view = defaultStatusPageView;
        }
      } else {
        // Or it may be used only for selecting a particular entity.
        view = viewFactory.getChartsLibraryView(service, sectionName, topicName, key);
      }
      // The status is always "OK"; failures in validation or the factory propagate as exceptions
      // instead.
      return new JsonResponse<View>("OK", view);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Get the charts library view.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/chartsLibraryView", method = RequestMethod.GET)
  public @ResponseBody JsonResponse<View> getRoleChartsLibraryView(HttpSession session, TimeControlParameters tcParams,
                                                            @PathVariable long roleId,
                                                            @RequestParam(value = "sectionName", required = true) String sectionName,
                                                            @RequestParam(value = "topicName", required = false) String topicName,
                                                            @RequestParam(value = "entityName", required = false) String entityName,
                                                            @RequestParam(value = "entityTypeTopicName", required = false) String entityTypeTopicName) {
    // Mirrors the service view endpoint, without a key.
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = validateRole(cmfEM, roleId);
      // Create a separate call for "entity based" charts library view.
      View view;
      // It may be used after the user has selected some entity from the UI.
      if (entityName != null) {
        view = viewFactory.getChartsLibraryView(role, sectionName, entityName, entityTypeTopicName);
      } else if ("status".equals(sectionName)) {
        // The default status view is built from the role, and a saved view under that view's name
        // overrides it.
        View defaultStatusPageView = viewFactory.getRoleStatusPageView(role);
        try {
          DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
          view = ViewUtils.getView(dao, defaultStatusPageView.getName());
          if (view == null) {
            view = defaultStatusPageView;
          }
        } catch (Exception ex) {
          LOG.error("Exception while looking up saved status page view ", ex);
          view = defaultStatusPageView;
        }
      } else {
        // Or it may be used only for selecting a particular entity.
        view = viewFactory.getChartsLibraryView(role, sectionName, topicName);
      }
      // Same "OK" response shape as the service endpoint.
      return new JsonResponse<View>("OK", view);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Get the charts library view.
   */
  @RequestMapping(value = "hardware/hosts/{hostId}/chartsLibraryView", method = RequestMethod.GET)
  public @ResponseBody JsonResponse<View> getHostChartsLibraryView(HttpSession session, TimeControlParameters tcParams,
                                                            @PathVariable long hostId,
                                                            @RequestParam(value = "sectionName", required = true) String sectionName,
                                                            @RequestParam(value = "topicName", required = false) String topicName,
                                                            @RequestParam(value = "entityName", required = false) String entityName,
                                                            @RequestParam(value = "entityTypeTopicName", required = false) String entityTypeTopicName) {
    // Mirrors the service view endpoint for hosts.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = validateHost(cmfEM, hostId);
      // Create a separate call for "entity based" charts library view.
      View view;
      // It may be used after the user has selected some entity from the UI.
      if (entityName != null) {
        view = viewFactory.getChartsLibraryView(host, sectionName, entityName, entityTypeTopicName);
      } else if ("status".equals(sectionName)) {
        // Takes no host argument, so every host starts from the same default status view and saved
        // override.
        View defaultStatusPageView = viewFactory.getHostStatusPageView();
        try {
          DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
          view = ViewUtils.getView(dao, defaultStatusPageView.getName());
          if (view == null) {
            view = defaultStatusPageView;
          }
        } catch (Exception ex) {
          LOG.error("Exception while looking up saved status page view ", ex);
          view = defaultStatusPageView;
        }
      } else {
        // Or it may be used only for selecting a particular entity.
        view = viewFactory.getChartsLibraryView(host, sectionName, topicName);
      }
      // Same "OK" response shape as the other view endpoints.
      return new JsonResponse<View>("OK", view);
    } finally {
      cmfEM.close();
    }
  }
}
