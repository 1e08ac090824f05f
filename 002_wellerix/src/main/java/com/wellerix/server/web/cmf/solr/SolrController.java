/*
 * Serves the Solr collections page and the JSON view definitions it loads. collectionsPage opens a
 * read-only, rollback-only entity manager, validates the service and runs a time-series metadata
 * query for the service's SOLR_COLLECTION entities over the page's time range. It then builds the
 * entity list, a one-section chart library, an authority check and a renderer whose view URL
 * points at collectionsJson. collectionsJson repeats the service validation and authority check,
 * closes the manager, and returns either the all-collections view or a single collection's view
 * from the injected ViewFactory.
 */
package com.wellerix.server.web.cmf.solr;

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

/**
 * Controller for Solr related pages.
 *
 */
@Controller
@RequestMapping({"/*"})
public class SolrController extends BaseCmonController {

  @Autowired
  private ViewFactory viewFactory;

  private static final String BASE_PATH = "services/{serviceId}/solr/";

  @VisibleForTesting
  @Autowired
  CurrentUserManager currentUserMgr;


  // Builds the collections overview page; the entity manager is closed in the finally block
  // whether the page is returned or an exception escapes from validation, the query or rendering
  // setup.
  @RequestMapping({ "services/{serviceId}/solr/collections" })
  public ModelAndView collectionsPage(HttpSession session,
      TimeControlParameters tcParams, @PathVariable Long serviceId) throws IOException {
    SimpleServiceViewPage page = new SimpleServiceViewPage();

    // The same TimeControlModel supplies the start and end times of the metadata query below, so
    // the listed collections are those seen within the range the user has selected.
    TimeControlModel timeControlModel = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, tcParams);
    timeControlModel.setShowRange(true);
    page.setTimeControlModel(timeControlModel);

    // Path data
    page.setSelectedPathType(CmfPath.Type.COLLECTIONS);

    page.setPageDescription(I18n.t("label.solrCollectionsOverviewDescription"));
    page.setEntitiesHeader(I18n.t("label.collections"));
    page.setAllEntitiesLabel(I18n.t("label.allCollections"));
    page.setEnableTriggers(true);

    // Get entity metadata
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);

      ViewBinder vb = new ViewBinder();
      Map<String, String> viewContext = vb.getContext(service, null);

      // The SERVICENAME variable is left unbound here; vb.bind fills it from the context that
      // ViewBinder built for this service before the query runs.
      String query = "SELECT 1 WHERE category = SOLR_COLLECTION AND serviceName=$SERVICENAME";

      TimeSeriesQueryService queryService = new TimeSeriesQueryService(
          getMgmtServiceLocator(), getFirehoseRequestPool(),
          serviceProvider.getScmParamTrackerStore());
      List<TimeSeriesResponse.Metadata> entityMetadataList;
      // Results are capped at ENTITY_METADATA_QUERY_STREAM_LIMIT. The current username and whether
      // the user holds ROLE_ADMIN are passed along with the query.
      entityMetadataList = queryService.getEntityMetadataListFromQuery(
          vb.bind(query, viewContext),
          timeControlModel.getTimeRange().getStartTime(),
          timeControlModel.getTimeRange().getEndTime(),
          TimeSeriesQueryService.ENTITY_METADATA_QUERY_STREAM_LIMIT,
          currentUserMgr.getUsername(),
          currentUserMgr.hasAuthority("ROLE_ADMIN"));

      List<ViewFactory.EntityDescription> entities = Lists.newArrayList();
      for (TimeSeriesResponse.Metadata metadata : entityMetadataList) {
        // Each entity pairs the collection-name attribute with the display name. String.class.cast
        // returns null when the attribute is absent and throws ClassCastException if it holds a
        // non-String value.
        entities.add(new ViewFactory.EntityDescription(
            String.class.cast(
                metadata.getAttributes().get(
                    MonitoringTypes.SOLR_COLLECTION_NAME_ATTRIBUTE.toString())),
                    metadata.getEntityDisplayName()
            ));
      }
      // The single map key is the Solr collection entity type, so all descriptions fall under that
      // one type.
      page.setEntities(
          ImmutableMap.of(
              MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE.toString(),
              entities));

      // One "collections" section with a "default" topic both for the section and for the
      // collection entity type, each starting from an empty View.Builder.
      ViewFactory.ChartsLibrary.Builder builder
      = new ViewFactory.ChartsLibrary.Builder()
      .addSection(
        new ViewFactory.Section.Builder("collections")
        .addTopic(
          "default",
          new View.Builder())
        .setEntityType(
          MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
        .addEntityTypeTopic(
          "default",
          new View.Builder())
        .build());
      ViewFactory.ChartsLibrary chartsLibrary = builder.build();
      page.setChartsLibrary(chartsLibrary);

      // collectionsJson checks the same four authorities, so the page and its data endpoint share
      // one access rule.
      verifyUserAnyAuth(
          service,
          "AUTH_BDR_ADMIN",
          "ROLE_ADMIN",
          "AUTH_DASHBOARDS",
          "AUTH_AUDITS");

      ServiceHandler sh = getServiceHandler(service);

      // This URL is served by collectionsJson below, which links the rendered page to its view
      // definitions.
      String getViewUrl = CmfPath.Solr.getSubpathUrl(service, "collections.json");

      page.setContext(new ViewBinder().getContext(service, null));
      return JamonModelAndView.of(
          page.makeRenderer(
              service,
              sh,
              I18n.t("label.solrCollectionsOverview"),
              getViewUrl));
    } finally {
      cmfEM.close();
    }

  }

  // Validation and the authority check happen inside the transaction. The view lookup itself needs
  // only the ViewFactory, so it runs after the manager is closed.
  @RequestMapping(value = { "services/{serviceId}/solr/collections.json" }, method = { RequestMethod.GET })
  @ResponseBody
  public JsonResponse<View> collectionsJson(HttpSession session,
      TimeControlParameters tcParams, @PathVariable Long serviceId,
      @RequestParam(value = "filter", required = false) String filter,
      @RequestParam(value = "entityName", required = false, defaultValue = "") String entityName) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(
          service,
          "AUTH_BDR_ADMIN",
          "ROLE_ADMIN",
          "AUTH_DASHBOARDS",
          "AUTH_AUDITS");
    } finally {
      cmfEM.close();
    }

    // entityName defaults to "" when the parameter is missing, so an omitted or blank name selects
    // the all-collections view, while any other value is looked up as one collection.
    if (Strings.isNullOrEmpty(entityName)) {
      // this is an "all collection" view
      View view = viewFactory.getPredefinedViews().getCollectionsView();
      return new JsonResponse<View>("OK", view);
    }

    View view = viewFactory.getPredefinedViews().getCollectionView(entityName);
    return new JsonResponse<View>("OK", view);
}
}
