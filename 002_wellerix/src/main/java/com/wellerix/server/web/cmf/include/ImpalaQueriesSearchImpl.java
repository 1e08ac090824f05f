/*
 * Renders the server-side HTML for a query search page, then a script that builds the client-side
 * search object over that markup. The constructor copies the service and the two attribute lists
 * out of the argument holder into final fields. renderNoFlush writes everything in document order
 * to one writer: the filter form, feedback areas, facets, a results and charts tab pair,
 * client-side row templates, and the closing script. Sub-templates and renderQueryResults write
 * into the same writer at the current position. Admin authority is checked once and decides both
 * the cancel menu entry and the isAdmin value handed to the script.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.ApiPath;
import com.wellerix.server.web.cmf.impala.ImpalaSuggestedFilters;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.work.WorkSuggestedFilter;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TimeRangeSelection;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Base implementation of ImpalaQueriesSearch
 */
public class ImpalaQueriesSearchImpl extends AbstractTemplateImpl
  implements ImpalaQueriesSearch.Intf
{

/**
 * Service the page is for; used for the admin authority check, the view context, the service name
 * and the export path given to the script.
 */
private final DbService service;
/**
 * Attribute metadata turned into JSON and embedded in the script as the availableAttributes array
 * literal.
 */
private final List<AvroFilterMetadata> availableAttributes;
/**
 * Attribute names turned into JSON and embedded in the script as userSelectedAttributes, next to
 * the fixed defaultAttributes list.
 */
private final List<String> userSelectedAttributes;
  /**
   * Hook for defaulting optional arguments; this template declares none, so the holder is returned
   * unchanged. It is static so it can run inside the super constructor call.
   */
  protected static ImpalaQueriesSearch.ImplData __jamon_setOptionalArguments(final ImpalaQueriesSearch.ImplData jamonArgs) {
    return jamonArgs;
  }

  /**
   * The holder is passed to the superclass first, then the three values are read from it; all are
   * final, so each render of this instance uses the same service and lists.
   */
  public ImpalaQueriesSearchImpl(final TemplateManager jamonTemplateManager, final ImpalaQueriesSearch.ImplData jamonArgs) {
    super(jamonTemplateManager, __jamon_setOptionalArguments(jamonArgs));
    service = jamonArgs.getService();
    availableAttributes = jamonArgs.getAvailableAttributes();
    userSelectedAttributes = jamonArgs.getUserSelectedAttributes();
  }

  /**
   * Writes the whole page without flushing. Order matters: the closing script looks up elements by
   * ids and classes written earlier, such as impala-query-filters, query-search-input and
   * impala-queries-list-container.
   */
  @Override
  public void renderNoFlush(final Writer jamonWriter) throws IOException
  {
    // Used only once, near the end, to build the workViewContext JSON for the service with a null
    // second argument.
    ViewBinder vb = new ViewBinder();
    // One variable feeds both the dialog's id and the script's selectAttributesId, so the client
    // finds the dialog the server rendered; changing it here changes both.
    String selectAttributesId = "select-attributes-dialog";
    // Evaluated once per render and reused in two places: it gates the cancel entry in the actions
    // template and becomes the isAdmin option in the script.
    boolean hasAdminAuthority =
        CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");
    // Text placed inside quoted attribute values, such as this placeholder, is written with
    // STRICT_HTML escaping, while text between tags uses HTML escaping; the same split runs
    // through the rest of the method.
    jamonWriter.write("<div id=\"impala-query-filters\" class=\"cmf-search-panel filtersSection\">\n  <form class=\"form-horizontal\">\n    <div class=\"row-fluid keep clearfix\">\n      <div class=\"col-sm-8 span8\">\n        <textarea class=\"form-control query-search-input input-block-level\" rows=\"2\" placeholder=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.impala.queryFilterPlaceholder")), jamonWriter);
    jamonWriter.write("\" name=\"impala-query\"\n          data-bind=\"value: filters, valueUpdate: 'afterkeydown',\n          event: { keypress: searchOnEnter }, autofocus: true\"></textarea>\n      </div>\n      <div class=\"col-sm-4 span4\">\n        <button class=\"btn btn-primary\" data-bind=\"click: search\">\n          ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.search")), jamonWriter);
    jamonWriter.write("\n        </button>\n\n        <div class=\"btn-group\">\n          <button class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\">\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.form.suggestions")), jamonWriter);
    jamonWriter.write(" <span class=\"caret\"></span>\n          </button>\n          <ul class=\"dropdown-menu pull-right\">\n            <li class=\"dropdown-header nav-header\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.suggested")), jamonWriter);
    jamonWriter.write("\n            </li>\n            <li>\n              ");

      // Writes one link per suggested filter, with the filter text in data-filter and the label as
      // link text. If the list is empty, the Suggested header and an empty list item are still
      // written.
      for (WorkSuggestedFilter filter : ImpalaSuggestedFilters.getFilters()) {
    jamonWriter.write("\n                <a href=\"#\" data-filter=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(filter.getFilter()), jamonWriter);
    jamonWriter.write("\"\n                    data-bind=\"click: useSuggestedFilter\">\n                  ");
    Escaping.HTML.write(StandardEmitter.valueOf(filter.getLabel()), jamonWriter);
    jamonWriter.write("\n                </a>\n              ");

      }
    // The divider and the Recent header are written unconditionally, but the client shows them
    // only when recentFilters has entries, and it fills the items from that array.
    jamonWriter.write("\n            </li>\n            <!-- ko if: recentFilters().length -->\n              <li class=\"divider\"></li>\n              <li class=\"dropdown-header nav-header\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.recent")), jamonWriter);
    jamonWriter.write("\n              </li>\n              <!-- ko foreach: recentFilters -->\n              <li>\n                <a href=\"#\" data-bind=\"click: $parent.useFilter, text: $data\"></a>\n              </li>\n              <!-- /ko -->\n            <!-- /ko -->\n          </ul>\n        </div>\n        <i class=\"filter-result-spinner cui-spinner cui-spinner-xs\"\n            data-bind=\"visible: liveServerRequest\" style=\"display: none;\"></i>\n        <div class=\"pull-right\">\n          ");

    // The time range control renders into the right-hand column of the form row, sharing this
    // writer.
    TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);

    jamonWriter.write("\n        </div>\n      </div><!-- .col-sm-4 -->\n    </div><!-- .row-fluid keep -->\n  </form>\n</div>\n\n<div class=\"clearfix\">\n  ");

    // This feedback area is set up before rendering with a container class and the warning and
    // error event names it listens for. The charts tab's instance below gets no setters and so
    // keeps its own defaults.
    QueryFeedback queryFeedback = new QueryFeedback(getTemplateManager());
    queryFeedback.setContainerClass("search-feedback");
    queryFeedback.setWarningEventName("searchWarningsChanged");
    queryFeedback.setErrorEventName("searchErrorsChanged");
    queryFeedback.renderNoFlush(jamonWriter);

    jamonWriter.write("\n\n  <div class=\"filter-panel well\">\n    ");

    // Facets render inside the filter panel to the left of the results table; the script later
    // takes the first element with class work-facets as its facetsContainer.
    WorkFacets workFacets = new WorkFacets(getTemplateManager());
    workFacets.renderNoFlush(jamonWriter);

    // The select-attributes and export buttons carry only classes and href "#"; the client-side
    // code attaches their behaviour.
    jamonWriter.write("\n  </div>\n  <div class=\"table-panel\">\n    <div class=\"btn-toolbar pull-right\">\n      <a href=\"#\" class=\"btn btn-default pull-right select-attributes\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.selectAttributes")), jamonWriter);
    jamonWriter.write("</a>\n      <a href=\"#\" class=\"btn btn-default pull-right export\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.export")), jamonWriter);
    jamonWriter.write("</a>\n    </div>\n    <ul class=\"nav nav-tabs\">\n      <li class=\"active\">\n        <a href=\"#query-results\" data-toggle=\"tab\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.results")), jamonWriter);
    jamonWriter.write("</a>\n      </li>\n      <li>\n        <a href=\"#query-charts\" data-toggle=\"tab\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.charts")), jamonWriter);
    jamonWriter.write("</a>\n      </li>\n    </ul>\n    <div class=\"tab-content\">\n      <div class=\"tab-pane active\" id=\"query-results\">\n        ");
     // The results tab gets the list container and its status messages from the private method
     // below.
     renderQueryResults(jamonWriter); 
    jamonWriter.write("\n      </div>\n      <div class=\"tab-pane\" id=\"query-charts\">\n        <br>\n        ");

    // Second, unconfigured feedback area, placed above the charts container in the charts tab.
    QueryFeedback chartsFeedback = new QueryFeedback(getTemplateManager());
    chartsFeedback.renderNoFlush(jamonWriter);

    jamonWriter.write("\n        <div class=\"query-charts-container\"></div>\n      </div>\n    </div>\n  </div>\n</div>\n\n");

    // The attribute chooser dialog is rendered after the main layout with the shared id, so the
    // script can open it by that id.
    SelectWorkAttributes selectWorkAttributes = new SelectWorkAttributes(getTemplateManager());
    selectWorkAttributes.setId(selectAttributesId);
    selectWorkAttributes.renderNoFlush(jamonWriter);

    // The three script blocks of type text/html are not run by the browser. The client binds them
    // by id: template-work-results names template-work-result-time and
    // template-work-result-actions, so those ids must stay in step. In the row template,
    // rowsProduced is shown only when it is 0 or positive, which hides null and undefined values.
    // The status line appears only for failed rows that carry a query_status synthetic attribute.
    // Each selected attribute is listed only when the row has a truthy value under that
    // attribute's name.
    jamonWriter.write("\n\n<script type=\"text/html\" id=\"template-work-results\">\n  <ul class=\"list-unstyled unstyled work-search-results\" data-bind=\"foreach: results, visible: results() && results().length > 0\" style=\"display: none;\">\n    <li>\n\n      <!-- ko template:{ name: 'template-work-result-time' } --><!-- /ko -->\n      <div class=\"content\">\n        <p class=\"statement\" rel=\"tooltip\" data-placement=\"left\" data-bind=\"toggleExpansion: statement\", title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("impala.analysis.statement.description")), jamonWriter);
    jamonWriter.write("\">\n          <span data-bind=\"formattedStatement: statement\"></span>\n        </p>\n\n        <ul class=\"list-inline properties\">\n          <li>\n            <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.impala.queryDetails.tooltip.user")), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.user")), jamonWriter);
    jamonWriter.write(":</span>\n            <span class=\"value\" data-bind=\"text: user\"></span>\n          </li>\n          <li>\n            <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.impala.queryDetails.tooltip.database")), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.database")), jamonWriter);
    jamonWriter.write(":</span>\n            <span class=\"value\" data-bind=\"text: defaultDatabase\"></span>\n          </li>\n          <li>\n            <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.impala.queryDetails.tooltip.queryType")), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.queryType")), jamonWriter);
    jamonWriter.write(":</span>\n            <span class=\"value\" data-bind=\"text: queryType\"></span>\n          </li>\n          <li>\n            <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.impala.queryDetails.tooltip.frontendHost")), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.coordinator")), jamonWriter);
    jamonWriter.write(":</span>\n            <span class=\"value\"><a data-bind=\"attr: { href: frontendHostURL }, text: frontendHostName\"></a></span>\n          </li>\n          <li>\n            <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("impala.analysis.query_duration.description")), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.duration")), jamonWriter);
    jamonWriter.write(":</span>\n            <span class=\"value\" data-bind=\"formattedDuration: durationMillis\"></span>\n          </li>\n          <!-- ko if: rowsProduced === 0 || rowsProduced > 0 -->\n            <li>\n              <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.impala.queryDetails.tooltip.rowsProduced")), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.rowsProduced")), jamonWriter);
    jamonWriter.write(":</span>\n              <span class=\"value\" data-bind=\"text: rowsProduced\"></span>\n            </li>\n          <!-- /ko -->\n          <!-- ko if: isFailed && syntheticAttributes && syntheticAttributes.query_status -->\n            <li>\n              <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("impala.analysis.query_status.description")), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("impala.analysis.query_status.name")), jamonWriter);
    // The time column shows the start time, then a label for each state flag that is set. The end
    // time follows only when the row is not running.
    jamonWriter.write(":</span>\n              <span class=\"value\" data-bind=\"text: syntheticAttributes.query_status\"></span>\n            </li>\n          <!-- /ko -->\n          <!-- ko foreach: $parent.selectedAttributes -->\n            <!-- ko if: $parent[name] -->\n              <li>\n                <span class=\"text-muted\" rel=\"tooltip\" data-bind=\"text: displayName + ':', attr: { title: tooltip }\"></span>\n                <span class=\"value\" data-bind=\"humanizedAttribute: $parent[name], humanizedAttributeUnit: unit\"></span>\n              </li>\n            <!-- /ko -->\n          <!-- /ko -->\n        </ul>\n      </div>\n      <!-- ko template:{ name: 'template-work-result-actions' } --><!-- /ko -->\n    </li>\n  </ul>\n</script>\n\n<script type=\"text/html\" id=\"template-work-result-time\">\n  <div class=\"time\">\n    <div data-bind=\"formattedDate: startTimeMillis, formattedDateMethod: 'humanizeDateTimeShort'\"></div>\n\n    <!-- ko if: isRunning -->\n      <span class=\"label label-info\">\n        <i class=\"fa fa-play white\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.executing")), jamonWriter);
    jamonWriter.write("\n      </span>\n    <!-- /ko -->\n    <!-- ko if: isWaiting -->\n      <span class=\"label label-info\">\n        <i class=\"fa fa-clock-o white\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.waiting")), jamonWriter);
    jamonWriter.write("\n      </span>\n    <!-- /ko -->\n    <!-- ko if: isFailed -->\n      <span class=\"label label-danger\">\n        <i class=\"fa fa-exclamation-circle white\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.error")), jamonWriter);
    jamonWriter.write("\n      </span>\n    <!-- /ko -->\n    <!-- ko if: canceled -->\n      <span class=\"label label-info\">\n        <i class=\"fa fa-ban white\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cancelled")), jamonWriter);
    jamonWriter.write("\n      </span>\n    <!-- /ko -->\n\n    <!-- ko ifnot: isRunning -->\n      <span>&nbsp;-</span><br>\n      <span data-bind=\"formattedDate: endTimeMillis, formattedDateMethod: 'humanizeDateTimeShort'\"></span>\n    <!-- /ko -->\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"template-work-result-actions\">\n  <div class=\"actions\">\n    <div class=\"btn-group\">\n      <a href=\"#\" class=\"btn btn-link btn-sm\" data-toggle=\"dropdown\">\n        <i aria-hidden=\"true\" class=\"fa fa-ellipsis-v fa-lg\"></i>\n      </a>\n      <ul class=\"dropdown-menu pull-right\">\n        ");
    // Non-admins get neither the cancel entry nor its divider. For admins, the client further
    // limits the entry to rows where isRunning() is true and cancelable is set.
    if(hasAdminAuthority){
    jamonWriter.write("\n          <!-- ko if: isRunning() && cancelable -->\n            <li>\n              <a data-bind=\"click: cancel\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("</a>\n            </li>\n            <li class=\"divider\"></li>\n          <!-- /ko -->\n        ");

    }
    // The details link is always present but gets the disabled class when no runtime profile is
    // available for the row.
    jamonWriter.write("\n        <li>\n          <a data-bind=\"attr: {href: detailsUrl}, css: {disabled: !runtimeProfileAvailable}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.queryDetails")), jamonWriter);
    // Application links call setFilterAndSearch on the parent, replacing the current filter;
    // external links just navigate to their target.
    jamonWriter.write("</a>\n        </li>\n        <!-- ko if: anyLinks -->\n          <!-- ko foreach: appLinks -->\n            <li>\n              <a href=\"#\" data-bind=\"text: text, click: $parent.setFilterAndSearch\"></a>\n            </li>\n          <!-- /ko -->\n          <!-- ko foreach: externalLinks -->\n            <li>\n              <a href=\"#\" data-bind=\"text: text, attr: { href: target }\"></a>\n            </li>\n          <!-- /ko -->\n        <!-- /ko -->\n      </ul>\n    </div>\n  </div>\n</script>\n\n");

    // Given the same module name the require call below loads, so the two strings must match.
    ProdScript prodScript = new ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/impala/ImpalaQueriesSearch");

    // The containers passed in are elements located by the ids and classes written above;
    // queriesContainer is the element that renderQueryResults writes.
    jamonWriter.write("\n<script type=\"text/javascript\">\n  require(['cloudera/impala/ImpalaQueriesSearch'], function(ImpalaQueriesSearch) {\n    var queriesSearch = new ImpalaQueriesSearch({\n      filterContainer: $('#impala-query-filters')[0],\n      queryInputContainer: $('.query-search-input'),\n      queriesContainer: $('#impala-queries-list-container')[0],\n      facetsContainer: $('.work-facets')[0],\n      executingQueriesUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/impala/executingQueries"), jamonWriter);
    jamonWriter.write("',\n      completedQueriesUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/impala/completedQueries"), jamonWriter);
    jamonWriter.write("',\n      chartsContainer: '.query-charts-container',\n      workViewUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/impala/queriesView"), jamonWriter);
    jamonWriter.write("',\n      workViewContext: ");
    // The view context is serialized to JSON, passed through escapeForJS, and written with no
    // further escaping, so it lands unquoted as an object literal rather than a string.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(vb.getContext(service, null)))), jamonWriter);
    jamonWriter.write(",\n      isAdmin: '");
    // The boolean is written between quotes, so the client receives the text 'true' or 'false',
    // not a boolean.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(hasAdminAuthority), jamonWriter);
    jamonWriter.write("',\n      cancelQueryUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/impala/cancelQuery"), jamonWriter);
    jamonWriter.write("',\n      serviceName: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(service.getName())), jamonWriter);
    jamonWriter.write("',\n      queryDetailsUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/impala/queryDetails"), jamonWriter);
    jamonWriter.write("',\n      queryChartsUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/impala/queryCharts"), jamonWriter);
    jamonWriter.write("',\n      typeaheadUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/impala/typeahead"), jamonWriter);
    jamonWriter.write("',\n      updateRecentFiltersUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/impala/updateRecentFilters"), jamonWriter);
    jamonWriter.write("',\n      getRecentFiltersUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/impala/recentFilters"), jamonWriter);
    jamonWriter.write("',\n      availableAttributes: ");
    // Both attribute lists go through the same JSON, escapeForJS and unescaped path as the view
    // context, so they arrive as array literals.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(availableAttributes))), jamonWriter);
    jamonWriter.write(",\n      userSelectedAttributes: ");
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(userSelectedAttributes))), jamonWriter);
    jamonWriter.write(",\n      selectAttributesId: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(selectAttributesId), jamonWriter);
    // Nine attribute names are hard-coded here as the client's default columns, independent of the
    // two lists passed from the server.
    jamonWriter.write("',\n      defaultAttributes: ['time_elapsed', 'duration', 'query_duration', 'rows_produced', 'user',\n        'coordinator_host_id', 'database', 'query_type', 'query_status'],\n      exportBasePath: '");
    // The export base path is built for this service's impalaQueries resource under the v7 API
    // path.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(ApiPath.forV7().forService(service).withResource("impalaQueries").toUrl()), jamonWriter);
    // applyBindings runs inside the require callback, so bindings are applied only after the
    // module has loaded and the object has been built.
    jamonWriter.write("'\n    });\n    queriesSearch.applyBindings();\n  });\n</script>\n");
  }

  /**
   * The container starts hidden through an inline display:none, and its visible: true binding
   * shows it only once client bindings are applied. This keeps unbound template markup out of
   * view. The load-more note appears when loading has finished and showLoadMore is true. The
   * no-results message appears when loading has finished and results is an empty array.
   */
  private void renderQueryResults(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div id=\"impala-queries-list-container\" data-bind=\"visible: true\" style=\"display: none;\">\n    <!-- ko template:{ name: 'template-work-results' } --><!-- /ko -->\n    <p class=\"load-more-container\" data-bind=\"visible: !loading() && showLoadMore()\" style=\"display: none;\">\n      ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.impala.filterTooBroad")), jamonWriter);
    jamonWriter.write("\n    </p>\n    <div class=\"message\" data-bind=\"visible: !loading() && results() && results().length === 0\" style=\"display: none;\">\n      ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.impala.noResultsFound")), jamonWriter);
    jamonWriter.write("\n    </div>\n  </div>\n");
  }
}
