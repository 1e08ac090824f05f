/*
 * Writes the regenerate-credentials dialog's HTML: a localized title, a POST form with one hidden
 * id field per credential id plus a localized notice, and a footer holding the cancel button and a
 * primary button that submits the form by its selector. The constructor fills defaults for unset
 * optional arguments first, then copies the values it uses into final fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class RegenerateAdConfirmationImpl
  extends ModalDialogBaseImpl
  implements RegenerateAdConfirmation.Intf
{
  /**
   * Sets the dialog-specific defaults, focusFooterButton false and id "regenerateCredentials",
   * then lets ModalDialogBaseImpl fill the rest. It returns the same ImplData so it can run inside
   * the super(...) call before any field is read.
   */
  protected static RegenerateAdConfirmation.ImplData __jamon_setOptionalArguments(RegenerateAdConfirmation.ImplData p_implData)
  {
    if(!p_implData.getFocusFooterButton__IsNotDefault()) {
      p_implData.setFocusFooterButton(false);
    }
    if(!p_implData.getId__IsNotDefault()) {
      p_implData.setId("regenerateCredentials");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RegenerateAdConfirmationImpl(org.jamon.TemplateManager p_templateManager, RegenerateAdConfirmation.ImplData p_implData)
  {
    // The defaults must be in place before the base constructor sees the ImplData, which is why
    // the static call sits inside super(...).
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    focusFooterButton = p_implData.getFocusFooterButton();
    credentialIds = p_implData.getCredentialIds();
  }
  
  private final String id;
  private final boolean focusFooterButton;
  private final java.util.List<Long> credentialIds;
  @Override protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form id=\"regenerateCredentialsForm\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/cluster/credentials" ), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n    ");
    // Each id becomes its own hidden input named id, so ids 4 and 9 post id=4 and id=9. An empty
    // list gives a form with no id fields; a null list throws NullPointerException here.
    for (Long credentialId : credentialIds) {
      jamonWriter.write("\n    <input type=\"hidden\" name=\"id\" value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( credentialId ), jamonWriter);
      jamonWriter.write("\">\n    ");
    }
    jamonWriter.write("\n\n    <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.kerberos.regenerate.adCredentialsNotice") ), jamonWriter);
    jamonWriter.write("</p>\n</form>\n\n");
  }
  
  @Override protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.regenerateCredentials") ), jamonWriter);
    jamonWriter.write("\n");
  }
  
  @Override protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    // The data-form-selector must match the form id written in child_render_1,
    // regenerateCredentialsForm, or the button has no form to submit.
    jamonWriter.write("\n<button class=\"FormSubmitLink btn btn-primary\"\n        data-form-selector=\"#regenerateCredentialsForm\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.regenerate") ), jamonWriter);
    jamonWriter.write("</button>\n");
  }
  
}
