/*
 * Jamon proxy for the cluster status table, with a single ClusterModel argument.
 * ClusterStatusContentImpl calls renderNoFlush to embed the table in its fragment. The argument is
 * stored on ImplData, an implementation is obtained from the template manager, and the proxy is
 * reset after rendering. ClusterStatusTableContentImpl is the default implementation, and
 * constructImpl(Class) can reflectively build others.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.AggregateStatusController;

/**
 * The only required argument is the cluster model.
 */
@org.jamon.annotations.Template(
  signature="9909669681CFD9D11E83F725031035B3",
  requiredArguments =  {
    @org.jamon.annotations.Argument(name="cluster", type="ClusterModel") }
)
public class ClusterStatusTableContent
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the cluster model from setCluster until the implementation reads it. The field is null
  // before that.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setCluster(AggregateStatusController.ClusterModel cluster) { m_cluster = cluster;}
    public AggregateStatusController.ClusterModel getCluster() { return m_cluster; }
    private AggregateStatusController.ClusterModel m_cluster;
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // getImplData downcasts whatever this returns, so both must agree on the subtype.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ClusterStatusTableContent.ImplData();
  }
  
  @Override public ClusterStatusTableContent.ImplData getImplData()
  {
    return (ClusterStatusTableContent.ImplData) super.getImplData();
  }
  
  
  public ClusterStatusTableContent(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ClusterStatusTableContent(String p_path)
  {
    super(p_path);
  }
  
  public ClusterStatusTableContent()
  {
    super("/com/wellerix/server/web/cmf/include/ClusterStatusTableContent");
  }
  
  // A replacement implementation must declare a public (TemplateManager, ImplData) constructor.
  // Checked reflection failures come out wrapped in RuntimeException, and unchecked ones come out
  // unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl
    constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class []{
          org.jamon.TemplateManager.class,
          ClusterStatusTableContent.ImplData.class })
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
  
  // Direct construction of the default implementation.
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ClusterStatusTableContentImpl(getTemplateManager(), getImplData());
  }
  
  // Defers rendering and captures the cluster. renderTo goes through render, so output is flushed.
  public org.jamon.Renderer makeRenderer(final AggregateStatusController.ClusterModel cluster)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterStatusTableContent.this.render(jamonWriter, cluster);
      }
      
    };
  }
  
  // Writes the table and then flushes the writer.
  public void render(final java.io.Writer jamonWriter, final AggregateStatusController.ClusterModel cluster)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final AggregateStatusController.ClusterModel cluster)
    throws java.io.IOException
  {
    // The cluster must be stored before constructImpl, because the implementation takes it during
    // construction.
    ClusterStatusTableContent.ImplData implData = getImplData();
    implData.setCluster(cluster);
    ClusterStatusTableContent.Intf instance = (ClusterStatusTableContent.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments after rendering, so a reused proxy does not keep the previous
    // cluster.
    reset();
  }
}
