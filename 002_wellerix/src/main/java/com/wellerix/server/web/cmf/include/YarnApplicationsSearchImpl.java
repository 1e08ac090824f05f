/*
 * Renders the HTML fragment for searching the YARN applications of one service. It writes a query
 * box with suggested and recent filters, a time range selector, feedback areas and a facets panel.
 * It then writes a results and charts tab pair, client-side Knockout templates for each result
 * row, and a closing script that starts the client search module. The constructor copies the
 * service and both attribute lists out of the ImplData. renderNoFlush checks two authorities of
 * the current user once and reuses them to include or drop the diagnostics form, each row's
 * diagnostics link and the kill action. Nested templates write inline into the same writer in
 * document order, and the ids and classes written earlier are what the closing script looks up by
 * selector.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.ApiPath;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.work.WorkSuggestedFilter;
import com.wellerix.server.web.cmf.yarn.YarnSuggestedFilters;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

/**
 * Holds the three inputs of one render, taken from the ImplData at construction; renderNoFlush
 * writes the whole fragment to the given writer without flushing it.
 */
public class YarnApplicationsSearchImpl extends
    org.jamon.AbstractTemplateImpl implements
    com.wellerix.server.web.cmf.include.YarnApplicationsSearch.Intf
{
  /**
   * Used for both authority checks, for building the diagnostics and export URLs, for the view
   * context and for the service name sent to the client script.
   */
  private final DbService service;
  /**
   * Used on the server only to be serialised to JSON and handed to the client script as
   * availableAttributes.
   */
  private final java.util.List<AvroFilterMetadata> availableAttributes;
  /**
   * Like availableAttributes, this is only serialised to JSON for the client script, as
   * userSelectedAttributes.
   */
  private final java.util.List<java.lang.String> userSelectedAttributes;

  /**
   * Returns the ImplData unchanged, so no defaults are applied to it before it reaches the
   * superclass constructor.
   */
  protected static com.wellerix.server.web.cmf.include.YarnApplicationsSearch.ImplData __jamon_setOptionalArguments(
      com.wellerix.server.web.cmf.include.YarnApplicationsSearch.ImplData p_implData)
  {
    return p_implData;
  }

  public YarnApplicationsSearchImpl(org.jamon.TemplateManager p_templateManager,
      com.wellerix.server.web.cmf.include.YarnApplicationsSearch.ImplData p_implData)
  {
    // The super call must come first in a constructor, so the ImplData is passed through
    // __jamon_setOptionalArguments inside the argument expression rather than in a separate
    // statement before it.
    super(p_templateManager,
        __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    availableAttributes = p_implData.getAvailableAttributes();
    userSelectedAttributes = p_implData.getUserSelectedAttributes();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The binder is only used near the end, to build the workViewContext object handed to the
    // client script.
    final ViewBinder vb = new ViewBinder();
    // The same id is given to the SelectWorkAttributes dialog below and passed to the client as
    // selectAttributesId, so the two must stay equal for the script to find its dialog.
    String selectAttributesId = "select-attributes-dialog";
    // Both checks are made once per render and reused: the diagnostics authority gates the toolbar
    // diagnostics form and the diagnostics link in each row, and the admin role gates the kill
    // action and is also sent to the client as isAdmin.
    boolean hasSendDiagAuthority = CurrentUser.hasAuthorityForService(service,
        "AUTH_SEND_DIAG_BUNDLE");
    boolean hasAdminAuthority = CurrentUser.hasAuthorityForService(service,
        "ROLE_ADMIN");
    // The textarea binds its value to the filters observable, updated on every key press, and
    // routes keypresses to searchOnEnter so Enter can start a search.
    jamonWriter
      .write("<div id=\"yarn-query-filters\" class=\"cmf-search-panel filtersSection\">\n  <form class=\"form-horizontal\">\n    <div class=\"row-fluid keep clearfix\">\n      <div class=\"col-sm-8 span8\">\n        <textarea class=\"form-control query-search-input input-block-level\" rows=\"2\" placeholder=\"");
    // The stricter escaping is used wherever the text lands inside a quoted attribute, here the
    // placeholder; plain HTML escaping is used for text placed as element content, such as the
    // button labels that follow.
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("message.yarn.queryFilterPlaceholder")), jamonWriter);
    jamonWriter
      .write("\" name=\"yarn-query\"\n            data-bind=\"value: filters, valueUpdate: 'afterkeydown',\n            event: { keypress: searchOnEnter }, autofocus: true\"></textarea>\n      </div><!-- .col-sm-8 -->\n      <div class=\"col-sm-4 span4\">\n        <button class=\"btn btn-primary\" data-bind=\"click: search\">\n          ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.search")), jamonWriter);
    jamonWriter
      .write("\n        </button>\n\n        <div class=\"btn-group alignRight\">\n          <button class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("label.form.suggestions")), jamonWriter);
    jamonWriter
      .write(" <span class=\"caret\"></span>\n          </button>\n          <ul class=\"dropdown-menu pull-right\">\n            <li class=\"dropdown-header nav-header\">\n              ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.suggested")), jamonWriter);
    jamonWriter.write("\n            </li>\n            <li>\n              ");

        // Writes one anchor per suggested filter, all inside a single list item; the filter string
        // goes into the data-filter attribute for the client's useSuggestedFilter handler, and the
        // label becomes the link text. With no suggested filters the item is left empty.
        for (WorkSuggestedFilter filter : YarnSuggestedFilters.getFilters()) {
        
    jamonWriter.write("\n                <a href=\"#\" data-filter=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(filter.getFilter()), jamonWriter);
    jamonWriter.write("\"\n                    data-bind=\"click: useSuggestedFilter\">\n                  ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(filter.getLabel()), jamonWriter);
    jamonWriter.write("\n                </a>\n              ");

        }
        
    // The recent-filters section carries no server data: it is shown only when the client's
    // recentFilters list is non-empty, and each entry is written by the foreach binding with
    // useFilter as its click handler.
    jamonWriter
      .write("\n            </li>\n            <!-- ko if: recentFilters().length -->\n              <li class=\"divider\"></li>\n              <li class=\"dropdown-header nav-header\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.recent")), jamonWriter);
    jamonWriter
      .write("\n              </li>\n              <!-- ko foreach: recentFilters -->\n              <li>\n                <a href=\"#\" data-bind=\"click: $parent.useFilter, text: $data\"></a>\n              </li>\n              <!-- /ko -->\n            <!-- /ko -->\n          </ul>\n        </div>\n\n        <i class=\"filter-result-spinner cui-spinner cui-spinner-xs\"\n            data-bind=\"visible: liveServerRequest\" style=\"display: none;\"></i>\n        <div class=\"pull-right\">\n          ");
    // The time range selector writes straight into the same writer, so its markup lands inside the
    // pull-right div opened just above.
    com.wellerix.server.web.common.include.TimeRangeSelection timeRangeSelection = new com.wellerix.server.web.common.include.TimeRangeSelection(
        getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter
      .write("\n        </div>\n      </div><!-- .col-sm-4 -->\n    </div><!-- .row-fluid keep -->\n  </form>\n</div>\n\n<div class=\"clearfix\">\n  ");
    // This feedback area is set up with a container class and the event names for search warnings
    // and errors; the second QueryFeedback in the charts tab gets no such settings.
    com.wellerix.server.web.cmf.include.QueryFeedback searchFeedback = new com.wellerix.server.web.cmf.include.QueryFeedback(
        getTemplateManager());
    searchFeedback.setContainerClass("search-feedback");
    searchFeedback.setWarningEventName("searchWarningsChanged");
    searchFeedback.setErrorEventName("searchErrorsChanged");
    searchFeedback.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n  <div class=\"filter-panel well\">\n    ");
    // The facets panel is written inside the well; the closing script passes the first element
    // with class work-facets to the client as facetsContainer.
    com.wellerix.server.web.cmf.include.WorkFacets workFacets = new com.wellerix.server.web.cmf.include.WorkFacets(
        getTemplateManager());
    workFacets.renderNoFlush(jamonWriter);
    // The select-attributes and export buttons are always written; the client attaches their
    // behaviour through the select-attributes and export classes.
    jamonWriter
      .write("\n  </div>\n  <div class=\"table-panel\">\n    <div class=\"btn-toolbar pull-right\">\n    <a href=\"#\" class=\"btn btn-default pull-right select-attributes\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter
            .valueOf(I18n.t("label.selectAttributes")), jamonWriter);
    jamonWriter
      .write("</a>\n    <a href=\"#\" class=\"btn btn-default pull-right export\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.export")), jamonWriter);
    jamonWriter.write("</a>\n\n    ");
    // Only users with the diagnostics authority get this form. Without it, the later
    // $('#diagnosticsForm') lookup in the closing script matches nothing.
    if (hasSendDiagAuthority) {
      jamonWriter.write("\n    <form action=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(
          org.jamon.emit.StandardEmitter.valueOf(CmfPath.Service.buildGetUrl(
              service, "yarnDiagnosticsCollection/config")), jamonWriter);
      // The form stays hidden until applicationIds holds at least one id, and it posts those ids
      // through the bound hidden input; the link finds the form through its data-form-selector.
      jamonWriter
        .write("\"\n        method=\"POST\"\n        id=\"diagnosticsForm\"\n        data-bind=\"visible: applicationIds().length > 0\"\n        class=\"pull-right\"\n        style=\"display: none;\">\n      <input type=\"hidden\" name=\"applicationIds\" data-bind=\"value: applicationIds\"/>\n      <a href=\"#\" class=\"btn btn-default AjaxLink collect-diagnostics\" data-form-selector=\"#diagnosticsForm\">\n        ");
      org.jamon.escaping.Escaping.HTML.write(
          org.jamon.emit.StandardEmitter.valueOf(I18n
              .t("label.collectDiagnosticData")), jamonWriter);
      jamonWriter.write("\n      </a>\n    </form>\n    ");
    }

        
    // Two Bootstrap tabs follow: results, active by default, and charts.
    jamonWriter
      .write("\n    </div>\n\n    <ul class=\"nav nav-tabs\">\n      <li class=\"active\">\n        <a href=\"#query-results\" data-toggle=\"tab\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.results")), jamonWriter);
    jamonWriter
      .write("</a>\n      </li>\n      <li>\n        <a href=\"#query-charts\" data-toggle=\"tab\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.charts")), jamonWriter);
    // The results container is written with display none and bound visible to true, so it stays
    // hidden until bindings are applied and then always shows. The filter-too-broad note shows
    // only when no request is running, nothing is loading and showLoadMore is true.
    jamonWriter
      .write("</a>\n      </li>\n    </ul>\n    <div class=\"tab-content\">\n      <div class=\"tab-pane active\" id=\"query-results\">\n        <div id=\"yarn-applications-list-container\" data-bind=\"visible: true\" style=\"display: none;\">\n          <!-- ko template:{ name: 'template-work-results' } --><!-- /ko -->\n          <p class=\"load-more-container\" data-bind=\"visible: !liveServerRequest() && !loading() && showLoadMore()\" style=\"display: none;\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("message.yarn.filterTooBroad")), jamonWriter);
    // The no-results message needs results to exist and have length zero, so an unset results
    // value shows neither this message nor the list.
    jamonWriter
      .write("\n          </p>\n          <div class=\"message\" data-bind=\"visible: !liveServerRequest() && !loading() && results() && results().length === 0\" style=\"display: none;\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("message.yarn.noResultsFound")), jamonWriter);
    jamonWriter
      .write("\n          </div>\n        </div>\n      </div>\n      <div class=\"tab-pane\" id=\"query-charts\">\n        <br>\n        ");
    // A second feedback area for the charts tab, rendered with default settings.
    com.wellerix.server.web.cmf.include.QueryFeedback chartsFeedback = new com.wellerix.server.web.cmf.include.QueryFeedback(
        getTemplateManager());
    chartsFeedback.renderNoFlush(jamonWriter);
    jamonWriter
      .write("\n        <div class=\"query-charts-container\"></div>\n      </div>\n    </div>\n  </div>\n</div>\n\n");
    // The dialog id has to be set before rendering, since the id is written into the dialog markup
    // during renderNoFlush.
    com.wellerix.server.web.cmf.include.SelectWorkAttributes selectAttributes = new com.wellerix.server.web.cmf.include.SelectWorkAttributes(
        getTemplateManager());
    selectAttributes.setId(selectAttributesId);
    selectAttributes.renderNoFlush(jamonWriter);
    // Template for each result row: the name line shows scriptName when the row has a pigId and
    // name otherwise, and the Hive query item appears only when hiveQueryId is set.
    jamonWriter
      .write("\n\n<script type=\"text/html\" id=\"template-work-results\">\n  <ul class=\"list-unstyled unstyled work-search-results\" data-bind=\"foreach: results, visible: results() && results().length > 0\" style=\"display: none;\">\n    <li>\n      <!-- ko template:{ name: 'template-work-result-time' } --><!-- /ko -->\n      <div class=\"content\">\n        <div class=\"name\">\n          <!-- ko template:{ name: 'template-work-progress' } --><!-- /ko -->\n          <!-- ko if: pigId -->\n            <span data-bind=\"text: scriptName\"></span>\n          <!-- /ko -->\n          <!-- ko if: !pigId -->\n            <span data-bind=\"text: name\"></span>\n          <!-- /ko -->\n        </div>\n        <ul class=\"inline list-inline properties\">\n          <!-- ko if: hiveQueryId -->\n          <li class=\"query-item\">\n            <span class=\"text-muted query-label\" rel=\"tooltip\" title=\"");
    // Each property label takes its tooltip from the matching description key and its visible text
    // from a label key; the tooltip uses strict escaping because it sits in the title attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("yarn.analysis.hive_query_string.description")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("yarn.analysis.hive_query_string.name")), jamonWriter);
    jamonWriter
      .write(":</span>\n            <div class=\"value statement\" data-bind=\"toggleExpansion: hiveQuery\">\n              <span data-bind=\"formattedStatement: hiveQuery\"></span>\n            </div>\n          </li>\n\n\n          <!-- /ko -->\n\n          <li>\n            <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("yarn.analysis.application_id.description")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.applicationId")),
        jamonWriter);
    jamonWriter
      .write(":</span>\n            <span class=\"value\" ><a data-bind=\"text: id, attr: { href: detailsUrl }\"></a></span>\n          </li>\n          <li>\n            <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("yarn.analysis.application_type.description")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.type")), jamonWriter);
    jamonWriter
      .write(":</span>\n            <span class=\"value\" data-bind=\"text: applicationType\"></span>\n          </li>\n          <li>\n            <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("yarn.analysis.user.description")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.user")), jamonWriter);
    jamonWriter
      .write(":</span>\n            <span class=\"value\" data-bind=\"text: user\"></span>\n          </li>\n          <li>\n            <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("yarn.analysis.pool.description")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.pool")), jamonWriter);
    jamonWriter
      .write(":</span>\n            <span class=\"value\" data-bind=\"text: pool\"></span>\n          </li>\n          <li>\n            <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("yarn.analysis.application_duration.description")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.duration")), jamonWriter);
    // Mapper and reducer items need both the class value on the row and the row's show flag; the
    // short class name is shown while the full class appears in the title.
    jamonWriter
      .write(":</span>\n            <span class=\"value\" data-bind=\"formattedDuration: durationMillis\"></span>\n          </li>\n\n          <!-- ko if: mapperClass && showMapperClass -->\n            <li>\n              <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("yarn.analysis.mapper_class.description")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.mapper")), jamonWriter);
    jamonWriter
      .write(":</span>\n              <span class=\"value\" data-bind=\"text: mapperClassName, attr: { title: mapperClass }\"></span>\n            </li>\n          <!-- /ko -->\n          <!-- ko if: reducerClass && showReducerClass -->\n            <li>\n              <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("yarn.analysis.reducer_class.description")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reducer")), jamonWriter);
    // The Oozie id item appears only when the row has oozieId.
    jamonWriter
      .write(":</span>\n              <span class=\"value\" data-bind=\"text: reducerClassName, attr: { title: reducerClass }\"></span>\n            </li>\n          <!-- /ko -->\n\n          <!-- ko if: oozieId -->\n            <li>\n              <span class=\"text-muted\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("yarn.analysis.oozie_id.description")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.oozieId")), jamonWriter);
    // After the fixed items, the foreach over the parent's selectedAttributes adds one item per
    // chosen attribute, skipping any the row has no value for. The progress template that follows
    // lists map and reduce progress only for RUNNING rows with at least one progress string.
    jamonWriter
      .write(":</span>\n              <span class=\"value\" data-bind=\"text: oozieId\"></span>\n            </li>\n          <!-- /ko -->\n\n          <!-- ko foreach: $parent.selectedAttributes -->\n            <!-- ko if: $parent[name] -->\n              <li>\n                <span class=\"text-muted\" rel=\"tooltip\" data-bind=\"text: displayName + ':', attr: { title: tooltip }\"></span>\n                <span class=\"value\" data-bind=\"humanizedAttribute: $parent[name], humanizedAttributeUnit: unit\"></span>\n              </li>\n            <!-- /ko -->\n          <!-- /ko -->\n        </ul>\n      </div>\n      <!-- ko template:{ name: 'template-work-result-actions' } --><!-- /ko -->\n    </li>\n  </ul>\n</script>\n\n<script type=\"text/html\" id=\"template-work-progress\">\n<!-- ko if: getBadge() === 'RUNNING' && (mapProgressString || reduceProgressString) -->\n  <ul class=\"list-inline inline progresses\">\n    <!-- ko if: mapProgressString -->\n      <li>\n        <span class=\"text-muted\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.map")), jamonWriter);
    jamonWriter
      .write(":</span>\n        <span class=\"value\" data-bind=\"text: mapProgressString\"></span>\n        <div class=\"progress progress-info\">\n          <div class=\"progress-bar bar\" data-bind=\"style: {width: mapProgressString}\"></div>\n        </div>\n      </li>\n    <!-- /ko -->\n    <!-- ko if: reduceProgressString -->\n      <li>\n        <span class=\"text-muted\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reduce")), jamonWriter);
    // The time template picks its content by badge. RUNNING with a progressString shows a bar and
    // the duration, PENDING shows an empty bar and the duration in brackets, KILLED and ERROR show
    // labels, and COMPLETED shows the end time after the start time.
    jamonWriter
      .write(":</span>\n        <span class=\"value\" data-bind=\"text: reduceProgressString\"></span>\n        <div class=\"progress progress-success\">\n          <div class=\"progress-bar bar\" data-bind=\"style: {width: reduceProgressString}\"></div>\n        </div>\n      </li>\n    <!-- /ko -->\n  </ul>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"template-work-result-time\">\n  <div class=\"time\">\n    <div data-bind=\"formattedDate: startTimeMillis, formattedDateMethod: 'humanizeDateTimeShort'\"></div>\n    <!-- ko if: getBadge() === 'RUNNING' && progressString-->\n      <div class=\"progress progress-success\">\n        <span data-bind=\"text: progressString\"></span>\n        <div class=\"progress-bar bar\" data-bind=\"style: {width: progressString}\"></div>\n      </div>\n      <div class=\"text-muted text-center\"><span data-bind=\"formattedDuration: durationMillis\"></span></div>\n    <!-- /ko -->\n    <!-- ko if: getBadge() === 'PENDING' -->\n      <div class=\"progress progress-success\">\n        <span>");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.pending")), jamonWriter);
    jamonWriter
      .write("</span>\n        <div class=\"progress-bar bar\" style=\"width: 0\"></div>\n      </div>\n      <div class=\"text-muted text-center\">(<span data-bind=\"formattedDuration: durationMillis\"></span>)</div>\n    <!-- /ko -->\n    <!-- ko if: getBadge() === 'KILLED' -->\n      <span class=\"label label-info\">\n        <i class=\"fa fa-ban white\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.killed")), jamonWriter);
    jamonWriter
      .write("\n      </span>\n    <!-- /ko -->\n    <!-- ko if: getBadge() === 'ERROR' -->\n      <span class=\"label label-danger\">\n        <i class=\"fa fa-exclamation-circle white\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.error")), jamonWriter);
    jamonWriter
      .write("\n      </span>\n    <!-- /ko -->\n    <!-- ko if: getBadge() === 'COMPLETED' -->\n      <span>&nbsp;-</span><br>\n      <span data-bind=\"formattedDate: endTimeMillis, formattedDateMethod: 'humanizeDateTimeShort'\"></span>\n    <!-- /ko -->\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"template-work-result-actions\">\n  <div class=\"actions\">\n    <div class=\"btn-group\">\n      <a href=\"#\" class=\"btn btn-link btn-sm\" data-toggle=\"dropdown\">\n        <i aria-hidden=\"true\" class=\"fa fa-ellipsis-v fa-lg\"></i>\n      </a>\n      <ul class=\"dropdown-menu pull-right\">\n        ");
    // The kill entry needs the admin role on the server and isKillable on the client. The divider
    // sits inside the same ko block, so it only appears when the kill entry does.
    if (hasAdminAuthority) {
      jamonWriter
        .write("\n          <!-- ko if: isKillable -->\n            <li data-bind=\"if: isKillable\">\n              <a href=\"#\" data-bind=\"click: kill\">");
      org.jamon.escaping.Escaping.HTML.write(
          org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.kill")), jamonWriter);
      jamonWriter
        .write("</a>\n            </li>\n            <li class=\"divider\"></li>\n          <!-- /ko -->\n        ");
    }

        
    // The details link is written for every user and row, with detailsUrl taken from the row.
    jamonWriter
      .write("\n        <li>\n          <a data-bind=\"attr: {href: detailsUrl}\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.applicationDetails")),
        jamonWriter);
    jamonWriter.write("</a>\n        </li>\n        ");
    // The per-row diagnostics link is gated by the same authority as the toolbar form; the class
    // AjaxLink sends it through the client's Ajax handling.
    if (hasSendDiagAuthority) {
      jamonWriter
        .write("\n          <li>\n            <a class=\"AjaxLink\" data-bind=\"attr: {href: diagnosticsCollectionUrl}\">");
      org.jamon.escaping.Escaping.HTML.write(
          org.jamon.emit.StandardEmitter.valueOf(I18n
              .t("label.collectDiagnosticData")), jamonWriter);
      jamonWriter.write("</a>\n          </li>\n        ");
    }

        
    // When a row has anyLinks, app links rerun the search through setQueryAndSearch, and external
    // links navigate straight to their target.
    jamonWriter
      .write("\n        <!-- ko if: anyLinks -->\n          <!-- ko foreach: appLinks -->\n            <li>\n              <a href=\"#\" data-bind=\"text: text, click: $parent.setQueryAndSearch\"></a>\n            </li>\n          <!-- /ko -->\n          <!-- ko foreach: externalLinks -->\n            <li>\n              <a href=\"#\" data-bind=\"text: text, attr: { href: target }\"></a>\n            </li>\n          <!-- /ko -->\n        <!-- /ko -->\n      </ul>\n    </div>\n  </div>\n</script>\n\n");
    // The script loader is given the same module path that the require call below loads, so the
    // two strings must change together.
    com.wellerix.server.web.common.include.ProdScript prodScript = new com.wellerix.server.web.common.include.ProdScript(
        getTemplateManager());
    prodScript.renderNoFlush(jamonWriter,
        "cloudera/yarn/YarnApplicationsSearch");
    // The client module is given the filter, query input, results and facets containers by
    // selector; the ids and classes here must match the markup written above.
    jamonWriter
      .write("\n<script type=\"text/javascript\">\n  require(['cloudera/yarn/YarnApplicationsSearch'], function(YarnApplicationsSearch) {\n    var applicationsSearch = new YarnApplicationsSearch({\n      filterContainer: $('#yarn-query-filters')[0],\n      queryInputContainer: $('.query-search-input'),\n      queriesContainer: $('#yarn-applications-list-container')[0],\n      facetsContainer: $('.work-facets')[0],\n      diagnosticsForm: $('#diagnosticsForm'),\n      executingQueriesUrl: '");
    // Fixed endpoint paths are JavaScript-escaped because they are written inside single-quoted
    // string literals.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf("/cmf/yarn/executingApplications"), jamonWriter);
    jamonWriter
      .write("',\n      completedQueriesUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf("/cmf/yarn/completedApplications"), jamonWriter);
    jamonWriter
      .write("',\n      chartsContainer: '.query-charts-container',\n      workViewUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf("/cmf/yarn/applicationsView"), jamonWriter);
    jamonWriter.write("',\n      workViewContext: ");
    // The view context, built with a null second argument, is written as a raw JSON object literal
    // rather than a quoted string, so it passes through Util.escapeForJS with no further template
    // escaping.
    org.jamon.escaping.Escaping.NONE.write(
        org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil
            .valueAsString(vb.getContext(service, null)))), jamonWriter);
    jamonWriter.write(",\n      isAdmin: '");
    // The boolean is written inside quotes, so the client receives the string 'true' or 'false',
    // for example isAdmin: 'true' for an admin.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf(hasAdminAuthority), jamonWriter);
    jamonWriter.write("',\n      serviceName: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(service.getName())),
        jamonWriter);
    jamonWriter.write("',\n      applicationDetailsUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf("/cmf/yarn/applicationDetails"), jamonWriter);
    jamonWriter.write("',\n      applicationDiagnosticsCollectionUrl: '");
    // The diagnostics URL is built again here with a third null argument, for the same service and
    // path as the toolbar form's action.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf(CmfPath.Service.buildGetUrl(service,
            "yarnDiagnosticsCollection/config", null)), jamonWriter);
    jamonWriter.write("',\n      typeaheadUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf("/cmf/yarn/typeahead"), jamonWriter);
    jamonWriter.write("',\n      updateRecentFiltersUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf("/cmf/yarn/updateRecentFilters"), jamonWriter);
    jamonWriter.write("',\n      getRecentFiltersUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf("/cmf/yarn/recentFilters"), jamonWriter);
    jamonWriter.write("',\n      availableAttributes: ");
    // Both attribute lists are written the same way as the view context, as raw JSON literals run
    // through Util.escapeForJS, so an empty list arrives as an empty array.
    org.jamon.escaping.Escaping.NONE.write(
        org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil
            .valueAsString(availableAttributes))), jamonWriter);
    jamonWriter.write(",\n      userSelectedAttributes: ");
    org.jamon.escaping.Escaping.NONE.write(
        org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil
            .valueAsString(userSelectedAttributes))), jamonWriter);
    jamonWriter.write(",\n      selectAttributesId: '");
    // Passes the dialog id chosen at the start of the render, matching the id set on
    // SelectWorkAttributes above.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf(selectAttributesId), jamonWriter);
    jamonWriter.write("',\n      killApplicationUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf("/cmf/yarn/killApplication"), jamonWriter);
    // The default attributes are thirteen fixed names written literally into the script; they are
    // not derived from availableAttributes.
    jamonWriter
      .write("',\n      defaultAttributes: ['oozie_id', 'type', 'application_id', 'user', 'name',\n        'reducer_class', 'mapper_class', 'pool', 'progress', 'hive_query_string',\n        'application_duration', 'map_progress', 'reduce_progress'],\n      exportBasePath: '");
    // The export path is the v7 API path for this service with the yarnApplications resource
    // added.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf(ApiPath.forV7().forService(service)
            .withResource("yarnApplications").toUrl()), jamonWriter);
    // Inside the require callback, the module is built with all options first and applyBindings is
    // called once on that instance, so both run only after the module has loaded.
    jamonWriter
      .write("'\n    });\n    applicationsSearch.applyBindings();\n  });\n</script>\n");
  }
}
