/*
 * Proxy for the install-progress content template, which takes two required arguments: a
 * NodeConfiguratorService.Request and an AddHostsWizardControllerBase.Mode. Each render path
 * stores both arguments in ImplData, has the TemplateManager construct the implementation from
 * that data, writes the output and then resets the proxy. makeRenderer captures the two arguments
 * so the same output can be produced later through a Renderer.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.web.cmf.AddHostsWizardControllerBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "0B704E1644F812DCEFD1B19085BB465A", requiredArguments = {@Argument(name = "req", type = "Request"), @Argument(name = "mode", type = "Mode")})
public class InstallStepContent
  extends AbstractTemplateProxy
{
  public InstallStepContent(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected InstallStepContent(String p_path)
  {
    super(p_path);
  }
  
  public InstallStepContent()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/InstallStepContent");
  }
  
  // Holds the two required arguments without IsNotDefault flags, since every call to renderNoFlush
  // sets both before rendering.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    public void setReq(NodeConfiguratorService.Request req)
    {
      this.m_req = req;
    }
    
    public NodeConfiguratorService.Request getReq()
    {
      return this.m_req;
    }
    
    public void setMode(AddHostsWizardControllerBase.Mode mode)
    {
      this.m_mode = mode;
    }
    
    public AddHostsWizardControllerBase.Mode getMode()
    {
      return this.m_mode;
    }
    
    private NodeConfiguratorService.Request m_req;
    private AddHostsWizardControllerBase.Mode m_mode;
  }
  
  public static abstract interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Reflectively builds the given implementation class from the manager and this ImplData. Checked
  // failures are wrapped in RuntimeException, and runtime exceptions are rethrown as they are.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Class<?>[] argumentTypes = new Class<?>[] { TemplateManager.class, ImplData.class };
      Object[] arguments = { getTemplateManager(), getImplData() };
      return (AbstractTemplateImpl)p_class.getConstructor(argumentTypes).newInstance(arguments);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new InstallStepContentImpl(getTemplateManager(), getImplData());
  }
  
  // The parameters are final so the anonymous renderer can capture them. Nothing is written until
  // renderTo is called, and that path flushes the writer.
  public Renderer makeRenderer(final NodeConfiguratorService.Request req, final AddHostsWizardControllerBase.Mode mode) {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        InstallStepContent.this.render(jamonWriter, req, mode);
      }
    };
  }
  
  public void render(Writer jamonWriter, NodeConfiguratorService.Request req, AddHostsWizardControllerBase.Mode mode)
    throws IOException
  {
    renderNoFlush(jamonWriter, req, mode);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, NodeConfiguratorService.Request req, AddHostsWizardControllerBase.Mode mode)
    throws IOException
  {
    ImplData __jamon__implData = getImplData();
    // Both arguments must be stored before constructImpl, because the implementation copies them
    // out of ImplData in its constructor. A null req is passed through and selects the
    // finished-install output.
    __jamon__implData.setReq(req);
    __jamon__implData.setMode(mode);
    Intf __jamon__intf = (Intf)getTemplateManager().constructImpl(this);
    __jamon__intf.renderNoFlush(jamonWriter);
    reset();
  }
}
