/*
 * Supplies the title, body and footer of the automatic failover confirmation dialog, and each one
 * picks its text or link from the enableAutoFailover flag. The constructor copies the arguments
 * into final fields after defaults are applied, and the overridden body, title and footer methods
 * read only those fields. The footer ends with the base dialog's cancel button.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class AutoFailoverConfirmationImpl
  extends ModalDialogBaseImpl
  implements AutoFailoverConfirmation.Intf
{
  
  protected static AutoFailoverConfirmation.ImplData __jamon_setOptionalArguments(AutoFailoverConfirmation.ImplData p_implData)
  {
    // The dialog id defaults to autoFailoverConfirmation only when the caller left it at its
    // default; the parent's defaults are applied after this.
    if (! p_implData.getId__IsNotDefault())
    { p_implData.setId("autoFailoverConfirmation"); }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final String id;
  private final DbService service;
  private final String nameserviceName;
  private final boolean enableAutoFailover;
  
  public AutoFailoverConfirmationImpl(org.jamon.TemplateManager p_templateManager, AutoFailoverConfirmation.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    service = p_implData.getService();
    nameserviceName = p_implData.getNameserviceName();
    enableAutoFailover = p_implData.getEnableAutoFailover();
  }

  
  @Override
  protected void child_render_1(final Writer jamonWriter) throws IOException
  {
    // The name is escaped before it enters the message, and the message is then written unescaped.
    // Markup in the translated text survives, while a name like ns<1> appears as ns&lt;1&gt;.
    String escapedNameserviceName = escapeHtml(nameserviceName);
    String body = enableAutoFailover
               ? I18n.t("message.hdfs.enableAutoFailoverMessage", escapedNameserviceName)
               : I18n.t("message.hdfs.disableAutoFailoverMessage", escapedNameserviceName);
      
    jamonWriter.write("<p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( body ), jamonWriter);
    jamonWriter.write("</p>\n\n");
  }
  
  private static String escapeHtml(String value) throws IOException
  {
    StringWriter writer = new StringWriter();
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(value), writer);
    return writer.toString();
  }
  
  @Override
  protected void __jamon_innerUnit__title(final Writer jamonWriter) throws IOException
  {
    // Here the raw name goes into the message and the whole title is escaped afterwards, so any
    // markup in this translation is escaped too.
    String title = enableAutoFailover
               ? I18n.t("label.hdfs.enableAutoFailover", nameserviceName)
               : I18n.t("label.hdfs.disableAutoFailover", nameserviceName);
    
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( title ), jamonWriter);
  }
  
  @Override
  protected void __jamon_innerUnit__footer(final Writer jamonWriter) throws IOException
  {
    // Both branches build the same wizard URL and differ only in the action string. With the flag
    // true, the action is enableAutoFailover.
    String url = enableAutoFailover
               ? CmfPath.HAWizard.buildGetUrl(service, nameserviceName, "enableAutoFailover")
               : CmfPath.HAWizard.buildGetUrl(service, nameserviceName, "disableAutoFailover");
    String label = enableAutoFailover
                 ? I18n.t("label.hdfs.enableAutoFailover")
                 : I18n.t("label.hdfs.disableAutoFailover");
    
    jamonWriter.write("<a href=\"");
    // The URL goes into a double-quoted href attribute, so it is written with STRICT_HTML
    // escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( url ), jamonWriter);
    jamonWriter.write("\" data-disable-after-click-once=\"true\" data-dismiss=\"modal\" data-method=\"post\" class=\"AjaxLink btn btn-primary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( label ), jamonWriter);
    jamonWriter.write("</a>\n");
    // The cancel button from the dialog base follows the confirm link in the footer.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
  
}
