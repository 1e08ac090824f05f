/*
 * Serves the HBase tables overview page and the JSON chart view behind it, for one service.
 * tablesPage validates the service inside a read-only transaction and runs a time-series metadata
 * query for the service's non-system tables. It turns the results into the page's entity list,
 * attaches a one-section charts library and renders the page. The page then fetches its chart view
 * from tablesJson. tablesJson repeats the service validation and authority check, then returns the
 * predefined view for all tables or for one named table.
 */
package com.wellerix.server.web.cmf.hbase;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.SimpleServiceViewPage;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class HBaseController extends BaseCmonController {

  @Autowired
  private ViewFactory viewFactory;

  /**
   * Shared route prefix; {serviceId} binds to each handler's serviceId path variable, giving
   * services/{serviceId}/hbase/tables and services/{serviceId}/hbase/tables.json.
   */
  private static final String BASE_PATH = "services/{serviceId}/hbase/";

  /**
   * Package-visible so tests can set it directly; it supplies the username and admin flag that
   * scope the entity metadata query.
   */
  @Autowired
  @VisibleForTesting
  CurrentUserManager currentUserMgr;

  /**
   * Builds the page in a fixed order: time control first, because its time range bounds the entity
   * query, then entities, the charts library, the authority check, and finally the renderer.
   */
  @RequestMapping(BASE_PATH + "tables")
  public ModelAndView tablesPage(HttpSession session,
      TimeControlParameters tcParams,
      @PathVariable Long serviceId) throws IOException {

    SimpleServiceViewPage page = new SimpleServiceViewPage();

    TimeControlModel timeControlModel = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE,
        tcParams);
    timeControlModel.setShowRange(true);
    page.setTimeControlModel(timeControlModel);
    page.setSelectedPathType(CmfPath.Type.TABLES);
    page.setPageDescription(I18n.t("label.hbaseTablesOverviewDescription"));
    page.setEntitiesHeader(I18n.t("label.reports.htables"));
    page.setAllEntitiesLabel(I18n.t("label.allTables"));
    page.setEnableTriggers(true);

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is opened for rollback and read-only, so nothing the page lookup touches
      // is persisted; the finally block closes the manager even when validation or the query
      // throws.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);

      // Populate entities. We don't support the filter, at least yet.
      ViewBinder vb = new ViewBinder();
      Map<String, String> viewContext = vb.getContext(service, null);
      // $SERVICENAME is a placeholder that vb.bind fills from the service's view context, so only
      // tables of this service with systemTable false are matched.
      String query = "SELECT 1 WHERE category = HTABLE and systemTable = false and serviceName=$SERVICENAME";

      TimeSeriesQueryService queryService =
          new TimeSeriesQueryService(getMgmtServiceLocator(),
              getFirehoseRequestPool(),
              serviceProvider.getScmParamTrackerStore());


      // Results are limited to the selected start and end times and capped at
      // ENTITY_METADATA_QUERY_STREAM_LIMIT entries; the username and ROLE_ADMIN flag are passed
      // through to the query service.
      List<TimeSeriesResponse.Metadata> entityMetadataList =
          queryService.getEntityMetadataListFromQuery(
              vb.bind(query, viewContext),
              timeControlModel.getTimeRange().getStartTime(),
              timeControlModel.getTimeRange().getEndTime(),
              TimeSeriesQueryService.ENTITY_METADATA_QUERY_STREAM_LIMIT,
              currentUserMgr.getUsername(),
              currentUserMgr.hasAuthority("ROLE_ADMIN"));
      List<ViewFactory.EntityDescription> entities = Lists.newArrayList();
      // Each metadata entry becomes one description pairing the table-name attribute with the
      // entity display name; if nothing matched, the page gets an empty list.
      for (TimeSeriesResponse.Metadata metadata : entityMetadataList) {
        entities
            .add(new ViewFactory.EntityDescription(
                    metadata.getAttributes().
                        get(MonitoringTypes.HTABLE_NAME_ATTRIBUTE.toString()),
                    metadata.getEntityDisplayName()));
      }
      // Keyed by the HTABLE entity type, so the page lists every table under that one type.
      page.setEntities(ImmutableMap.of(MonitoringTypes.HTABLE_ENTITY_TYPE.toString(), entities));

      // One "tables" section with a default topic and a default entity-type topic for HTABLE, so
      // charts exist both for the whole service and for a single selected table.
      ViewFactory.ChartsLibrary.Builder builder =
          new ViewFactory.ChartsLibrary.Builder()
              .addSection(new ViewFactory.Section.Builder("tables")
                              .addTopic("default", new View.Builder())
                              .setEntityType(MonitoringTypes.HTABLE_ENTITY_TYPE)
                              .addEntityTypeTopic("default", new View.Builder())
                              .build());
      ViewFactory.ChartsLibrary chartsLibrary = builder.build();

      page.setChartsLibrary(chartsLibrary);
      // Throws SecurityException unless the user holds one of the authorities listed in checkAuth.
      checkAuth(service);
      ServiceHandler sh = getServiceHandler(service);
      // The rendered page loads its charts from tables.json, which tablesJson serves.
      String getViewUrl = CmfPath.HBase.getSubpathUrl(service, "tables.json");
      page.setContext(new ViewBinder().getContext(service, null));
      return JamonModelAndView.of(page.makeRenderer(service, sh,
          I18n.t("label.hbaseTablesOverview"),
          getViewUrl));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the chart view for the tables page, wrapped with status "OK".
   */
  @RequestMapping(value = BASE_PATH + "tables.json", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<View> tablesJson(HttpSession session,
      TimeControlParameters tcParams,
      @PathVariable Long serviceId,
      @RequestParam(value = "filter", required = false) String filter,
      @RequestParam(value = "entityName", required = false, defaultValue = "") String entityName) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Validation and the authority check both run before any view is built; the entity manager
      // is closed before the view lookup because only these checks need it.
      DbService service = validateService(cmfEM, serviceId);
      // Does the user have permission to view service?
      checkAuth(service);
    } finally {
      cmfEM.close();
    }
    // entityName defaults to "", so a request that omits it or sends it empty gets the all-tables
    // view; any other value selects that single table's view.
    if (Strings.isNullOrEmpty(entityName)) {
      View view = viewFactory.getPredefinedViews().getHTablesView();
      return new JsonResponse<View>("OK", view);
    } else {
      View view = viewFactory.getPredefinedViews().getHTableView(entityName);
      return new JsonResponse<View>("OK", view);
    }
  }

  /**
   * Passes if the user holds any one of ROLE_ADMIN, AUTH_BDR_ADMIN, AUTH_DASHBOARDS or AUTH_AUDITS
   * for the service; otherwise throws SecurityException.
   */
  private void checkAuth(DbService service) {
    if (!hasAnyAuth(service, "ROLE_ADMIN", "AUTH_BDR_ADMIN",
        "AUTH_DASHBOARDS", "AUTH_AUDITS")) {
      throw new SecurityException();
    }
  }
}
