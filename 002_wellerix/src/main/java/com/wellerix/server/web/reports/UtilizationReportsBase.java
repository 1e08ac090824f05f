/*
 * Builds the proxy half of a Jamon template for utilization report pages. It extends the clusters
 * page proxy and adds one required argument, a cluster, which is stored in its own ImplData. A
 * child template uses ParentRenderer to set the inherited optional arguments, which are written
 * straight into this proxy, and then calls makeParentRenderer(cluster). That returns a
 * parent-level renderer whose child callback forwards to the subclass's renderChild with the
 * cluster already bound, so the parent layout can call back into the child's body.
 */
package com.wellerix.server.web.reports;

/**
 * Records the contract the template manager checks the implementation against: cluster is
 * required, the six listed arguments are optional, and the listed methods are the named units a
 * child may call.
 */
@org.jamon.annotations.Template(
  signature = "215E560ECB06D767D32E10EE43611310",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster")},
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
  methods = {
    @org.jamon.annotations.Method(name = "renderDateSelector", requiredArguments = {
      @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster"),
      @org.jamon.annotations.Argument(name = "timeRange", type = "TimeRange")}),
    @org.jamon.annotations.Method(name = "renderConfigDetails", requiredArguments = {
      @org.jamon.annotations.Argument(name = "selectedConfig", type = "UtilizationReportConfig")}),
    @org.jamon.annotations.Method(name = "renderConfigSelector", requiredArguments = {
      @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster"),
      @org.jamon.annotations.Argument(name = "timeRange", type = "TimeRange"),
      @org.jamon.annotations.Argument(name = "configs", type = "List<UtilizationReportConfig>"),
      @org.jamon.annotations.Argument(name = "selectedConfig", type = "UtilizationReportConfig")}),
    @org.jamon.annotations.Method(name = "renderTitleBreadcrumbs", requiredArguments = {
      @org.jamon.annotations.Argument(name = "title", type = "String"),
      @org.jamon.annotations.Argument(name = "tabs", type = "List<MenuItem>"),
      @org.jamon.annotations.Argument(name = "selectedTabText", type = "String"),
      @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
      @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster"),
      @org.jamon.annotations.Argument(name = "timeRange", type = "TimeRange"),
      @org.jamon.annotations.Argument(name = "configs", type = "List<UtilizationReportConfig>"),
      @org.jamon.annotations.Argument(name = "selectedConfig", type = "UtilizationReportConfig")}),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")},
  inheritanceDepth = 3
)
public abstract class UtilizationReportsBase
  extends com.wellerix.server.web.cmf.ClustersBase
{

  // Used when rendering through a template manager, which later builds the implementation class.
  public UtilizationReportsBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets subclasses name a different template path instead of this template's own.
  protected UtilizationReportsBase(String p_path)
  {
    super(p_path);
  }

  // Holds argument values for one render, adding the required cluster to the clusters page
  // arguments.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ClustersBase.ImplData
  {
    public void setCluster(com.wellerix.cmf.model.DbCluster cluster)
    {
      m_cluster = cluster;
    }
    /**
     * Stays null until setCluster is called, and the implementation constructor reads it once, so
     * set it before rendering.
     */
    private com.wellerix.cmf.model.DbCluster m_cluster;
    public com.wellerix.cmf.model.DbCluster getCluster()
    { return m_cluster; }
  }

  // The cast assumes the ImplData instance made for this proxy is this class or a subclass of it;
  // any other type would throw ClassCastException.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Inner class, so every setter acts on the enclosing proxy; values set on any renderer of the
  // same proxy land in the same shared argument data.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }

    /**
     * Each setter returns this so the optional arguments can be chained before makeParentRenderer
     * is called.
     */
    public final ParentRenderer setPageId(final String p_pageId)
    {
      UtilizationReportsBase.this.setPageId(p_pageId);
      return this;
    }

    public final ParentRenderer setPageClass(final String p_pageClass)
    {
      UtilizationReportsBase.this.setPageClass(p_pageClass);
      return this;
    }

    public final ParentRenderer setLoggedIn(final boolean p_loggedIn)
    {
      UtilizationReportsBase.this.setLoggedIn(p_loggedIn);
      return this;
    }

    public final ParentRenderer setAllowNoLicense(final boolean p_allowNoLicense)
    {
      UtilizationReportsBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }

    public final ParentRenderer setBodyClass(final String p_bodyClass)
    {
      UtilizationReportsBase.this.setBodyClass(p_bodyClass);
      return this;
    }

    public final ParentRenderer setSelectedAppTab(final String p_selectedAppTab)
    {
      UtilizationReportsBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

    /**
     * Adapts the two-argument child callback to the parent's one-argument form by capturing the
     * cluster in the anonymous class.
     */
    public com.wellerix.server.web.cmf.ClustersBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbCluster cluster)
    {
      return new com.wellerix.server.web.cmf.ClustersBase.ParentRenderer() {
        protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          // Qualified this is needed: a bare renderChild here would resolve to the anonymous
          // class's own one-argument method.
          ParentRenderer.this.renderChild(jamonWriter, cluster);
        }
      };
    }

    /**
     * Supplied by the child template to write its page body, receiving the same cluster passed to
     * makeParentRenderer.
     */
    protected abstract void renderChild(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbCluster cluster)
      throws java.io.IOException;
  }

  // Adds no members, so the implementation only has to satisfy the clusters page contract.
  public interface Intf
    extends com.wellerix.server.web.cmf.ClustersBase.Intf
  {

  }
}
