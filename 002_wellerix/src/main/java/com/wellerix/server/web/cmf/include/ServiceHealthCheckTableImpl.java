/*
 * Writes the health-test panel for one role, service or host. It has a heading with expand and
 * collapse links, a data-bound list of check groups that stays hidden until client code fills it,
 * a not-available message with an optional monitoring link, a heatmap popup launcher and a script
 * block. The script builds the client-side table module from URLs picked for the entity. The
 * constructor fills defaults for unset optional arguments before copying every value into final
 * fields, and renderNoFlush only reads those fields. In every branch that picks an entity, role
 * wins over service and service wins over host.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.include.heatmap.HeatmapEntity;
import com.wellerix.server.web.common.charts.include.heatmap.HeatmapHostEntity;
import com.wellerix.server.web.common.charts.include.heatmap.HeatmapPopupLauncher;
import com.wellerix.server.web.common.charts.include.heatmap.HeatmapRoleEntity;
import com.wellerix.server.web.common.charts.include.heatmap.HeatmapServiceEntity;

import java.io.IOException;
import java.io.Writer;

import org.joda.time.Instant;

public class ServiceHealthCheckTableImpl extends org.jamon.AbstractTemplateImpl implements ServiceHealthCheckTable.Intf {
  final private Instant instant;

  final private boolean currentMode;

  final private String key;

  final private String id;

  final private DbRole role;

  final private String smonLink;

  final private String hmonLink;

  final private DbHost host;

  final private DbService service;

  /**
   * Applies defaults only where a setter was never called: id becomes "healthCheckTable", and the
   * other optional arguments become null. For example, a proxy given only setRole(r) renders with
   * id "healthCheckTable" and role r. A proxy given setId(null) keeps the null, because its flag
   * is already true.
   */
  protected static ServiceHealthCheckTable.ImplData __jamon_setOptionalArguments(ServiceHealthCheckTable.ImplData p_implData) {
    if(!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("healthCheckTable");
    }
    if(!p_implData.getRole__IsNotDefault())
    {
      p_implData.setRole(null);
    }
    if(!p_implData.getSmonLink__IsNotDefault())
    {
      p_implData.setSmonLink(null);
    }
    if(!p_implData.getHmonLink__IsNotDefault())
    {
      p_implData.setHmonLink(null);
    }
    if(!p_implData.getHost__IsNotDefault())
    {
      p_implData.setHost(null);
    }
    if(!p_implData.getService__IsNotDefault())
    {
      p_implData.setService(null);
    }
    return p_implData;
  }

  /**
   * The defaults step runs inside the super call, so the fields read below already hold defaults
   * for anything the caller left unset.
   */
  public ServiceHealthCheckTableImpl(org.jamon.TemplateManager p_templateManager, ServiceHealthCheckTable.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    instant = p_implData.getInstant();
    currentMode = p_implData.getCurrentMode();
    key = p_implData.getKey();
    id = p_implData.getId();
    role = p_implData.getRole();
    smonLink = p_implData.getSmonLink();
    hmonLink = p_implData.getHmonLink();
    host = p_implData.getHost();
    service = p_implData.getService();
  }

  @Override
  public void renderNoFlush(final Writer jamonWriter) throws IOException {
    jamonWriter.write("<div id=\"serviceHealthTestsRegion\">\n    <h2>\n        ");
    // Label text comes from I18n.t and is HTML-escaped before writing.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.healthTests") ), jamonWriter);
    jamonWriter.write("\n        <i class=\"IconSpinner16x16\" data-bind=\"visible: loading\"></i>\n        <small>\n            <span data-bind=\"css: { checksExpanded: allExpanded() }\">\n                <a href=\"#\" class=\"expandAllLink\" data-bind=\"click: toggleAllExpansion\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.expandAll") ), jamonWriter);
    jamonWriter.write("</a>\n                <a href=\"#\" class=\"collapseAllLink\" data-bind=\"click: toggleAllExpansion\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.collapseAll") ), jamonWriter);
    jamonWriter.write("</a>\n            </span>\n        </small>\n    </h2>\n<ol class=\"HealthCheckTable\" id=\"");
    // The same id is written into the script's tableId, where the click handler looks it up with
    // "#" + id. Both places must use this one value.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\" style=\"display:none;\"\n        data-bind=\"foreach: healthCheckGroups, visible: healthIsAvailable\">\n    <li data-bind=\"healthCheckGroup: $data\">\n        <div class=\"expansionLine\" data-bind=\"click: toggleExpansion, visible: checks().length > 1\">\n            <i class=\"icon-chevron-right\" data-bind=\"visible: !expanded()\"></i>\n            <i class=\"icon-chevron-down\" data-bind=\"visible: expanded()\"></i>\n            <span data-bind=\"text: expansionMessage\"></span>\n        </div>\n        <ul data-bind=\"foreach: checks\">\n            <li>\n                <a class=\"wrap testDescription AjaxLink\"\n                    data-bind=\"text: description, attr: { href: advicePopupUrl }\">\n                </a>\n                <div class=\"iconSlots\">\n                    <span class=\"iconSlot\">\n                        <a href=\"#\" class=\"heatmapPopupLink\" title=\"");
    // STRICT_HTML is used here because the text lands inside the quoted title attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.viewHeatmap") ), jamonWriter);
    jamonWriter.write("\"\n                                data-bind=\"visible: hasHeatmapChartDescriptors, attr: { 'data-test-name': name }\">\n                            <i class=\"icon-th\"></i>\n                        </a>\n                    </span>\n                </div>\n            </li>\n        </ul>\n    </li>\n</ol>\n<p class=\"health-checks-not-available-message\" data-bind=\"visible: !healthIsAvailable()\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.mgmt.healthChecks.notAvailable") ), jamonWriter);
    jamonWriter.write("\n    ");
    // Role and service use smonLink and host uses hmonLink. A missing link does not stop the
    // search: with role set, smonLink null, and host and hmonLink both set, the host link is
    // written. With no matching pair, no link is written at all.
    if(role!= null && smonLink != null) {
      jamonWriter.write("\n        <a href=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( smonLink ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.mgmt.smon") ), jamonWriter);
      jamonWriter.write("</a>\n    ");
    } else if (service != null && smonLink != null) {
      jamonWriter.write("\n        <a href=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( smonLink ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.mgmt.smon") ), jamonWriter);
      jamonWriter.write("</a>\n    ");
    } else if (host != null && hmonLink != null) {
      jamonWriter.write("\n        <a href=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( hmonLink ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.mgmt.hmon") ), jamonWriter);
      jamonWriter.write("</a>\n    ");
    }
    jamonWriter.write("\n</p>\n\n");
    // The heatmap launcher goes inside the outer div, before the script that publishes heatmap
    // selections.
    __jamon_innerUnit__renderHeatmapPopupLauncher(jamonWriter);
    jamonWriter.write("\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/ServiceHealthCheckTable\"\n], function(ServiceHealthCheckTable) {\n\n");
    // Same precedence as the heatmap entity: the first of role, service and host that is non-null
    // picks the advice popup base. If none is set, the variable stays null and is still passed to
    // the script.
    String advicePopupBaseUrl = null;
    if (this.role != null) {
        advicePopupBaseUrl = CmfPath.to(CmfPath.Type.ADVICE_POPUP, this.role);
    } else if (this.service != null) {
        advicePopupBaseUrl = CmfPath.to(CmfPath.Type.ADVICE_POPUP, this.service);
    } else if (this.host != null) {
        advicePopupBaseUrl = CmfPath.to(CmfPath.Type.ADVICE_POPUP, this.host);
    }
    jamonWriter.write("// This should be invoked when this JS file is evaluated.\n    jQuery(function($) {\n        var urlParams = {\n            ");
    // Written only when key is non-null, with a trailing comma so that timestamp follows. Without
    // a key, urlParams holds just timestamp and currentMode.
    if(key!= null) {
      jamonWriter.write("key: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( key ), jamonWriter);
      jamonWriter.write("\",");
    }
    jamonWriter.write("\n            timestamp: ");
    // instant is required here: a null instant makes getMillis throw NullPointerException. Its
    // millisecond value is written as a bare number.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( instant.getMillis() ), jamonWriter);
    jamonWriter.write(",\n            currentMode: ");
    // Writes the boolean as a bare true or false in the script.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( currentMode ), jamonWriter);
    jamonWriter.write("\n        };\n\n        var options = {\n            id : \"");
    // JAVASCRIPT escaping is used because the value sits inside a quoted script string literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\",\n            urlParams: urlParams,\n            advicePopupBaseUrl: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( advicePopupBaseUrl ), jamonWriter);
      jamonWriter.write("\",\n        ");
      // The Ajax URL for the table follows the same role, service, host order. It is left out when
      // none of the three is set.
      if (role != null) {
        jamonWriter.write("\n            healthCheckTableAjaxURL: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.HEALTH_CHECK_TABLE, role) ), jamonWriter);
        jamonWriter.write("\"\n        ");
      } else if (service != null) {
        jamonWriter.write("\n            healthCheckTableAjaxURL: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.HEALTH_CHECK_TABLE, service) ), jamonWriter);
        jamonWriter.write("\"\n        ");
      } else if (host != null) {
        jamonWriter.write("\n            healthCheckTableAjaxURL: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.HEALTH_CHECK_TABLE, host) ), jamonWriter);
        jamonWriter.write("\"\n        ");
      }
      jamonWriter.write("\n        };\n        var module = new ServiceHealthCheckTable(options);\n\n");
      jamonWriter.write("        // This id duplicated, but we can't get it from options.\n        var tableId = \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
      // The handler is attached to the table element by its id. A click inside a heatmapPopupLink
      // publishes "heatmapSelectionChanged" with the test name that the markup's data-test-name
      // binding took from each check.
      jamonWriter.write("\";\n\n        /* Add a click handler to the chart links - this could be used as a callback */\n        jQuery(\"#\" + tableId).click(function(event) {\n            var $tgt = $(event.target);\n            var $chartLink = $tgt.closest(\".chartLink\");\n            var $heatmapPopupLink = $tgt.closest(\".heatmapPopupLink\");\n            var $parentTR = $tgt.parents('tr').eq(0);\n            if ($tgt.is(\".moreInfoLink\")) {\n                return;\n            } else if ($heatmapPopupLink.length > 0) {\n                var testName = $heatmapPopupLink.attr(\"data-test-name\");\n                jQuery.publish(\"heatmapSelectionChanged\", [testName]);\n                return;\n            }\n        });\n    });\n});\n</script>\n\n");
  }

  /**
   * Picks the heatmap entity with the same precedence as the link and URL branches. The entity is
   * null when role, service and host are all unset. It then renders the launcher template through
   * this template's manager with the same instant, currentMode and key.
   */
  private void __jamon_innerUnit__renderHeatmapPopupLauncher(Writer jamonWriter) throws IOException {
    HeatmapEntity entity = null;
    if (role != null) {
        entity = new HeatmapRoleEntity(role);
    } else if (service != null) {
        entity = new HeatmapServiceEntity(service);
    } else if (host != null) {
        entity = new HeatmapHostEntity(host);
    }
    HeatmapPopupLauncher heatmapPopupLauncher = new HeatmapPopupLauncher(getTemplateManager());
    heatmapPopupLauncher.renderNoFlush(jamonWriter, entity, instant, currentMode, key);
    jamonWriter.write("\n");
  }

}
