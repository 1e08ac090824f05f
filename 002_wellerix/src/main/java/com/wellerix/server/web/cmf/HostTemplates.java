/*
 * Proxy side of a Jamon template that renders a page listing host templates for a list of
 * clusters. Callers pass the clusters to render or renderNoFlush, which store them in the
 * ImplData, have the TemplateManager build the matching Impl (HostTemplatesImpl by default,
 * through constructImpl), render it, then call reset(). Optional arguments inherited from
 * HardwareHostsBase, such as pageTitle, must be set on this proxy before the render call, because
 * the Impl reads all of them from the same ImplData. makeRenderer and makeParentRenderer defer
 * that same render, keeping the clusters they were given.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;

@org.jamon.annotations.Template(
  signature = "93D707FED8052A50579379280A93B530"
  , requiredArguments={
    @org.jamon.annotations.Argument(name = "clusters", type = "List<DbCluster>")}
  , optionalArguments={
    @org.jamon.annotations.Argument(name = "pageId", type = "String"), 
    @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"), 
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"), 
    @org.jamon.annotations.Argument(name = "pageTitle", type = "String"), 
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"), 
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), 
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"), 
    @org.jamon.annotations.Argument(name = "pageButtons", type = "List<MenuItem>")}
  , methods={
    @org.jamon.annotations.Method(name = "bodyclass"), 
    @org.jamon.annotations.Method(name = "renderTitleBar"), 
    @org.jamon.annotations.Method(name = "pageclass"), 
    @org.jamon.annotations.Method(name = "title")}
  , inheritanceDepth=4
)
public class HostTemplates
  extends com.wellerix.server.web.cmf.HardwareHostsBase
{
  public HostTemplates(org.jamon.TemplateManager p_manager)
  { super(p_manager); }

  protected HostTemplates(String p_path)
  { super(p_path); }

  // Binds the proxy to a fixed template path and passes it up to HardwareHostsBase.
  public HostTemplates()
  { super("/com/wellerix/server/web/cmf/HostTemplates"); }

  // Adds the one required argument, clusters, to the inherited arguments; unlike the optional ones
  // it has no IsNotDefault flag, since every render call supplies it.
  public static class ImplData
    extends com.wellerix.server.web.cmf.HardwareHostsBase.ImplData
  {
    private java.util.List<DbCluster> m_clusters;
    public void setClusters(java.util.List<DbCluster> p_clusters)
    {
      m_clusters = p_clusters;
    }
    public java.util.List<DbCluster> getClusters()
    {
      return m_clusters;
    }
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.HardwareHostsBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Returning this subclass is what makes the cast in getImplData below hold.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  { return (ImplData) super.getImplData(); }

  // Looks up a public constructor taking (TemplateManager, ImplData), so any replacement Impl
  // class must declare exactly that signature; runtime exceptions pass through unchanged, and
  // checked reflection failures such as a missing constructor are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance( new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  { return new HostTemplatesImpl(this.getTemplateManager(), getImplData()); }

  // The returned renderer keeps the given clusters, and each renderTo goes through render, so it
  // flushes the writer at the end.
  public org.jamon.Renderer makeRenderer(final java.util.List<DbCluster> a_clusters)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      { HostTemplates.this.render(jamonWriter, a_clusters); }
    };
  }

  public void render(final java.io.Writer jamonWriter, final java.util.List<DbCluster> a_clusters)
    throws java.io.IOException
  {
    // Only render flushes; renderNoFlush leaves flushing to the caller, which is how this page is
    // written when it is nested inside another page.
    renderNoFlush(jamonWriter, a_clusters);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final java.util.List<DbCluster> a_clusters)
    throws java.io.IOException
  {
    ImplData p_implData = getImplData();
    p_implData.setClusters(a_clusters);
    // The Impl is built from the ImplData as it stands now, so every argument must already be set
    // at this point.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() runs only after a successful render; if the Impl throws, it is skipped.
    reset();
  }

  // Lets an enclosing layout render this page as its child; renderChild writes with renderNoFlush
  // and the clusters kept here.
  public ParentRenderer makeParentRenderer(final java.util.List<DbCluster> a_clusters)
  {
    return new ParentRenderer() {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      { HostTemplates.this.renderNoFlush(jamonWriter, a_clusters); }
    };
  }

}
