/*
 * Declares the abstract report page template one step below the cluster pages template. Its
 * @Template annotation records one required argument, a DbCluster, six optional page arguments,
 * and the overridable methods, including renderTitleBreadcrumbs. ImplData carries the cluster
 * value. ParentRenderer lets a child template set optional arguments in a chain, then provide the
 * cluster when it is turned into a ClustersBase.ParentRenderer.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.ClustersBase;

/**
 * The argument names and types here must match the ImplData accessors and the
 * renderTitleBreadcrumbs parameters in ReportsBaseImpl, or callers and implementation will
 * disagree.
 */
@org.jamon.annotations.Template(
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster")
  },
  methods = {
    @org.jamon.annotations.Method(
      name = "renderTitleBreadcrumbs",
      requiredArguments = {
        @org.jamon.annotations.Argument(name = "title", type = "String"),
        @org.jamon.annotations.Argument(name = "service", type = "DbService"),
        @org.jamon.annotations.Argument(name = "nameservice", type = "String"),
        @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>")
      }
    ),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")
  },
  inheritanceDepth = 3,
  signature = "215E560ECB06D767D32E10EE43611310"
)
public abstract class ReportsBase
  extends ClustersBase
{


  public ReportsBase(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  protected ReportsBase(final String path)
  {
    super(path);
  }

  // Narrows the stored data to this template's ImplData type. The cast works only while the data
  // object is a ReportsBase.ImplData or a subclass of it.
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public interface Intf
    extends ClustersBase.Intf
  {



  }

  public static class ImplData
    extends ClustersBase.ImplData
  {

    public void setCluster(final DbCluster p_cluster)
    {
      m_cluster = p_cluster;
    }
    /**
     * Stays null until setCluster is called. ReportsBaseImpl reads it once, in its constructor.
     */
    private DbCluster m_cluster;
    public DbCluster getCluster()
    {
      return m_cluster;
    }

  }

  // A child template subclasses this and implements renderChild. The setters apply to the
  // enclosing template, not to this object, so chained calls change the outer template's optional
  // arguments.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }

    /**
     * Returns this so calls can be chained before makeParentRenderer.
     */
    public final ParentRenderer setPageId(final String pageId)
    {
      ( (ReportsBase) ReportsBase.this ).setPageId(pageId);
      return this;
    }

    public final ParentRenderer setPageClass(final String pageClass)
    {
      ( (ReportsBase) ReportsBase.this ).setPageClass(pageClass);
      return this;
    }

    public final ParentRenderer setLoggedIn(final boolean loggedIn)
    {
      ( (ReportsBase) ReportsBase.this ).setLoggedIn(loggedIn);
      return this;
    }

    public final ParentRenderer setAllowNoLicense(final boolean allowNoLicense)
    {
      ( (ReportsBase) ReportsBase.this ).setAllowNoLicense(allowNoLicense);
      return this;
    }

    public final ParentRenderer setBodyClass(final String bodyClass)
    {
      ( (ReportsBase) ReportsBase.this ).setBodyClass(bodyClass);
      return this;
    }

    public final ParentRenderer setSelectedAppTab(final String selectedAppTab)
    {
      ( (ReportsBase) ReportsBase.this ).setSelectedAppTab(selectedAppTab);
      return this;
    }
    /**
     * Captures cluster in an anonymous ClustersBase.ParentRenderer. When the cluster layout later
     * renders its child, that cluster is handed to this renderer's renderChild.
     */
    public ClustersBase.ParentRenderer makeParentRenderer(final DbCluster cluster) {
        final ParentRenderer m_this = this;
        return new ClustersBase.ParentRenderer()
        {
          @Override protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
          {
            m_this.renderChild(jamonWriter, cluster);
          }

        };
      }

    /**
     * Receives the cluster captured by makeParentRenderer and writes the child page's content.
     */
    protected abstract void renderChild(java.io.Writer jamonWriter, DbCluster cluster)
      throws java.io.IOException;

  }

}
