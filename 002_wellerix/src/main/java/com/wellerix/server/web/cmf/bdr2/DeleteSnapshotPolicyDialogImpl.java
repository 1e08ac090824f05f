/*
 * Fills the slots of the base modal for the delete-snapshot-policy dialog: two message paragraphs
 * as the body, a localized title, and a footer with the cancel button followed by a red delete
 * button. Text and actions come from view-model names in data-bind attributes, so the bound object
 * must supply deleteMessage, deleteWarningMessage and onDeleteHandler.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class DeleteSnapshotPolicyDialogImpl extends ModalDialogBaseImpl
  implements com.wellerix.server.web.cmf.bdr2.DeleteSnapshotPolicyDialog.Intf
{
  /**
   * Runs inside the constructor's super call, so defaultVisible and destroyOnClose become false
   * unless the caller set them, before the base class fills its own defaults.
   */
  protected static com.wellerix.server.web.cmf.bdr2.DeleteSnapshotPolicyDialog.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.bdr2.DeleteSnapshotPolicyDialog.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * Copies of the settled flags, read after the defaults above are applied.
   */
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  public DeleteSnapshotPolicyDialogImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.bdr2.DeleteSnapshotPolicyDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }


  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // safeHTML inserts each message as markup rather than plain text, so the view model may put
    // tags in them.
    jamonWriter.write("<p data-bind=\"safeHTML: deleteMessage\"></p>\n<p data-bind=\"safeHTML: deleteWarningMessage\"></p>\n");
  }

  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.deleteSnapshotPolicy")) , jamonWriter);
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Cancel is written before Delete, which fixes their order in the footer.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n    <button class=\"btn btn-danger\" data-bind=\"click: onDeleteHandler\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.delete")) , jamonWriter);
    jamonWriter.write("</button>\n");
  }

}
