/*
 * Fills in this dialog's defaults and writes the body, title and footer of a modal for reordering
 * scheduling rules, building on the shared modal dialog base. The defaults step runs inside the
 * super call, so the fields copied afterwards already hold this dialog's values for any argument
 * the caller left unset. The markup binds to entries, moveUp, moveDown and onOK on the view model,
 * so all reordering happens client-side.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class RuleReorderDialogImpl
  extends ModalDialogBaseImpl
  implements RuleReorderDialog.Intf
{

  /**
   * Only arguments still at their default are overwritten, so an explicit id or template id from
   * the caller survives; the base class then fills whatever optional arguments remain.
   */
  protected static RuleReorderDialog.ImplData __jamon_setOptionalArguments(RuleReorderDialog.ImplData jamon_implData)
  {
    if (!jamon_implData.getDefaultVisible__IsNotDefault())
    {
      jamon_implData.setDefaultVisible(false);
    }
    if (!jamon_implData.getTemplateId__IsNotDefault())
    {
      jamon_implData.setTemplateId("tmpl-rman-rules-reorder-dialog");
    }
    if (!jamon_implData.getDialogClass__IsNotDefault())
    {
      jamon_implData.setDialogClass("rules-reorder-dialog modal-lg");
    }
    if (!jamon_implData.getId__IsNotDefault())
    {
      jamon_implData.setId("ruleReorderDialog");
    }
    if (!jamon_implData.getDestroyOnClose__IsNotDefault())
    {
      jamon_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(jamon_implData);
    return jamon_implData;
  }

  public RuleReorderDialogImpl(TemplateManager jamon_templateManager, RuleReorderDialog.ImplData jamon_implData)
  {
    super(jamon_templateManager, __jamon_setOptionalArguments(jamon_implData));
    // Read after the super call, so these fields see the defaults applied inside it rather than
    // the caller's unset values.
    dialogClass = jamon_implData.getDialogClass();
    id = jamon_implData.getId();
    defaultVisible = jamon_implData.getDefaultVisible();
    templateId = jamon_implData.getTemplateId();
    destroyOnClose = jamon_implData.getDestroyOnClose();
  }
  private final String dialogClass;
  private final String id;
  private final boolean defaultVisible;
  private final String templateId;
  private final boolean destroyOnClose;

  @Override
  protected void child_render_1(final Writer jamonWriter) throws IOException
  {
    // Row numbers are one-based ($index() + 1); Move Up is disabled on the first row and Move Down
    // on the last, so with three entries the row at index 0 cannot go up and the row at index 2
    // cannot go down.
    jamonWriter.write("<table class=\"table table-striped\">\n  <thead>\n    <tr>\n      <th></th>\n      <th class=\"wrap\" data-bind=\"i18n: 'ui.rman.pool.schedulingRule'\"></th>\n      <th data-bind=\"i18n: 'ui.rman.pool.configSet'\"></th>\n      <th class=\"widthMin\"></th>\n      <th class=\"widthMin\"></th>\n    </tr>\n  </thead>\n  <tbody data-bind=\"foreach: entries\">\n  <tr>\n    <td data-bind=\"text: $index() + 1\"></td>\n    <td class=\"wrap\"><span data-bind=\"text: longDescription\"></span></td>\n    <td><span data-bind=\"text: scheduleName\"></span></td>\n    <td><button class=\"btn btn-default\" data-bind=\"enable: $index() > 0, click: function() { $parent.moveUp($data); }, i18n: 'ui.rman.pool.moveUp'\"></button></td>\n    <td><button class=\"btn btn-default\" data-bind=\"enable: $index() < $parent.entries().length - 1, click: function() { $parent.moveDown($data); }, i18n: 'ui.rman.pool.moveDown'\"></button></td>\n  </tr>\n  </tbody>\n</table>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__title(final Writer jamonWriter) throws IOException
  {
    jamonWriter.write("<span data-bind=\"i18n: 'ui.rman.pool.reorderSchedulingRules'\"></span>\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(final Writer jamonWriter) throws IOException
  {
    // The inherited cancel button is written first, so it comes before Save, whose click calls
    // onOK.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button class=\"btn btn-primary\" data-bind=\"click: onOK, i18n: 'ui.rman.pool.save'\"></button>\n");
  }

}
