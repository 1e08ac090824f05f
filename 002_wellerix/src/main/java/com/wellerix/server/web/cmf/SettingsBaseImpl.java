/*
 * Rendering side of the settings page base: it fills the selectedAppTab default before the
 * SimpleBase constructor runs and writes one newline after the subclass body.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

/**
 * Base class for settings pages.
 **/
public abstract class SettingsBaseImpl
  extends com.wellerix.server.web.common.SimpleBaseImpl
  implements SettingsBase.Intf
{
  private final String selectedAppTab;

  protected static SettingsBase.ImplData __jamon_setOptionalArguments(SettingsBase.ImplData p_implData)
  {
    // Only a value the caller never set is replaced, so an explicit choice, even null, is kept;
    // SimpleBase defaults are filled next.
    if (! p_implData.getSelectedAppTab__IsNotDefault())
    {
      p_implData.setSelectedAppTab("administration");
    }
    com.wellerix.server.web.common.SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SettingsBaseImpl(org.jamon.TemplateManager p_templateManager, SettingsBase.ImplData p_implData)
  {
    // Defaults are applied inside the super call so the parent constructor and the field copy
    // below read completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedAppTab = p_implData.getSelectedAppTab();
  }

  @Override
  protected void child_render_2(Writer jamonWriter)
    throws IOException
  {
    child_render_3(jamonWriter);
    jamonWriter.write("\n");
  }

  protected abstract void child_render_3(Writer jamonWriter)
    throws IOException;

}
