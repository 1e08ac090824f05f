/*
 * Writes HTML and Knockout client templates that show configuration issues. Binding, grouping and
 * collapsing all happen in the browser, against a view model exposing isNoResults,
 * actionablesBySelectedGroup, toggle and isCollapsed.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class ConfigIssuesBodyImpl extends org.jamon.AbstractTemplateImpl implements ConfigIssuesBody.Intf
{
  /**
   * There are no optional arguments, so the data passes through as it is.
   */
  protected static ConfigIssuesBody.ImplData __jamon_setOptionalArguments(ConfigIssuesBody.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ConfigIssuesBodyImpl(org.jamon.TemplateManager p_templateManager, ConfigIssuesBody.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The empty-results heading and the list both start with display:none, so neither shows until
    // Knockout's visible bindings run. After that, exactly one shows, since one tests
    // isNoResults() and the other tests its negation.
    jamonWriter.write("<div class=\"form-inline\">\n\n    <h3 class=\"alignCenter\" data-bind=\"visible: isNoResults()\" style=\"display: none\">\n        ");
    // Only this label is escaped. All other markup, including the script templates, is written
    // verbatim.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.noResultsFound") ), jamonWriter);
    // Each group shows its key and a count: three values give ' (3)'. Its table hides while
    // $parent.isCollapsed(key) holds. Rows choose a layout by metadata.entityType among six
    // values, and a type outside them shows only the level icon. Service icons are class names
    // built from the type, so 'HDFS' becomes 'hdfsServiceIcon'. Levels other than ERROR, WARN and
    // INFO get no icon. The message shows details as its tooltip. The templates sit in text/html
    // script tags, so the browser does not render them directly.
    jamonWriter.write("\n    </h3>\n\n    <ul class=\"unstyled clusterList\" data-bind=\"visible: !isNoResults()\" style=\"display: none\">\n    <!-- ko foreach: actionablesBySelectedGroup -->\n        <li>\n            <div class=\"toggler\" data-bind=\"click: function() { $parent.toggle(key) }\">\n                <h2>\n                    <i class=\"icon-chevron-right\" data-bind=\"visible: $parent.isCollapsed(key)\"></i>\n                    <i class=\"icon-chevron-down\" data-bind=\"visible: !$parent.isCollapsed(key)\"></i>\n                    <span data-bind=\"text: key\"></span>\n                    <span data-bind=\"text: ' (' + values().length + ')'\"></span>\n                </h2>\n            </div>\n            <table class=\"DataTable\" data-bind=\"visible: !$parent.isCollapsed(key)\">\n                <tbody data-bind=\"template:{name: 'config-issues-value', foreach: values}\">\n                </tbody>\n            </table>\n        </li>\n    <!-- /ko -->\n    </ul>\n</div>\n\n<script type=\"text/html\" id=\"config-issues-value\">\n<tr>\n<td class=\"wrap\">\n<span data-bind=\"template:{name: 'config-issues-level', data: $data}\"></span>\n<!-- ko if: metadata.entityType === 'SERVICE' -->\n<i data-bind=\"attr: {class: metadata.serviceType.toLowerCase() + 'ServiceIcon'}\"></i>\n<span data-bind=\"text: metadata.serviceDisplayName\"></span>:\n<a data-bind=\"attr: {href: link}, template:{name: 'config-issues-message', data: $data}\"></a>\n<!-- /ko -->\n\n<!-- ko if: metadata.entityType === 'ROLE' -->\n<i data-bind=\"attr: {class: metadata.serviceType.toLowerCase() + 'ServiceIcon'}\"></i>\n<span data-bind=\"text: metadata.roleDisplayName\"></span>:\n<a data-bind=\"attr: {href: link}, template:{name: 'config-issues-message', data: $data}\"></a>\n<!-- /ko -->\n\n<!-- ko if: metadata.entityType === 'HOST' -->\n<i class=\"icon-th-list\"></i>\n<span data-bind=\"text: metadata.hostName\"></span>:\n<a data-bind=\"attr: {href: link}, template:{name: 'config-issues-message', data: $data}\"></a>\n<!-- /ko -->\n\n<!-- ko if: metadata.entityType === 'GLOBAL' -->\n<i class=\"icon-globe\"></i>\n<a data-bind=\"attr: {href: link}, template:{name: 'config-issues-message', data: $data}\"></a>\n<!-- /ko -->\n\n<!-- ko if: metadata.entityType === 'CLUSTER' -->\n<a data-bind=\"attr: {href: link}, template:{name: 'config-issues-message', data: $data}\"></a>\n<!-- /ko -->\n\n<!-- ko if: metadata.entityType === 'ROLE_CONFIG_GROUP' -->\n<i data-bind=\"attr: {class: metadata.serviceType.toLowerCase() + 'ServiceIcon'}\"></i>\n<span data-bind=\"text: metadata.serviceDisplayName\"></span>:\n<a data-bind=\"attr: {href: link}, template:{name: 'config-issues-message', data: $data}\"></a>\n<!-- /ko -->\n</td>\n</tr>\n</script>\n\n<script type=\"text/html\" id=\"config-issues-message\">\n<span data-bind=\"text: message, attr: {title: details}\"></span>\n</script>\n\n<script type=\"text/html\" id=\"config-issues-level\">\n<!-- ko if: level === 'ERROR' -->\n<i class=\"IconError16x16\"></i>\n<!-- /ko -->\n<!-- ko if: level === 'WARN' -->\n<i class=\"IconWarning16x16\"></i>\n<!-- /ko -->\n<!-- ko if: level === 'INFO' -->\n<i class=\"IconInfo16x16\"></i>\n<!-- /ko -->\n</script>");
  }


}
