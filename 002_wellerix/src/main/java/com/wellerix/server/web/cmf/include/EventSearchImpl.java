/*
 * Renders the event search page as HTML: Knockout script templates for ordinary and health-check
 * events, a stylesheet, a filter panel, a results table bound to a client view model, and a script
 * that starts the page module with its query and filter URLs. renderNoFlush writes everything in
 * one pass to the caller's writer. The private helpers bottomLinks and inlineAttribute write each
 * event row's footer, and they are called from inside the table markup, so their bindings evaluate
 * per result. The only state is the event server logs URL captured at construction, which decides
 * whether the error panel shows a second log link.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.ProdScript;

public class EventSearchImpl
  extends org.jamon.AbstractTemplateImpl
  implements EventSearch.Intf
{
  /**
   * This template declares no optional arguments, so the data passes through unchanged; it runs
   * inside the super call, where any defaults would be applied before the constructor reads the
   * data.
   */
  protected static EventSearch.ImplData __jamon_setOptionalArguments(EventSearch.ImplData p_implData)
  {
    return p_implData;
  }

  /**
   * The URL is read only after super has processed the data, and it is kept in a final field, so
   * it stays fixed for every render of this instance.
   */
  public EventSearchImpl(org.jamon.TemplateManager p_templateManager, EventSearch.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    eventServerLogsUrl = p_implData.getEventServerLogsUrl();
  }

  /**
   * May be null; in that case the error panel offers only the master server log link.
   */
  private final String eventServerLogsUrl;

  /**
   * Writes without flushing; flushing is left to the caller. The script template ids written first
   * are referenced by name from the table bindings and from healthCheckEventTemplate, so renaming
   * one means renaming every reference.
   */
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // healthCheckEventTemplate loops over healthCheckSeverities and passes each severity, plus
    // $parent.healthChecks[$data], into healthCheckListTemplate, so the view model must supply
    // healthChecks keyed by severity name. Each filter icon carries the attribute name in
    // data-filter and the value in data-filter-value, for example data-filter="SEVERITY" with a
    // value of CRITICAL.
    jamonWriter.write("<script type=\"text/html\" id=\"defaultEventTemplate\">\n  <dl class=\"dl-horizontal dl-condensed\">\n    <dt>\n      <strong data-bind=\"visible: getAttribute('SEVERITY'), css: { 'text-danger': getAttribute('SEVERITY') === 'CRITICAL' }\">\n        <span data-bind=\"text: getAttribute('SEVERITY')\"></span>\n      </strong>\n      <a data-filter=\"SEVERITY\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': getAttribute('SEVERITY') }\">\n        <i class=\"fa fa-filter\"></i>\n      </a>\n    </dt>\n    <dd>\n      <pre data-bind=\"text: content\" class=\"message bold\"></pre>\n    </dd>\n  </dl>\n</script>\n\n<script type=\"text/html\" id=\"healthCheckListTemplate\">\n  <dl class=\"dl-horizontal dl-condensed\">\n    <dt>\n      <strong data-bind=\"text: severity, css: { 'text-danger': severity === 'CRITICAL' }\"></strong>\n      <a data-filter=\"SEVERITY\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': severity }\">\n        <i class=\"fa fa-filter\"></i>\n      </a>\n    </dt>\n    <dd>\n      <ul data-bind=\"foreach: healthChecks\" class=\"list-unstyled\">\n        <li>\n          <pre data-bind=\"substituteText: content, substituteTextValue: testName\" class=\"message bold\">{{ value }} <a data-filter=\"HEALTH_TEST_NAME\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': '{{ value }}' }\"><i class=\"fa fa-filter\"></i></a></pre>\n        </li>\n      </ul>\n    </dd>\n  </dl>\n</script>\n\n<script type=\"text/html\" id=\"healthCheckEventTemplate\">\n  <!-- ko foreach: healthCheckSeverities -->\n    <div data-bind=\"template: { name: 'healthCheckListTemplate', data: { severity: $data, healthChecks: $parent.healthChecks[$data] } }\"></div>\n  <!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"detailsUrlTemplate\">\n  <a target=\"_blank\" data-bind=\"attr: { href: $data }\"><span data-bind=\"text: $data\"></span><i class=\"externalLink\"></i></a>\n</script>\n\n<script type=\"text/html\" id=\"detailsNoLinkTemplate\">\n  <pre class=\"message\" data-bind=\"text: $data\"></pre>\n</script>\n\n<script type=\"text/html\" id=\"detailsHealthTestResultsTemplate\">\n  <div data-bind=\"foreach: $data\">\n    <div class=\"healthTestDetails\">\n      <span data-bind=\"text: testName\"></span>\n      <a data-filter=\"HEALTH_TEST_NAME\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': testName }\"><i class=\"fa fa-filter\"></i></a>\n\n      <!-- ko if: $data.messageCodes -->\n      <div>\n        <span>");
    // Translated labels are HTML-escaped because they land as element text inside the details
    // template.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.messageCodes")), jamonWriter);
    jamonWriter.write(":</span>\n        <ol data-bind=\"foreach: messageCodes\" class=\"list-inline ordered-linked-list\">\n          <li>\n            <span data-bind=\"text: $data\"></span>\n            <a data-filter=\"MESSAGE_CODES\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data }\"><i class=\"fa fa-filter\"></i></a>\n          </li>\n        </ol>\n      </div>\n      <!-- /ko -->\n\n      <div>\n        <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.eventCode")), jamonWriter);
    jamonWriter.write(":</span> <span data-bind=\"text: eventCode\"></span>\n        <a data-filter=\"EVENTCODE\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': eventCode }\"><i class=\"fa fa-filter\"></i></a>\n      </div>\n    </div>\n  </div>\n</script>\n\n");
    // The stylesheet include goes into the same writer, so its markup sits ahead of the search
    // container.
    Css cssTemplate = new Css(getTemplateManager());
    cssTemplate .renderNoFlush(jamonWriter, "/static/cms/css/EventSearch.css");
    jamonWriter.write("\n\n<div class=\"history-search\">\n  ");
    SearchFiltersPanel searchFiltersPanel = new SearchFiltersPanel(getTemplateManager());
    // Export of history is switched off for this page before the panel renders.
    searchFiltersPanel.setShowExportHistory(false);
    searchFiltersPanel .renderNoFlush(jamonWriter);
    // The container starts with display:none and binds visible:true, so it stays hidden until
    // Knockout applies bindings and never shows raw template markup. The error panel appears only
    // while the errors array is non-empty.
    jamonWriter.write("\n\n  <div id=\"eventListContainer\" class=\"event-list\" style=\"display: none;\" data-bind=\"visible: true\">\n    <!-- ko if: errors().length > 0 -->\n    <div class=\"alert alert-danger cmf-alert-panel\">\n      <ul class=\"list-unstyled unstyled\">\n        <!-- ko if: errors().length > 0 -->\n          <!-- ko foreach: errors -->\n          <li data-bind=\"safeHTML: $data\"></li>\n          <!-- /ko -->\n        <!-- /ko -->\n\n        <li>\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.errorLoadingSourcesOfInfo")), jamonWriter);
    jamonWriter.write("\n          <a href=\"");
    // STRICT_HTML escaping is used because the value sits inside a double-quoted href attribute;
    // it points at the master server log resource.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.SERVER_LOG, CmfPath.Resource.MASTER)), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.clouderaManagerServerLogs")), jamonWriter);
    jamonWriter.write("</a>\n          ");
    // A null URL suppresses the second link entirely.
    if ( eventServerLogsUrl != null ) { 
      jamonWriter.write("\n          <a href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(eventServerLogsUrl), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.eventServerLog")), jamonWriter);
      jamonWriter.write("</a>\n          ");
     }
    // Each row picks exactly one template: healthCheckEventTemplate when the CATEGORY attribute
    // equals HEALTH_CHECK, and defaultEventTemplate otherwise, since the if and ifnot conditions
    // are complementary.
    jamonWriter.write("\n        </li>\n      </ul>\n    </div>\n    <!-- /ko -->\n\n    <table class=\"table\" data-bind=\"visible: results().length > 0\">\n      <tbody>\n        <!-- ko foreach: results -->\n        <tr>\n          <td class=\"nowrap widthMin\">\n            <span data-bind=\"formattedDate: timestamp\"></span><br/>\n            <span class=\"alerted\" data-bind=\"visible: hasAttribute('ALERT', 'true')\">\n              <a data-filter=\"ALERT\" data-bind=\"attr: { 'data-filter-value': 'YES' }\">\n                <span class=\"label label-danger\" data-bind=\"i18n: 'ui.alert'\"></span>\n              </a>\n            </span>\n          </td>\n          <td>\n            <!-- ko if: $data.hasAttribute('CATEGORY', 'HEALTH_CHECK') -->\n            <div class=\"result\" data-bind=\"template: { name: 'healthCheckEventTemplate' }\"></div>\n            <!-- /ko -->\n            <!-- ko ifnot: $data.hasAttribute('CATEGORY', 'HEALTH_CHECK') -->\n            <div class=\"result\" data-bind=\"template: { name: 'defaultEventTemplate' }\"></div>\n            <!-- /ko -->\n            <div class=\"related small\">");
    // The footer is written inline inside the row's related div, so its bindings such as
    // getAttribute and detailsExpanded resolve against the current result.
    this.__jamon_innerUnit__bottomLinks(jamonWriter);
    // Expanded details are split into two lists. The first skips the attributes already shown in
    // the footer (SERVICE, ROLE, HOST, HOSTS, CATEGORY), skips HEALTH_TEST_NAME, and skips the
    // three long-text keys. The second shows only those long-text keys, PREVIOUS and CURRENT
    // complete health test results and STACKTRACE, in pre blocks. defaultTemplateMappings picks a
    // template by key, for example URL uses detailsUrlTemplate. Any other key falls back to the
    // plain span, with a filter icon only when the root reports a filter of that name.
    jamonWriter.write("</div>\n\n            <!-- ko if: detailsExpanded() -->\n            <dl class=\"event-details small dl-horizontal dl-condensed dl-right\" data-bind=\"foreach: sortedAttributeNames\">\n              <!-- ko if: $data !== 'SERVICE' && $data !== 'ROLE' && $data !== 'HOST' && $data !== 'HOSTS' && $data !== 'CATEGORY' && $data !== 'PREVIOUS_COMPLETE_HEALTH_TEST_RESULTS' && $data !== 'CURRENT_COMPLETE_HEALTH_TEST_RESULTS' && $data !== 'STACKTRACE' && $data !== 'HEALTH_TEST_NAME' -->\n              <dt data-bind=\"text: $data\"></dt>\n              <dd data-bind=\"defaultTemplate: $parent.attributes[$data],\n                defaultTemplateKey: $data,\n                defaultTemplateMappings: {\n                  'HEALTH_TEST_RESULTS': 'detailsHealthTestResultsTemplate',\n                  'STACKTRACE': 'detailsNoLinkTemplate',\n                  'URL': 'detailsUrlTemplate'\n                }\">\n                <span data-bind=\"text: $data\"></span>\n                <!-- ko if: $root.hasFilterNamed($parent) -->\n                <a class=\"filter\" data-bind=\"attr: { 'data-filter': $parent, 'data-filter-value': $data }\"><i class=\"fa fa-filter\"></i></a>\n                <!-- /ko -->\n              </dd>\n\n              <!-- /ko -->\n            </dl>\n            <dl class=\"small\">\n            <!-- ko foreach: sortedAttributeNames -->\n              <!-- ko if: $data === 'PREVIOUS_COMPLETE_HEALTH_TEST_RESULTS' || $data === 'CURRENT_COMPLETE_HEALTH_TEST_RESULTS' || $data === 'STACKTRACE' -->\n              <dt data-bind=\"text: $data\"></dt>\n              <dd data-bind=\"defaultTemplate: $parent.attributes[$data],\n                defaultTemplateKey: $data,\n                defaultTemplateMappings: {\n                  'HEALTH_TEST_RESULTS': 'detailsHealthTestResultsTemplate',\n                  'STACKTRACE': 'detailsNoLinkTemplate',\n                  'URL': 'detailsUrlTemplate'\n                }\">\n                <pre class=\"message\" data-bind=\"text: $data\"></pre>\n              </dd>\n              <!-- /ko -->\n            <!-- /ko -->\n            </dl>\n            <!-- /ko -->\n          </td>\n          <td class=\"nowrap widthMin\">\n            <a target=\"_blank\" data-bind=\"visible: getAttribute('URL'), attr: { href: getAttribute('URL') }\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.view")), jamonWriter);
    // The spinner component shows while loading. The no-records text appears only when nothing is
    // loading, there are no errors and results is empty.
    jamonWriter.write("<i class=\"externalLink\"></i></a>\n          </td>\n        </tr>\n        <!-- /ko -->\n      </tbody>\n    </table>\n\n    <!-- ko component: pageSpinnerComponent --><!-- /ko -->\n\n    <!-- ko ifnot: (loading() || errors().length > 0 || results().length > 0) -->\n    <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.search.noRecordsFound")), jamonWriter);
    jamonWriter.write("</p>\n    <!-- /ko -->\n  </div>\n</div>\n");
    // The module script is included before the inline require call that loads the same module
    // path.
    ProdScript prodScriptTemplate = new ProdScript(getTemplateManager());
    prodScriptTemplate .renderNoFlush(jamonWriter, "cloudera/events/page/EventSearchPage");
    // On DOM ready the page object receives the filter element 'eventFilters' and the results
    // container written above. The four URLs are JavaScript-escaped because each sits inside a
    // single-quoted string literal.
    jamonWriter.write("\n<script type=\"text/javascript\">\n    require([ 'cloudera/events/page/EventSearchPage' ], function(EventSearch) {\n        jQuery(function() {\n            new EventSearch({\n                filtersElem: document.getElementById('eventFilters'),\n                resultsElem: document.getElementById('eventListContainer'),\n                queryUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/events/query"), jamonWriter);
    jamonWriter.write("',\n                filtersUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/events/filters"), jamonWriter);
    jamonWriter.write("',\n                updateRecentFiltersUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/updateRecentFilters"), jamonWriter);
    jamonWriter.write("',\n                getRecentFiltersUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/recentFilters"), jamonWriter);
    jamonWriter.write("'\n            });\n        });\n    });\n</script>\n");
  }

  /**
   * Writes a dt/dd pair that is hidden whenever getAttribute returns nothing for the key. The
   * attribute key is escaped with STRICT_HTML because it sits inside a JavaScript string within a
   * double-quoted attribute. For example, ("label.host", "HOST", null) yields data-filter="HOST"
   * and binds the text to getAttribute('HOST').
   */
  private void __jamon_innerUnit__inlineAttribute(final java.io.Writer jamonWriter, String i18nKey, String attributeKey, String filterKey)
    throws java.io.IOException
  {
    // the filter key falls back to the attribute key
    String tempFilterKey = filterKey;
    if ( tempFilterKey == null ) {
      tempFilterKey = attributeKey;
    }
    jamonWriter.write("<dt data-bind=\"visible: getAttribute('");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(attributeKey), jamonWriter);
    jamonWriter.write("')\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t(i18nKey)), jamonWriter);
    jamonWriter.write(":</dt>\n  <dd data-bind=\"visible: getAttribute('");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(attributeKey), jamonWriter);
    jamonWriter.write("')\">\n    <span data-bind=\"text: getAttribute('");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(attributeKey), jamonWriter);
    jamonWriter.write("')\"></span>\n    <a data-filter=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(tempFilterKey), jamonWriter);
    jamonWriter.write("\" class=\"filter\"\n       data-bind=\"attr: { 'data-filter-value': getAttribute('");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(attributeKey), jamonWriter);
    jamonWriter.write("') }\">\n      <i class=\"fa fa-filter\"></i>\n    </a>\n  </dd>\n");
  }

  /**
   * Writes the row footer. It starts with a chevron link bound to toggleDetailsExpanded, which
   * shows the expand or the collapse icon depending on detailsExpanded. That same flag gates the
   * expanded details lists in the row. After the chevron come the single-valued attributes and the
   * HOSTS list.
   */
  private void __jamon_innerUnit__bottomLinks(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<dl class=\"dl-inline\">\n    <dt>\n      <a href=\"#\" data-bind=\"click: toggleDetailsExpanded\">\n        <!-- ko ifnot: detailsExpanded --><i class=\"cui-chevron\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.expand")), jamonWriter);
    jamonWriter.write("\"></i><!-- /ko -->\n        <!-- ko if: detailsExpanded --><i class=\"cui-chevron cui-chevron-down\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.collapse")), jamonWriter);
    jamonWriter.write("\"></i><!-- /ko -->\n      </a>\n    </dt>\n    ");
    // A null filter key means the filter uses SERVICE; ROLE below passes its key explicitly, with
    // the same result.
    __jamon_innerUnit__inlineAttribute( jamonWriter, "label.service", "SERVICE", null );
    jamonWriter.write("\n    ");
    __jamon_innerUnit__inlineAttribute( jamonWriter, "label.role", "ROLE", "ROLE" );
    jamonWriter.write("\n    ");
    __jamon_innerUnit__inlineAttribute( jamonWriter, "label.host", "HOST", null );
    // HOSTS is multi-valued, so it uses getAttributeList with a length check and writes one filter
    // icon per host instead of going through inlineAttribute.
    jamonWriter.write("\n    <dt data-bind=\"visible: getAttributeList('HOSTS').length > 0\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.hosts")), jamonWriter);
    jamonWriter.write(":</dt>\n    <dd data-bind=\"visible: getAttributeList('HOSTS').length > 0\">\n      <ol class=\"ordered-link-list list-inline\" data-bind=\"foreach: getAttributeList('HOSTS')\">\n        <li>\n          <span data-bind=\"text: $data\"></span>\n          <a data-filter=\"HOSTS\" class=\"filter\" data-bind=\"attr: { 'data-filter-value': $data }\"><i class=\"fa fa-filter\"></i></a>\n        </li>\n      </ol>\n    </dd>\n    ");
    __jamon_innerUnit__inlineAttribute( jamonWriter, "label.category", "CATEGORY", null );
    jamonWriter.write("\n  </dl>\n");
  }

}
