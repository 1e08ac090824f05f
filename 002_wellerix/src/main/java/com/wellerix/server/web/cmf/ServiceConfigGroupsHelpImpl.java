/*
 * Implementation of a modal help dialog built on ModalDialogBaseImpl. It fills the dialog body
 * with three translated paragraphs and the title with a translated heading. By default the dialog
 * is hidden on render and kept in the page after it closes.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

public class ServiceConfigGroupsHelpImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements ServiceConfigGroupsHelp.Intf
{
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  /**
   * defaultVisible and destroyOnClose are forced to false only when the caller left them unset;
   * the remaining modal options then get their defaults from ModalDialogBaseImpl.
   */
  protected static ServiceConfigGroupsHelp.ImplData __jamon_setOptionalArguments(ServiceConfigGroupsHelp.ImplData p_implData)
  {
    if (! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ServiceConfigGroupsHelpImpl(org.jamon.TemplateManager p_templateManager, ServiceConfigGroupsHelp.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    // Each translated message is HTML-escaped so that markup characters in a translation show as
    // text, while the surrounding paragraph tags are written raw.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.rcg.howto1")), jamonWriter);
    jamonWriter.write("</p>\n\n<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.rcg.howto2")), jamonWriter);
    jamonWriter.write("</p>\n\n<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.rcg.howto3")), jamonWriter);
    jamonWriter.write("</p>\n");
  }
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Supplies the dialog heading through the title unit declared on the proxy, escaped in the
    // same way as the body text.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.rcg.howtoTitle")), jamonWriter);
    jamonWriter.write("\n");
  }
}
