/*
 * Front-end type for a cluster page template. Callers hand in the required cluster and time
 * control model and may set two more options, selectedTabText and minUpdateIntervalInMS, on top of
 * those ClustersBase accepts. Option setters chain and write into ImplData, which the
 * implementation's constructor reads when a subclass renders. ParentRenderer lets a subclass
 * template run as the child of this one: it forwards option setters to the enclosing object and
 * adapts to ClustersBase.ParentRenderer by carrying the cluster and time control model along.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.TimeControlModel;

@org.jamon.annotations.Template(
  signature="B2FEE57437BF8D09BFFE5AF88DB0468C",
  requiredArguments={ 
    @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel")},
  optionalArguments={ 
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
    @org.jamon.annotations.Argument(name="selectedTabText", type="String"),
    @org.jamon.annotations.Argument(name="minUpdateIntervalInMS", type="int")},
inheritanceDepth=3,
  methods={ 
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title")})
public abstract class ClusterBase
  extends ClustersBase
{
  protected String selectedTabText;
  protected int minUpdateIntervalInMS;

  public  ClusterBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ClusterBase(String p_path)
  {
    super(p_path);
  }
  
  // Holds the arguments for one render: the proxy fills it and the implementation constructor
  // reads it. Each optional value has an __IsNotDefault flag so the default step can tell an
  // explicit value from none, while the required cluster and timeControlModel have no flag.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ClustersBase.ImplData
  {
    private String m_selectedTabText;
    public void setSelectedTabText(String selectedTabText)
    {
      m_selectedTabText = selectedTabText;
      // The flag is set even for null, so setSelectedTabText(null) keeps null instead of the
      // default that a subclass such as ClusterConfig2Impl would supply.
      m_selectedTabText__IsNotDefault = true;
    }
    public String getSelectedTabText()
    {
      return m_selectedTabText;
    }
    private boolean m_selectedTabText__IsNotDefault;
    public boolean getSelectedTabText__IsNotDefault()
    {
      return m_selectedTabText__IsNotDefault;
    }
    private int m_minUpdateIntervalInMS;
    public void setMinUpdateIntervalInMS(int minUpdateIntervalInMS)
    {
      m_minUpdateIntervalInMS = minUpdateIntervalInMS;
      // Likewise, an explicit 0 counts as set and is not replaced by a default.
      m_minUpdateIntervalInMS__IsNotDefault = true;
    }
    public int getMinUpdateIntervalInMS()
    {
      return m_minUpdateIntervalInMS;
    }
    private boolean m_minUpdateIntervalInMS__IsNotDefault;
    public boolean getMinUpdateIntervalInMS__IsNotDefault()
    {
      return m_minUpdateIntervalInMS__IsNotDefault;
    }
    private DbCluster m_cluster;
    public void setCluster(DbCluster cluster)
    {
      m_cluster = cluster;
    }
    public DbCluster getCluster()
    {
      return m_cluster;
    }
    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
    }
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
  }
  @Override
  public ImplData getImplData()
  {
    // The cast relies on makeImplData returning a subclass of this ImplData, as ClusterConfig2's
    // does.
    return (ImplData) super.getImplData();
  }
  
  // Returns this for chaining. The value only takes effect if it is set before the render call
  // that builds the implementation.
  public final ClusterBase setSelectedTabText(String p_selectedTabText)
  {
    getImplData().setSelectedTabText(p_selectedTabText);
    return this;
  }
  
  public final ClusterBase setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS)
  {
    getImplData().setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
    return this;
  }
  
  // An inner class, so each setter reaches the enclosing proxy's ImplData through
  // ClusterBase.this.
  abstract public class ParentRenderer
  {
    protected  ParentRenderer()
    {
    }
    protected abstract void renderChild(java.io.Writer jamonWriter, DbCluster cluster, TimeControlModel timeControlModel)
      throws java.io.IOException;
    
    public final ParentRenderer setPageId(String p_pageId)
    {
      ClusterBase.this.setPageId(p_pageId);
      return this;
    }
    public final ParentRenderer setPageClass(String p_pageClass)
    {
      ClusterBase.this.setPageClass(p_pageClass);
      return this;
    }
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      ClusterBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
    {
      ClusterBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }
    public final ParentRenderer setBodyClass(String p_bodyClass)
    {
      ClusterBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      ClusterBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    public final ParentRenderer setSelectedTabText(String p_selectedTabText)
    {
      ClusterBase.this.setSelectedTabText(p_selectedTabText);
      return this;
    }
    public final ParentRenderer setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS)
    {
      ClusterBase.this.setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
      return this;
    }
    /**
     * ClustersBase.ParentRenderer.renderChild takes only the writer, so the cluster and time
     * control model are captured here. They are passed down to this renderer's renderChild, which
     * ClusterConfig2 implements by calling its own renderNoFlush.
     */
    public ClustersBase.ParentRenderer makeParentRenderer(final DbCluster cluster, final TimeControlModel timeControlModel)
    {
      return new ClustersBase.ParentRenderer()
      {
        @Override
        protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ParentRenderer.this.renderChild(jamonWriter, cluster, timeControlModel);
        }
      };
    }
  }
  // Adds no methods of its own; it is the type that ClusterBaseImpl implements.
  public interface Intf
    extends com.wellerix.server.web.cmf.ClustersBase.Intf
  {
  }
}
