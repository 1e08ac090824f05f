/*
 * Middle implementation layer for debug pages. It defaults the selected application tab to debug
 * and forwards the inherited body hook to child_render_3, which each concrete page supplies.
 */
package com.wellerix.server.web.cmf.debug;

public abstract class DebugBaseImpl
  extends com.wellerix.server.web.common.SimpleBaseImpl
  implements com.wellerix.server.web.cmf.debug.DebugBase.Intf
{


  protected static DebugBase.ImplData __jamon_setOptionalArguments(DebugBase.ImplData p_implData)
  {
    // An explicitly set tab survives; if the caller never called setSelectedAppTab, the tab
    // becomes "debug". This runs before the SimpleBase defaults.
    if (!p_implData.getSelectedAppTab__IsNotDefault())
    {
      p_implData.setSelectedAppTab("debug");
    }
    com.wellerix.server.web.common.SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public DebugBaseImpl(org.jamon.TemplateManager p_templateManager, DebugBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after the defaults are applied, so it holds "debug" unless the caller chose another
    // tab.
    selectedAppTab = p_implData.getSelectedAppTab();
  }
  private final String selectedAppTab;

  @Override
  protected void child_render_2(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The concrete page's body is written first, followed by one newline.
    child_render_3(jamonWriter);
    jamonWriter.write("\n");
  }

  protected abstract void child_render_3(final java.io.Writer jamonWriter)
  throws java.io.IOException;

}
