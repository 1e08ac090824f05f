/*
 * Writes a stylesheet include and two Knockout text/html script templates that show role
 * assignments per host group. The first template, tmpl-role-assignments-host-group, is a table
 * over hostGroups with name, host count and role columns. Each role cell delegates to the second
 * template, tmpl-role-assignments-host-group-role, which draws one role as a labelled service
 * icon. showAddedRoles, which defaults to true, decides whether roles appear as separate existing
 * and added columns or as a single roles column.
 */
package com.wellerix.server.web.cmf.wizard.common;

import com.wellerix.server.web.common.I18n;

public class ViewByHostGroupContentImpl extends org.jamon.AbstractTemplateImpl implements ViewByHostGroupContent.Intf
{
  private final boolean showAddedRoles;

  protected static ViewByHostGroupContent.ImplData __jamon_setOptionalArguments(ViewByHostGroupContent.ImplData p_implData)
  {
    // The default of true is applied only when the caller never set the flag; an explicit false
    // stays false.
    if (!p_implData.getShowAddedRoles__IsNotDefault())
    {
      p_implData.setShowAddedRoles(true);
    }
    return p_implData;
  }

  public ViewByHostGroupContentImpl(org.jamon.TemplateManager p_templateManager, ViewByHostGroupContent.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    showAddedRoles = p_implData.getShowAddedRoles();
  }


  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.Css Css = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    Css.renderNoFlush(jamonWriter, "/static/cms/css/RoleAssignmentsHostGroups.css");
    jamonWriter.write("\n\n<script type=\"text/html\" id=\"tmpl-role-assignments-host-group\">\n<p>");
    // The details message is written without escaping, so markup in the translated text reaches
    // the page. The column labels below are HTML-escaped.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspectRoleAssignments.viewByHostGroup.details") ), jamonWriter);
    jamonWriter.write("</p>\n\n<div class=\"role-assignments-host-groups-container\">\n  <table class=\"table table-striped role-assignments-host-groups\">\n    <thead>\n        <tr>\n            <th class=\"host-group-name\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hosts") ), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"text-right\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.count") ), jamonWriter);
    jamonWriter.write("</th>\n            ");
    // Header and body branches must stay in step. With true there are four header cells and four
    // body cells (hosts, count, existing, added). With false there are three, and the single roles
    // column is still bound to existingRoles.
    if (showAddedRoles) {jamonWriter.write("\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("ui.existingRoles") ), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("ui.addedRoles") ), jamonWriter);
    jamonWriter.write("</th>\n            "); } else {jamonWriter.write("\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roles") ), jamonWriter);
    jamonWriter.write("</th>\n            "); }jamonWriter.write("\n        </tr>\n    </thead>\n    <tbody>\n    <!-- ko foreach: hostGroups -->\n        <tr>\n            <td class=\"host-group-name\">\n                <span data-bind=\"text: hostGroup.name()\"></span>\n            </td>\n            <td class=\"text-right\">\n                <span class=\"count\" data-bind=\"text: hostGroup.hosts().length\"></span>\n            </td>\n            <td>\n                <div class=\"host-group\">\n                    <span class=\"roles inlineBlock\"><!-- ko template: {name: 'tmpl-role-assignments-host-group-role', foreach: existingRoles} --><!-- /ko --></span>\n                </div>\n            </td>\n            ");
    // The added-roles cell iterates newRoles with the same role template and is left out when the
    // flag is false, so each row matches the three-cell header. In the role template the icon
    // class is built from serviceType: 'Foo' gives serviceIcon FooServiceIcon.
    if (showAddedRoles) {jamonWriter.write("\n            <td>\n                <div class=\"host-group\">\n                    <span class=\"roles inlineBlock\"><!-- ko template: {name: 'tmpl-role-assignments-host-group-role', foreach: newRoles} --><!-- /ko --></span>\n                </div>\n            </td>\n            "); }jamonWriter.write("\n        </tr>\n    <!-- /ko -->\n  </table>\n</div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-role-assignments-host-group-role\">\n<span data-bind=\"attr: { title: title }\" class=\"label-service showTooltip\">\n  <i aria-hidden=\"true\" data-bind=\"attr: { class: 'serviceIcon ' + serviceType + 'ServiceIcon' }\"></i>\n  <span data-bind=\"text: abbr\"></span>\n</span>\n</script>\n");
  }

}
