/*
 * Writes one message as a red alert box with an error icon, taking the message from the proxy's
 * ImplData when it is constructed.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Writes the error message of a failed AJAX request as an alert box.
 */
public class AjaxErrorImpl
  extends AbstractTemplateImpl
  implements AjaxError.Intf
{
  private final String message;

  public AjaxErrorImpl(org.jamon.TemplateManager p_templateManager, AjaxError.ImplData p_implData)
  {
    super(p_templateManager, p_implData);
    // The message is copied out at construction, so later changes to the ImplData do not alter
    // what this instance writes.
    message = p_implData.getMessage();
  }

  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"alert alert-danger AjaxError\"><i class=\"error fa fa-exclamation-circle\"></i> ");
    // The message is HTML-escaped, so any markup characters in it show as text instead of becoming
    // tags.
    Escaping.HTML.write(StandardEmitter.valueOf(message), jamonWriter);
    jamonWriter.write("</div>\n");
  }
}
