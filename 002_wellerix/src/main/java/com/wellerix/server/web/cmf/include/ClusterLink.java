/*
 * Jamon template proxy for a link to a cluster's page, a child template of LinkWithMenu. It needs
 * a cluster and an event category, and it takes one optional flag, makeLink, which defaults to
 * true. render and renderNoFlush store the arguments in ImplData and ask the template manager for
 * an implementation, ClusterLinkImpl by default, which builds the link through the parent's
 * renderLink unit. Call setMakeLink before rendering so that the flag is already in ImplData when
 * the implementation is built.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.include.LinkWithMenu;

/**
 * Required and optional arguments are listed separately. The renderLink entry shows that it takes
 * eight required arguments, an optional showDropdown and a content fragment.
 */
@org.jamon.annotations.Template(
  signature="7D0DFAE18B9BB7618BC598D28B48D472"
, requiredArguments = 
  { @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster")
  , @org.jamon.annotations.Argument(name = "dataEventCategory", type = "String") }
, optionalArguments = 
  { @org.jamon.annotations.Argument(name = "makeLink", type = "boolean") }
, methods = 
  { @org.jamon.annotations.Method(name = "renderLink", requiredArguments = 
    { @org.jamon.annotations.Argument(name = "url", type = "String")
    , @org.jamon.annotations.Argument(name = "dataEventCategory", type = "String")
    , @org.jamon.annotations.Argument(name = "dataEvent", type = "String")
    , @org.jamon.annotations.Argument(name = "iconClass", type = "String")
    , @org.jamon.annotations.Argument(name = "title", type = "String")
    , @org.jamon.annotations.Argument(name = "makeLink", type = "boolean")
    , @org.jamon.annotations.Argument(name = "showIcon", type = "boolean")
    , @org.jamon.annotations.Argument(name = "menuItems", type = "List<MenuItem>") }
  , optionalArguments = 
    { @org.jamon.annotations.Argument(name = "showDropdown", type = "boolean") }
  , fragmentArguments = 
    { @org.jamon.annotations.Fragment(name = "content") })
  , @org.jamon.annotations.Method(name = "renderIcon", requiredArguments = 
    { @org.jamon.annotations.Argument(name = "iconClass", type = "String") })
  , @org.jamon.annotations.Method(name = "renderDropdown", requiredArguments = 
    { @org.jamon.annotations.Argument(name = "menuItems", type = "List<MenuItem>") }) }
, inheritanceDepth = 1
)

public class ClusterLink
  extends LinkWithMenu
{
  public ClusterLink(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected ClusterLink(String p_path) {
    super(p_path);
  }
  
  public ClusterLink() {
    super("/com/wellerix/server/web/cmf/include/ClusterLink");
  }
  
  // Holds cluster and dataEventCategory, which have no defaults, and makeLink together with a
  // marker recording whether the caller set it.
  public static class ImplData
    extends LinkWithMenu.ImplData
  {
    
    public void setCluster(DbCluster p_cluster)
    {
      m_cluster = p_cluster;
    }
    private DbCluster m_cluster;
    public DbCluster getCluster()
    {
      return m_cluster;
    }
    
    public void setDataEventCategory(String p_dataEventCategory)
    {
      m_dataEventCategory = p_dataEventCategory;
    }
    private String m_dataEventCategory;
    public String getDataEventCategory()
    {
      return m_dataEventCategory;
    }
    
    /**
     * The marker is set together with the value, so an explicit false is kept. Without the marker,
     * a false could not be told apart from an unset value and would be replaced by the default
     * true.
     */
    public void setMakeLink(boolean p_makeLink)
    {
      m_makeLink__IsNotDefault = true;
      m_makeLink = p_makeLink;
    }
    private boolean m_makeLink;
    public boolean getMakeLink()
    {
      return m_makeLink;
    }
    /**
     * ClusterLinkImpl reads this marker to decide whether to apply the default.
     */
    private boolean m_makeLink__IsNotDefault;
    public boolean getMakeLink__IsNotDefault()
    {
      return m_makeLink__IsNotDefault;
    }
  }
  
  public static interface Intf
    extends LinkWithMenu.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ClusterLink.ImplData();
  }
  
  @Override
  public ClusterLink.ImplData getImplData() {
    return (ClusterLink.ImplData) super.getImplData();
  }
  
  
  // Fluent form for chaining before render, for example new
  // ClusterLink().setMakeLink(false).render(writer, cluster, category).
  public final ClusterLink setMakeLink(boolean p_makeLink)
  {
    getImplData().setMakeLink(p_makeLink);
    return this;
  }
  // Reflective construction; the chosen class needs a public (TemplateManager,
  // ClusterLink.ImplData) constructor. Checked reflection failures are wrapped in
  // RuntimeException, and runtime exceptions are rethrown unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class,
          ClusterLink.ImplData.class })
        .newInstance(
          new Object[] { getTemplateManager(), getImplData()});
      
    } catch(RuntimeException e) {
      throw e;
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ClusterLinkImpl(getTemplateManager(), getImplData());
  }
  
  // Captures cluster and category for later rendering; makeLink is taken from whatever ImplData
  // holds when renderTo runs.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster, final String dataEventCategory)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterLink.this.render(jamonWriter, cluster, dataEventCategory);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, DbCluster cluster, String dataEventCategory)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster, dataEventCategory);
    // Flushes after the output; renderNoFlush and the parent renderer leave flushing to the
    // caller.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, DbCluster cluster, String dataEventCategory)
    throws java.io.IOException
  {
    // Only the required arguments are set here; makeLink keeps any value given earlier through
    // setMakeLink.
    ClusterLink.ImplData implData = getImplData();
    
    implData.setCluster(cluster);
    
    implData.setDataEventCategory(dataEventCategory);
    
    ClusterLink.Intf instance = (ClusterLink.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only after a successful render; an exception from the implementation skips it.
    reset();
  }
  
  // Lets the LinkWithMenu parent trigger this child; renderChild receives only the writer, and the
  // cluster and category are captured here.
  public LinkWithMenu.ParentRenderer makeParentRenderer(final DbCluster cluster, final String dataEventCategory)
  {
    return new LinkWithMenu.ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterLink.this.renderNoFlush(jamonWriter, cluster, dataEventCategory);
      }
    };
  }
}
