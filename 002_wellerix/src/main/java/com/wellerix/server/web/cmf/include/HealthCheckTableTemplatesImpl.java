/*
 * Writes the client-side markup that the health-test region binds: a suppress dialog set up for
 * health tests, then two script templates. One is a popover template; the other is the
 * 'template-health-check-table' view that HealthCheckTableImpl inserts. The table lists grouped
 * checks, adds an expand/collapse row for groups that are not always expanded, and ends with a row
 * that toggles showing suppressed tests. enableSuppression, true unless the caller sets it,
 * decides whether per-check suppression controls are written at all.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class HealthCheckTableTemplatesImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.HealthCheckTableTemplates.Intf
{
  /**
   * An unset flag becomes true, so suppression controls appear by default. HealthCheckTableImpl
   * always sets the value, so this default matters only to other callers.
   */
  protected static com.wellerix.server.web.cmf.include.HealthCheckTableTemplates.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.HealthCheckTableTemplates.ImplData p_implData)
  {
    if(! p_implData.getEnableSuppression__IsNotDefault())
    {
      p_implData.setEnableSuppression(true);
    }
    return p_implData;
  }

  public HealthCheckTableTemplatesImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.HealthCheckTableTemplates.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    enableSuppression = p_implData.getEnableSuppression();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The dialog is written ahead of the templates and marked for health tests through
    // setForHealthTest(true).
    com.wellerix.server.web.cmf.include.SuppressDialog suppressDialog = new com.wellerix.server.web.cmf.include.SuppressDialog(getTemplateManager());
    suppressDialog.setForHealthTest(true);
    suppressDialog.renderNoFlush(jamonWriter);
      jamonWriter.write("\n\n");
      // This popover template is referenced by name from the Suppress link below. It explains that
      // suppression is unavailable in historical mode and offers $root.switchToCurrentAndSuppress.
      jamonWriter.write("<script id=\"template-popover-contents\" type=\"text/html\">\n    <p>");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.suppressionNotPossibleInHistoricalMode")), jamonWriter);
      jamonWriter.write("</p>\n    <a href=\"javascript:void(0);\" data-bind=\"click: $root.switchToCurrentAndSuppress\">");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.switchToCurrentAndSuppress")), jamonWriter);
      jamonWriter.write("</a>\n</script>\n\n<script id=\"template-health-check-table\" type=\"text/html\">\n<h2>\n    ");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.healthTests")), jamonWriter);
      // The main table appears only when healthIsAvailable() is true, the opposite of the fallback
      // table in the region. A group's active checks are listed only when it is always expanded or
      // currently expanded.
      jamonWriter.write("\n    <i aria-hidden=\"true\" data-bind=\"spinner: { spin: loading }\"></i>\n</h2>\n<table class=\"table health-check-table\" data-bind=\"visible: healthIsAvailable()\" style=\"display: none;\">\n  <tbody>\n    <!-- ko foreach: healthCheckGroups -->\n      <!-- ko if: alwaysExpanded() || expanded() -->\n      <!-- ko foreach: activeChecks -->\n      <tr class=\"active-check\" data-bind=\"attr:  { 'id': name }\">\n        <td>\n          <div class=\"test-title\">\n            <i aria-hidden=\"true\" data-bind=\"css: $parent.iconClass\"></i>\n            <i aria-hidden=\"true\" class=\"fa fa-eye-slash\" data-bind=\"visible: suppressed\" title=\"");
              org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.suppressed")), jamonWriter);
      jamonWriter.write("\"></i>\n            <!-- ko if: healthCheckDetailsUrl -->\n            <a data-bind=\"attr: { href: healthCheckDetailsUrl }, text: shortName\"></a>\n            <!-- /ko -->\n            <!-- ko ifnot: healthCheckDetailsUrl -->\n            <strong data-bind=\"text: shortName\"></strong>\n            <!-- /ko -->\n            ");
// With suppression on, each check gets two mutually exclusive controls chosen by
// $root.currentMode(), and both are hidden while loading. Without current mode, a "Suppress..."
// link opens the historical-mode popover; in current mode the ko-notification-controls component
// receives the check as its notification. With suppression off, only the eye-slash icon for
// already suppressed checks remains.
if(enableSuppression) {
      jamonWriter.write("\n            <div class=\"pull-right notification-controls\" data-bind='visible: !$root.currentMode() && !$root.loading()' style=\"display: none;\">\n              <a href=\"#\" class=\"suppress-action\" data-bind=\"popover: {\n                placement: 'right',\n                title: '");
              org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.historicalMode")), jamonWriter);
      jamonWriter.write("',\n                templateName: 'template-popover-contents',\n                trigger: 'click'\n              }\">");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.suppress")), jamonWriter);
      jamonWriter.write("...</a>\n            </div>\n            <div class=\"pull-right notification-controls\" data-bind='visible: $root.currentMode() && !$root.loading(), component: {name: \"ko-notification-controls\", params: { notification: $data }}'></div>\n            ");
  }
      // The toggle row is written only for groups that are not always expanded and have at least
      // one active check; a group with zero active checks gets no row. The suppressed-tests row
      // slides in when hasSuppressions is true.
      jamonWriter.write("\n          </div>\n          <div class=\"test-desc\" data-bind=\"text: description\"></div>\n        </td>\n      </tr>\n      <!-- /ko -->\n      <!-- /ko -->\n    <!-- ko if: !alwaysExpanded() && activeChecks().length > 0 -->\n    <tr>\n      <td>\n        <i aria-hidden=\"true\" data-bind=\"css: iconClass\"></i>\n        <a href=\"#\" data-bind=\"click: toggleExpansion, text: expandMessage, visible: !expanded()\"></a>\n        <a href=\"#\" data-bind=\"click: toggleExpansion, text: collapseMessage, visible: expanded\"></a>\n      </td>\n    </tr>\n    <!-- /ko -->\n    <!-- /ko -->\n    <tr data-bind=\"slideVisible: { value: hasSuppressions, speed: 'normal' }\" class=\"health-test-suppression-toggle\" style=\"display:none;\">\n      <td>\n        <div class=\"pull-right\">\n          <a href=\"#\" data-bind=\"click: toggleShowingSuppressed, text: showSuppressedMessage, visible: !showingSuppressed()\"></a>\n          <a href=\"#\" data-bind=\"click: toggleShowingSuppressed, visible: showingSuppressed\">");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hideSuppressedTests")), jamonWriter);
      jamonWriter.write("</a>\n        </div>\n      </td>\n    </tr>\n  </tbody>\n</table>\n</script>\n");
  }
  /**
   * Copied from the ImplData once defaults are applied, so it is never unset while rendering.
   */
  private final boolean enableSuppression;
}
