/*
 * Writes the incomplete-install modal's title and body. The title is the HTML-escaped
 * message.wizard.stepInstallIncomplete text. The body has two paragraphs: a retry message, then a
 * support message that receives CmfPath.getSupportLink() as its argument. Before the base
 * constructor runs, the static defaults method sets id to installIncompleteDialog and sets
 * defaultVisible and destroyOnClose to false, unless the caller already set them.
 * ModalDialogBaseImpl's defaults come after.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class InstallStepIncompleteDialogImpl extends ModalDialogBaseImpl implements InstallStepIncompleteDialog.Intf
{
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;

  /**
   * Each default is applied only when its IsNotDefault check is false, so caller values win. The
   * subclass defaults run before ModalDialogBaseImpl's, and the same object is returned for inline
   * use in the super(...) call.
   */
  protected static InstallStepIncompleteDialog.ImplData __jamon_setOptionalArguments(InstallStepIncompleteDialog.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("installIncompleteDialog");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public InstallStepIncompleteDialogImpl(TemplateManager p_templateManager, InstallStepIncompleteDialog.ImplData p_implData)
  {
    // The defaults are applied inside the super(...) argument, so the fields read below already
    // hold them; for example, with no caller id the id field is installIncompleteDialog.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }

  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>");
    // Escaping.NONE writes the translated text as is, so markup inside the message renders as
    // markup.
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.wizard.stepInstallIncomplete.retry") ), jamonWriter);
    jamonWriter.write("</p>\n<p>");
    // The support link is passed as the single element of the argument array to the message
    // lookup, also written unescaped.
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.wizard.stepInstallIncomplete.support", new Object[] { CmfPath.getSupportLink() }) ), jamonWriter);
    jamonWriter.write("</p>\n");
  }

  /**
   * Supplies the dialog's title sub-part, which, unlike the body, is HTML-escaped.
   */
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.wizard.stepInstallIncomplete") ), jamonWriter);
    jamonWriter.write("\n");
  }

}
