/*
 * Renders the body and title of the multi-message alert dialog on top of ModalDialogBaseImpl. The
 * body is a fixed, localized lead-in sentence followed by one escaped list item per message.
 */
package com.wellerix.server.web.common;

import java.util.List;

import org.jamon.TemplateManager;

public class AlertListImpl
  extends ModalDialogBaseImpl
  implements AlertList.Intf
{

  protected static AlertList.ImplData __jamon_setOptionalArguments(AlertList.ImplData p_implData)
  {
    // As with the single-message alert, an unset id becomes "alertDialog" before the base defaults
    // are applied.
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("alertDialog");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AlertListImpl(TemplateManager p_templateManager, AlertList.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    title = p_implData.getTitle();
    messages = p_implData.getMessages();
  }
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    // The lead-in text comes from the "message.alert.errorsOnPage" key and is HTML-escaped.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.alert.errorsOnPage") ), jamonWriter);
    jamonWriter.write("</p>\n\n<ul>\n    ");
    
            // Each message becomes one <li>, in list order. For ["a", "b<c"] the output is
            // <li>a</li> and <li>b&lt;c</li>. An empty list yields an empty <ul>.
            for (String message : messages) {
    
    jamonWriter.write("\n        <li>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( message ), jamonWriter);
    jamonWriter.write("</li>\n    ");
    
            }
    
    jamonWriter.write("\n</ul>");
  }
  
  private final String id;
  
  private final String title;
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // HTML-escaped and followed by a newline.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( title ), jamonWriter);
    jamonWriter.write("\n");
  }
  
  private final List<String> messages;
}
