/*
 * Jamon proxy for the cluster status section, with five required arguments: cluster name, content
 * URL and three boolean flags. Every render entry point leads to renderNoFlush. That method writes
 * the arguments into ImplData, has the template manager construct an implementation that snapshots
 * them, renders through it and calls reset(). makeRenderer only captures the arguments, and render
 * adds a flush. ClusterStatusPageStatusImpl is the implementation unless another class is given to
 * the reflective constructImpl.
 */
package com.wellerix.server.web.cmf.include;

/**
 * The declared arguments are all required and listed in the order the render methods accept them.
 */
@org.jamon.annotations.Template(
  signature="3EEB241D41F9409D092A19B95A167173",
  requiredArguments =  {
    @org.jamon.annotations.Argument(name="clusterName", type="String"),
    @org.jamon.annotations.Argument(name="contentURL", type="String"),
    @org.jamon.annotations.Argument(name="enableEmbeddedDBCheck", type="boolean"),
    @org.jamon.annotations.Argument(name="hasClusterAdminAuthority", type="boolean"),
    @org.jamon.annotations.Argument(name="hasGlobalClusterAdminAuthority", type="boolean") }
)
public class ClusterStatusPageStatus
  extends org.jamon.AbstractTemplateProxy
{
  // Argument holder shared between this proxy and its implementation. The strings default to null
  // and the booleans to false until renderNoFlush sets them.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setClusterName(String clusterName) { m_clusterName = clusterName;}
    public String getClusterName() { return m_clusterName; }
    private String m_clusterName;
    public void setContentURL(String contentURL) { m_contentURL = contentURL;}
    public String getContentURL() { return m_contentURL; }
    private String m_contentURL;
    public void setEnableEmbeddedDBCheck(boolean enableEmbeddedDBCheck) { m_enableEmbeddedDBCheck = enableEmbeddedDBCheck;}
    public boolean getEnableEmbeddedDBCheck() { return m_enableEmbeddedDBCheck; }
    private boolean m_enableEmbeddedDBCheck;
    public void setHasClusterAdminAuthority(boolean hasClusterAdminAuthority) { m_hasClusterAdminAuthority = hasClusterAdminAuthority;}
    public boolean getHasClusterAdminAuthority() { return m_hasClusterAdminAuthority; }
    private boolean m_hasClusterAdminAuthority;
    public void setHasGlobalClusterAdminAuthority(boolean hasGlobalClusterAdminAuthority) { m_hasGlobalClusterAdminAuthority = hasGlobalClusterAdminAuthority;}
    public boolean getHasGlobalClusterAdminAuthority() { return m_hasGlobalClusterAdminAuthority; }
    private boolean m_hasGlobalClusterAdminAuthority;
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // The base class creates ImplData through this method. getImplData relies on it returning
  // ClusterStatusPageStatus.ImplData for its downcast.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ClusterStatusPageStatus.ImplData();
  }
  
  @Override public ClusterStatusPageStatus.ImplData getImplData()
  {
    return (ClusterStatusPageStatus.ImplData) super.getImplData();
  }
  
  
  public ClusterStatusPageStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // For subclasses that name their own template path.
  protected ClusterStatusPageStatus(String p_path)
  {
    super(p_path);
  }
  
  public ClusterStatusPageStatus()
  {
    super("/com/wellerix/server/web/cmf/include/ClusterStatusPageStatus");
  }
  
  // Any implementation class used here needs a public constructor taking exactly (TemplateManager,
  // ImplData). Otherwise getConstructor throws and the error surfaces as a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl
    constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class []{
          org.jamon.TemplateManager.class,
          ClusterStatusPageStatus.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions, including those from the constructor, are rethrown without wrapping.
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  // Used when no implementation class is specified. It builds the default implementation directly.
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ClusterStatusPageStatusImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is rendered or stored when this is called. The five arguments are captured and
  // forwarded to render when renderTo runs.
  public org.jamon.Renderer makeRenderer(final String clusterName, final String contentURL, final boolean enableEmbeddedDBCheck, final boolean hasClusterAdminAuthority, final boolean hasGlobalClusterAdminAuthority)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterStatusPageStatus.this.render(jamonWriter, clusterName, contentURL, enableEmbeddedDBCheck, hasClusterAdminAuthority, hasGlobalClusterAdminAuthority);
      }
      
    };
  }
  
  // Flushes only after the whole fragment has been written.
  public void render(final java.io.Writer jamonWriter, final String clusterName, final String contentURL, final boolean enableEmbeddedDBCheck, final boolean hasClusterAdminAuthority, final boolean hasGlobalClusterAdminAuthority)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, clusterName, contentURL, enableEmbeddedDBCheck, hasClusterAdminAuthority, hasGlobalClusterAdminAuthority);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final String clusterName, final String contentURL, final boolean enableEmbeddedDBCheck, final boolean hasClusterAdminAuthority, final boolean hasGlobalClusterAdminAuthority)
    throws java.io.IOException
  {
    // All five setters must run before constructImpl, since the implementation copies the values
    // in its constructor.
    ClusterStatusPageStatus.ImplData implData = getImplData();
    implData.setClusterName(clusterName);
    implData.setContentURL(contentURL);
    implData.setEnableEmbeddedDBCheck(enableEmbeddedDBCheck);
    implData.setHasClusterAdminAuthority(hasClusterAdminAuthority);
    implData.setHasGlobalClusterAdminAuthority(hasGlobalClusterAdminAuthority);
    ClusterStatusPageStatus.Intf instance = (ClusterStatusPageStatus.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the proxy's argument state after writing, so the next call begins fresh.
    reset();
  }
}
