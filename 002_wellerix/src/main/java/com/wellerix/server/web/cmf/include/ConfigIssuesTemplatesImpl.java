/*
 * Writes a fixed block of markup. First comes a SuppressDialog set up for validation, then several
 * text/html script templates with ids that Knockout bindings elsewhere refer to by name. On the
 * server, the only work is localizing a few labels and embedding DisplayStatusAndIcon output for
 * error and warning icons. All per-issue data binding happens in the browser through those
 * templates.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ConfigIssuesTemplatesImpl
  extends org.jamon.AbstractTemplateImpl
  implements ConfigIssuesTemplates.Intf
{
  /**
   * There are no optional arguments, so the data is returned unchanged.
   */
  protected static ConfigIssuesTemplates.ImplData __jamon_setOptionalArguments(ConfigIssuesTemplates.ImplData p_implData)
  {
    return p_implData;
  }

  public ConfigIssuesTemplatesImpl(TemplateManager p_templateManager, ConfigIssuesTemplates.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    SuppressDialog __jamon__var_36 = null;
    // The suppress dialog is written once, ahead of the script templates, on each render of this
    // template.
    __jamon__var_36 = new SuppressDialog(getTemplateManager());
    __jamon__var_36.setForValidation(true);
    __jamon__var_36.renderNoFlush(jamonWriter);
    // The show-others and hide-others links appear only when warnLevelCount() and
    // errorLevelCount() are both nonzero, so 3 warnings and 0 errors show neither link. The
    // suppressed toggle starts as display:none and fades in once hasSuppressions is true.
    jamonWriter.write("\n\n<script type=\"text/html\" id=\"template-config-issues-filter\">\n    <!-- ko if: warnLevelCount() !== 0 && errorLevelCount() !== 0 -->\n    <a href=\"#\" data-bind=\"click: toggleAllShown, text: showOtherMessage, visible: !allShown()\"></a>\n    <a href=\"#\" data-bind=\"click: toggleAllShown, text: hideOtherMessage, visible: allShown()\"></a>\n    <!-- /ko -->\n    <div data-bind=\"fadeVisible: { value: hasSuppressions, speed: 'normal' }, visible: hasSuppressions\" class=\"suppressed-toggle\" style=\"display:none;\">\n        <a href=\"#\" data-bind=\"click: toggleShowingSuppressed, text: showSuppressedMessage, visible: !showingSuppressed()\"></a>\n        <a href=\"#\" data-bind=\"click: toggleShowingSuppressed, visible: showingSuppressed\">");
    // This label lands in element text, so it is HTML-escaped.
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.hideSuppressedWarnings") ), jamonWriter);
    // The table template lists values through the value template and hides when the parent reports
    // the key collapsed. The value template skips suppressed items unless the root is showing
    // suppressed ones, and it picks an icon by level.
    jamonWriter.write("</a>\n    </div>\n</script>\n\n<script type=\"text/html\" id=\"template-config-issues-table\">\n    <ul class=\"issues-list list-unstyled unstyled config-issues-list\" data-bind=\"visible: !$parent.isCollapsed(key)\">\n        <!-- ko template: {name: 'template-config-issues-value', foreach: values} --><!-- /ko -->\n    </ul>\n</script>\n\n<script type=\"text/html\" id=\"template-config-issues-value\">\n    <!-- ko if: !suppressed() || $root.showingSuppressed() -->\n    <li class=\"actionable\">\n        <!-- ko if: level === 'ERROR' -->\n        ");
    DisplayStatusAndIcon __jamon__var_37 = null;
    // ERROR items get the BAD_HEALTH icon at tiny size, without text or title. It is rendered once
    // here, and the client template copies it into every matching item.
    __jamon__var_37 = new DisplayStatusAndIcon(getTemplateManager());
    __jamon__var_37.setIconSize("tiny");
    __jamon__var_37.setShowText(false);
    __jamon__var_37.setShowTitle(false);
    __jamon__var_37.renderNoFlush(jamonWriter, DisplayStatus.BAD_HEALTH);
    jamonWriter.write("\n        <!-- /ko -->\n        <!-- ko if: level === 'WARN' -->\n        ");
    DisplayStatusAndIcon __jamon__var_38 = null;
    // WARN items get the CONCERNING_HEALTH icon in the same way. Any level other than ERROR or
    // WARN gets no status icon.
    __jamon__var_38 = new DisplayStatusAndIcon(getTemplateManager());
    __jamon__var_38.setIconSize("tiny");
    __jamon__var_38.setShowText(false);
    __jamon__var_38.setShowTitle(false);
    __jamon__var_38.renderNoFlush(jamonWriter, DisplayStatus.CONCERNING_HEALTH);
    jamonWriter.write("\n        <!-- /ko -->\n        <i class=\"fa fa-eye-slash\" data-bind=\"visible: suppressed\" title=\"");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("label.suppressed") ), jamonWriter);
    // Each entity type picks its own prefix. SERVICE and ROLE_CONFIG_GROUP show the service icon
    // and service name, ROLE the role name, HOST a server icon and host name, GLOBAL a list icon,
    // and CLUSTER only the message. The icon class is built by joining strings, so serviceType X
    // gives 'serviceIcon XServiceIcon'. The message template shows the text, an optional link,
    // notification controls with instant suppression, and the details. The no-results alert stays
    // hidden until isNoResults() is true.
    jamonWriter.write("\"></i>\n\n        <!-- ko if: metadata.entityType === 'SERVICE' -->\n            <i aria-hidden=\"true\" data-bind=\"attr: {class: 'serviceIcon ' + metadata.serviceType + 'ServiceIcon'}\"></i> <span data-bind=\"text: metadata.serviceDisplayName\"></span>:\n            <!-- ko template: {name: 'template-config-issues-message'} --><!-- /ko -->\n        <!-- /ko -->\n\n        <!-- ko if: metadata.entityType === 'ROLE' -->\n            <i aria-hidden=\"true\" data-bind=\"attr: {class: 'serviceIcon ' + metadata.serviceType + 'ServiceIcon'}\"></i> <span data-bind=\"text: metadata.roleDisplayName\"></span>:\n            <!-- ko template: {name: 'template-config-issues-message'} --><!-- /ko -->\n        <!-- /ko -->\n\n        <!-- ko if: metadata.entityType === 'HOST' -->\n            <i aria-hidden=\"true\" class=\"fa fa-server\"></i> <span data-bind=\"text: metadata.hostName\"></span>:\n            <!-- ko template: {name: 'template-config-issues-message'} --><!-- /ko -->\n        <!-- /ko -->\n\n        <!-- ko if: metadata.entityType === 'GLOBAL' -->\n            <i aria-hidden=\"true\" class=\"fa fa-list-alt\"></i> <!-- ko template: {name: 'template-config-issues-message'} --><!-- /ko -->\n        <!-- /ko -->\n\n        <!-- ko if: metadata.entityType === 'CLUSTER' -->\n            <!-- ko template: {name: 'template-config-issues-message'} --><!-- /ko -->\n        <!-- /ko -->\n\n        <!-- ko if: metadata.entityType === 'ROLE_CONFIG_GROUP' -->\n            <i aria-hidden=\"true\" data-bind=\"attr: {class: 'serviceIcon ' + metadata.serviceType + 'ServiceIcon'}\"></i> <span data-bind=\"text: metadata.serviceDisplayName\"></span>:\n            <!-- ko template: {name: 'template-config-issues-message'} --><!-- /ko -->\n        <!-- /ko -->\n    </li>\n    <!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"template-config-issues-message\">\n    <span data-bind=\"visible: message, text: message\"></span>\n    <!-- ko if: link -->\n    <ko-link params=\"link: link\"></ko-link>\n    <!-- /ko -->\n    <div class=\"notification-controls\" data-bind=\"component: { name: 'ko-notification-controls', params: { notification: $data, instantSuppression: true } }\"></div>\n    <div class=\"details\" data-bind=\"text: details\"></div>\n</script>\n\n<script type=\"text/html\" id=\"template-config-issues-no-results\">\n    <p class=\"alert alert-success alert-with-icon\" data-bind=\"visible: isNoResults()\" style=\"display: none\">\n        ");
    // The success message is HTML-escaped into the alert.
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.noConfigurationIssues") ), jamonWriter);
    jamonWriter.write("\n    </p>\n</script>\n");

  }

}
