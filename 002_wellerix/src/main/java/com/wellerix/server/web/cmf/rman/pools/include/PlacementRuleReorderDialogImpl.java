/*
 * Writes the HTML of the dialog that reorders placement rules: a numbered table of the rules with
 * move-up and move-down buttons, a title and a footer with cancel and save buttons. Construction
 * fills defaults for five optional arguments and passes the completed ImplData to
 * ModalDialogBaseImpl. The ordering logic itself lives in the view model's moveUp, moveDown and
 * onOK, which the Knockout bindings call.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

public class PlacementRuleReorderDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements PlacementRuleReorderDialog.Intf
{
  /**
   * These five fields copy the resolved arguments after the defaults are applied.
   */
  private String dialogClass;
  private String id;
  private boolean defaultVisible;
  private String templateId;
  private boolean destroyOnClose;
  
  /**
   * A value is filled only where the caller left the argument unset, so explicit settings survive.
   * The base class's defaulting runs afterwards on the same ImplData.
   */
  protected static PlacementRuleReorderDialog.ImplData __jamon_setOptionalArguments(PlacementRuleReorderDialog.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getTemplateId__IsNotDefault())
    {
      p_implData.setTemplateId("tmpl-rman-placement-rules-reorder-dialog");
    }
    if (!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("placement-rules-reorder-dialog modal-lg");
    }
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("placementRuleReorderDialog");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public PlacementRuleReorderDialogImpl(org.jamon.TemplateManager p_templateManager, PlacementRuleReorderDialog.ImplData p_implData)
  {
    // Defaults are applied inside the super call, before the base constructor takes the data, so
    // the field copies below read the resolved values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    templateId = p_implData.getTemplateId();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Row numbers are $index() + 1, so they start at 1. Move Up is enabled when $index() > 0, and
    // Move Down when $index() < entries().length - 1. With three entries, the first row cannot
    // move up and the third cannot move down. A single entry has both buttons disabled.
    jamonWriter.write("<table class=\"table table-striped\">\n  <thead>\n    <tr>\n      <th></th>\n      <th data-bind=\"i18n: 'ui.rman.pool.placementRule'\"></th>\n      <th class=\"widthMin\"></th>\n      <th class=\"widthMin\"></th>\n    </tr>\n  </thead>\n  <tbody data-bind=\"foreach: entries\">\n  <tr class=\"placement-rule-container\" data-bind=\"css: { isTerminal: isTerminal() }\">\n    <td data-bind=\"text: $index() + 1\"></td>\n    <td>\n      <span class=\"description\" data-bind=\"text: description\"></span>\n      <br data-bind=\"visible: isTerminal()\"/><span class=\"small not-needed\" data-bind=\"visible: isTerminal(), i18n: 'ui.rman.pool.terminalMessage'\"></span>\n    </td>\n    <td class=\"nowrap\"><button class=\"btn btn-default btn-sm\" data-bind=\"enable: $index() > 0, click: function() { $parent.moveUp($data); }, i18n: 'ui.rman.pool.moveUp'\"></button></td>\n    <td class=\"nowrap\"><button class=\"btn btn-default btn-sm\" data-bind=\"enable: $index() < $parent.entries().length - 1, click: function() { $parent.moveDown($data); }, i18n: 'ui.rman.pool.moveDown'\"></button></td>\n  </tr>\n  </tbody>\n</table>\n\n");
  }
  
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span data-bind=\"i18n: 'ui.rman.pool.reorderPlacementRules'\"></span>\n");
  }
  
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Cancel comes first, then a save button that is always enabled and calls onOK.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button class=\"btn btn-primary\" data-bind=\"click: onOK, i18n: 'ui.rman.pool.save'\"></button>\n");
  }
}
