/*
 * Renders the HTML fragment for the query history view into a caller-supplied writer. The fragment
 * holds a browser-side row template for query results, a filter form with suggested and recent
 * filters, an info alert, a nested QueryFeedback block, the results container, and a script that
 * starts the client search module. Output is written in one fixed order, and localized labels come
 * from I18n. Each label is escaped for where it lands: element text, attribute value or JavaScript
 * string. The only state is the service captured at construction, which supplies the service name
 * and the per-service details URL in the script options.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.work.WorkSuggestedFilter;
import com.wellerix.server.web.cmf.impala.ImpalaSuggestedFilters;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Implementation half of the ImpalaQueriesList template pair: the proxy fills ImplData, and the
 * template manager builds this class with that data before calling renderNoFlush.
 */
public class ImpalaQueriesListImpl
  extends AbstractTemplateImpl
  implements ImpalaQueriesList.Intf
{
  
  /**
   * Hook for filling optional arguments before the base constructor receives the data; this
   * template declares none, so the same ImplData is returned unchanged.
   */
  protected static ImpalaQueriesList.ImplData __jamon_setOptionalArguments(ImpalaQueriesList.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ImpalaQueriesListImpl(TemplateManager p_templateManager, ImpalaQueriesList.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The service is copied once from ImplData, and renderNoFlush dereferences it for its name and
    // path, so it must not be null by render time.
    service = p_implData.getService();
  }
  
  /**
   * Does not flush, so the fragment can be embedded in a larger page that flushes once at the end.
   */
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws IOException
  {
    // The browser does not run a script block of type text/html; Knockout uses it as the
    // resultTemplate applied to each entry of results further down. Names such as isRunning,
    // startTimeMillis and canceled must exist on each client-side result object.
    jamonWriter.write("<script type=\"text/html\" id=\"resultTemplate\">\n  <li class=\"default\" data-bind=\"animatedHide: canceled\">\n     <div class=\"measurement\">\n       <span class=\"timestamp\">\n           <p class=\"date\" data-bind=\"visible: isRunning\">\n              <span data-bind=\"formattedDate: startTimeMillis, formattedDateMethod: 'humanizeDateShort'\"></span>\n              <span data-bind=\"formattedDate: startTimeMillis, formattedDateMethod: 'humanizeTimeShort'\"></span>\n           </p>\n           <p class=\"date\" data-bind=\"visible: !isRunning\">\n            <span data-bind=\"formattedDate: startTimeMillis, formattedDateMethod: 'humanizeDateShort'\"></span>\n            <span data-bind=\"formattedDate: startTimeMillis, formattedDateMethod: 'humanizeTimeShort'\"></span> -\n            <span data-bind=\"formattedDate: endTimeMillis, formattedDateMethod: 'humanizeDateShort'\"></span>\n            <span data-bind=\"formattedDate: endTimeMillis, formattedDateMethod: 'humanizeTimeShort'\"></span>\n           </p>\n           <p data-bind=\"if: isRunning\">\n            <span class=\"label label-info\">\n              <i class=\"icon-play icon-white\"></i> ");
    // Labels placed as element text use HTML escaping, so markup characters in a translation show
    // as text.
    Escaping.HTML
      .write(StandardEmitter.valueOf(I18n.t("label.running")), jamonWriter);
    jamonWriter.write("\n            </span>\n           </p>\n           <p data-bind=\"if: isFailed\">\n            <span class=\"label label-important\">\n              <i class=\"icon-white icon-exclamation-sign\"></i> ");
    Escaping.HTML
      .write(StandardEmitter.valueOf(I18n.t("label.error")), jamonWriter);
    jamonWriter.write("\n            </span>\n           </p>\n           <p data-bind=\"if: isCanceled\">\n            <span class=\"label label-info\">\n              <i class=\"icon-white icon-ban-circle\"></i> ");
    Escaping.HTML
      .write(StandardEmitter.valueOf(I18n.t("label.canceled")), jamonWriter);
    jamonWriter.write("\n            </span>\n           </p>\n       </span>\n       <div class=\"result\">\n        <div class=\"actions pull-right\">\n          <div class=\"btn btn-danger\" data-bind=\"visible: cancelable, click: cancel\">");
    Escaping.HTML
      .write(StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("</div>\n          <a class=\"btn btn-primary\" data-bind=\"visible: !isRunning, attr: {\n            title: !runtimeProfileAvailable ? '");
    // This text sits inside a single-quoted string in a data-bind attribute, so it gets strict
    // HTML escaping, which also encodes quote characters; an apostrophe in a translation then
    // cannot end the string early.
    Escaping.STRICT_HTML
      .write(
        StandardEmitter
                    .valueOf(I18n
                        .t("message.impala.noRuntimeProfileAvailable")),
        jamonWriter);
    jamonWriter.write("' : null },\n            css: { disabled: !runtimeProfileAvailable }, click: viewDetails\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.details")),
      jamonWriter);
    jamonWriter.write("</a>\n        </div>\n        <div class=\"content\">\n          <p class=\"statement\" data-bind=\"formattedStatement: statement\"></p>\n        </div>\n        <div class=\"related\">\n          <!-- ko if: isRunning -->\n            <span rel=\"tooltip\" title=\"");
    // Tooltip titles are attribute values, so they get strict escaping like the one above, while
    // the visible label after them uses plain HTML escaping.
    Escaping.STRICT_HTML
      .write(StandardEmitter.valueOf(I18n
                 .t("message.impala.tooltip.timeElapsed")),
        jamonWriter);
    jamonWriter.write("\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.timeElapsed")),
      jamonWriter);
    jamonWriter.write(": <strong data-bind=\"formattedDuration: durationMillis\"></strong>\n            </span>\n          <!-- /ko -->\n          <!-- ko if: !isRunning -->\n            <span rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n
        .t("message.impala.tooltip.duration")), jamonWriter);
    jamonWriter.write("\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.duration")),
      jamonWriter);
    jamonWriter.write(": <strong data-bind=\"formattedDuration: durationMillis\"></strong>\n            </span>\n            <span rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML
      .write(
        StandardEmitter
                    .valueOf(I18n
                        .t("message.impala.queryDetails.tooltip.rowsProduced")),
        jamonWriter);
    jamonWriter.write("\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.rowsProduced")),
      jamonWriter);
    jamonWriter.write(": <strong data-bind=\"text: rowsProduced\"></strong>\n            </span>\n          <!-- /ko -->\n          <!-- ko if: user -->\n            <span rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter
          .valueOf(I18n.t("message.impala.queryDetails.tooltip.user")),
      jamonWriter);
    jamonWriter.write("\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.user")),
      jamonWriter);
    jamonWriter.write(": <strong data-bind=\"text: user\"></strong>\n            </span>\n          <!-- /ko -->\n          <!-- ko if: frontendHostName && frontendHostURL -->\n            <span rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML
      .write(
        StandardEmitter
            .valueOf(I18n
                .t("message.impala.queryDetails.tooltip.frontendHost")),
        jamonWriter);
    jamonWriter.write("\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.coordinator")),
      jamonWriter);
    jamonWriter
      .write(": <a data-bind=\"attr: { href: frontendHostURL }\"><strong data-bind=\"text: frontendHostName\"></strong></a>\n            </span>\n          <!-- /ko -->\n          <!-- ko if: defaultDatabase -->\n            <span rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n
        .t("message.impala.queryDetails.tooltip.database")), jamonWriter);
    jamonWriter.write("\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.database")),
      jamonWriter);
    jamonWriter.write(": <strong data-bind=\"text: defaultDatabase\"></strong>\n            </span>\n          <!-- /ko -->\n          <!-- ko if: queryType -->\n            <span rel=\"tooltip\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n
        .t("message.impala.queryDetails.tooltip.queryType")), jamonWriter);
    jamonWriter.write("\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.queryType")),
      jamonWriter);
    // The textarea value is bound to filters with updates after each keydown, so the model already
    // holds the typed text when searchOnEnter handles a keypress.
    jamonWriter.write(": <strong data-bind=\"text: queryType\"></strong>\n            </span>\n          <!-- /ko -->\n      </div>\n     </div>\n  </li>\n</script>\n\n<div id=\"impala-query-filters\" class=\"well\">\n    <form class=\"form-inline\">\n        <textarea rows=\"1\" placeholder=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n
        .t("message.impala.queryFilterPlaceholder")), jamonWriter);
    jamonWriter.write("\" name=\"impala-query\"\n            class=\"query-search-input\" data-bind=\"value: filters, valueUpdate: 'afterkeydown',\n            event: { keypress: searchOnEnter }\"></textarea>\n        <div class=\"btn-group\">\n          <button class=\"btn btn-primary\" data-bind=\"click: search\">\n            <i class=\"icon-search icon-white\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n
        .t("label.search")), jamonWriter);
    jamonWriter.write("\n          </button>\n          <button class=\"btn btn-primary dropdown-toggle\" data-toggle=\"dropdown\">\n            <span class=\"caret\"></span>\n          </button>\n          <ul class=\"dropdown-menu\">\n            <li class=\"nav-header\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n
        .t("label.suggested")), jamonWriter);
    jamonWriter.write("\n            </li>\n            <li>\n              ");
    // Writes one link per suggested filter. The filter expression goes into the data-filter
    // attribute with strict escaping, and the label becomes the link text. If the list is empty,
    // only the header and an empty list item appear.
    for (WorkSuggestedFilter filter : ImpalaSuggestedFilters.getFilters()) {
      jamonWriter.write("\n                <a href=\"#\" data-filter=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(filter.getFilter()),
        jamonWriter);
      jamonWriter
        .write("\"\n                    data-bind=\"click: useSuggestedFilter\">\n                  ");
      Escaping.HTML.write(StandardEmitter.valueOf(filter.getLabel()),
        jamonWriter);
      jamonWriter.write("\n                </a>\n              ");
    }
    jamonWriter.write("\n            </li>\n            <li class=\"divider\"></li>\n            <li class=\"nav-header\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.recent")),
      jamonWriter);
    // Recent filters are not rendered on the server; Knockout fills this list from recentFilters
    // on the client, using the recent-filter URLs passed to the script below.
    jamonWriter.write("\n            </li>\n            <!-- ko foreach: recentFilters -->\n            <li>\n              <a href=\"#\" data-bind=\"click: $parent.useFilter, text: $data\"></a>\n            </li>\n            <!-- /ko -->\n          </ul>\n        </div>\n      <i class=\"filter-result-spinner IconSpinner24x24\"\n            data-bind=\"visible: liveServerRequest\" style=\"display: none;\"></i>\n    </form>\n</div>\n\n<div class=\"CloseableAlert alert-info alert-block\" data-closeable-alert-id=\"requireImpala101\">\n  ");
    // Written with no escaping, so any markup inside this translation reaches the page as HTML;
    // the translated text must therefore be well-formed markup.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n
        .t("message.impala.require101")), jamonWriter);
    jamonWriter.write("\n</div>\n\n");
    // The nested template writes into the same writer without flushing, so its output lands
    // between the alert and the results container.
    QueryFeedback queryFeedback = new QueryFeedback(getTemplateManager());
    queryFeedback.renderNoFlush(jamonWriter);
    // The inline display:none hides the container until Knockout applies bindings; the binding
    // visible: true then shows it, so unbound template markup is not shown before the script runs.
    jamonWriter.write("\n\n<div id=\"impala-queries-list-container\" class=\"history-search\"\n    data-bind=\"visible: true\" style=\"display: none;\">\n  <ul id=\"impala-completed-queries-list\" class=\"event-list\"\n      data-bind=\"template: { name: 'resultTemplate', foreach: results }, expandOnHover: {},\n      visible: results() && results().length\" style=\"display: none;\">\n  </ul>\n  <p class=\"load-more-container\" data-bind=\"visible: !loading() && showLoadMore()\" style=\"display: none;\">\n    ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n
        .t("message.impala.filterTooBroad")), jamonWriter);
    jamonWriter.write("\n  </p>\n  <p class=\"well\" data-bind=\"visible: !loading() && results() && results().length === 0\" style=\"display: none;\">\n    ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n
        .t("message.impala.noResultsFound")), jamonWriter);
    // RequireJS loads the search module. The ids and classes passed here must match the elements
    // written above, or the module finds no containers.
    jamonWriter.write("\n  </p>\n</div>\n\n<script type=\"text/javascript\">\n  require(['cloudera/impala/QuerySearch'], function(QuerySearch) {\n    var querySearch = new QuerySearch({\n      filterContainer: $('#impala-query-filters')[0],\n      queryInputContainer: $('.query-search-input'),\n      queriesContainer: $('#impala-queries-list-container')[0],\n      executingQueriesUrl: '");
    // Even fixed URLs go through JavaScript escaping, because each value is written inside a
    // single-quoted JavaScript string literal.
    Escaping.JAVASCRIPT.write(
      StandardEmitter.valueOf("/cmf/impala/executingQueries"), jamonWriter);
    jamonWriter.write("',\n      completedQueriesUrl: '");
    Escaping.JAVASCRIPT.write(
      StandardEmitter.valueOf("/cmf/impala/completedQueries"), jamonWriter);
    jamonWriter.write("',\n      cancelQueryUrl: '");
    Escaping.JAVASCRIPT.write(
      StandardEmitter.valueOf("/cmf/impala/cancelQuery"), jamonWriter);
    jamonWriter.write("',\n      serviceName: '");
    // The service name is escaped for JavaScript, so a quote or backslash in the name cannot break
    // the string literal.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(service.getName()),
      jamonWriter);
    jamonWriter.write("',\n      queryDetailsUrl: '");
    // The details URL is the service's prefix path with "queryDetails" appended directly; no
    // separator is added here, so the prefix must supply one.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath
                                  .to(CmfPath.Type.PREFIX, service)
                                  + "queryDetails"), jamonWriter);
    jamonWriter.write("',\n      typeaheadUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/impala/typeahead"),
      jamonWriter);
    jamonWriter.write("',\n      updateRecentFiltersUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter
        .valueOf("/cmf/impala/updateRecentFilters"), jamonWriter);
    jamonWriter.write("',\n      getRecentFiltersUrl: '");
    Escaping.JAVASCRIPT
      .write(StandardEmitter.valueOf("/cmf/impala/recentFilters"), jamonWriter);
    jamonWriter.write("'\n    });\n  });\n</script>\n");
  }
  
  /**
   * Set only in the constructor and read only during rendering.
   */
  private final DbService service;
}
