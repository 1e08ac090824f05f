/*
 * Fills the body, title and footer slots of ModalDialogBaseImpl, which lays out the modal around
 * them. The body lists availableAttributes from a Knockout view model as checkboxes, each bound to
 * its item's selected flag and labelled with its displayName. The footer puts the base cancel
 * button before an update button bound to update.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class SelectWorkAttributesImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements SelectWorkAttributes.Intf
{
  /**
   * Sets this dialog's own defaults, initially hidden and not destroyed on close, and only for
   * arguments the caller left unset. It then hands the same data to the base dialog to default its
   * remaining arguments.
   */
  protected static SelectWorkAttributes.ImplData __jamon_setOptionalArguments(SelectWorkAttributes.ImplData p_implData)
  {
    if(! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;

  public SelectWorkAttributesImpl(org.jamon.TemplateManager p_templateManager, SelectWorkAttributes.ImplData p_implData)
  {
    // Defaults are applied before super runs, so the base constructor already receives complete
    // arguments.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.selectWorkAttributes") ), jamonWriter);
    // The list is hidden by inline style until Knockout applies visible: true, so unbound template
    // rows never flash on screen.
    jamonWriter.write("</p>\n<ol data-bind=\"visible: true, foreach: availableAttributes\"\n    style=\"display: none\" class=\"list-unstyled unstyled\">\n  <li>\n    <div class=\"checkbox\">\n      <label>\n      <input type=\"checkbox\" data-bind=\"checked: selected\"> <span data-bind=\"text: displayName\"></span>\n      </label>\n    </div>\n  </li>\n</ol>\n");
  }
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.selectAttributes") ), jamonWriter);
  }
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Reuses the base dialog's cancel button, so the footer has cancel first and update second.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n  <button class=\"btn btn-primary\" data-bind=\"click: update\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.update") ), jamonWriter);
    jamonWriter.write("</button>\n");
  }
}
