/*
 * Writes the actionables modal. The body is static markup whose bindings are driven by a
 * client-side Actionables module, plus a script that starts that module with this dialog's id, the
 * requested groupBy and the URL built for "data". Defaults for id and dialogClass are filled in
 * before the dialog base is constructed, and the constructor copies the final id, dialogClass and
 * groupBy into fields that the render methods read. The title area adds per-level toggle buttons
 * whose counts are computed in the browser.
 */
package com.wellerix.server.web.cmf.actionables;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ActionablesImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements Actionables.Intf
{

  /**
   * Fills a default only where the caller left the argument unset, so an explicit id or
   * dialogClass wins, then lets the base apply its own defaults. It runs as the argument to the
   * super call, so the defaults exist before the base reads them.
   */
  protected static Actionables.ImplData __jamon_setOptionalArguments(final Actionables.ImplData p_implData)
  {
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("actionablesDialog");
    }
    if(! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-wide");
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ActionablesImpl(org.jamon.TemplateManager p_templateManager, Actionables.ImplData p_implData)
  {
    super(p_templateManager,  __jamon_setOptionalArguments(p_implData) );
    // Read after the defaults are applied, so id is "actionablesDialog" unless the caller set
    // another value.
    id = p_implData.getId();
    dialogClass = p_implData.getDialogClass();
    groupBy = p_implData.getGroupBy();
  }

  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The static markup shows a spinner until loaded() is true and a no-results paragraph when
    // there are no facets. Otherwise it shows a group-by select and a collapsible two-level list
    // of actionables grouped by the selected facet. tmpl-value picks its markup by
    // metadata.entityType, matching the EntityType names, and reads serviceType,
    // serviceDisplayName, roleDisplayName or hostName, which are the fields FacetableAttributes
    // sets for that type. tmpl-level compares level with ERROR, WARN and INFO, so the serialized
    // level must use those spellings.
    jamonWriter.write(
      "<div class=\"alignCenter\" data-bind=\"visible: !loaded()\" style=\"display: none\">\n    <i class=\"IconSpinner24x24\"></i>\n</div>\n\n<div class=\"actionables form-inline\" data-bind=\"visible: loaded()\" style=\"display: none\">\n\n    <p data-bind=\"visible: allFacets().length === 0\" style=\"display: none\">\n        ");
    // Translated text is HTML-escaped because it is inserted as element content.
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.noResultsFound") ), jamonWriter);
    jamonWriter.write("\n    </p>\n\n    <label data-bind=\"visible: allFacets().length !== 0\" style=\"display: none\">\n        <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.groupBy") ), jamonWriter);
    jamonWriter.write(":</strong>\n        <select data-bind=\"options: allFacets, optionsValue: 'value', optionsText: 'label', value: $data.groupBy\"></select>\n    </label>\n\n    <ul class=\"unstyled\" data-bind=\"visible: actionablesBySelectedGroup().length !== 0\" style=\"display: none\">\n    <!-- ko foreach: actionablesBySelectedGroup -->\n        <li class=\"unstyled level-1\">\n            <span data-bind=\"click: toggle\">\n                <i class=\"icon-chevron-right\" data-bind=\"visible: collapsed()\"></i>\n                <i class=\"icon-chevron-down\" data-bind=\"visible: !collapsed()\"></i>\n                <span data-bind=\"text: key\"></span>\n                <span data-bind=\"text: ' (' + values().length + ')'\"></span>\n            </span>\n            <ul class=\"unstyled\" data-bind=\"visible: !collapsed(), template:{name: 'tmpl-value', foreach: values}\"></ul>\n        </li>\n    <!-- /ko -->\n    </ul>\n</div>\n\n<script type=\"text/html\" id=\"tmpl-value\">\n<li class=\"unstyled level-2\">\n<span data-bind=\"template:{name: 'tmpl-level', data: $data}\"></span>\n<!-- ko if: metadata.entityType === 'SERVICE' -->\n<i data-bind=\"attr: {class: metadata.serviceType.toLowerCase() + 'ServiceIcon'}\"></i>\n<span data-bind=\"text: metadata.serviceDisplayName\"></span>:\n<a data-bind=\"attr: {href: link}, template:{name: 'tmpl-message', data: $data}\"></a>\n<!-- /ko -->\n\n<!-- ko if: metadata.entityType === 'ROLE' -->\n<i data-bind=\"attr: {class: metadata.serviceType.toLowerCase() + 'ServiceIcon'}\"></i>\n<span data-bind=\"text: metadata.roleDisplayName\"></span>:\n<a data-bind=\"attr: {href: link}, template:{name: 'tmpl-message', data: $data}\"></a>\n<!-- /ko -->\n\n<!-- ko if: metadata.entityType === 'HOST' -->\n<i class=\"icon-th-list\"></i>\n<span data-bind=\"text: metadata.hostName\"></span>:\n<a data-bind=\"attr: {href: link}, template:{name: 'tmpl-message', data: $data}\"></a>\n<!-- /ko -->\n\n<!-- ko if: metadata.entityType === 'GLOBAL' -->\n<i class=\"icon-globe\"></i>\n<a data-bind=\"attr: {href: link}, template:{name: 'tmpl-message', data: $data}\"></a>\n<!-- /ko -->\n\n<!-- ko if: metadata.entityType === 'CLUSTER' -->\n<a data-bind=\"attr: {href: link}, template:{name: 'tmpl-message', data: $data}\"></a>\n<!-- /ko -->\n\n<!-- ko if: metadata.entityType === 'ROLE_CONFIG_GROUP' -->\n<i data-bind=\"attr: {class: metadata.serviceType.toLowerCase() + 'ServiceIcon'}\"></i>\n<span data-bind=\"text: metadata.serviceDisplayName\"></span>:\n<a data-bind=\"attr: {href: link}, template:{name: 'tmpl-message', data: $data}\"></a>\n<!-- /ko -->\n</li>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-message\">\n<span data-bind=\"text: message, attr: {title: details}\"></span>: \n<span data-bind=\"text: details\"></span>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-level\">\n<!-- ko if: level === 'ERROR' -->\n<i class=\"IconError16x16\"></i>\n<!-- /ko -->\n<!-- ko if: level === 'WARN' -->\n<i class=\"IconWarning16x16\"></i>\n<!-- /ko -->\n<!-- ko if: level === 'INFO' -->\n<i class=\"IconInfo16x16\"></i>\n<!-- /ko -->\n</script>\n\n<script type=\"text/javascript\">\nrequire([\n  'cloudera/cmf/actionables/Actionables'\n], function(Actionables) {\n    jQuery(function($) {\n        var id = \"");
    // id, groupBy and the URL are placed inside double-quoted script strings, so JavaScript
    // escaping is used rather than HTML escaping. The module finds its container with "#" + id.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\";\n        var module = new Actionables({\n            groupBy: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( groupBy ), jamonWriter);
    jamonWriter.write("\",\n            container: \"#\" + id,\n            updateUri: \"");
    // The module fetches its actionables from this URL.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( CmfPath.Actionables.buildGetUrl("data") ), jamonWriter);
    jamonWriter.write("\"\n        });\n        module.applyBindings();\n    });\n});\n</script>\n");
  }

  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The title shows the translated label plus three buttons that toggle ERROR, WARN and INFO
    // visibility, each showing a count the client computes with getLevelCount.
    jamonWriter.write("<i class=\"icon-bullhorn\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.actionables") ), jamonWriter);
    jamonWriter.write("\n    <div class=\"btn-group inlineBlock\">\n        <button class=\"btn\" data-bind=\"css: {active: showErrors}, click: toggleErrors\"><i class=\"IconError16x16\"></i> <span data-bind=\"text: getLevelCount('ERROR')\"></span></button>\n        <button class=\"btn\" data-bind=\"css: {active: showWarnings}, click: toggleWarnings\"><i class=\"IconWarning16x16\"></i> <span data-bind=\"text: getLevelCount('WARN')\"></span></button>\n        <button class=\"btn\" data-bind=\"css: {active: showInfos}, click: toggleInfos\"><i class=\"IconInfo16x16\"></i> <span data-bind=\"text: getLevelCount('INFO')\"></span></button>\n    </div>\n");
  }

  /**
   * Final argument values after defaulting, fixed for the life of this implementation instance.
   */
  private final String id;
  private final String dialogClass;
  private final String groupBy;
}
