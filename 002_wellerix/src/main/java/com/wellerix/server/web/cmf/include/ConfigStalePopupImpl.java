/*
 * Supplies the stale-configuration dialog's content: defaults for three optional arguments, a
 * title, and a one-paragraph body, both read from I18n keys. The ModalDialogBase implementation
 * provides the surrounding dialog frame.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class ConfigStalePopupImpl extends
  com.wellerix.server.web.common.ModalDialogBaseImpl
  implements ConfigStalePopup.Intf
{
  /**
   * Defaults apply only to arguments the caller left unset: id "configStalePopup", hidden at
   * first, and not destroyed on close. They run before the base's own defaults are applied.
   */
  protected static ConfigStalePopup.ImplData __jamon_setOptionalArguments(ConfigStalePopup.ImplData p_implData)
  {
   if(!p_implData.getDestroyOnClose__IsNotDefault())
  {
    p_implData.setDestroyOnClose(false);
  }
   if(!p_implData.getId__IsNotDefault())
  {
    p_implData.setId("configStalePopup");
  }
   if(!p_implData.getDefaultVisible__IsNotDefault())
  {
    p_implData.setDefaultVisible(false);
  }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ConfigStalePopupImpl(org.jamon.TemplateManager p_templateManager, ConfigStalePopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // These reads follow the default step, so the fields see either the caller's values or the
    // defaults above.
    destroyOnClose = p_implData.getDestroyOnClose();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
  }
  
  /**
   * This child unit is the dialog body; it writes the outdated-configuration message as one
   * paragraph.
   */
  @Override protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.outdatedConfig")  ), jamonWriter);
    jamonWriter.write("</p>\n");
  }
  
  @Override protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.outdatedConfig")  ), jamonWriter);
    jamonWriter.write("\n");
  }
  private final boolean destroyOnClose;
  private final String id;
  private final boolean defaultVisible;
}
