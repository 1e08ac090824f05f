/*
 * Writes the system SQL page content into the hardware-hosts layout. Construction runs in a fixed
 * order: the selected tab is defaulted to "syssql", the parent applies its own defaults, and then
 * the tab value is copied into a final field. child_render_4 emits static markup with localized
 * strings from I18n, then the DataTableJS include, then a script that creates a SysSQL module.
 * That module receives CSS selectors pointing back into this markup. The query box, timeout
 * choices, schema and example lists, errors, logs, counters, statistics and results all appear as
 * data-bind attributes, which the script-side model fills in; this Java code computes none of
 * them.
 */
package com.wellerix.server.web.cmf.syssql;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.DataTableJS;

public class SysSQLIndexImpl
  extends com.wellerix.server.web.cmf.HardwareHostsBaseImpl
  implements com.wellerix.server.web.cmf.syssql.SysSQLIndex.Intf
{
  // Defaults the selected tab to this page before the parent applies its own defaults.
  protected static com.wellerix.server.web.cmf.syssql.SysSQLIndex.ImplData __jamon_setOptionalArguments(final com.wellerix.server.web.cmf.syssql.SysSQLIndex.ImplData p_implData)
  {
    // The flag is tested rather than the value, so a caller who explicitly set null or another tab
    // keeps that choice.
    if(!p_implData.getSelectedHardwareHostsTab__IsNotDefault())
    {
      p_implData.setSelectedHardwareHostsTab("syssql");
    }
    // The parent's defaults are applied after this one, so each level fills only its own unset
    // arguments on the same object.
    com.wellerix.server.web.cmf.HardwareHostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public SysSQLIndexImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.syssql.SysSQLIndex.ImplData p_implData)
  {
    // The defaulting call is an argument expression, so it mutates p_implData before the parent
    // constructor reads it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Reading after super means the field holds either the caller's value or "syssql".
    selectedHardwareHostsTab = p_implData.getSelectedHardwareHostsTab();
  }
  private final String selectedHardwareHostsTab;
  /**
   * Overrides the parent's hook to write this page's markup; every piece goes to jamonWriter
   * strictly in the order of the statements below.
   */
  @Override protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"SysSQLMain\">\n      <div class=\"row-fluid\">\n        <h1 class=\"span8\">");
    // Plain HTML escaping suits element text such as this heading.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.syssql.SysSQL") ), jamonWriter);
    jamonWriter.write("</h1>\n      </div>\n      <div class=\"row-fluid\">\n        <div class=\"span8\">\n          <div class=\"well\">\n            <div class=\"row-fluid\">\n              <div class=\"span8\">\n                <textarea data-bind=\"value: query\" tabindex=\"1\" class=\"big_query input-xxlarge\" rows=\"10\"></textarea>\n                <div class=\"float-right\">\n                  <label class=\"help-tooltip\" title=\"");
    // STRICT_HTML is used for values placed inside quoted attributes, so a translation containing
    // quotes cannot end the title attribute early.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.syssql.fetchTimeoutHelp") ), jamonWriter);
    jamonWriter.write("\">\n                  \t");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.syssql.fetchTimeout") ), jamonWriter);
    // The select's options and current value both come from the script-side model, so no timeout
    // values are fixed in this Java code.
    jamonWriter.write("\n                  \t<i class=\"icon-question-sign\"></i>\n                    <select class=\"input-mini\" data-bind=\"options: availableSourceTimeouts, value:sourceTimeout\"></select>\n                  </label>\n                  <label class=\"help-tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.syssql.queryTimeoutHelp") ), jamonWriter);
    jamonWriter.write("\">\n                  \t");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.syssql.queryTimeout") ), jamonWriter);
    // Clicking the button calls runQuery on the model; the spinner after it is shown only while
    // busy is true.
    jamonWriter.write("\n                  \t<i class=\"icon-question-sign\"></i>\n                    <select class=\"input-mini\" data-bind=\"options: availableQueryTimeouts, value:queryTimeout\"></select>\n                  </label>\n                  <a tabindex=\"2\" class=\"btn btn-primary btn-large\" data-bind=\"click: runQuery\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.syssql.execute") ), jamonWriter);
    jamonWriter.write(" &raquo;</a>\n                  <i data-bind=\"visible: busy\" class=\"IconSpinner16x16\"></i>\n                </div>\n              </div>\n            </div>\n          </div>\n        </div>\n        <div class=\"span4\">\n          <div class=\"well sidebar-nav\">\n            <ul class=\"nav nav-list\">\n              <li class=\"nav-header\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.help") ), jamonWriter);
    jamonWriter.write("</li>\n              <li>\n\t              <span class=\"help\" data-content=\"");
    // Help text goes into data-content for the popover, so it is escaped strictly like the other
    // attribute values.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.syssql.overview") ), jamonWriter);
    jamonWriter.write("\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.overview") ), jamonWriter);
    jamonWriter.write("\">\n\t              ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.overview") ), jamonWriter);
    jamonWriter.write("\n\t              <i class=\"icon-question-sign\"></i>\n\t              </span>\n              </li>\n              <li>\n\t              <span class=\"help\" data-content=\"");
    // Unlike the other messages, this one takes one extra argument, which I18n.t substitutes into
    // the localized text.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.syssql.querySyntax", "https://www.sqlite.org/lang.html") ), jamonWriter);
    jamonWriter.write("\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.syssql.querySyntax") ), jamonWriter);
    jamonWriter.write("\">\n\t              ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.syssql.querySyntax") ), jamonWriter);
    // The "Schemas" and "Examples" headings are literal rather than localized. Each entry's click
    // handler passes its item to doSelectTable or doExampleQuery on the parent model, and its
    // title comes from the item's help field.
    jamonWriter.write("\n\t              <i class=\"icon-question-sign\"></i>\n\t              </span>\n              </li>\n              <li class=\"nav-header\">Schemas</li>\n\t            <!-- ko foreach: schemas -->\n                <li class=\"schema\">\n                  <a href=\"#\" data-bind=\"attr: { title: help }, click: function() { $parent.doSelectTable($data); }\"><span data-bind=\"text: name\"></span></a>\n                </li>\n\t            <!-- /ko -->\n\n              <li class=\"nav-header\">Examples</li>\n\t            <!-- ko foreach: examples -->\n                <li class=\"exampleHelp\">\n                  <a class=\"example\" href=\"#\" data-bind=\"attr: { title: help }, click: function() { $parent.doExampleQuery($data); }\"><span data-bind=\"text: name\"></span></a>\n                </li>\n\t            <!-- /ko -->\n            </ul>\n          </div><!--/.well -->\n        </div><!--/span-->\n\n      </div>\n\n<!-- TODO: results really ought to be full width in the screen -->\n      <a name=\"results\"></a>\n      <div class=\"span12\">\n        <!-- Results header -->\n        <div class=\"row-fluid\">\n          <div class=\"span2\">\n            <h2>Results</h2>\n          </div>\n          <div class=\"span4\">\n            <span class=\"btn-group\" data-toggle=\"buttons-checkbox\">\n              <button class=\"btn\" data-bind=\"click: toggleLogs\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.syssql.logs") ), jamonWriter);
    // The logs button label shows a live count from logs().length; for example, three log lines
    // render as the label followed by "(3)".
    jamonWriter.write("(<span data-bind=\"text: logs().length\"></span>)</button>\n              <button class=\"btn\" data-bind=\"click: toggleCounters\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.syssql.counters") ), jamonWriter);
    // The logs section starts hidden unless showingLogs is true; errors are listed one alert per
    // entry.
    jamonWriter.write("</button>\n            </span>\n          </div>\n        </div>\n        <!-- Errors -->\n        <div tbody data-bind=\"foreach: errors\">\n          <div class=\"alert\">\n            <button class=\"close\" data-dismiss=\"alert\">\ufffd\ufffd</button>\n            <span data-bind=\"text: $data\"></span>\n          </div>\n        </div>\n        <!-- Logs -->\n        <div class=\"row-fluid\" id=\"logs\" data-bind=\"visible: showingLogs\">\n          <div class=\"span1\"><h3>Logs</h3></div>\n          <div class=\"span11 alert-info\" tbody data-bind=\"foreach: logs\">\n            <p data-bind=\"text: $data\"></p>\n          </div>\n        </div>\n        <!-- Counters -->\n        <div class=\"row-fluid\" data-bind=\"visible: showingCounters\">\n          <div class=\"span1\"><h3>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.syssql.counters") ), jamonWriter);
    // The statistics row is visible only when stats().rows is truthy, so a result of 0 rows hides
    // it just as a missing value does. The results table is left empty here; the module locates it
    // through resultsSelector "#results".
    jamonWriter.write("</h3></div>\n          <div class=\"span11\">\n            <table class=\"table table-condensed\">\n              <tbody data-bind=\"foreach: counters\">\n                <tr>\n                  <td data-bind=\"text: key\"></td>\n                  <td data-bind=\"text: value\"></td>\n                </tr>\n              </tbody>\n            </table>\n          </div>\n        </div>\n        <!-- Statistics (shown whenever there are results). -->\n        <div class=\"row-fluid\" id=\"stats\" data-bind=\"visible: stats().rows\">\n          <div class=\"span11\">\n            <p>\n              <span data-bind=\"text:stats().rows\"></span> rows returned,\n              <span data-bind=\"text:stats().execute_query\"></span> total query time,\n              <span data-bind=\"text:stats().cpu\"></span> CPU time on agents,\n              <span data-bind=\"text:stats().bytes\"></span> transferred.\n              <!-- TODO: make this louder if there are manu failures. -->\n              <span data-bind=\"text:stats().remotes_success\"></span>/<span data-bind=\"text:stats().remotes_total\"></span> fetches succesful.\n            </p>\n          </div>\n        </div>\n        <!-- DataTable Results Table -->\n        <!-- TODO: width here can get wacky -->\n        <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"\n          class=\"table table-striped table-bordered table-condensed\"\n          id=\"results\">\n        </table>\n</div>\n");
    // The data-table include uses the same template manager, and its output lands between the
    // results table and the module script.
    final DataTableJS __jamon__var_441 = new DataTableJS(getTemplateManager()
      )
;
    __jamon__var_441.renderNoFlush(jamonWriter);
    // Each selector passed to SysSQL must match an id, class or anchor name written above, such as
    // #results, the "results" anchor, .schema a and .exampleHelp a. Renaming any of them in the
    // markup without changing this list leaves that part of the page unwired. The module is
    // created inside jQuery's ready callback, so it runs only after the document has loaded.
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/syssql/SysSQL\"\n], function(SysSQL) {\n    jQuery(function($){\n    \tvar module = new SysSQL({\n    \t\tresultsSelector: \"#results\",\n    \t\tresultsAnchorSelector: \"a[name='results']\",\n    \t\tbodySelector: \"body\",\n    \t\tschemaSelector: \".schema a\",\n    \t\texampleSelector: \".exampleHelp a\",\n    \t\tpageSelector: \"#SysSQLMain\",\n    \t\thelpPopoverSelector: \"#SysSQLMain .help\",\n    \t\thelpTooltipSelector: \"#SysSQLMain .help-tooltip\"\n    \t});\n    });\n});\n</script>\n");
  }
}
