/*
 * Renders a list of NodeScanner results as host table rows through a proxy and implementation
 * pair. A caller passes the list to render or renderNoFlush. The list is stored in this proxy's
 * ImplData, and the template manager then builds an ExpressWizardHostsScannedImpl that copies the
 * list in its constructor and writes the rows. The argument must be stored before the
 * implementation is constructed, and reset() runs once rendering finishes.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.node.NodeScanner;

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
 * Declares the one required argument, nodeScanners. This template has no parent and no optional
 * arguments.
 */
@Template(signature="7179E297E37500A5BE489A69CE43457A", requiredArguments= { @Argument(name="nodeScanners", type="List<NodeScanner>") })
public class ExpressWizardHostsScanned
  extends AbstractTemplateProxy
{
  public ExpressWizardHostsScanned(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public ExpressWizardHostsScanned()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardHostsScanned");
  }
  
  // Carries the scanner list from the proxy to the implementation. Its value is read once, when
  // the implementation is constructed.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private List<NodeScanner> m_nodeScanners;
    
    public void setNodeScanners(List<NodeScanner> p_nodeScanners)
    {
      m_nodeScanners = p_nodeScanners;
    }
    
    public List<NodeScanner> getNodeScanners()
    {
      return m_nodeScanners;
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
  
  // Finds a constructor taking exactly (TemplateManager, this nested ImplData) on the given class
  // and calls it with this proxy's manager and data. Unchecked exceptions are rethrown as they
  // are. Checked ones, such as a missing constructor or one that throws, are wrapped in
  // RuntimeException.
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
    return new ExpressWizardHostsScannedImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the list in a Renderer so the page can be written later. Each renderTo call goes
  // through render and so also flushes.
  public Renderer makeRenderer(final List<NodeScanner> nodeScanners)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ExpressWizardHostsScanned.this.render(jamonWriter, nodeScanners);
      }
    };
  }
  
  // Same as renderNoFlush, then flushes the writer.
  public void render(Writer jamonWriter, List<NodeScanner> nodeScanners)
    throws IOException
  {
    renderNoFlush(jamonWriter, nodeScanners);
    jamonWriter.flush();
  }
  
  // Order matters here. The list is set first because the implementation copies it in its
  // constructor. reset() runs after writing, so it is skipped if rendering throws.
  public void renderNoFlush(Writer jamonWriter, List<NodeScanner> nodeScanners)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setNodeScanners(nodeScanners);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
