/*
 * Template proxy that renders the parcel distribution status page for a cluster, layered on the
 * HardwareHostsBase page template. Callers set optional arguments such as parcelsJson on the
 * proxy, then call render or renderNoFlush with the required cluster. Those values are kept in an
 * ImplData object, which is handed to ParcelDistributionStatusImpl to write the markup. The
 * Template annotation records the required and optional argument names the template accepts. reset
 * is called after each render to clear the argument state, so arguments have to be set again
 * before the next render.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbCluster;

@org.jamon.annotations.Template(
  signature="8C7C797036A1D8C6D9A06AF71706C0D6",
  inheritanceDepth=4,
  requiredArguments={
    @org.jamon.annotations.Argument(name="cluster", type="DbCluster")},
  optionalArguments={
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="pageTitle", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
    @org.jamon.annotations.Argument(name="pageButtons", type="List<MenuItem>"),
    @org.jamon.annotations.Argument(name="parcelsJson", type="String")},
  methods={
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title")})
public class ParcelDistributionStatus
  extends com.wellerix.server.web.cmf.HardwareHostsBase
{
  protected String parcelsJson;

  public ParcelDistributionStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ParcelDistributionStatus(String p_path)
  {
    super(p_path);
  }
  
  // Uses this template's own path and no explicit TemplateManager.
  public ParcelDistributionStatus()
  {
    super("/com/wellerix/server/web/cmf/parcel/ParcelDistributionStatus");
  }
  
  
  // Holds argument values between the setter calls and rendering. It extends the base template's
  // ImplData, so inherited arguments such as pageTitle live in the same object.
  public static class ImplData
    extends com.wellerix.server.web.cmf.HardwareHostsBase.ImplData
  {
    private DbCluster m_cluster;
    public void setCluster(DbCluster p_cluster) { m_cluster = p_cluster; }
    public DbCluster getCluster() { return m_cluster; }
    
    private String m_parcelsJson;
    
    public void setParcelsJson(String p_parcelsJson)
    { m_parcelsJson = p_parcelsJson;
      // Records that the caller supplied a value, even null, so the implementation keeps it
      // instead of substituting the default.
      m_parcelsJson__IsNotDefault = true;
    }
    public String getParcelsJson()
    {
      return m_parcelsJson;
    }
    private boolean m_parcelsJson__IsNotDefault;
    public boolean getParcelsJson__IsNotDefault()
    {
      return m_parcelsJson__IsNotDefault;
    }
    
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.HardwareHostsBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
    
  }
  
  
  // Supplies this subclass of ImplData so that getImplData below can safely cast to it.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  // Returns this so optional-argument setters can be chained before render.
  public final ParcelDistributionStatus setParcelsJson(String p_parcelsJson)
  {
    getImplData().setParcelsJson(p_parcelsJson);
    return this;
  }
  
  // Finds the constructor that takes a TemplateManager and an ImplData by reflection. Runtime
  // exceptions pass through unchanged, while checked reflection failures are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  
  // Builds the default implementation directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ParcelDistributionStatusImpl(this.getTemplateManager(), getImplData());
  }
  
  // Captures the cluster so rendering can wait until renderTo is later invoked with a writer.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ParcelDistributionStatus.this.render(jamonWriter, cluster);
      }
    };
  }
  
  // Flushes after rendering, whereas renderNoFlush leaves flushing to the caller.
  public void render(java.io.Writer jamonWriter, DbCluster cluster)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, DbCluster cluster)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The required cluster is stored in ImplData just before the implementation is constructed,
    // because the Impl constructor copies it into a final field.
    implData.setCluster(cluster);
    // The TemplateManager chooses the implementation for this proxy. The result is cast to Intf to
    // reach renderNoFlush with a writer.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Lets the HardwareHostsBase parent template render this page as its child section, without
  // flushing.
  public com.wellerix.server.web.cmf.HardwareHostsBase.ParentRenderer makeParentRenderer(final DbCluster cluster)
  {
    return new com.wellerix.server.web.cmf.HardwareHostsBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ParcelDistributionStatus.this.renderNoFlush(jamonWriter, cluster);
      }
    };
  }
  
}
