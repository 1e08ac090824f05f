/*
 * Renders the commands page inside the service base layout. The constructor first fills in
 * defaults on the shared argument holder, then copies the selected path type and both URLs into
 * final fields. child_render_4 renders the page's body: a CommandsPageFragment given the two URLs.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ServiceBaseImpl;

import java.io.IOException;
import java.io.Writer;

public class ServiceCommandsPageImpl
  extends ServiceBaseImpl
  implements ServiceCommandsPage.Intf
{
  
  private final CmfPath.Type selectedPathType;
  private final String activeDataUrl;
  private final String recentDataUrl;
  
  /**
   * Runs inside the super(...) call, so the defaults are in place before the base constructor
   * reads the holder. A path type the caller set explicitly is kept.
   */
  protected static ServiceCommandsPage.ImplData __jamon_setOptionalArguments(ServiceCommandsPage.ImplData p_implData)
  {
    if (! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.COMMANDS);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ServiceCommandsPageImpl(org.jamon.TemplateManager p_templateManager, ServiceCommandsPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    selectedPathType = p_implData.getSelectedPathType();
    activeDataUrl = p_implData.getActiveDataUrl();
    recentDataUrl = p_implData.getRecentDataUrl();
  }
  
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    // A new fragment is built on every render and shares this page's template manager.
    CommandsPageFragment __jamon__var_271 = new CommandsPageFragment(getTemplateManager());
    __jamon__var_271.renderNoFlush(jamonWriter, activeDataUrl, recentDataUrl);
    jamonWriter.write("\n");
  }
  
}
