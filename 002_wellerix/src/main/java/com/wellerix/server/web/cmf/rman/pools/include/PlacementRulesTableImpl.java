/*
 * Writes the client-side markup for a placement-rule list as text/html script blocks that Knockout
 * fills in. These are a table template, a per-rule row template and a row-actions template,
 * followed by the output of two nested dialog templates. The single boolean captured at
 * construction decides whether the add and reorder controls, the actions column and the per-row
 * action cell are emitted, so users without that authority get a read-only table. All output goes
 * to one writer in a fixed order, and nothing is flushed here.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class PlacementRulesTableImpl
  extends AbstractTemplateImpl
  implements PlacementRulesTable.Intf
{
  
  /**
   * Accepts no optional arguments, so the data passes through unchanged; it still runs before the
   * superclass constructor receives the data.
   */
  protected static PlacementRulesTable.ImplData __jamon_setOptionalArguments(PlacementRulesTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  public PlacementRulesTableImpl(TemplateManager p_templateManager, PlacementRulesTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copied once from the argument data; every conditional block in renderNoFlush reads this
    // field, so one instance renders all its templates with the same choice.
    hasServiceConfigAuthority = p_implData.getHasServiceConfigAuthority();
  }
  
  @Override public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<!-- Renders the list of placement rule. $data is a PlacementRuleTable -->\n<script type=\"text/html\" id=\"tmpl-rman-placement-rules-table\">\n");
    // The help paragraphs and the add and reorder buttons appear only with authority; Knockout
    // further hides the reorder button when there is at most one entry.
    if (hasServiceConfigAuthority )
    {
      jamonWriter.write("\n  <!-- ko if: $parent.options.showYARN -->\n  <p data-bind=\"i18n: 'ui.rman.pool.placementRule.help1.yarn'\"></p>\n  <!-- /ko -->\n\n  <!-- ko if: $parent.options.showImpala -->\n  <p data-bind=\"i18n: 'ui.rman.pool.placementRule.help1.impala'\"></p>\n  <!-- /ko -->\n\n  <div class=\"table-controls\">\n    <a href=\"#\" class=\"btn btn-default\" data-bind=\"click: function() { $data.onAddEntry(null, 0); }, i18n: 'ui.rman.pool.createPlacementRule'\">\n    </a>\n    <a href=\"#\" class=\"btn btn-default\" data-bind=\"click: reorder, visible: entries().length > 1, i18n: 'ui.rman.pool.reorderPlacementRules'\">\n    </a>\n  </div>\n");
    }
    jamonWriter.write("\n\n<table class=\"table table-striped placement-rules-table\">\n  <thead>\n    <tr>\n      <th class=\"widthMin\"></th>\n      <th data-bind=\"i18n: 'ui.rman.pool.placementRule'\"></th>\n      ");
    // Adds the third header column; the empty-state row and the entry row template add a matching
    // cell under the same condition, so the column counts stay equal.
    if (hasServiceConfigAuthority )
    {
      jamonWriter.write("\n      <th class=\"text-right\" data-bind=\"i18n: 'ui.rman.pool.actions'\"></th>\n      ");
    }
    jamonWriter.write("\n    </tr>\n  </thead>\n  <tbody>\n    <!-- ko template: {name: 'tmpl-rman-placement-rule-entry', foreach: entries} --><!-- /ko -->\n    <!-- ko if: entries().length === 0 -->\n    <tr>\n      <td colspan=\"2\" data-bind=\"i18n: 'ui.rman.pool.noEntriesFound'\"></td>\n      ");
    // Keeps the empty-state row as wide as the header: with authority, colspan 2 plus this cell
    // gives 3 cells against 3 headers, and without it, colspan 2 matches the 2 headers.
    if (hasServiceConfigAuthority )
    {
      jamonWriter.write("\n      <td></td>\n      ");
    }
    jamonWriter.write("\n    </tr>\n    <!-- /ko -->\n  </body>\n</table>\n<!-- ko template: {name: 'tmpl-rman-placement-rule-dialog', data: editDialog} --><!-- /ko -->\n<!-- ko template: {name: 'tmpl-rman-placement-rules-reorder-dialog', data: reorderDialog} --><!-- /ko -->\n</script>\n\n<!-- Renders a single placement rule. $data is a PlacementRule -->\n<script type=\"text/html\" id=\"tmpl-rman-placement-rule-entry\">\n<tr class=\"placement-rule-container\" data-bind=\"css: { isTerminal: isTerminal() }\">\n  <td class=\"widthMin\" data-bind=\"text: $index() + 1\"></td>\n  <td>\n    <span class=\"description nowrap\" data-bind=\"attr: { title: help }, text: description\"></span>\n    <br data-bind=\"visible: isTerminal\"/><span class=\"small not-needed warning\" data-bind=\"visible: isTerminal, i18n: 'ui.rman.pool.terminalMessage'\"></span>\n  </td>\n  ");
    // Only with authority does each row include the actions template, which wires edit and delete
    // to the parent list's handlers.
    if (hasServiceConfigAuthority )
    {
      jamonWriter.write("\n  <td><!-- ko template: {name: 'tmpl-rman-placement-rule-actions'} --><!-- /ko --></td>\n  ");
    }
    jamonWriter.write("\n</tr>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-placement-rule-actions\">\n<div class=\"btn-group pull-right\">\n  <button class=\"btn btn-default btn-sm\" data-bind=\"click: function() { $parent.onEditEntry($data); }, i18n: 'ui.rman.pool.edit'\">\n  </button>\n  <button class=\"btn btn-default btn-sm dropdown-toggle\" data-toggle=\"dropdown\">\n    <span class=\"caret\"></span>\n  </button>\n  <ul class=\"dropdown-menu\">\n    <li>\n      <a href=\"#\" data-bind=\"click: function() { $parent.onRemoveEntry($data); }, i18n: 'ui.rman.pool.delete'\"></a>\n    </li>\n  </ul>\n</div>\n</script>\n\n");
    
// The nested templates write straight into the same writer after the script blocks, so their
// markup lands after this template's closing script tags.
PlacementRuleReorderDialog __jamon__var_618 = new PlacementRuleReorderDialog(getTemplateManager());
    __jamon__var_618.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n<!-- Renders an Add/Edit Placement Rule dialog. $data is a PlacementRuleDialog -->\n");
    
PlacementRuleDialog __jamon__var_619 = new PlacementRuleDialog(getTemplateManager());
    __jamon__var_619.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
  }
  final private boolean hasServiceConfigAuthority;
}
