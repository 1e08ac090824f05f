/*
 * Renders the activity search form: an HTML form holding a rules builder, an optional checkbox for
 * child activities, a Search button with a dropdown of canned queries, and an inline script that
 * wires these to client-side modules. The constructor copies the context enum, rule choices and
 * query model out of the proxy's ImplData. renderNoFlush then writes the markup in document order
 * and calls the canned-query inner unit between the Search button and the end of the button group.
 * The script is given the rule choices, the selected query name and the current parameters' query
 * string, so the client starts from the query the server used.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmon.ContextQueryModel;
import com.wellerix.server.web.cmon.ContextTableParameters;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.RulesBuilderTemplate;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ActivitySearchFilterImpl
        extends AbstractTemplateImpl
        implements ActivitySearchFilter.Intf
{

    /**
     * Decides which canned-query set the dropdown lists: only ACTIVITY and ATTEMPT produce
     * entries.
     */
    private final CMONSchema.MetricContextEnum contextEnum;
    /**
     * Written into the script as the ruleChoices value of the rules builder options, after HTML
     * escaping.
     */
    private final String ruleChoices;
    private final ContextQueryModel queryModel;

    /**
     * Returns its argument unchanged, because this template has no optional arguments to default.
     */
    protected static ActivitySearchFilter.ImplData __jamon_setOptionalArguments(ActivitySearchFilter.ImplData p_implData)
      {
         return p_implData;
      }

    public ActivitySearchFilterImpl(TemplateManager p_templateManager, ActivitySearchFilter.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        // Values are read once here, so replacing them in ImplData after construction does not
        // affect this instance.
        contextEnum = p_implData.getContextEnum();
        ruleChoices = p_implData.getRuleChoices();
        queryModel = p_implData.getQueryModel();
    }

    @Override
    public void renderNoFlush(final Writer jamonWriter) throws IOException
    {
        jamonWriter.write("<form id=\"searchFilterContainer\" class=\"form-inline well\">\n    <div class=\"inlineBlock\">\n        ");
        {
            // The nested template writes to the same writer. Its filter name
            // "activitySearchFilter" matches the global script variable assigned below, which the
            // data-bind expressions in this form also reference.
            RulesBuilderTemplate __jamon_include_rulesBuilder = new RulesBuilderTemplate(getTemplateManager());
            __jamon_include_rulesBuilder.setFilterName("activitySearchFilter").renderNoFlush(jamonWriter);
        }
        // The query menu label is visible only while the rules builder holds no rules.
        jamonWriter.write("\n        <div data-bind=\"visible: activitySearchFilter.rulesBuilder.rules().length === 0\">\n            <label class=\"bold\" data-bind=\"text: queryMenuLabel\"></label>\n        </div>\n        ");
        // The child-activity checkbox is only offered at the top level
        if (queryModel.getParameters().getParentId() == null) {
            jamonWriter.write("\n        <div>\n            <label class=\"checkbox input-xlarge\" title=\"");
            // The quoted title attribute value goes through STRICT_HTML escaping. The visible
            // label text that follows uses HTML escaping.
            Escaping.STRICT_HTML.write(StandardEmitter.valueOf( I18n.t("message.searchWithinJobs") ), jamonWriter);
            jamonWriter.write("\">\n                <input id=\"searchAllJobs\" type=\"checkbox\" data-bind=\"checked: searchAllJobs\"/>\n                ");
            Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.includeChildActivities") ), jamonWriter);
            jamonWriter.write("\n            </label>\n        </div>\n        ");
        }
        jamonWriter.write("\n    </div>\n\n    <div class=\"btn-group valignTop\">\n        <button class=\"btn btn-primary\" data-bind=\"click: search\"><i class=\"icon-search icon-white\"></i> ");
        Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.search") ), jamonWriter);
        jamonWriter.write("</button>\n        ");
        // Writes the dropdown toggle and its menu inside the same btn-group as the Search button.
        __jamon_innerUnit__renderCannedQueries(jamonWriter);
        // The script loads the two modules and then builds the page object on DOM ready.
        // applyBindings runs after construction, so the bindings in the markup above resolve
        // against that object.
        jamonWriter.write("\n        <i class=\"IconSpinner24x24 hidden\"></i>\n    </div>\n</form>\n\n<script type=\"text/javascript\">\nvar activitySearchFilter;\n\nrequire([\n    \"cloudera/cmon/page/ActivitySearchFilter\",\n    \"cloudera/form/RulesBuilder\"\n], function(ActivitySearchFilter, RulesBuilder) {\n    jQuery(function($) {\n        var ruleBuilderOptions = {\n            rules: [],\n            ruleChoices: ");
        Escaping.HTML.write(StandardEmitter.valueOf( ruleChoices ), jamonWriter);
        jamonWriter.write("\n        };\n        var options = {\n            rulesBuilder: new RulesBuilder(ruleBuilderOptions),\n            selectedQueryName: \"");
        // Both values are placed inside double-quoted script string literals, so they pass through
        // JAVASCRIPT escaping rather than HTML escaping.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( queryModel.getSelectedQueryName() ), jamonWriter);
        jamonWriter.write("\",\n            customQuery: \"");
        // customQuery carries the current parameters as serialized by toQueryString, which gives
        // the client the active query.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( queryModel.getParameters().toQueryString() ), jamonWriter);
        jamonWriter.write("\",\n            container: \"#activityTableTitleContainer\"\n        };\n\n        activitySearchFilter = new ActivitySearchFilter(options);\n        activitySearchFilter.applyBindings();\n    });\n});\n</script>\n\n");
    }

    /**
     * The context picks the query set: ACTIVITY uses the activity set and ATTEMPT the attempt set.
     * For any other value, including null (equals is called on the constant), the map stays empty.
     * The menu then shows only the common-queries heading, the divider and Custom.
     */
    protected void __jamon_innerUnit__renderCannedQueries(final Writer jamonWriter) throws IOException
    {
        Map<String, ContextTableParameters> cannedQueries = Collections.emptyMap();
        if (CMONSchema.MetricContextEnum.ACTIVITY.equals(contextEnum)) {
            cannedQueries = queryModel.getActivityCannedQueries();
        } else if (CMONSchema.MetricContextEnum.ATTEMPT.equals(contextEnum)) {
            cannedQueries = queryModel.getAttemptCannedQueries();
        }
        jamonWriter.write("<button class=\"btn btn-primary dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">\n        <span class='caret'></span>\n    </button>\n    <ul class=\"dropdown-menu\">\n        <li><a class=\"disabled\">");
        Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.commonQueries") ), jamonWriter);
        jamonWriter.write("</a></li>\n\n        ");
        // Entries appear in the iteration order of the map returned by the query model.
        for (final Map.Entry<String, ContextTableParameters> entry : cannedQueries.entrySet())
        {
            jamonWriter.write("\n        <li><a href=\"#\"\n            class=\"defaultQuery\"\n            data-name=\"");
            // The map key serves both as data-name and, translated through I18n.t, as the link
            // text. data-value holds that entry's parameters as a query string.
            Escaping.STRICT_HTML.write(StandardEmitter.valueOf( entry.getKey() ), jamonWriter);
            jamonWriter.write("\"\n            data-value=\"");
            Escaping.STRICT_HTML.write(StandardEmitter.valueOf( entry.getValue().toQueryString() ), jamonWriter);
            jamonWriter.write("\">");
            Escaping.HTML.write(StandardEmitter.valueOf( I18n.t(entry.getKey()) ), jamonWriter);
            jamonWriter.write("</a></li>\n        ");
        }
        jamonWriter.write("\n\n        <li class=\"divider\"></li>\n        <li><a href=\"#\" class=\"customQuery\" data-bind=\"click: customize\">");
        Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.custom") ), jamonWriter);
        jamonWriter.write("</a></li>\n    </ul>\n");
    }

}
