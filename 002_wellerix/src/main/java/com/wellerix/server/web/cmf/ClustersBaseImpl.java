/*
 * Base implementation for the clusters section; it defaults the selected application tab to
 * "clusters" and passes rendering down to subclasses.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBaseImpl;

public abstract class ClustersBaseImpl
  extends SimpleBaseImpl
  implements ClustersBase.Intf
{
  private final String selectedAppTab;

  protected static ClustersBase.ImplData __jamon_setOptionalArguments(ClustersBase.ImplData p_implData)
  {
    // Applied only when the caller did not set selectedAppTab, so an explicit value wins.
    if (!p_implData.getSelectedAppTab__IsNotDefault()) {
      p_implData.setSelectedAppTab("clusters");
    }
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ClustersBaseImpl(org.jamon.TemplateManager p_templateManager, ClustersBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedAppTab = p_implData.getSelectedAppTab();
  }

  @Override
  protected void child_render_2(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Hook from SimpleBaseImpl's chain: subclasses supply child_render_3, and a newline follows
    // their output.
    child_render_3(jamonWriter);
    jamonWriter.write("\n");
  }
  protected abstract void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException;

}
