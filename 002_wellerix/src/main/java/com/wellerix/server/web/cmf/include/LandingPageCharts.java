/*
 * Jamon proxy for the landing page charts section, which takes three required arguments: a view, a
 * defaultView flag and a list of clusters. renderNoFlush sets all three on ImplData and has the
 * TemplateManager construct an implementation that copies them. It then renders through that
 * implementation and resets. render adds a flush after rendering, and makeRenderer captures the
 * three values to run render later from renderTo.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.view.View;

import java.util.List;

/**
 * The annotation lists the three required arguments in the same order as the render methods'
 * parameters.
 */
@org.jamon.annotations.Template(
  signature = "C79599F36BCCE0B850C31E7E9EBBB321",
  requiredArguments = { @org.jamon.annotations.Argument(name = "view", type = "View"), @org.jamon.annotations.Argument(name = "defaultView", type = "boolean"), @org.jamon.annotations.Argument(name = "clusters", type = "List<DbCluster>")  }
  )
public class LandingPageCharts
  extends org.jamon.AbstractTemplateProxy
{
  public LandingPageCharts(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected LandingPageCharts(String p_path) {
    super(p_path);
  }
  
  public LandingPageCharts() {
    super("/com/wellerix/server/web/cmf/include/LandingPageCharts");
  }
  
  // Carries the arguments for a single render from the proxy to the implementation's constructor.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setView(View p_view)
    {
      m_view = p_view;
    }
    
    private View m_view;
    
    public View getView()
    {
      return m_view;
    }
    
    public void setDefaultView(boolean p_defaultView)
    {
      m_defaultView = p_defaultView;
    }
    
    /**
     * Being a primitive, this field reads as false until setDefaultView is called.
     */
    private boolean m_defaultView;
    
    public boolean getDefaultView()
    {
      return m_defaultView;
    }
    
    public void setClusters(List<DbCluster> p_clusters)
    {
      m_clusters = p_clusters;
    }
    
    private List<DbCluster> m_clusters;
    
    public List<DbCluster> getClusters()
    {
      return m_clusters;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflectively calls a constructor taking a TemplateManager and an ImplData. Checked
      // exceptions are wrapped in a RuntimeException, and runtime exceptions are rethrown
      // unchanged.
      return p_class.getConstructor(
          org.jamon.TemplateManager.class, ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LandingPageChartsImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final View view, final boolean defaultView, final List<DbCluster> clusters)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, view, defaultView, clusters);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final View view, final boolean defaultView, final List<DbCluster> clusters)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, view, defaultView, clusters);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final View view, final boolean defaultView, final List<DbCluster> clusters)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // All three arguments are set before constructImpl, because the implementation copies them in
    // its constructor.
    implData.setView(view);
    implData.setDefaultView(defaultView);
    implData.setClusters(clusters);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy after rendering so these arguments are not reused by a later call.
    reset();
  }
  
}
