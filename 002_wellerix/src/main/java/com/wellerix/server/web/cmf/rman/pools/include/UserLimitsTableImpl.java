/*
 * Writes the client-side templates for the user limits table, its rows and its row actions. It
 * then renders the add/edit user limit dialog and the default settings dialog, which the table
 * template refers to by name. The service-config authority flag, fixed at construction, decides
 * whether four pieces are emitted: the create button, the default-settings button, the actions
 * column header and the per-row actions cell. Everything is written in one pass to the given
 * writer without flushing.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class UserLimitsTableImpl
  extends AbstractTemplateImpl
  implements UserLimitsTable.Intf
{
  public UserLimitsTableImpl(TemplateManager p_templateManager, UserLimitsTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The flag is copied once, so later changes to the ImplData do not affect this instance.
    this.hasServiceConfigAuthority = p_implData.getHasServiceConfigAuthority();
  }
  
  protected static UserLimitsTable.ImplData __jamon_setOptionalArguments(UserLimitsTable.ImplData p_implData)
  {
    // The table has no optional arguments, so there is nothing to default.
    return p_implData;
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<!-- Renders the list of User Limits. $data is a UserLimitsTable -->\n<script type=\"text/html\" id=\"tmpl-rman-user-limits-table\">\n<!-- ko if: entries().length > 0 -->\n<p data-bind=\"i18n: 'ui.rman.pool.userLimits.help'\"></p>\n<!-- /ko -->\n\n");
    // Without authority, neither the create button nor the default-settings button is written.
    if (this.hasServiceConfigAuthority) {
      jamonWriter.write("\n<div class=\"table-controls\">\n    <a href=\"#\" class=\"btn btn-default\" data-bind=\"click: function() { $data.onAddEntry(); }, i18n: 'ui.rman.pool.createUserLimit'\">\n    </a>\n    <a href=\"#\" class=\"btn btn-default\" data-bind=\"click: onEditDefaultSettings, i18n: 'ui.rman.pool.defaultFSSettings'\">\n    </a>\n</div>\n");
    }
    jamonWriter.write("\n\n<!-- ko if: entries().length > 0 -->\n<table class=\"table table-hover user-limits-table\" data-bind=\"sortContext: $data, dataSource: 'entries', usePagination: true\">\n    <thead>\n        <tr>\n            <th data-bind=\"sortableColumn: 'name'\"><span data-bind=\"i18n: 'ui.rman.pool.username'\"></span></th>\n            <th data-bind=\"sortableColumn: 'maxRunningApps'\" class=\"text-right\"><span data-bind=\"i18n: 'ui.rman.pool.maxRunningApps'\"></span></th>\n            ");
    // This header and the row cell below test the same flag, so the header and each row always
    // have the same number of columns.
    if (this.hasServiceConfigAuthority) {
      jamonWriter.write("\n            <th class=\"text-right\" data-bind=\"i18n: 'ui.rman.pool.actions'\"></th>\n            ");
    }
    jamonWriter.write("\n        </tr>\n    </thead>\n    <tbody>\n      <!-- ko template: {name: 'tmpl-rman-user-limits-row', foreach: paginator.currentItems} --><!-- /ko -->\n    </tbody>\n</table>\n<!-- ko component: { name: 'cui-pagination', params: { paginator: paginator } } --><!-- /ko -->\n<!-- /ko -->\n\n<!-- ko if: entries().length === 0 -->\n<p data-bind=\"i18n: 'ui.rman.pool.noEntriesFound'\"></p>\n<!-- /ko -->\n\n<!-- ko template: {name: 'tmpl-rman-user-limit-dialog', data: editDialog} --><!-- /ko -->\n<!-- ko template: {name: 'tmpl-rman-user-default-dialog', data: editDefaultDialog} --><!-- /ko -->\n</script>\n\n<!-- Renders a single User Limit. $data is a User -->\n<script type=\"text/html\" id=\"tmpl-rman-user-limits-row\">\n<tr>\n    <td class=\"nowrap\"><strong data-bind=\"text: name\"></strong></td>\n    <td class=\"text-right\"><span data-bind=\"text: maxRunningApps\"></span></td>\n    ");
    if (this.hasServiceConfigAuthority) {
      jamonWriter.write("\n    <td><!-- ko template: {name: 'tmpl-rman-user-limits-actions'} --><!-- /ko --></td>\n    ");
    }
    // The actions template is written whatever the flag's value, but rows reference it only when
    // the flag is true.
    jamonWriter.write("\n</tr>\n</script>\n\n<!-- Renders a list of actions for a User, $data is a User -->\n<script type=\"text/html\" id=\"tmpl-rman-user-limits-actions\">\n<div class=\"btn-group pull-right\">\n    <button class=\"btn btn-default btn-sm\" data-bind=\"click: function() { $parent.onEditEntry($data); }, i18n: 'ui.rman.pool.edit'\">\n    </button>\n    <button class=\"btn btn-default btn-sm dropdown-toggle\" data-toggle=\"dropdown\">\n        <span class=\"caret\"></span>\n    </button>\n    <ul class=\"dropdown-menu\">\n        <li>\n            <a href=\"#\" data-bind=\"click: function() { $parent.onRemoveEntry($data); }, i18n: 'ui.rman.pool.delete'\">\n            </a>\n        </li>\n    </ul>\n</div>\n</script>\n\n<!-- Renders an Add/Edit User Limit dialog. $data is a UserLimitDialog -->\n");
    
    // The dialog uses this implementation's template manager and is rendered without flushing, so
    // its markup lands in the same output. Its default template id is the
    // tmpl-rman-user-limit-dialog name that the table template binds to editDialog.
    UserLimitDialog tmpldialog = new UserLimitDialog(getTemplateManager());
    tmpldialog.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n");
    
    // The default settings dialog is rendered the same way. Its default template id matches the
    // name the table template binds to editDefaultDialog.
    UserDefaultDialog tmpldefaultdialog = new UserDefaultDialog(getTemplateManager());
    tmpldefaultdialog.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
  }
  
  private final boolean hasServiceConfigAuthority;
}
