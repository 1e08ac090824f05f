/*
 * Writes an empty scrollable container div, followed by a script that builds a client-side
 * ContextTreeTable once the page is ready. That table loads its rows from the service's
 * activities-tree URL. The request parameters merge the query model's parameter string with the
 * time range, an optional parent id, the context kind and the selected query name. All argument
 * values are copied from the proxy's ImplData in the constructor, and renderNoFlush only reads
 * these final fields.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.ContextQueryModel;
import com.wellerix.server.web.cmon.ContextTableParameters;
import com.wellerix.server.web.common.TimeRange;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ContextTreeTableAjaxImpl
    extends AbstractTemplateImpl
    implements ContextTreeTableAjax.Intf
{
    /**
     * Copied from ImplData once in the constructor and never changed afterwards.
     */
    private final TimeRange timeRange;
    private final ContextQueryModel queryModel;
    private final String tableId;
    private final CMONSchema.MetricContextEnum contextEnum;
    private final long serviceId;

    /**
     * The template has no optional arguments, so the data is returned untouched.
     */
    protected static ContextTreeTableAjax.ImplData __jamon_setOptionalArguments(ContextTreeTableAjax.ImplData p_implData)
    {
        return p_implData;
    }

    public ContextTreeTableAjaxImpl(TemplateManager p_manager, ContextTreeTableAjax.ImplData p_implData)
    {
        super(p_manager, __jamon_setOptionalArguments(p_implData));
        timeRange = p_implData.getTimeRange();
        queryModel = p_implData.getQueryModel();
        tableId = p_implData.getTableId();
        contextEnum = p_implData.getContextEnum();
        serviceId = p_implData.getServiceId();
    }

    public void renderNoFlush(final Writer jamonWriter)
        throws IOException
    {
        // The data URL depends only on serviceId.
        String tableUrl = CmfPath.Monitor.getActivitiesTreeUrl(serviceId);
        // The div id and the script's containerId option are both written from this one value, so
        // they always match; ContextTreeTableImpl's pagination and overflow script refer to the
        // same literal id.
        String containerId = "activityTableContainer";
        ContextTableParameters arguments = queryModel.getParameters();
        // The parameter string is placed inside a script string literal and parsed back into an
        // object by Util.unparam, which is why it is escaped for JavaScript rather than HTML.
        String queryString = arguments.toQueryString();
      jamonWriter.write(
                                    "<div id=\"");
                                  Escaping.STRICT_HTML.write(StandardEmitter.valueOf(containerId), jamonWriter);
      jamonWriter.write(
                                    "\" class=\"XScroll\"></div>\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/Util\",\n    \"cloudera/cmon/page/ContextTreeTable\"\n], function(Util, ContextTreeTable) {\n    jQuery(function($) {\n        var urlParams = $.extend(Util.unparam(\"");
                                                                 Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(queryString), jamonWriter);
      jamonWriter.write(
                                    "\"), {\n            \"startTime\" : ");
                                          // Start and end times are written without quotes, so
                                          // they become bare script values rather than strings.
                                          // Because $.extend lets later objects win, they override
                                          // any startTime or endTime already present in the query
                                          // string.
                                          Escaping.HTML.write(StandardEmitter.valueOf(timeRange.getStartTime()), jamonWriter);
      jamonWriter.write(
                                    ",\n            \"endTime\" : ");
                                        Escaping.HTML.write(StandardEmitter.valueOf(timeRange.getEndTime()), jamonWriter);
      jamonWriter.write(
                                    ",\n        ");
        // The parentId key is added only when it is non-null; otherwise any parentId carried in
        // the query string is left as it is.
        if (arguments.getParentId() != null) {
      jamonWriter.write(
                                    "\n            \"parentId\" : \"");
                          Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(arguments.getParentId()), jamonWriter);
      jamonWriter.write(
                                    "\",\n        ");
        }
      jamonWriter.write(
                                    "\n            \"contextEnum\" : \"");
                                    // contextEnum must be non-null, since toString is called on it
                                    // directly.
                                    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(contextEnum.toString()), jamonWriter);
      jamonWriter.write(
                                    "\",\n            \"selectedQueryName\" : \"");
                                           Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(queryModel.getSelectedQueryName()), jamonWriter);
      jamonWriter.write(
                                    "\"\n        });\n\n        var options = {\n            containerId: \"");
                                                                     Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(containerId), jamonWriter);
      jamonWriter.write(
                                    "\",\n            url: \"");
                              Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(tableUrl), jamonWriter);
      // The urlParams object built above is passed unchanged to the table, which performs the
      // request itself.
      jamonWriter.write(
                                    "\",\n            urlParams: urlParams\n        };\n\n        var table = new ContextTreeTable(options);\n    });\n});\n</script>\n");
    }

}
