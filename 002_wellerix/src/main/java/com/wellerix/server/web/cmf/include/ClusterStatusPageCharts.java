/*
 * Jamon proxy for the cluster charts section. Callers pass view, defaultView and cluster through
 * render, renderNoFlush or makeRenderer. renderNoFlush stores the arguments on the proxy's
 * ImplData and asks the template manager for an implementation. That is
 * ClusterStatusPageChartsImpl unless a class is supplied to the reflective constructImpl. The
 * implementation copies the arguments in its constructor and writes the markup, then reset()
 * clears the proxy's state.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.view.View;

/**
 * The annotation declares the three required arguments, in the same order the render methods take
 * them.
 */
@org.jamon.annotations.Template(
  signature="6E4817B747D15FB24C998CDF4AF9D3D3",
  requiredArguments =  {
    @org.jamon.annotations.Argument(name="view", type="View"),
    @org.jamon.annotations.Argument(name="defaultView", type="boolean"),
    @org.jamon.annotations.Argument(name="cluster", type="DbCluster") }
)
public class ClusterStatusPageCharts
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the arguments between renderNoFlush setting them and the implementation's constructor
  // reading them. Until set, the fields keep their defaults: null, false and null.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setView(View view) { m_view = view;}
    public View getView() { return m_view; }
    private View m_view;
    public void setDefaultView(boolean defaultView) { m_defaultView = defaultView;}
    public boolean getDefaultView() { return m_defaultView; }
    private boolean m_defaultView;
    public void setCluster(DbCluster cluster) { m_cluster = cluster;}
    public DbCluster getCluster() { return m_cluster; }
    private DbCluster m_cluster;
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // The base class calls this to create the ImplData. The cast in getImplData is only valid
  // because this returns the subtype.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ClusterStatusPageCharts.ImplData();
  }
  
  @Override public ClusterStatusPageCharts.ImplData getImplData()
  {
    return (ClusterStatusPageCharts.ImplData) super.getImplData();
  }
  
  
  public ClusterStatusPageCharts(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ClusterStatusPageCharts(String p_path)
  {
    super(p_path);
  }
  
  // With no manager given, the proxy is identified by its template path string.
  public ClusterStatusPageCharts()
  {
    super("/com/wellerix/server/web/cmf/include/ClusterStatusPageCharts");
  }
  
  // Builds an arbitrary implementation class by looking up a public constructor taking
  // (TemplateManager, ImplData). A class without that exact constructor fails at render time.
  // Unchecked exceptions pass through unchanged, and checked reflection errors are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl
    constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class []{
          org.jamon.TemplateManager.class,
          ClusterStatusPageCharts.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  // Default implementation, built directly without reflection.
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ClusterStatusPageChartsImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments and defers all work until renderTo. renderTo calls render, so the
  // writer is flushed afterwards.
  public org.jamon.Renderer makeRenderer(final View view, final boolean defaultView, final DbCluster cluster)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterStatusPageCharts.this.render(jamonWriter, view, defaultView, cluster);
      }
      
    };
  }
  
  // Same as renderNoFlush followed by a flush of the writer.
  public void render(final java.io.Writer jamonWriter, final View view, final boolean defaultView, final DbCluster cluster)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, view, defaultView, cluster);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final View view, final boolean defaultView, final DbCluster cluster)
    throws java.io.IOException
  {
    // The arguments must be set before constructImpl, because the implementation reads them only
    // in its constructor.
    ClusterStatusPageCharts.ImplData implData = getImplData();
    implData.setView(view);
    implData.setDefaultView(defaultView);
    implData.setCluster(cluster);
    ClusterStatusPageCharts.Intf instance = (ClusterStatusPageCharts.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after rendering so the next call on this proxy does not see these arguments.
    reset();
  }
}
