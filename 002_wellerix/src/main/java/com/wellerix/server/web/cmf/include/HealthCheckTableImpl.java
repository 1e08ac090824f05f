/*
 * Renders the health-test region for a single role, service or host, chosen in that order of
 * precedence wherever an entity is picked. The entity supplies a context, the create-trigger URL
 * and the user's ROLE_ADMIN and AUTH_SERVICE_CONFIG authorities. It then emits the shared table
 * templates with suppression set by that authority. After that it writes a container div, an
 * optional create-trigger button and a fallback "not available" table with a monitoring link. Last
 * comes a script that builds the client-side HealthCheckTable module from URLs for the same
 * entity. The constructor applies argument defaults before copying the ImplData into final fields,
 * so all later reads see filled values.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import java.util.Map;

public class HealthCheckTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.HealthCheckTable.Intf
{
  /**
   * Replaces every optional argument the caller never set with its default: null for the links and
   * entities, and "healthTestsRegion" for id. Because id is both the div id and the script's
   * container selector "#healthTestsRegion", two regions on one page need distinct ids passed in.
   */
  protected static com.wellerix.server.web.cmf.include.HealthCheckTable.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.HealthCheckTable.ImplData p_implData)
  {
    if(! p_implData.getHmonLink__IsNotDefault())
    {
      p_implData.setHmonLink(null);
    }
    if(! p_implData.getRole__IsNotDefault())
    {
      p_implData.setRole(null);
    }
    if(! p_implData.getSmonLink__IsNotDefault())
    {
      p_implData.setSmonLink(null);
    }
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("healthTestsRegion");
    }
    if(! p_implData.getService__IsNotDefault())
    {
      p_implData.setService(null);
    }
    if(! p_implData.getHost__IsNotDefault())
    {
      p_implData.setHost(null);
    }
    return p_implData;
  }

  public HealthCheckTableImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.HealthCheckTable.ImplData p_implData)
  {
    // The defaults must be written into the ImplData before the fields below read it, which is why
    // the static helper runs as the super argument.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // key has no default entry, so it may be null; it is only passed to the service context and to
    // urlParams.
    key = p_implData.getKey();
    hmonLink = p_implData.getHmonLink();
    role = p_implData.getRole();
    smonLink = p_implData.getSmonLink();
    id = p_implData.getId();
    service = p_implData.getService();
    host = p_implData.getHost();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.cmf.view.ViewBinder vb = new com.wellerix.server.web.cmf.view.ViewBinder();
    Map<String, String> context = null;
    String createTriggerLink = null;
    boolean enableTriggers = false;
    boolean enableSuppression = false;

    // Only the first non-null entity counts. If role, service and host are all null, context stays
    // null, no trigger link is built and both authority flags stay false.
    if (role != null) {
      context = vb.getContext(role);
      enableTriggers = CurrentUser.hasAuthorityForRole(role, "ROLE_ADMIN");
      enableSuppression = CurrentUser.hasAuthorityForRole(role, "AUTH_SERVICE_CONFIG");
    } else if (service != null) {
      context = vb.getContext(service, key);
      enableTriggers = CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");
      enableSuppression = CurrentUser.hasAuthorityForService(service, "AUTH_SERVICE_CONFIG");
    } else if (host != null) {
      context = vb.getContext(host);
      enableTriggers = CurrentUser.hasAuthorityForHost(host, "ROLE_ADMIN");
      enableSuppression = CurrentUser.hasAuthorityForHost(host, "AUTH_SERVICE_CONFIG");
    }

    // With no context there is no trigger URL, so the create button below cannot appear.
    if (context != null) {
      createTriggerLink = CmfPath.Triggers.buildCreateForPlotUrl(null, context);
    }

    // The nested template is given enableSuppression explicitly, so its own default of true never
    // applies here; users without AUTH_SERVICE_CONFIG get no per-test suppression controls.
    com.wellerix.server.web.cmf.include.HealthCheckTableTemplates healthCheckTableTemplates = new com.wellerix.server.web.cmf.include.HealthCheckTableTemplates(getTemplateManager());
    healthCheckTableTemplates.setEnableSuppression(enableSuppression);
    healthCheckTableTemplates.renderNoFlush(jamonWriter);
      jamonWriter.write("\n\n<div id=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
      jamonWriter.write("\" class=\"health-tests-region\">\n    ");
    // The button needs both a built URL and ROLE_ADMIN on the chosen entity. Its wrapper starts at
    // display:none and is shown only once the client bindings apply visible: true.
    if(createTriggerLink != null && enableTriggers)
    {
      {
        jamonWriter.write("\n    <div class=\"pull-right\" data-bind=\"visible: true\" style=\"display: none\">\n        <a href=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( createTriggerLink), jamonWriter);
      jamonWriter.write("\" class=\"btn btn-default btn-xs btn-mini showTooltip\" title=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.trigger.createTriggerTooltip")), jamonWriter);
      jamonWriter.write("\">");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.trigger.createTriggerButton")), jamonWriter);
      jamonWriter.write("</a>\n    </div>\n    ");
      }
    }
      // This fallback table shows only while the client model reports healthIsAvailable() as
      // false, the opposite of the main table in the template.
      jamonWriter.write("\n    <!-- ko template: 'template-health-check-table' --><!-- /ko -->\n    <table class=\"table\" data-bind=\"visible: !healthIsAvailable()\" style=\"display: none;\">\n      <tbody>\n        <tr>\n          <td>\n            <span class=\"health-checks-not-available-message\">\n        ");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.mgmt.healthChecks.notAvailable")), jamonWriter);
      jamonWriter.write("\n        ");
// Each branch pairs an entity with its own link, so a missing link lets a later branch match. For
// example, with role and host set, smonLink null and hmonLink set, the host monitoring link is
// written. Role and service both use smonLink with the same label.
if(role != null && smonLink != null)
  {
      jamonWriter.write("\n            <a href=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( smonLink), jamonWriter);
      jamonWriter.write("\">");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.mgmt.smon")), jamonWriter);
      jamonWriter.write("</a>\n        ");
  }else if(service != null && smonLink != null)
  {
      jamonWriter.write("\n            <a href=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( smonLink), jamonWriter);
      jamonWriter.write("\">");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.mgmt.smon")), jamonWriter);
      jamonWriter.write("</a>\n        ");
  }else if(host != null && hmonLink != null)
  {
      jamonWriter.write("\n            <a href=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( hmonLink), jamonWriter);
      jamonWriter.write("\">");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.mgmt.hmon")), jamonWriter);
      jamonWriter.write("</a>\n        ");
  }
      jamonWriter.write("\n            </span>\n          </td>\n        </tr>\n      </tbody>\n    </table>\n</div>\n\n");
    // Emits the script loading for the client module before the require block that uses it.
    com.wellerix.server.web.common.include.ProdScript prodScript = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/page/HealthCheckTable");
      jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/page/HealthCheckTable\" ], function(HealthCheckTable) {\n\n");
  // The details base URL follows the same role, service, host precedence as the context above, so
  // the URLs and permissions refer to one entity.
  String healthCheckDetailsBaseUrl = null;
  if (role != null) {
    healthCheckDetailsBaseUrl = CmfPath.to(CmfPath.Type.HEALTH_CHECK_DETAILS, role);
  } else if (service != null) {
    healthCheckDetailsBaseUrl = CmfPath.to(CmfPath.Type.HEALTH_CHECK_DETAILS, service);
  } else if (host != null) {
    healthCheckDetailsBaseUrl = CmfPath.to(CmfPath.Type.HEALTH_CHECK_DETAILS, host);
  }
      jamonWriter.write("jQuery(function($) {\n        var urlParams = {\n            ");
    // The key passes through Util.escapeForJS and then JAVASCRIPT escaping. Its trailing comma is
    // valid because timestamp always follows in the object literal.
    if(key != null)
    {
      jamonWriter.write("key: \"");
              org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(key)), jamonWriter);
      jamonWriter.write("\",");
    }
      jamonWriter.write("\n            timestamp: undefined,\n            currentMode: undefined\n        };\n\n        var options = {\n            container: \"#");
              // Reuses id as the container selector, tying the script to the div written above.
              org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
      jamonWriter.write("\",\n            urlParams: urlParams,\n            healthCheckDetailsBaseUrl: \"");
              org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( healthCheckDetailsBaseUrl), jamonWriter);
      jamonWriter.write("\",\n        ");
// Picks the table data URL by the same precedence. With no entity the healthCheckTableAjaxURL
// entry is left out of options.
if(role != null)
  {
      jamonWriter.write("\n            healthCheckTableAjaxURL: \"");
              org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.HEALTH_CHECK_TABLE, role)), jamonWriter);
      jamonWriter.write("\"\n        ");
  }else if(service != null)
  {
      jamonWriter.write("\n            healthCheckTableAjaxURL: \"");
              org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.HEALTH_CHECK_TABLE, service)), jamonWriter);
      jamonWriter.write("\"\n        ");
  }else if(host != null)
  {
      jamonWriter.write("\n            healthCheckTableAjaxURL: \"");
              org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.HEALTH_CHECK_TABLE, host)), jamonWriter);
      jamonWriter.write("\"\n        ");
  }
      jamonWriter.write("\n        };\n        var module = new HealthCheckTable(options);\n    });\n});\n</script>\n");
  }
  private final String key;
  private final String hmonLink;
  private final com.wellerix.cmf.model.DbRole role;
  private final String smonLink;
  private final String id;
  private final com.wellerix.cmf.model.DbService service;
  private final com.wellerix.cmf.model.DbHost host;
}
