/*
 * Wraps a subclass's child_render_3 output in a container-fluid div. It fills in the
 * selectedAppTab default before the SimpleBaseImpl constructor runs.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBaseImpl;

public abstract class UserSettingsBaseImpl
  extends SimpleBaseImpl
  implements UserSettingsBase.Intf
{


  private final String selectedAppTab;
  /**
   * An unset selectedAppTab becomes an empty string. An explicit null stays null, because calling
   * the setter raises the flag.
   */
  protected static UserSettingsBase.ImplData __jamon_setOptionalArguments(UserSettingsBase.ImplData p_implData)
  {
    if(!p_implData.getSelectedAppTab__IsNotDefault())
    {
      p_implData.setSelectedAppTab("");
    }
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);

    return p_implData;
  }

  public UserSettingsBaseImpl(org.jamon.TemplateManager p_templateManager, UserSettingsBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    selectedAppTab = p_implData.getSelectedAppTab();

  }

  @Override
  protected void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"container-fluid\">\n");
    // Subclasses supply the inner content through this abstract hook.
    child_render_3(jamonWriter);
    jamonWriter.write("\n</div>\n");
  }

  abstract protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException;
}
