/*
 * Proxy for the install details dialog. It takes the configurator progress and the log lines to
 * show. Both arguments are stored in this proxy's ImplData before the template manager builds
 * ExpressWizardInstallDetailsImpl, which copies them in its constructor and writes the markup.
 * reset() runs after each successful render.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.node.NodeConfiguratorProgress;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Declares two required arguments, progress and logLines, and no parent template.
 */
@Template(signature="E263279BA0F6047A06E690513EA91B24", requiredArguments= { @Argument(name="progress", type="NodeConfiguratorProgress"), @Argument(name="logLines", type="List<String>") })
public class ExpressWizardInstallDetails
  extends AbstractTemplateProxy
{
  public ExpressWizardInstallDetails(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public ExpressWizardInstallDetails()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardInstallDetails");
  }
  
  // Holds both arguments between the proxy call and the implementation's constructor.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private NodeConfiguratorProgress m_progress;
    private List<String> m_logLines;
    
    public void setProgress(NodeConfiguratorProgress p_progress)
    {
      m_progress = p_progress;
    }
    
    public NodeConfiguratorProgress getProgress()
    {
      return m_progress;
    }
    
    public void setLogLines(List<String> p_logLines)
    {
      m_logLines = p_logLines;
    }
    
    public List<String> getLogLines()
    {
      return m_logLines;
    }
  }
  
  protected static abstract interface Intf
    extends AbstractTemplateProxy.Intf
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
  
  // Calls the (TemplateManager, this nested ImplData) constructor of the given class. Unchecked
  // exceptions pass through and checked ones are wrapped in RuntimeException.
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
    return new ExpressWizardInstallDetailsImpl(getTemplateManager(), getImplData());
  }
  
  // Captures both arguments so the dialog can be rendered later. Each renderTo call flushes.
  public Renderer makeRenderer(final NodeConfiguratorProgress progress, final List<String> logLines)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ExpressWizardInstallDetails.this.render(jamonWriter, progress, logLines);
      }
    };
  }
  
  public void render(Writer jamonWriter, NodeConfiguratorProgress progress, List<String> logLines)
    throws IOException
  {
    renderNoFlush(jamonWriter, progress, logLines);
    jamonWriter.flush();
  }
  
  // Both setters must run before the implementation is constructed, since its constructor reads
  // both values.
  public void renderNoFlush(Writer jamonWriter, NodeConfiguratorProgress progress, List<String> logLines)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setProgress(progress);
    implData.setLogLines(logLines);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
