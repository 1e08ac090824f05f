/*
 * Builds a confirmation dialog on ModalDialogBaseImpl: child_render_1 writes a POST form aimed at
 * generateActionURL() around the subclass's child_render_2 content, and the footer writes a cancel
 * button and a submit button. Both use id + "Form" as the form id, which ties the footer's submit
 * button to the form even though it sits outside it. Subclasses supply the URL and the body, and
 * may override the button classes and texts.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * The body is a form posted to generateActionURL() holding the child's content; the footer has
 * the cancel button and the submit button of that form.
 */
public abstract class ConfirmationDialogBaseImpl
  extends ModalDialogBaseImpl
  implements ConfirmationDialogBase.Intf
{
  private final String id;

  protected static ConfirmationDialogBase.ImplData __jamon_setOptionalArguments(
      ConfirmationDialogBase.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ConfirmationDialogBaseImpl(org.jamon.TemplateManager p_templateManager,
      ConfirmationDialogBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
  }

  /** The URL that the confirmation posts to. */
  public abstract String generateActionURL();

  /** The classes of the confirmation button. */
  public String getActionButtonClasses()
  {
    return "btn-primary";
  }

  protected abstract void child_render_2(Writer jamonWriter)
    throws IOException;

  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form method=\"POST\" id=\"");
    // The same id + "Form" value is written again in the footer; change both together or the
    // submit button no longer targets this form.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id + "Form"), jamonWriter);
    jamonWriter.write("\" action=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(generateActionURL()), jamonWriter);
    jamonWriter.write("\">\n");
    child_render_2(jamonWriter);
    jamonWriter.write("\n</form>\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<button class=\"btn btn-link dismissButton\" data-dismiss=\"modal\">");
    __jamon_innerUnit__cancelButtonText(jamonWriter);
    jamonWriter.write("</button>\n<button type=\"submit\" class=\"btn ");
    // Defaults to "btn-primary", so the class attribute becomes "btn btn-primary" unless a
    // subclass overrides getActionButtonClasses().
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(getActionButtonClasses()), jamonWriter);
    jamonWriter.write("\" form=\"");
    // The HTML form attribute makes this button submit the form with that id; for example, id
    // "deleteDialog" yields the form "deleteDialogForm".
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id + "Form"), jamonWriter);
    jamonWriter.write("\">");
    __jamon_innerUnit__confirmationButtonText(jamonWriter);
    jamonWriter.write("</button>\n");
  }

  protected void __jamon_innerUnit__confirmationButtonText(Writer jamonWriter)
    throws IOException
  {
    // Label texts come from I18n keys and are HTML-escaped; subclasses override these units to
    // change the labels.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.confirm")), jamonWriter);
  }

  protected void __jamon_innerUnit__cancelButtonText(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
  }
}
