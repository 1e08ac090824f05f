/*
 * Proxy for the install step page, which sits at the end of a WizardBase template chain. A
 * NodeConfiguratorService.Request is the one required argument. It is stored in ImplData and
 * handed to ExpressWizardInstallImpl when the template manager constructs it. The page can be
 * rendered alone through render or makeRenderer, or embedded through makeParentRenderer, which
 * renders this template as the child of a parent template without flushing.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.node.NodeConfiguratorService;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * inheritanceDepth=4 places this template four levels down its parent chain. The methods list
 * names the inner units that any level of that chain may override.
 */
@Template(signature="705524A82995FB23843B179C4CA6C957", inheritanceDepth=4, requiredArguments= { @Argument(name="req", type="Request") }, methods= { @Method(name="wizardHelpBoilerplate"), @Method(name="extraheader"), @Method(name="title"), @Method(name="helpAppLink"), @Method(name="cmfJS"), @Method(name="cmfCSS"), @Method(name="supportAppLink"), @Method(name="extrafooter"), @Method(name="logoutAppLink"), @Method(name="bodyclass") })
public class ExpressWizardInstall
  extends WizardBase
{
  public ExpressWizardInstall(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public ExpressWizardInstall()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardInstall");
  }
  
  // Extends the parent chain's ImplData, so the parent templates' own fields travel in the same
  // object as req.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private NodeConfiguratorService.Request m_req;
    
    public void setReq(NodeConfiguratorService.Request p_req)
    {
      m_req = p_req;
    }
    
    public NodeConfiguratorService.Request getReq()
    {
      return m_req;
    }
  }
  
  protected static abstract interface Intf
    extends WizardBase.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
  
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Looks up a constructor taking (TemplateManager, this nested ImplData) and calls it. Unchecked
  // exceptions are rethrown unchanged and checked ones are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> constructor = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      
      return (AbstractTemplateImpl)constructor.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new ExpressWizardInstallImpl(getTemplateManager(), getImplData());
  }
  
  // Captures req in a Renderer. Each renderTo call goes through render and therefore flushes.
  public Renderer makeRenderer(final NodeConfiguratorService.Request req)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ExpressWizardInstall.this.render(jamonWriter, req);
      }
    };
  }
  
  public void render(Writer jamonWriter, NodeConfiguratorService.Request req)
    throws IOException
  {
    renderNoFlush(jamonWriter, req);
    jamonWriter.flush();
  }
  
  // req is set before the implementation is constructed so the implementation can read it. reset()
  // follows the write and is skipped if writing throws.
  public void renderNoFlush(Writer jamonWriter, NodeConfiguratorService.Request req)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setReq(req);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Wraps this template as the child of a WizardBase parent renderer. renderChild calls
  // renderNoFlush, so embedding never flushes the writer by itself.
  public WizardBase.ParentRenderer makeParentRenderer(final NodeConfiguratorService.Request req)
  {
    return new WizardBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ExpressWizardInstall.this.renderNoFlush(jamonWriter, req);
      }
    };
  }
}
