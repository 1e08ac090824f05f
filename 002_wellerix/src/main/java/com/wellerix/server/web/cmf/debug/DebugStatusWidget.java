/*
 * Proxy through which callers render the debug status widget. It stores the two required
 * arguments, a cluster list and a service count, in its ImplData, asks the TemplateManager to
 * construct the implementation, and has that object write the HTML. render and renderNoFlush share
 * this path and differ only in the final flush; makeRenderer and makeParentRenderer wrap the same
 * call for later use. The arguments are written into the proxy's own ImplData before each
 * construction, and reset() is called after a successful render.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.DbCluster;

import java.util.List;

/**
 * Declares two required arguments, clusters and serviceCount, which match the ImplData fields and
 * the render parameters below, plus six optional arguments and four named methods.
 */
@org.jamon.annotations.Template(signature="24970B03500133B61085DA0A66FC5CAB", requiredArguments={@org.jamon.annotations.Argument(name="clusters", type="List<DbCluster>"), @org.jamon.annotations.Argument(name="serviceCount", type="int")}, optionalArguments={@org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")}, methods={@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title")}, inheritanceDepth=3)
public class DebugStatusWidget
  extends DebugBase
{
  // Takes a template path for subclasses that bind to a different template.
  protected DebugStatusWidget(String template)
  {
    super(template);
  }
  
  // The no-argument form binds the proxy to this template's own path.
  public DebugStatusWidget()
  {
    super("/com/wellerix/server/web/cmf/debug/DebugStatusWidget");
  }
  
  // Supplies this template's ImplData subclass; getImplData below casts to it, so the two must
  // stay in step.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  
  public DebugStatusWidget(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  // Builds an implementation class reflectively through its (TemplateManager, ImplData)
  // constructor, so any replacement class must declare exactly that constructor. Runtime
  // exceptions pass through unchanged; checked reflection failures such as NoSuchMethodException
  // are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct construction of the default implementation, with no reflection.
    return new DebugStatusWidgetImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments in an AbstractRenderer so rendering can happen later; renderTo goes
  // through render and therefore flushes the writer.
  public org.jamon.Renderer makeRenderer(final List<DbCluster> clusters, final int serviceCount)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DebugStatusWidget.this
          .render(jamonWriter, clusters, serviceCount);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, List<DbCluster> clusters, int serviceCount)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, clusters, serviceCount);
    jamonWriter.flush();
  }
  
  // Order matters: the arguments must be in ImplData before constructImpl, because the Impl
  // constructor copies them into final fields.
  public void renderNoFlush(java.io.Writer jamonWriter, List<DbCluster> clusters, int serviceCount)
    throws java.io.IOException
  {
    DebugStatusWidget.ImplData implData = getImplData();
    implData.setClusters(clusters);
    implData.setServiceCount(serviceCount);
    
    DebugStatusWidget.Intf instance = (DebugStatusWidget.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    
    // Not in a finally block, so an IOException from the render skips this reset.
    reset();
  }
  
  // Wraps the arguments for use by a parent template; renderChild uses renderNoFlush and leaves
  // flushing to the caller.
  public DebugBase.ParentRenderer makeParentRenderer(final List<DbCluster> clusters, final int serviceCount)
  {
    return new DebugBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DebugStatusWidget.this
          .renderNoFlush(jamonWriter, clusters, serviceCount);
      }
    };
  }
  
  
  // Argument holder passed to the Impl constructor; it extends the parent's data so the inherited
  // optional arguments travel with it.
  public static class ImplData extends DebugBase.ImplData
  {
    
    
    private List<DbCluster> m_clusters;
    
    public void setClusters(List<DbCluster> p_clusters)
    {
      m_clusters = p_clusters;
    }
    
    public List<DbCluster> getClusters()
    {
      return m_clusters;
    }
    

    
    /**
     * A primitive int, so it reads 0 if never set.
     */
    private int m_serviceCount;
    
    public void setServiceCount(int p_serviceCount)
    {
      m_serviceCount = p_serviceCount;
    }
    
    public int getServiceCount()
    {
      return m_serviceCount;
    }
    


    
  }
  
  public static interface Intf
    extends DebugBase.Intf
  {
    public abstract void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
