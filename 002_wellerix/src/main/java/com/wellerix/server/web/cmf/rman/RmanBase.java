/*
 * Resource management pages take their arguments through this abstract layout proxy. The cluster
 * is required; the selected tab and time control model are optional and are kept in ImplData
 * beside flags that record whether the caller set them, so the implementation can fill in defaults
 * for the rest. Setters return this for chaining. ParentRenderer lets a child page render inside
 * this layout: its setters write through to the enclosing proxy, and makeParentRenderer wraps it
 * as the parent layout's renderer type, carrying the cluster along.
 */
package com.wellerix.server.web.cmf.rman;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.ClustersBase;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares the argument contract: only cluster must be supplied, the optional arguments include
 * those inherited from the cluster layout, and the listed methods are the named sections this
 * template declares.
 */
@Template(
  signature="39ABEFCDB122F07D86CDBC4E233E407A",
  inheritanceDepth=3,
  requiredArguments={
      @Argument(name = "cluster", type = "DbCluster")},
  optionalArguments={
      @Argument(name = "pageId", type = "String"),
      @Argument(name = "pageClass", type = "String"),
      @Argument(name = "loggedIn", type = "boolean"),
      @Argument(name = "allowNoLicense", type = "boolean"),
      @Argument(name = "bodyClass", type = "String"),
      @Argument(name = "selectedAppTab", type = "String"),
      @Argument(name = "selectedTab", type = "String"),
      @Argument(name = "timeControlModel", type = "TimeControlModel")},
  methods={
      @Method(name="bodyclass"),
      @Method(name="renderTitleBar"),
      @Method(name="pageclass"),
      @Method(name="title")}
)
public abstract class RmanBase
  extends ClustersBase
{

  protected String selectedTab;
  protected TimeControlModel timeControlModel;

  public RmanBase(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected RmanBase(String p_path)
  {
    super(p_path);
  }

  // Carries argument values from the proxy to the implementation; because it extends the parent's
  // data class, inherited optional arguments live in the same object.
  public static class ImplData
    extends ClustersBase.ImplData
  {

    public void setCluster(DbCluster p_cluster)
    {
      m_cluster = p_cluster;
    }

    public DbCluster getCluster()
    {
      return m_cluster;
    }

    public void setSelectedTab(String p_selectedTab)
    {
      m_selectedTab = p_selectedTab;
      // The flag records that the caller chose a value, even null, so RmanBaseImpl does not
      // replace it with the default status tab.
      m_selectedTab__IsNotDefault = true;
    }

    public String getSelectedTab()
    {
      return m_selectedTab;
    }

    public boolean getSelectedTab__IsNotDefault()
    {
      return m_selectedTab__IsNotDefault;
    }

    public void setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      m_timeControlModel = p_timeControlModel;
      // As with the selected tab, an explicit null still counts as set.
      m_timeControlModel__IsNotDefault = true;
    }

    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }

    public boolean getTimeControlModel__IsNotDefault()
    {
      return m_timeControlModel__IsNotDefault;
    }

    private DbCluster m_cluster;
    private String m_selectedTab;
    private boolean m_selectedTab__IsNotDefault;
    private TimeControlModel m_timeControlModel;
    private boolean m_timeControlModel__IsNotDefault;
  }

  // The cast holds only if the data object was created as RmanBase.ImplData or a subclass of it;
  // otherwise it fails with ClassCastException.
  @Override
  public RmanBase.ImplData getImplData()
  {
    return (RmanBase.ImplData)super.getImplData();
  }

  // Returns the proxy so optional arguments can be chained before the render call that consumes
  // them.
  public final RmanBase setSelectedTab(String p_selectedTab)
  {
    getImplData().setSelectedTab(p_selectedTab);
    return this;
  }

  public final RmanBase setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }

  // Lets a child page supply its own body while this template renders the surrounding layout;
  // every setter forwards to the enclosing proxy, so the values are stored there rather than in
  // the renderer.
  public abstract class ParentRenderer
  {

    protected ParentRenderer()
    {
    }

    public final RmanBase.ParentRenderer setPageId(String p_pageId)
    {
      RmanBase.this.setPageId(p_pageId);
      return this;
    }

    public final RmanBase.ParentRenderer setPageClass(String p_pageClass)
    {
      RmanBase.this.setPageClass(p_pageClass);
      return this;
    }

    public final RmanBase.ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      RmanBase.this.setLoggedIn(p_loggedIn);
      return this;
    }

    public final RmanBase.ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
    {
      RmanBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }

    public final RmanBase.ParentRenderer setBodyClass(String p_bodyClass)
    {
      RmanBase.this.setBodyClass(p_bodyClass);
      return this;
    }

    public final RmanBase.ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      RmanBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

    public final RmanBase.ParentRenderer setSelectedTab(String p_selectedTab)
    {
      RmanBase.this.setSelectedTab(p_selectedTab);
      return this;
    }

    public final RmanBase.ParentRenderer setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      RmanBase.this.setTimeControlModel(p_timeControlModel);
      return this;
    }

    /**
     * The cluster is captured here and passed to renderChild when the parent layout asks for child
     * content, because the parent's renderChild takes only a writer.
     */
    public ClustersBase.ParentRenderer makeParentRenderer(final DbCluster cluster)
    {
      return new ClustersBase.ParentRenderer() {

        @Override
        protected void renderChild(Writer jamonWriter)
        throws IOException
        {
          RmanBase.ParentRenderer.this.renderChild(jamonWriter, cluster);
        }


      }
;
    }

    /**
     * Child pages render their content here, receiving the cluster captured by makeParentRenderer.
     */
    protected abstract void renderChild(Writer jamonWriter, DbCluster cluster)
      throws IOException;

  }

  // Adds nothing to the parent interface; it only identifies implementations of this template.
  public interface Intf
    extends ClustersBase.Intf
  {

  }

}
