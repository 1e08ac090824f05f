/*
 * Writes the HTML for one alert-type selector row, and optionally a collapsible accordion body
 * under it with one drill-down row per alert context. The constructor fills in defaults for
 * optional arguments: closed becomes true and the accordion map becomes null. It then copies type,
 * closed and the map into final fields. renderNoFlush derives element ids and data attributes from
 * the type's string form, so the selector row, its target table and its accordion body share a
 * common prefix.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.AlertData;
import com.wellerix.server.web.common.I18n;

import java.util.Map;

public class AllAlertsSelectorImpl extends
        org.jamon.AbstractTemplateImpl implements AllAlertsSelector.Intf {
    public AllAlertsSelectorImpl(
        org.jamon.TemplateManager p_templateManager,
        AllAlertsSelector.ImplData p_implData)
    {
        // Defaults are applied to the holder before the superclass and the field reads below see
        // it, so the fields always hold either the caller's values or the defaults.
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        type = p_implData.getType();
        closed = p_implData.getClosed();
        accordionOptionsToTargetIds = p_implData.getAccordionOptionsToTargetIds();
    }
    
    protected static AllAlertsSelector.ImplData __jamon_setOptionalArguments(
        AllAlertsSelector.ImplData p_implData)
    {
        // An unset closed defaults to true, so the chevron and the accordion body start out hidden
        // unless the caller passes false.
        if (!p_implData.getClosed__IsNotDefault())
        {
            p_implData.setClosed(true);
        }
        if (!p_implData.getAccordionOptionsToTargetIds__IsNotDefault())
        {
            p_implData.setAccordionOptionsToTargetIds(null);
        }
        return p_implData;
    }
    
    private final AlertData.AlertItemType type;
    private final boolean closed;
    private final Map<AlertData, String> accordionOptionsToTargetIds;
    
    @Override public void renderNoFlush(final java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        jamonWriter.write("<tbody>\n");
        // The target names a table with the type's string form plus "-table". For example, a type
        // whose string form is HOST yields data-selector-target="HOST-table".
        jamonWriter.write("<tr class=\"selector accordion\"\n");
        jamonWriter.write("    data-selector-target=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(
            org.jamon.emit.StandardEmitter.valueOf(type), jamonWriter);
        jamonWriter.write("-table\"\n");
        jamonWriter.write("    ");
        
        // The accordion target attribute is written only when a map is given. It points at the id
        // of the tbody written further down, for example HOST-accordion-body.
        if (accordionOptionsToTargetIds != null) {
            jamonWriter.write("\n        data-accordion-target=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(type), jamonWriter);
            jamonWriter.write("-accordion-body\"\n    ");
        }
        
        jamonWriter.write("\n");
        jamonWriter.write(">\n");
        jamonWriter.write("    <td class=\"toolbar\">\n");
        jamonWriter.write("        <div class=\"floatRight ");
        
        // When closed, the "hidden" class is appended to the chevron container; otherwise the
        // class attribute ends with a trailing space.
        if (closed) {
            jamonWriter.write("hidden");
        }
        
        jamonWriter.write("\">\n");
        jamonWriter.write("            <i class=\"icon-chevron-right\"></i>\n");
        jamonWriter.write("        </div>\n");
        jamonWriter.write("        ");
        // The label key is "label." followed by the lowercased type, for example HOST gives
        // "label.host". type must not be null, because toString is called on it here.
        org.jamon.escaping.Escaping.HTML.write(
            org.jamon.emit.StandardEmitter.valueOf(I18n.t("label." + type.toString().toLowerCase())), jamonWriter);
        jamonWriter.write("\n");
        jamonWriter.write("    </td>\n");
        jamonWriter.write("</tr>\n");
        jamonWriter.write("</tbody>\n");
        
        // An empty map writes an empty accordion body, while a null map writes none. The body's id
        // matches the data-accordion-target written above.
        if (accordionOptionsToTargetIds != null) {
            jamonWriter.write("\n");
            jamonWriter.write("    <tbody class=\"accordionBody ");
            if (closed)
            	jamonWriter.write("hidden");
            jamonWriter.write("\" id=\"");
            org.jamon.escaping.Escaping.HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(type), jamonWriter);
            jamonWriter.write("-accordion-body\">\n");
            jamonWriter.write("            ");
            
            // Rows come out in the map's key iteration order. Each data-target joins the type and
            // the mapped target id with "-". For example, type HOST and target id 42 give
            // "HOST-42". The cell text is the context name of the AlertData key.
            for (AlertData ad : accordionOptionsToTargetIds.keySet()) {
                jamonWriter.write("\n                <tr>\n                    <td\n                        class=\"drillDown\"\n                        data-target=\"");
                org.jamon.escaping.Escaping.STRICT_HTML.write(
                    org.jamon.emit.StandardEmitter.valueOf(type), jamonWriter);
                jamonWriter.write("-");
                org.jamon.escaping.Escaping.STRICT_HTML.write(
                    org.jamon.emit.StandardEmitter.valueOf(accordionOptionsToTargetIds.get(ad)), jamonWriter);
                jamonWriter.write("\"\n                    >\n");
                jamonWriter.write("                       ");
                org.jamon.escaping.Escaping.HTML.write(
                    org.jamon.emit.StandardEmitter.valueOf(ad.getContextName()), jamonWriter);
                jamonWriter.write("\n                   </td>\n               </tr>\n            ");
            }
            
            jamonWriter.write("\n    </tbody>\n");
        }
        
        jamonWriter.write("\n");
    }
    
}
