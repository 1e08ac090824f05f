/*
 * Writes the HTML for the upload form: a multipart POST form whose target is a hidden iframe, so
 * the server's response loads into that iframe rather than replacing the page. The constructor
 * first fills defaults for optional arguments left unset, then copies all four arguments into
 * final fields. renderNoFlush only reads those fields and the static text chunks. Caller-supplied
 * values are written with STRICT_HTML escaping and translated labels with HTML escaping.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class UploadFormImpl
  extends AbstractTemplateImpl
  implements UploadForm.Intf
{
  /**
   * Must be static because it runs inside the super(...) argument, before the instance exists.
   * Example: with only url given, containerClass becomes "upload-form" and iframeName becomes
   * "hiddenIframeForUpload". An explicit null stays null, since its flag is already true.
   */
  protected static UploadForm.ImplData __jamon_setOptionalArguments(UploadForm.ImplData p_implData)
  {
    if(!p_implData.getContainerClass__IsNotDefault())
    {
      p_implData.setContainerClass("upload-form");
    }
    if(!p_implData.getIframeName__IsNotDefault())
    {
      p_implData.setIframeName("hiddenIframeForUpload");
    }
    return p_implData;
  }

  public UploadFormImpl(TemplateManager p_templateManager, UploadForm.ImplData p_implData)
  {
    // Defaults have to be in place here, before the field copies below read them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    url = p_implData.getUrl();
    tooltip = p_implData.getTooltip();
    containerClass = p_implData.getContainerClass();
    iframeName = p_implData.getIframeName();
  }

  private final String url;
  private final String tooltip;
  private final String containerClass;
  private final String iframeName;
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // With url "/up" and both defaults, this produces <form class="form-inline upload-form"
    // action="/up" enctype="multipart/form-data" method="POST" target="hiddenIframeForUpload">.
    jamonWriter.write(__jamon_public_1);
    Escaping.STRICT_HTML.write((StandardEmitter.valueOf( containerClass)), jamonWriter);
    jamonWriter.write(__jamon_public_2);
    Escaping.STRICT_HTML.write((StandardEmitter.valueOf( url)), jamonWriter);
    jamonWriter.write(__jamon_public_3);
    Escaping.STRICT_HTML.write((StandardEmitter.valueOf( iframeName)), jamonWriter);
    jamonWriter.write(__jamon_public_4);
    Escaping.STRICT_HTML.write((StandardEmitter.valueOf( tooltip)), jamonWriter);
    jamonWriter.write(__jamon_public_5);
    // The upload button label and the success text come from I18n and go into element content
    // rather than attributes.
    Escaping.HTML.write((StandardEmitter.valueOf( I18n.t("label.upload"))), jamonWriter);
    jamonWriter.write(__jamon_public_6);
    Escaping.HTML.write((StandardEmitter.valueOf( I18n.t("label.success"))), jamonWriter);
    jamonWriter.write(__jamon_public_7);
    // The iframe's name and id both reuse iframeName, which matches the form's target written
    // earlier. If the three writes disagree, the browser will not load the response into this
    // iframe.
    Escaping.STRICT_HTML.write((StandardEmitter.valueOf( iframeName)), jamonWriter);
    jamonWriter.write(__jamon_public_8);
    Escaping.STRICT_HTML.write((StandardEmitter.valueOf( iframeName)), jamonWriter);
    jamonWriter.write(__jamon_public_9);
  }
  private final static char[] __jamon_public_1 = ("<form class=\"form-inline ").toCharArray();
  private final static char[] __jamon_public_2 = ("\" action=\"").toCharArray();
  private final static char[] __jamon_public_3 = ("\" enctype=\"multipart/form-data\" method=\"POST\" target=\"").toCharArray();
  private final static char[] __jamon_public_4 = ("\">\n    <div style=\"display:none\">\n        <input name=\"file\" type=\"file\" />\n    </div>\n\n    <div class=\"input-prepend input-append upload-input\">\n        <span class=\"add-on\"><i class=\"icon-file\"></i></span>\n        <input type=\"text\" readonly=\"readonly\" class=\"filename\" placeholder=\"").toCharArray();
  private final static char[] __jamon_public_5 = ("\" />\n        <button class=\"btn btn-primary upload-btn\">").toCharArray();
  private final static char[] __jamon_public_6 = ("</button>\n    </div>\n\n    <div class=\"success\" style=\"display:none\">\n        <i class=\"icon-ok\"></i> ").toCharArray();
  private final static char[] __jamon_public_7 = ("\n    </div>\n    <div class=\"error\" style=\"display:none\"></div>\n</form>\n<iframe name=\"").toCharArray();
  private final static char[] __jamon_public_8 = ("\" id=\"").toCharArray();
  private final static char[] __jamon_public_9 = ("\" style=\"display: none\"></iframe>\n").toCharArray();
}
