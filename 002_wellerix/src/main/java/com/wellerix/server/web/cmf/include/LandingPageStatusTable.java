/*
 * Proxy for the LandingPageStatusTable Jamon template, whose single required argument is a
 * LandingPageController.ClusterModel. render and renderNoFlush put the cluster into ImplData and
 * have the TemplateManager construct the implementation over that ImplData. They then write
 * through that implementation and reset the proxy. render also flushes the Writer afterwards,
 * while renderNoFlush leaves flushing to the caller.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.LandingPageController;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature="9909669681CFD9D11E83F725031035B3",
  requiredArguments={  @org.jamon.annotations.Argument(name = "cluster", type = "ClusterModel")}
)
public class LandingPageStatusTable
  extends org.jamon.AbstractTemplateProxy
{
  public LandingPageStatusTable(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected LandingPageStatusTable(String p_path) { super(p_path); }
  public LandingPageStatusTable() { super("/com/wellerix/server/web/cmf/include/LandingPageStatusTable"); }
  
  // Holds the cluster between renderNoFlush and the implementation's constructor. It stays null
  // until setCluster is called.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private LandingPageController.ClusterModel m_cluster;
    public void setCluster(LandingPageController.ClusterModel cluster) { m_cluster = cluster; }
    public LandingPageController.ClusterModel getCluster() { return m_cluster; }
    
  }
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  

  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new LandingPageStatusTableImpl(getTemplateManager(), getImplData());
  }
  
  // Deferred form: the returned Renderer keeps the cluster and calls render when asked, so its
  // output is flushed.
  public org.jamon.Renderer makeRenderer(final LandingPageController.ClusterModel cluster) {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        render(jamonWriter, cluster);
      }
      
    };
  }
  
  public void render(Writer jamonWriter, LandingPageController.ClusterModel cluster)
    throws IOException
  {
    renderNoFlush(jamonWriter, cluster);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, LandingPageController.ClusterModel cluster)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    // setCluster must come first, because the implementation is built over this ImplData and reads
    // the cluster from it.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy's argument state once writing has finished.
    reset();
  }
}
