/*
 * Renders an HTML event search form, followed by a script block that starts the client-side
 * EventSearch module with the time range and the search-on-load flag. The constructor first nulls
 * every optional argument the caller left unset. It then copies all arguments into final fields,
 * which renderNoFlush only reads. renderNoFlush writes the stylesheet link, the fixed paging and
 * sort inputs, one hidden checked box per event code, and the category and severity selects. It
 * then writes the service, host, keyword and alert controls, chosen by which context objects are
 * present. A given role, service or known host becomes a hidden input, so the search is scoped to
 * it instead of offering a visible choice.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeRange;
import com.wellerix.server.web.common.include.Css;
import com.google.common.base.CaseFormat;

import java.util.List;

public class EventSearchWidgetImpl extends
        org.jamon.AbstractTemplateImpl
        implements EventSearchWidget.Intf
{
    /**
     * Runs as the super() argument, so it finishes before the constructor reads any getter. Each
     * of the six optional arguments the caller never set is forced to null, and the render code
     * treats null as "not given". timeRange and searchOnLoad are not touched here and keep
     * whatever the caller set. The same object it was given is returned.
     */
    protected static EventSearchWidget.ImplData __jamon_setOptionalArguments(EventSearchWidget.ImplData p_implData)
    {
        if(! p_implData.getNameservice__IsNotDefault())
        {
            p_implData.setNameservice(null);
        }
        if(! p_implData.getDbRole__IsNotDefault())
        {
            p_implData.setDbRole(null);
        }
        if(! p_implData.getTypes__IsNotDefault())
        {
            p_implData.setTypes(null);
        }
        if(! p_implData.getDbService__IsNotDefault())
        {
            p_implData.setDbService(null);
        }
        if(! p_implData.getServiceNames__IsNotDefault())
        {
            p_implData.setServiceNames(null);
        }
        if(! p_implData.getDbHost__IsNotDefault())
        {
            p_implData.setDbHost(null);
        }
        return p_implData;
    }
    public EventSearchWidgetImpl(org.jamon.TemplateManager p_manager, EventSearchWidget.ImplData p_implData)
    {
        super(p_manager, __jamon_setOptionalArguments(p_implData));
        timeRange = p_implData.getTimeRange();
        searchOnLoad = p_implData.getSearchOnLoad();
        nameservice = p_implData.getNameservice();
        dbRole = p_implData.getDbRole();
        types = p_implData.getTypes();
        dbService = p_implData.getDbService();
        serviceNames = p_implData.getServiceNames();
        dbHost = p_implData.getDbHost();
    }
    
    /**
     * timeRange must be non-null by render time, because its start and end are read
     * unconditionally for the script block.
     */
    final private TimeRange timeRange;
    /**
     * Written as a bare JavaScript boolean literal into the script params.
     */
    final private boolean searchOnLoad;
    /**
     * Only emitted when dbService is set; otherwise it is ignored.
     */
    final private String nameservice;
    final private DbRole dbRole;
    /**
     * Category values in UPPER_UNDERSCORE form; each becomes an option whose label key is derived
     * from it.
     */
    final private List<String> types;
    final private DbService dbService;
    /**
     * Only consulted when dbService is null; its size picks between no control, a hidden input and
     * a select.
     */
    final private List<String> serviceNames;
    /**
     * Only used when dbRole is null.
     */
    final private DbHost dbHost;
    
    @Override public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
        // The role's host wins; otherwise fall back to the host given directly.
        String hostname = null;
        // If dbRole is set but its host is null, hostname stays null and dbHost is not consulted,
        // so the visible host text field is rendered.
        if (dbRole != null) {
          DbHost host = dbRole.getHost();
          if (host != null) {
            hostname = host.getName();
          }
        } else if (dbHost != null) {
          hostname = dbHost.getName();
        }
        // The stylesheet link is written before any of the widget markup.
        Css css = new Css(getTemplateManager());
        css.renderNoFlush(jamonWriter, "/static/cms/css/EventSearch.css");
        // timeLower and timeUpper are emitted as hidden inputs with no value attribute.
        jamonWriter.write("\n<div class=\"EventSearchWidget SearchWidget\">\n    <form id='eventSearchForm' class=\"form-inline\">\n            <input type=\"hidden\" name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("timeLower"), jamonWriter);
        jamonWriter.write("\" id=\"eventSearchStartTime\"/>\n            <input type=\"hidden\" name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("timeUpper"), jamonWriter);
        // The class "hidden" only hides this checkbox; it is rendered already checked, so a normal
        // form submit includes it.
        jamonWriter.write("\" id=\"eventSearchEndTime\"/>\n            <input type=\"checkbox\" class=\"hidden emptyMeansAll\" checked=\"checked\" name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("emptyMeansAll"), jamonWriter);
        // sortField starts empty and reverseSort unchecked.
        jamonWriter.write("\"/>\n            <input class=\"hidden eventSortField\" type=\"text\" name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("sortField"), jamonWriter);
        jamonWriter.write("\"/>\n            <input class=\"hidden eventSortReverse\" type=\"checkbox\" name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("reverseSort"), jamonWriter);
        // Paging starts at page 1 with 20 results per page and fullPage false.
        jamonWriter.write("\"/>\n            <input type=\"hidden\" name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("page"), jamonWriter);
        jamonWriter.write("\" value=\"1\"/>\n            <input type=\"hidden\" name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("numResultsPerPage"), jamonWriter);
        jamonWriter.write("\" value=\"20\"/>\n            <input type=\"hidden\" name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("fullPage"), jamonWriter);
        jamonWriter.write("\" value=\"false\"/>\n            ");
        // The role name is sent as a hidden input only when a role is given; with no role, no role
        // field exists in the form.
        if (dbRole != null) {
        jamonWriter.write("<input type=\"hidden\" name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("role"), jamonWriter);
        jamonWriter.write("\" value=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbRole.getName()), jamonWriter);
        jamonWriter.write("\"/>");
}
        jamonWriter.write("\n            ");
        // One hidden, pre-checked checkbox per entry of EventCode.STRING_VALUES, named
        // "eventcode_" followed by the code string.
        for (String eventcode : EventCode.STRING_VALUES) {
        jamonWriter.write("\n                <input class=\"hidden\" type=\"checkbox\" checked=\"checked\" name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("eventcode_" + eventcode), jamonWriter);
        jamonWriter.write("\"/>\n            ");
        }
        jamonWriter.write("\n\n            <label for=\"eventSearchCategory\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.eventType")), jamonWriter);
        jamonWriter.write("</label>\n            <select name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("category"), jamonWriter);
        // The first option has an empty value, is preselected, and shows the localized "all" text.
        jamonWriter.write("\" id=\"eventSearchCategory\">\n                <option value=\"\" selected>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.all")), jamonWriter);
        jamonWriter.write("</option>\n                ");
        // Nothing in the shown code gives types a non-null value, and setOptionalArguments sets it
        // to null when the caller never set it, so the loop is skipped when types is null. A null
        // or empty list leaves only the "All" option.
        if (types != null) for (String type : types) {
        jamonWriter.write("\n                    <option value=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(type), jamonWriter);
        jamonWriter.write("\">\n                        ");
        // The label key comes from converting the type from UPPER_UNDERSCORE to lowerCamel: a type
        // HEALTH_CHECK gives HealthCheck's camel form healthCheck and the key label.healthCheck.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label." + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, type))), jamonWriter);
        jamonWriter.write("\n                    </option>\n                ");
        }
        jamonWriter.write("\n            </select>\n\n            <label for=\"eventSearchSeverity\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.eventSeverity")), jamonWriter);
        jamonWriter.write("</label>\n            <select name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("severity"), jamonWriter);
        jamonWriter.write("\" id=\"eventSearchSeverity\">\n                <option value=\"\" selected>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.all")), jamonWriter);
        jamonWriter.write("</option>\n                ");
        // Each option's value is the raw severity string; only the visible text goes through
        // Humanize.
        for (String severity : EventSeverity.STRING_VALUES) {
        jamonWriter.write("\n                    <option value=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(severity), jamonWriter);
        jamonWriter.write("\">\n                        ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeEventSeverity(severity)), jamonWriter);
        jamonWriter.write("\n                    </option>\n                ");
        }
        jamonWriter.write("\n            </select>\n\n            ");
        // With dbService set, its name becomes a fixed hidden service input. Otherwise
        // serviceNames decides, and a null or empty list renders nothing, so no service parameter
        // is sent.
        if (dbService == null) {
        jamonWriter.write("\n                ");
        if (serviceNames != null && serviceNames.size() > 0) {
        jamonWriter.write("\n                    ");
        // Two or more names give a select whose first option is blank and preselected. Exactly one
        // name is sent as a hidden input instead of a one-item select.
        if (serviceNames.size() > 1) {
        jamonWriter.write("\n                        <label for=\"eventSearchService\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
        jamonWriter.write("</label>\n                        <select name=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("service"), jamonWriter);
        jamonWriter.write("\" id=\"eventSearchService\">\n                            <option selected></option>\n                            ");
        for (String serviceName : serviceNames) {
        jamonWriter.write("\n                                <option value=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceName), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceName), jamonWriter);
        jamonWriter.write("</option>\n                            ");
        }
        jamonWriter.write("\n                        </select>\n                    ");
        } else {
        jamonWriter.write("\n                        <input type=\"hidden\" name=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("service"), jamonWriter);
        jamonWriter.write("\" value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceNames.get(0)), jamonWriter);
        jamonWriter.write("\"/>\n                    ");
        }
        jamonWriter.write("\n                ");
        }
        jamonWriter.write("\n            ");
        } else {
        jamonWriter.write("\n                <input type=\"hidden\" name=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("service"), jamonWriter);
        jamonWriter.write("\" value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbService.getName()), jamonWriter);
        jamonWriter.write("\"/>\n                ");
        // Added only when non-null, next to the fixed service input.
        if (nameservice != null) {
        jamonWriter.write("\n                <input type=\"hidden\" name=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("nameservice"), jamonWriter);
        jamonWriter.write("\" value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(nameservice), jamonWriter);
        jamonWriter.write("\"/>\n                ");
        }
        jamonWriter.write("\n            ");
        }
        jamonWriter.write("\n\n            ");
         // A known hostname becomes a hidden host input; otherwise a free-text host field with a
         // localized prompt is shown.
         if (hostname == null) { 
        jamonWriter.write("\n                <label for=\"eventSearchHost\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hosts")), jamonWriter);
        jamonWriter.write("</label>\n                <input type=\"text\" name=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("host"), jamonWriter);
        jamonWriter.write("\" placeholder=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.enterHostsPrompt")), jamonWriter);
        jamonWriter.write("\" id=\"eventSearchHost\"/>\n            ");
         } else { 
        jamonWriter.write("\n            \t<input type=\"hidden\" name=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("host"), jamonWriter);
        jamonWriter.write("\" value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(hostname), jamonWriter);
        jamonWriter.write("\"/>\n            ");
         } 
        jamonWriter.write("\n\n            <label for=\"eventSearchKeyword\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.keywords")), jamonWriter);
        jamonWriter.write("</label>\n            <input type=\"text\" name=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("keywords"), jamonWriter);
        jamonWriter.write("\" placeholder=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.enterKeywordsNoWildcards")), jamonWriter);
        jamonWriter.write("\" id=\"eventSearchKeyword\"/>\n\n            <label for=\"alertsOnly\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.alertsOnly")), jamonWriter);
        // The alert checkbox starts unchecked.
        jamonWriter.write("</label>\n            <input type=\"checkbox\" id=\"alertsOnly\" name=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("alert"), jamonWriter);
        jamonWriter.write("\"/>\n\n            <button type=\"submit\" class=\"btn-primary\" value=\"search\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.search")), jamonWriter);
        // The stale-results message and the spinner are emitted with the hidden class; nothing in
        // this method removes it.
        jamonWriter.write("</button>\n            <span class=\"hidden resultsStale\" id=\"eventSearchStaleMessage\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.resultsStale")), jamonWriter);
        // The results container is written empty and hidden.
        jamonWriter.write("</span>\n            <span class=\"IconSpinner24x24 hidden\"></span>\n    </form>\n    <div class=\"SearchResultsContainer EventResultsContainer hidden\">\n    </div>\n</div>\n<script>\n    ");
         // Both endpoints are read before any script text is written; a null timeRange throws
         // here, after the form markup has already gone to the writer.
         long timeRangeStart; long timeRangeEnd; {
             timeRangeStart = timeRange.getStartTime();
             timeRangeEnd = timeRange.getEndTime();
         } 
        // The module is loaded through require and constructed inside jQuery(function), that is,
        // once the DOM is ready. JavaScript's new Date(n) reads n as milliseconds since the epoch.
        jamonWriter.write("require([\n    \"cloudera/events/page/EventSearch\"\n], function(EventSearch) {\n    jQuery(function($) {\n        var params = { startDate: new Date(");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(timeRangeStart), jamonWriter);
        jamonWriter.write("),\n                   endDate: new Date(");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(timeRangeEnd), jamonWriter);
        jamonWriter.write("),\n                   autocmpPath: \"");
        // The autocomplete path is a fixed string, not derived from any argument.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/search/json"), jamonWriter);
        jamonWriter.write("\",\n                   searchOnLoad: ");
        // Prints true or false, giving a bare JavaScript boolean rather than a quoted string.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(searchOnLoad), jamonWriter);
        jamonWriter.write(" };\n        var widget = new EventSearch(params);\n    });\n});\n</script>\n");
    }
}
