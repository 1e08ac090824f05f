/*
 * Renders a "switch to current" tip, then a table of a host's active components sorted by name,
 * with columns for version, release and the parsed CDH version. If the heartbeat or its active
 * component list is null, one paragraph saying the information is unavailable takes the table's
 * place. Two marker values in the version and release fields are shown as the localized
 * "unavailable" label instead of their raw text.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.server.web.common.I18n;

import java.util.Map;
import java.util.TreeMap;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CDHVersionTableImpl
         extends org.jamon.AbstractTemplateImpl
      implements com.wellerix.server.web.cmf.include.CDHVersionTable.Intf
{
    private final DbHostHeartbeat heartbeat;

    /**
     * The template has no optional arguments, so the data passes through unchanged.
     */
    protected static com.wellerix.server.web.cmf.include.CDHVersionTable.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.CDHVersionTable.ImplData p_implData)
    {
        return p_implData;
    }

    public CDHVersionTableImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.cmf.include.CDHVersionTable.ImplData p_implData)
    {
        super(p_manager, __jamon_setOptionalArguments(p_implData));
        heartbeat = p_implData.getHeartbeat();
    }

    @Override
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
Escaping jamonEscaping = null;
        jamonWriter.write("<div class=\"pull-right\">\n    ");
    {
        // The nested tip template writes into the same writer and does not flush it.
        com.wellerix.server.web.common.include.SwitchToCurrentTip switchToCurrentTip = new com.wellerix.server.web.common.include.SwitchToCurrentTip(getTemplateManager());
        switchToCurrentTip.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n<div class=\"currentModeOnly\">\n    ");
    // Both null checks are needed before iterating. An empty component list still renders the
    // table headers, just with no rows.
    if ( heartbeat != null && heartbeat.getActiveComponentInfo() != null )  {
    jamonWriter.write("\n        ");
      // The TreeMap orders the rows by component name string. If two components have the same
      // name, the later one replaces the earlier, so each name appears in one row only.
      TreeMap<String, ComponentInfo> componentMap = new TreeMap<String, ComponentInfo>();
      for (ComponentInfo component: heartbeat.getActiveComponentInfo()) {
        componentMap.put(component.getName().toString(), component);
      }
    jamonWriter.write("<table class=\"table table-striped\">\n        <thead>\n            <tr>\n                <th>");
// HTML escaping is used for all the header and cell text in the table branch.
jamonEscaping = org.jamon.escaping.Escaping.HTML;
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("label.cdhVersionTable.component") ), jamonWriter);
    jamonWriter.write(" </th>\n                <th>");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("label.version") ), jamonWriter);
    jamonWriter.write(" </th>\n                <th>");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("label.release") ), jamonWriter);
    jamonWriter.write(" </th>\n                <th>");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("label.cdhVersion") ), jamonWriter);
    jamonWriter.write(" </th>\n            </tr>\n        </thead>\n        <tbody>\n            ");
      for (Map.Entry<String, ComponentInfo> kv: componentMap.entrySet()) {
    jamonWriter.write("\n                <tr>\n                    <td>");
    jamonEscaping.write(StandardEmitter.valueOf( HostUtils.getLabelForComponent(kv.getKey()) ), jamonWriter);
    jamonWriter.write("</td>\n                    ");
        String componentVersion = kv.getValue().getComponentVersion();
        // Both "NO_SCRIPT" and "NO_VERSION_FILE" become the same unavailable label; any other
        // version string is shown as it is.
        if (componentVersion.equals("NO_SCRIPT")) {
          componentVersion = I18n.t("label.unavailable");
        } else if (componentVersion.equals("NO_VERSION_FILE")) {
          componentVersion = I18n.t("label.unavailable");
        }
    jamonWriter.write("<td class=\"wrap\">");
    jamonEscaping.write(StandardEmitter.valueOf( componentVersion ), jamonWriter);
    jamonWriter.write("</td>\n                    ");
        String componentRelease = kv.getValue().getComponentRelease();
        // The release column gets the same handling as the version column above: both marker
        // values become the unavailable label.
        if (componentRelease.equals("NO_SCRIPT")) {
          componentRelease = I18n.t("label.unavailable");
        } else if (componentRelease.equals("NO_VERSION_FILE")) {
          componentRelease = I18n.t("label.unavailable");
        }
    jamonWriter.write("<td class=\"wrap\">");
    jamonEscaping.write(StandardEmitter.valueOf( componentRelease ), jamonWriter);
    jamonWriter.write("</td>\n                    ");
        // The last column comes from HostUtils working on the whole ComponentInfo, not just the
        // raw release string shown before it.
        String cdhParsedRelease = HostUtils.getCdhVersionFromComponentInfo(kv.getValue());
    jamonWriter.write("<td class=\"wrap\">");
    jamonEscaping.write(StandardEmitter.valueOf( cdhParsedRelease ), jamonWriter);
    jamonWriter.write("</td>\n                </tr>\n            ");
      } // end for
    jamonWriter.write("\n        </tbody>\n        </table>\n    ");
    } else  {
    jamonWriter.write("\n        <p>");
// The escaping mode has to be set again here, because the assignment above runs only in the table
// branch.
jamonEscaping = org.jamon.escaping.Escaping.HTML;
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("message.cdhComponentInfo.unavailable") ), jamonWriter);
    jamonWriter.write("</p>\n    ");
    } // end if
    jamonWriter.write("\n</div><!-- currentModeOnly -->\n");
  }

}
