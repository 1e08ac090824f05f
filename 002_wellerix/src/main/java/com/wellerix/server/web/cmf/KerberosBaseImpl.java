/*
 * Implementation side of the KerberosBase layout: it copies its arguments out of ImplData,
 * supplies a null default for selectedTabText, and renders a title bar whose tabs are the menu
 * items. The page body is delegated down through child_render_3 to the subclass's abstract
 * child_render_4.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TitleBar;
import com.wellerix.server.web.common.menu.MenuItem;

@SuppressWarnings("all")
public abstract class KerberosBaseImpl
  extends SettingsBaseImpl
  implements KerberosBase.Intf
{
  public KerberosBaseImpl(org.jamon.TemplateManager p_templateManager, KerberosBase.ImplData p_implData)
  {
    // __jamon_setOptionalArguments runs as the argument expression, so defaults are already in
    // ImplData when the superclass constructor reads it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    menuItems = p_implData.getMenuItems();
    shr = p_implData.getShr();
    selectedTabText = p_implData.getSelectedTabText();
  }
  
  private final java.util.List<MenuItem> menuItems;
  private final com.wellerix.cmf.service.ServiceHandlerRegistry shr;
  private final String selectedTabText;
  
  protected static KerberosBase.ImplData __jamon_setOptionalArguments(KerberosBase.ImplData p_implData)
  {
    // A subclass default set earlier (KerberosStatusImpl sets the status label) turns the flag
    // true, so this null default applies only when no one set a value.
    if (! p_implData.getSelectedTabText__IsNotDefault())
    {
      p_implData.setSelectedTabText(null);
    }
    SettingsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * Writes the subclass body, then a trailing newline.
   */
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    child_render_4(jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected abstract void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException;

  /**
   * The tab matching selectedTabText is passed as the selected one, and the bar's title is the
   * label.security message.
   */
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    TitleBar __jamon__var_322 = new TitleBar(getTemplateManager());
    __jamon__var_322.setSelectedTabText(selectedTabText);
    __jamon__var_322.setTabs(menuItems);
    __jamon__var_322.renderNoFlush(jamonWriter, I18n.t("label.security"));
    jamonWriter.write("\n");
    return;
  }
}
