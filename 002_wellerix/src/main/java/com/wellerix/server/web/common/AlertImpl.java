/*
 * Renders the body and title of a single-message alert dialog by overriding the body and title
 * hooks of ModalDialogBaseImpl. The constructor fills in the default arguments on the shared
 * ImplData, then copies id, title and message into final fields.
 */
package com.wellerix.server.web.common;

import org.jamon.TemplateManager;

public class AlertImpl
  extends ModalDialogBaseImpl
  implements Alert.Intf
{

  protected static Alert.ImplData __jamon_setOptionalArguments(Alert.ImplData p_implData)
  {
    // Only an unset id falls back to "alertDialog". The base class defaults are applied after
    // this.
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("alertDialog");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AlertImpl(TemplateManager p_templateManager, Alert.ImplData p_implData)
  {
    // Defaults are applied inside the super call and before the fields are read. That ordering
    // makes id read back as "alertDialog" when the caller gave none.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    title = p_implData.getTitle();
    message = p_implData.getMessage();
  }
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( message ), jamonWriter);
    jamonWriter.write("</p>");
  }
  
  private final String id;
  
  private final String title;
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The title is HTML-escaped, so "a<b" is written as "a&lt;b" followed by a newline.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( title ), jamonWriter);
    jamonWriter.write("\n");
  }
  
  private final String message;
}
