/*
 * Writes a fixed block of Knockout client-side templates, each a script tag of type text/html, for
 * a service health summary region, with localized labels inserted at render time. The templates
 * call one another by id: the region template loops over role-type reports with
 * template-roletype-summary and adds one host row through template-host-summary. Both of those
 * build their row from template-summary-header and template-health-test-line. No argument values
 * are read; only the I18n lookups vary between renders.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class ServiceStatusHealthRegionTemplatesImpl extends org.jamon.AbstractTemplateImpl
  implements ServiceStatusHealthRegionTemplates.Intf
{
  
  /**
   * Passes the template manager and argument holder to the base class after running them through
   * __jamon_setOptionalArguments, which hands the holder back unchanged.
   */
  public ServiceStatusHealthRegionTemplatesImpl(org.jamon.TemplateManager p_templateManager, ServiceStatusHealthRegionTemplates.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  /**
   * Hook for filling in defaults of optional arguments; with nothing to fill, it returns the
   * holder it was given.
   */
  protected static ServiceStatusHealthRegionTemplates.ImplData __jamon_setOptionalArguments(ServiceStatusHealthRegionTemplates.ImplData p_implData)
  {
    return p_implData;
  }
  
  
  
  
  /**
   * Writes the markup without flushing, so flushing is left to whoever called it.
   */
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script id=\"template-service-status-region\" type=\"text/html\">\n    <h2>\n        ");
    // The translated label is HTML-escaped, so a translation containing < or & is shown as text
    // instead of becoming markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.statusSummary")), jamonWriter);
    // The foreach and host-summary bindings both name their current object testParent, so the
    // nested health-test-line template can call testParent.urlForTest and testParent.titleForTest.
    // The host row is skipped when serviceHostsHealthReport.count is falsy.
    jamonWriter.write("\n        <i data-bind=\"spinner: { spin: loading}\"></i>\n    </h2>\n\n    <div class=\"health-container\" data-bind=\"visible: !loading()\">\n        <table class=\"table reports\">\n          <tbody>\n            <!-- ko template: { name: 'template-roletype-summary', foreach: roleTypeHealthReports, as: 'testParent' } --><!-- /ko -->\n            <!-- ko template: { name: 'template-host-summary', data: serviceHostsHealthReport, if: serviceHostsHealthReport.count, as: 'testParent' } --><!-- /ko -->\n          </tbody>\n        </table>\n        <div data-bind=\"hidden: healthIsAvailable\" class=\"health-not-available\" style=\"display:none\">");
    // Shown only when healthIsAvailable is false; the inline display:none keeps it hidden until
    // the bindings apply.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.mgmt.healthChecks.notAvailable")), jamonWriter);
    jamonWriter.write("</div>\n    </div>\n</script>\n\n<script id=\"template-host-summary\" type=\"text/html\">\n<tr>\n  <td>\n    <!-- ko template: { name: 'template-summary-header',  data: { title: '");
    // This label lands inside a single-quoted JavaScript string in a data-bind comment. Strict
    // escaping also encodes quote characters, so a translation containing ' cannot end that string
    // early.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hosts")), jamonWriter);
    // Each health line renders one counter for CONCERNING_HEALTH and one for BAD_HEALTH, each only
    // if that status exists. Every counter appears twice, as a link and as a plain span, and
    // $root.disableLinks decides which one is visible.
    jamonWriter.write("', href: urlForHosts, data: hostsCountsArray }, if: count } --><!-- /ko -->\n    <!-- ko template: { name: 'template-health-test-line', data: groupedHostsHealthTestsSummary, if: groupedHostsHealthTestsSummary().length > 0 } --><!-- /ko -->\n  </td>\n</tr>\n</script>\n\n\n<script id=\"template-roletype-summary\" type=\"text/html\">\n<tr>\n  <td>\n    <!-- ko template: { name: 'template-summary-header',  data: { title: roleTypeLabel, href: urlForRoleType, data: roleTypesInstancesCountsArray }, if: count } --><!-- /ko -->\n    <!-- ko template: { name: 'template-health-test-line', data: groupedRoleTypesHealthTestsSummary, if: groupedRoleTypesHealthTestsSummary().length > 0 } --><!-- /ko -->\n  </td>\n</tr>\n</script>\n\n<script id=\"template-summary-header\" type=\"text/html\">\n<div class=\"header\">\n    <a class=\"header-link\" data-bind=\"text: title, href: href, visible: !$root.disableLinks\"></a>\n    <strong class=\"header-link\" data-bind=\"text: title, visible: $root.disableLinks\"></strong>\n    <ul class=\"list-inline inline list-unstyled unstyled\" data-bind=\"foreach: data\">\n        <li>\n            <i aria-hidden=\"true\" data-bind=\"css: iconClass\"></i>\n            <a data-bind=\"text: result, href: href, css: { disabled: !href }, visible: !$root.disableLinks\"></a>\n            <span data-bind=\"text: result, href: href, css: { disabled: !href }, visible: $root.disableLinks\"></span>\n        </li>\n    </ul>\n</div>\n</script>\n\n\n<script id=\"template-health-test-line\" type=\"text/html\">\n<ul class=\"list-unstyled unstyled tests\" data-bind=\"foreach: $data\">\n    <li>\n        <!-- ko if: statuses().CONCERNING_HEALTH -->\n            <a href=\"#\" class=\"link-with-counter showTooltip warning\"\n                data-bind=\"visible: !$root.disableLinks, href: testParent.urlForTest(statuses().CONCERNING_HEALTH), attr: {title: testParent.titleForTest(statuses().CONCERNING_HEALTH)}\">\n                <i class=\"warning fa fa-exclamation-circle\"></i>\n                <span class=\"counter\" data-bind=\"text: statuses().CONCERNING_HEALTH.count()\"></span>\n            </a>\n            <span class=\"link-with-counter showTooltip warning\"\n                data-bind=\"visible: $root.disableLinks, attr: {title: testParent.titleForTest(statuses().CONCERNING_HEALTH)}\">\n                <i class=\"warning fa fa-exclamation-circle\"></i>\n                <span class=\"counter\" data-bind=\"text: statuses().CONCERNING_HEALTH.count()\"></span>\n            </span>\n        <!-- /ko -->\n        <!-- ko if: statuses().BAD_HEALTH -->\n            <a href=\"#\" class=\"link-with-counter showTooltip error\"\n                data-bind=\"visible: !$root.disableLinks, href: testParent.urlForTest(statuses().BAD_HEALTH), attr: {title: testParent.titleForTest(statuses().BAD_HEALTH)}\">\n                <i class=\"error fa fa-exclamation-circle\"></i>\n                <span class=\"counter\" data-bind=\"text: statuses().BAD_HEALTH.count()\"></span>\n            </a>\n            <span class=\"link-with-counter showTooltip error\"\n                data-bind=\"visible: $root.disableLinks, attr: {title: testParent.titleForTest(statuses().BAD_HEALTH)}\">\n                <i class=\"error fa fa-exclamation-circle\"></i>\n                <span class=\"counter\" data-bind=\"text: statuses().BAD_HEALTH.count()\"></span>\n            </span>\n        <!-- /ko -->\n        <div class=\"test-title\">\n            <span class=\"showTooltip\" data-bind=\"text: title, attr: {title: description}\"></span>\n        </div>\n    </li>\n</ul>\n</script>\n");
  }

}
