/*
 * Jamon template proxy for a cluster status content block. It takes two flags reporting whether
 * the smon and hmon requests failed, plus an AggregateStatusController.ClusterModel, and it has no
 * parent template and no optional arguments. render and renderNoFlush store the three values in
 * ImplData, obtain an implementation from the template manager, ClusterStatusContentImpl by
 * default, and have it write the output.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.AggregateStatusController;

@org.jamon.annotations.Template(
  signature="7CFE989678E45B76AE09A07EB5E627CD"
, requiredArguments = 
  { @org.jamon.annotations.Argument(name = "smonRequestFailed", type = "boolean")
  , @org.jamon.annotations.Argument(name = "hmonRequestFailed", type = "boolean")
  , @org.jamon.annotations.Argument(name = "cluster", type = "ClusterModel") }
)

public class ClusterStatusContent
  extends org.jamon.AbstractTemplateProxy
{
  public ClusterStatusContent(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected ClusterStatusContent(String p_path) {
    super(p_path);
  }
  
  public ClusterStatusContent() {
    super("/com/wellerix/server/web/cmf/include/ClusterStatusContent");
  }
  
  // Plain holder for the three arguments; none has a default, so the flags read false and the
  // model reads null until they are set.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    public void setSmonRequestFailed(boolean p_smonRequestFailed)
    {
      m_smonRequestFailed = p_smonRequestFailed;
    }
    private boolean m_smonRequestFailed;
    public boolean getSmonRequestFailed()
    {
      return m_smonRequestFailed;
    }
    
    public void setHmonRequestFailed(boolean p_hmonRequestFailed)
    {
      m_hmonRequestFailed = p_hmonRequestFailed;
    }
    private boolean m_hmonRequestFailed;
    public boolean getHmonRequestFailed()
    {
      return m_hmonRequestFailed;
    }
    
    public void setCluster(AggregateStatusController.ClusterModel p_cluster)
    {
      m_cluster = p_cluster;
    }
    private AggregateStatusController.ClusterModel m_cluster;
    public AggregateStatusController.ClusterModel getCluster()
    {
      return m_cluster;
    }
  }
  
  // The implementation's renderNoFlush takes only the writer, because it reads the arguments from
  // ImplData when it is constructed.
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ClusterStatusContent.ImplData();
  }
  
  @Override
  public ClusterStatusContent.ImplData getImplData() {
    return (ClusterStatusContent.ImplData) super.getImplData();
  }
  
  // Reflective construction; the chosen class needs a public (TemplateManager,
  // ClusterStatusContent.ImplData) constructor. Checked reflection failures are wrapped in
  // RuntimeException, while runtime exceptions pass through.
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class,
          ClusterStatusContent.ImplData.class })
        .newInstance(
          new Object[] { getTemplateManager(), getImplData()});
      
    } catch(RuntimeException e) {
      throw e;
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  // Direct construction of ClusterStatusContentImpl from the current arguments.
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ClusterStatusContentImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the three arguments now and renders them on renderTo, which goes through render and
  // so flushes the writer.
  public org.jamon.Renderer makeRenderer(final boolean smonRequestFailed, final boolean hmonRequestFailed, final AggregateStatusController.ClusterModel cluster)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterStatusContent.this.render(jamonWriter, smonRequestFailed, hmonRequestFailed, cluster);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, boolean smonRequestFailed, boolean hmonRequestFailed, AggregateStatusController.ClusterModel cluster)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, smonRequestFailed, hmonRequestFailed, cluster);
    // Flushing is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, boolean smonRequestFailed, boolean hmonRequestFailed, AggregateStatusController.ClusterModel cluster)
    throws java.io.IOException
  {
    // All three values must be stored before constructImpl, which builds the implementation from
    // this ImplData.
    ClusterStatusContent.ImplData implData = getImplData();
    
    implData.setSmonRequestFailed(smonRequestFailed);
    
    implData.setHmonRequestFailed(hmonRequestFailed);
    
    implData.setCluster(cluster);
    
    ClusterStatusContent.Intf instance = (ClusterStatusContent.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering finishes without an exception.
    reset();
  }
}
