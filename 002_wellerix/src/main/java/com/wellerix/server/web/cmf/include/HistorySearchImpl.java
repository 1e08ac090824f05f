/*
 * Renders the history search section as HTML, followed by a script that starts the client-side
 * search. The constructor first sets the optional service and entity types to null when they were
 * not supplied. It then copies those two types and the static filters into final fields that
 * renderNoFlush reads. renderNoFlush writes in a fixed order: a stylesheet include, the filters
 * panel, a results container filled by client-side bindings, and a script that wires the panel and
 * container to the history and filter-definition URLs. Only when neither type is set does the
 * script also get the recent-filters URLs.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.filter.Filter;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;
import org.joda.time.Instant;

/**
 * Its only state is the three values read from the ImplData at construction. Output therefore
 * depends on those values, the translated messages and the time of rendering.
 */
public class HistorySearchImpl extends AbstractTemplateImpl implements HistorySearch.Intf
{
  
  /**
   * Replaces each optional argument that was never set with an explicit null, so later code can
   * test for null instead of checking a flag. Example: a caller that sets only the static filters
   * leaves both flags false, so both types become null and the recent-filters branch in
   * renderNoFlush runs. Values the caller set explicitly, including an explicit null, are kept as
   * given.
   */
  protected static HistorySearch.ImplData __jamon_setOptionalArguments(HistorySearch.ImplData p_ImplData)
  {
    if (!p_ImplData.getServiceType__IsNotDefault())
    {
      p_ImplData.setServiceType(null);
    }
    if (!p_ImplData.getEntityType__IsNotDefault())
    {
      p_ImplData.setEntityType(null);
    }
    return p_ImplData;
  }
  
  public HistorySearchImpl(TemplateManager p_TemplateManager, HistorySearch.ImplData p_ImplData)
  {
    // The defaulting runs inside the super constructor call, so the reads below see the normalized
    // service and entity types.
    super(p_TemplateManager,  __jamon_setOptionalArguments(p_ImplData));
    staticFilters = p_ImplData.getStaticFilters();
    serviceType = p_ImplData.getServiceType();
    entityType = p_ImplData.getEntityType();
  }
  
  /**
   * Passed unchanged to the search filters panel; this template never inspects them.
   */
  private final List<Filter> staticFilters;
  /**
   * Null when not supplied. Together with entityType it selects the filter-definition URL and
   * decides whether recent filters are offered.
   */
  private final String serviceType;
  /**
   * Null when not supplied; used the same way as serviceType.
   */
  private final String entityType;
  
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    
      // The stylesheet include is written before any markup of the section.
      Css cssRenderer = new Css(getTemplateManager());
      cssRenderer.renderNoFlush(jamonWriter, "/static/cms/css/EventSearch.css");
    
    jamonWriter.write("\n\n<div class=\"history-search\">\n");
    
      // The static filters are set on the panel before it renders into the same writer.
      SearchFiltersPanel filtersPanel = new SearchFiltersPanel(getTemplateManager());
      filtersPanel.setStaticFilters(staticFilters);
      filtersPanel.renderNoFlush(jamonWriter);
    
    // The container starts hidden by an inline style, and its binding sets it visible, so it stays
    // hidden until the client-side bindings are applied. Its id is what the script at the end
    // looks up as listElement. The error panel shows only while the errors array is non-empty.
    jamonWriter.write("\n\n<div id=\"eventListContainer\" class=\"event-list\" style=\"display: none;\" data-bind=\"visible: true\">\n  <!-- ko if: errors().length > 0 -->\n  <div class=\"alert alert-danger cmf-alert-panel\">\n    <span>");
    // The message embeds an HTML link, so it is written unescaped.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t(
                                                             "label.errorLoading",
                                                             String.format("<a href=\"%1$s\">%2$s</a>",
                                                             CmfPath.LogSearch.buildLogSearchUrlFromEvent(Long.toString(Instant.now().getMillis()), null,
                                                             null, "WARN", "SERVER",
                                                             "cmManager"),
                                                             I18n.t("label.clouderaManagerServerLogs")))), jamonWriter);
    // Each result row gets the danger style when its allowed flag is false. The denied label below
    // shows only for such rows.
    jamonWriter.write("</span>\n  </div>\n  <!-- /ko -->\n\n  <table class=\"table\" data-bind=\"visible: results().length > 0\">\n    <tbody>\n      <!-- ko foreach: results -->\n      <tr data-bind=\"css: {'danger': !allowed, default: allowed}\">\n      <td class=\"nowrap widthMin\">\n        <span data-bind=\"formattedDate: timestamp\"></span><br/>\n        <span data-bind=\"visible: !allowed\">\n          <span class=\"text-danger\">");
    // The denied label is HTML-escaped, so any markup characters in its translation appear as
    // text.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.denied")), jamonWriter);
    // Every filter icon link pairs a data-filter field name, such as command, database_name or
    // table_name, with the row's value for that field, bound into data-filter-value. The operation
    // text shows only when the row's command is in the root's visibleQueryCommands list.
    jamonWriter.write("</span>\n          <a data-filter=\"allowed\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.allowed.toString() }\">\n            <i class=\"fa fa-filter\"></i>\n          </a>\n        </span>\n      </td>\n      <td>\n        <div class=\"content\">\n          <strong class=\"command\" data-bind=\"visible: $data.command\">\n            <span data-bind=\"text: $data.command || ''\"></span>\n            <a data-filter=\"command\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.command }\">\n              <i class=\"fa fa-filter\"></i>\n            </a>\n          </strong>\n          <!-- ko if: $data.message -->\n          <strong data-bind=\"visible: $data.auditType, text: $data.auditType || ''\"></strong>\n          <strong data-bind=\"visible: $data.message, text: $data.message || ''\"></strong>\n          <!-- /ko -->\n\n          <!-- ko if: $data.database -->\n            <strong>\n              <span data-bind=\"text: $data.database || ''\"></span>\n              <a data-filter=\"database_name\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.database }\">\n                <i class=\"fa fa-filter\"></i>\n              </a>\n              <!-- ko if: $data.table -->:<!-- /ko -->\n            </strong>\n          <!-- /ko -->\n\n          <!-- ko if: $data.table -->\n            <strong data-bind=\"visible: $data.table\">\n              <span data-bind=\"text: $data.table || ''\"></span>\n              <a data-filter=\"table_name\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.table }\">\n               <i class=\"fa fa-filter\"></i>\n              </a>\n            </strong>\n            <!-- ko if: $data.family || $data.qualifier -->\n              <strong>\n                <span data-bind=\"visible: $data.family, text: $data.family || ''\" data-filter=\"family\"></span>\n                <a data-filter=\"family\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.family }\">\n                  <i class=\"fa fa-filter\"></i>\n                </a>\n              </strong>\n              <strong data-bind=\"visible: $data.qualifier\">\n                :<span data-bind=\"text: $data.qualifier || ''\"></span>\n                 <a data-filter=\"qualifier\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.qualifier }\">\n                   <i class=\"fa fa-filter\"></i>\n                 </a>\n              </strong>\n            <!-- /ko -->\n          <!-- /ko -->\n\n          <!-- ko if: $data.resourcePath -->\n            <strong data-bind=\"visible: $data.resourcePath\">\n              <span data-bind=\"text: $data.resourcePath|| ''\"></span>\n              <a data-filter=\"resource_path\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.resourcePath}\">\n               <i class=\"fa fa-filter\"></i>\n              </a>\n            </strong>\n          <!-- /ko -->\n\n          <!-- ko if: $data.src -->\n          <strong data-bind=\"visible: $data.src\">\n            <span data-bind=\"text: $data.src || ''\"></span>\n            <a data-filter=\"source\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.src }\">\n              <i class=\"fa fa-filter\"></i>\n            </a>\n          </strong>\n          <strong data-bind=\"visible: $data.dest\"> -> </strong>\n          <strong data-bind=\"visible: $data.dest\">\n            <span data-bind=\"text: $data.dest || ''\"></span>\n            <a data-filter=\"destination\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.dest }\">\n              <i class=\"fa fa-filter\"></i>\n            </a>\n          </strong>\n          <!-- /ko -->\n\n          <!-- ko if: $root.visibleQueryCommands && $root.visibleQueryCommands.indexOf($data.command) > -1 -->\n            <span data-bind=\"visible: $data.operationText, text: $data.operationText\"></span>\n          <!-- /ko -->\n        </div>\n        <div class=\"related\">\n          <!-- ko ifnot: $data.username || $data.service || $data.hostIpAddress || $data.ipAddress -->\n          <span>&nbsp;</span>\n          <!-- /ko -->\n          <dl class=\"dl-inline\">\n            <!-- ko if: $data.username -->\n            <dt>");
    // Each entry in the related block has its own if-binding, so an absent field produces no dt/dd
    // pair. When username, service and both addresses are all empty, the block prints a
    // non-breaking space instead.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.user")), jamonWriter);
    jamonWriter.write(":</dt>\n            <dd>\n              <span data-bind=\"text: username\"></span>\n              <a data-filter=\"username\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.username }\">\n                <i class=\"fa fa-filter\"></i>\n              </a>\n            </dd>\n            <!-- /ko -->\n\n            <!-- ko if: $data.impersonator -->\n            <dt>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.impersonator")), jamonWriter);
    jamonWriter.write(":</dt>\n            <dd>\n              <span data-bind=\"text: impersonator\" data-filter=\"impersonator\"></span>\n              <a data-filter=\"impersonator\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.impersonator }\">\n                <i class=\"fa fa-filter\"></i>\n              </a>\n            </dd>\n            <!-- /ko -->\n\n            <!-- ko if: $data.hostIpAddress -->\n            <dt>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.host.ipAddress")), jamonWriter);
    jamonWriter.write(":</dt>\n            <dd>\n              <span data-bind=\"text: $data.hostIpAddress || ''\"></span>\n              <a data-filter=\"host_ip_address\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.hostIpAddress }\">\n                <i class=\"fa fa-filter\"></i>\n              </a>\n            </dd>\n            <!-- /ko -->\n\n            <!-- ko if: $data.ipAddress -->\n            <dt>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ipAddress")), jamonWriter);
    jamonWriter.write(":</dt>\n            <dd>\n              <span data-bind=\"text: $data.ipAddress || ''\" data-filter=\"ip_address\"></span>\n              <a data-filter=\"ip_address\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.ipAddress }\">\n                <i class=\"fa fa-filter\"></i>\n              </a>\n            </dd>\n            <!-- /ko -->\n\n            <!-- ko if: $data.service -->\n            <dt>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
    jamonWriter.write(":</dt>\n            <dd>\n              <span data-bind=\"text: service\" data-filter=\"service\"></span>\n              <a data-filter=\"service\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.service }\">\n                <i class=\"fa fa-filter\"></i>\n              </a>\n            </dd>\n            <!-- /ko -->\n\n            <!-- ko if: $data.role -->\n            <dt>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
    // The no-records message appears only when not loading, with no errors and no results, so it
    // never shows alongside the table or the error panel.
    jamonWriter.write(":</dt>\n            <dd>\n              <span data-bind=\"text: $data.role || ''\" data-filter=\"role\"></span>\n              <a data-filter=\"role\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data.role }\">\n                <i class=\"fa fa-filter\"></i>\n              </a>\n            </dd>\n            <!-- /ko -->\n          </dl>\n        </div>\n      </td>\n      </tr>\n      <!-- /ko -->\n    </tbody>\n  </table>\n\n  <!-- ko ifnot: (loading() || errors().length > 0 || results().length > 0) -->\n  <p>");
    // Unlike the other labels, this message is written without escaping, so it reaches the page
    // exactly as translated.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("label.search.noRecordsFound")), jamonWriter);
    // The script creates the client object with two elements: listElement is the container written
    // above, found by the same id, and filterElement is looked up by the id eventFilters.
    jamonWriter.write("</p>\n  <!-- /ko -->\n\n  <!-- ko component: pageSpinnerComponent --><!-- /ko -->\n\n</div><!-- #eventListContainer -->\n</div><!-- .history-search -->\n\n<script type=\"text/javascript\">\n  require(['cloudera/navigator/HistorySearch'], function(HistorySearch) {\n    var historySearch = new HistorySearch({\n      filterElement: document.getElementById('eventFilters'),\n      listElement: document.getElementById('eventListContainer'),\n      historyUrl: '");
    // The URLs are JavaScript-escaped because each one sits inside a single-quoted string literal.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/history"), jamonWriter);
    jamonWriter.write("',\n      filtersUrl: '");
    // The URL is built from entityType and serviceType, and either may be null.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Audits.buildGetFilterDefinitionUrl(entityType, serviceType)),
                                                                                                                              jamonWriter);
    jamonWriter.write("'\n      ");
    // Recent filters are only offered on the unscoped history page.
     if (entityType == null && serviceType == null) { 
    // filtersUrl is written without a trailing comma, so the leading comma here continues the
    // object literal. The literal stays valid whether or not this branch runs.
    jamonWriter.write("\n        ,updateRecentFiltersUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/history/updateRecentFilters"), jamonWriter);
    jamonWriter.write("',\n        getRecentFiltersUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/history/recentFilters"), jamonWriter);
    jamonWriter.write("'\n      ");
     } 
    // Closes the options object, the constructor call and the require callback whichever branch
    // ran.
    jamonWriter.write("\n    });\n  });\n</script>\n");
  }
  
}
