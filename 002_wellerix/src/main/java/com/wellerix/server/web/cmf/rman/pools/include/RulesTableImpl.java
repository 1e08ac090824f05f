/*
 * Writes the client-side templates for the scheduling rules table, a single rule row and a rule's
 * action menu, then appends the markup of the reorder dialog and the add/edit rule dialog. The
 * hasServiceConfigAuthority flag, copied once from ImplData in the constructor, gates every
 * editing control: help text, add and reorder buttons, the actions column header, the actions cell
 * in each row and the empty cell in the default row. Those gated cells must stay in step, or rows
 * would have a different number of columns than the header.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class RulesTableImpl
  extends AbstractTemplateImpl
  implements RulesTable.Intf
{

  protected static RulesTable.ImplData __jamon_setOptionalArguments(RulesTable.ImplData jamon_implData)
  {
    return jamon_implData;
  }

  public RulesTableImpl(TemplateManager jamon_templateManager, RulesTable.ImplData jamon_implData)
  {
    super(jamon_templateManager, __jamon_setOptionalArguments(jamon_implData));
    hasServiceConfigAuthority = jamon_implData.getHasServiceConfigAuthority();
  }
  private final boolean hasServiceConfigAuthority;

  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<!-- Renders a list of rules in a table. $data is a RulesTable -->\n<script type=\"text/html\" id=\"tmpl-rman-rules-table\">\n");
    // Reorder is only shown once entries().length is above 1, since a single rule has nothing to
    // reorder.
    if (hasServiceConfigAuthority) {
      jamonWriter.write("\n<p data-bind=\"i18n: 'ui.rman.pool.rules.help'\"></p>\n\n<div class=\"table-controls\">\n    <a href=\"#\" class=\"btn btn-default\" data-bind=\"click: function() { $data.onAddEntry(); }, i18n: 'ui.rman.pool.createSchedulingRule'\">\n    </a>\n    <a href=\"#\" class=\"btn btn-default\" data-bind=\"click: reorder, visible: entries().length > 1, i18n: 'ui.rman.pool.reorderSchedulingRules'\">\n    </a>\n</div>\n");
    }
    jamonWriter.write("\n\n<table class=\"table table-striped rules-table\">\n    <thead>\n        <tr>\n            <th class=\"widthMin\"></th>\n            <th data-bind=\"i18n: 'ui.rman.pool.schedulingRule'\"></th>\n            <th data-bind=\"i18n: 'ui.rman.pool.configSet'\"></th>\n            ");
    if (hasServiceConfigAuthority) {
      jamonWriter.write("\n            <th class=\"text-right\" data-bind=\"i18n: 'ui.rman.pool.actions'\"></th>\n            ");
    }
    // The built-in default rule always takes the last row, numbered entries().length + 1, so with
    // three rules it shows as 4.
    jamonWriter.write("\n        </tr>\n    </thead>\n    <tbody>\n    <!-- ko template: { name: 'tmpl-rman-rules-row', foreach: entries} --><!-- /ko -->\n        <tr>\n            <td class=\"widthMin\" data-bind=\"text: entries().length + 1\"></td>\n            <td data-bind=\"i18n: 'ui.rman.pool.rules.default.desc'\"></td>\n            <td><strong>default</strong></td>\n            ");
    // Filler cell so the default row matches the actions header added above.
    if (hasServiceConfigAuthority) {
      jamonWriter.write("\n            <td></td>\n            ");
    }
    // Row descriptions bind with safeHTML here, whereas the reorder dialog binds the same
    // longDescription field with text.
    jamonWriter.write("\n        </tr>\n    </tbody>\n</table>\n<!-- ko template: {name: 'tmpl-rman-rule-dialog', data: editDialog} --><!-- /ko -->\n<!-- ko template: {name: 'tmpl-rman-rules-reorder-dialog', data: reorderDialog} --><!-- /ko -->\n</script>\n\n<!-- Renders a single rule. $data is a Rule -->\n<script type=\"text/html\" id=\"tmpl-rman-rules-row\">\n<tr>\n    <td class=\"widthMin\" data-bind=\"text: $index() + 1\"></td>\n    <td><span data-bind=\"safeHTML: longDescription\"></span></td>\n    <td class=\"nowrap widthMin\"><strong data-bind=\"text: scheduleName\"></strong></td>\n    ");
    if (hasServiceConfigAuthority) {
      jamonWriter.write("\n    <td><!-- ko template: {name: 'tmpl-rman-rules-actions'} --><!-- /ko --></td>\n    ");
    }
    jamonWriter.write("\n</tr>\n</script>\n\n<!-- Renders the actions menu of a Rule. $data is a Rule -->\n<script type=\"text/html\" id=\"tmpl-rman-rules-actions\">\n<div class=\"btn-group pull-right\">\n    <button class=\"btn btn-default btn-sm\" data-bind=\"click: function() { $parent.onEditEntry($data); }, i18n: 'ui.rman.pool.edit'\">\n    </button>\n    <button class=\"btn btn-default btn-sm dropdown-toggle\" data-toggle=\"dropdown\">\n        <span class=\"caret\"></span>\n    </button>\n    <ul class=\"dropdown-menu\">\n        <li>\n          <a href=\"#\" data-bind=\"click: function() { $parent.onRemoveEntry($data); }, i18n: 'ui.rman.pool.delete'\"></a>\n        </li>\n    </ul>\n</div>\n</script>\n\n");
    // Rendered with no arguments, so the reorder dialog takes its default template id, which
    // matches the tmpl-rman-rules-reorder-dialog name referenced in the table template.
    RuleReorderDialog child = new RuleReorderDialog(getTemplateManager());
    child.renderNoFlush(jamonWriter);
    jamonWriter.write("\n<!-- Renders an Add/Edit Rule dialog. $data is a RuleDialog -->\n");
    // Written after the reorder dialog, each child built on the same template manager.
    RuleDialog child_1 = new RuleDialog(getTemplateManager());
    child_1.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
  }

}
