/*
 * Renders the attempt details body. A heading comes first, then a key/value table that opens with
 * a Logs section of links. After that comes one section per metric category, with a row for each
 * column, and each value is drawn by the ContextColumn template in ATTEMPT context. While the
 * model reports the attempt as not completed, an AjaxReload include set to 30 seconds is appended.
 * All data comes from the three ImplData arguments captured in the constructor.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.display.Column;
import com.wellerix.server.web.cmon.AttemptSummaryModel;
import com.wellerix.server.web.common.AjaxReload;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AttemptSummaryImpl
        extends AbstractTemplateImpl
        implements AttemptSummary.Intf
{

    private final DbService service;
    private final AttemptSummaryModel model;
    /**
     * Keys become link text and values become hrefs, in the map's iteration order. An empty map
     * still writes the Logs heading and an empty cell.
     */
    private final Map<String,String> logUrls;

    protected static AttemptSummary.ImplData __jamon_setOptionalArguments(AttemptSummary.ImplData p_implData)
      {
         return p_implData;
      }

    public AttemptSummaryImpl(TemplateManager p_templateManager, AttemptSummary.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        service = p_implData.getService();
        model = p_implData.getModel();
        logUrls = p_implData.getLogUrls();
    }

    @Override
    public void renderNoFlush(final Writer jamonWriter) throws IOException
    {
        jamonWriter.write("<h2>");
        Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.details") ), jamonWriter);
        jamonWriter.write("</h2>\n\n<table class=\"KeyValueForm DataTable\">\n    <tbody>\n        ");
        // The logs section is written first, before any metric category.
        __jamon_innerUnit__renderLogs(jamonWriter);
        jamonWriter.write("\n        ");
        // Each category key is appended to "message.metrics.category." to form the I18n key. For
        // example, key "cpu" is looked up as "message.metrics.category.cpu".
        for (final Map.Entry<String, List<Column>> e : model.getAllColumnsByCategory().entrySet())
        {
            jamonWriter.write("\n            <tr><td colspan=\"2\" class=\"sectionHead\">");
            Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.metrics.category." + e.getKey()) ), jamonWriter);
            jamonWriter.write("</td></tr>\n            ");
            for (final Column column : e.getValue())
            {
                jamonWriter.write("\n                <tr>\n                    <td class=\"field-label\">");
                Escaping.HTML.write(StandardEmitter.valueOf( column.getDisplayName() ), jamonWriter);
                jamonWriter.write("</td>\n                    <td class=\"field-value\">\n                        ");
                {
                    // A fresh ContextColumn is created for each cell. Its optional settings (no
                    // link to details, text shown after the icon) must be set before
                    // renderNoFlush.
                    ContextColumn __jamon_include_contextColumn = new ContextColumn(getTemplateManager());
                    __jamon_include_contextColumn.setShowLinkToDetails(false);
                    __jamon_include_contextColumn.setShowTextAfterIcon(true);
                    // Every cell renders against the same attempt context from the model, with the
                    // context type fixed to ATTEMPT.
                    __jamon_include_contextColumn.renderNoFlush(jamonWriter,service, column, model.getContext(), CMONSchema.MetricContextEnum.ATTEMPT, false);
                }
                jamonWriter.write("\n                    </td>\n                </tr>\n            ");
            }
            jamonWriter.write("\n        ");
        }
        jamonWriter.write("\n    </tbody>\n</table>\n\n");
        // Keep refreshing the page while the attempt is still running
        if (!model.isAttemptCompleted()) {
            jamonWriter.write("\n");
            {
                AjaxReload __jamon_include_reload = new AjaxReload(getTemplateManager());
                // The reload include is configured with a 30-second wait before reloading.
                __jamon_include_reload.setDurationInSecondsBeforeReload(30);
                __jamon_include_reload.renderNoFlush(jamonWriter);
            }
            jamonWriter.write("\n");
        }
        jamonWriter.write("\n");
    }

    protected void __jamon_innerUnit__renderLogs(final Writer jamonWriter) throws IOException
    {
        jamonWriter.write("<tr><td colspan=\"2\" class=\"sectionHead\">");
        Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.logs") ), jamonWriter);
        jamonWriter.write("</td></tr>\n<tr>\n    <td colspan=\"2\">\n    ");
        for (final Map.Entry<String,String> e : logUrls.entrySet())
        {
            jamonWriter.write("\n        <a href=\"");
            // The URL is HTML-escaped before it is written into the href attribute, and the key is
            // escaped as link text.
            Escaping.HTML.write(StandardEmitter.valueOf( e.getValue() ), jamonWriter);
            jamonWriter.write("\" target=\"_blank\">");
            Escaping.HTML.write(StandardEmitter.valueOf( e.getKey() ), jamonWriter);
            jamonWriter.write("<span class=\"externalLink\"></span></a>\n    ");
        }
        jamonWriter.write("\n    </td>\n</tr>\n");
    }

}
