/*
 * Implementation base for host pages: it defaults the selected app tab to "hosts" unless the
 * caller set one, then lets SimpleBaseImpl apply its defaults. It places subclass content in the
 * layout by having child_render_2 call the abstract child_render_3 and then write a newline.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBaseImpl;

public abstract class HostsBaseImpl
  extends SimpleBaseImpl
  implements HostsBase.Intf
{

  /**
   * The host default is applied before the SimpleBase defaults run, so those defaults see "hosts"
   * as already set.
   */
  protected static HostsBase.ImplData __jamon_setOptionalArguments(final HostsBase.ImplData p_implData)
  {
    if (!p_implData.getSelectedAppTab__IsNotDefault())
    {
      p_implData.setSelectedAppTab("hosts");
    }
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostsBaseImpl(org.jamon.TemplateManager p_templateManager, HostsBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedAppTab = p_implData.getSelectedAppTab();
  }

  private final java.lang.String selectedAppTab;

  @Override
  protected void child_render_2(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    child_render_3(jamonWriter);
    jamonWriter.write("\n");
  }

  protected abstract void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException;

}
