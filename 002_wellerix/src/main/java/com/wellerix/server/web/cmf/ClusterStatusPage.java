/*
 * Proxy for the cluster status page template. Callers pass the cluster, time control, services,
 * view and monitor URLs, and the proxy stores them in its ImplData. The template manager then
 * builds a ClusterStatusPageImpl from that data to write the HTML. The page sits four levels deep
 * in the template chain under ClusterBase, which owns the cluster and timeControlModel arguments.
 * Each render call fills the ImplData, renders, then resets, so arguments must be passed again on
 * every call.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.List;

/**
 * Top level template for cluster status page
 */
@org.jamon.annotations.Template(
  signature="DC8B3BFEA0EF43D2351552EDDACF78BE",
  inheritanceDepth=4,
  requiredArguments={
    @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="services", type="List<DbService>"),
    @org.jamon.annotations.Argument(name="view", type="View"),
    @org.jamon.annotations.Argument(name="defaultView", type="boolean"),
    @org.jamon.annotations.Argument(name="smonUrl", type="String"),
    @org.jamon.annotations.Argument(name="hmonUrl", type="String"),
    @org.jamon.annotations.Argument(name="enableEmbeddedDBCheck", type="boolean") },
  optionalArguments={
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="minUpdateIntervalInMS", type="int"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedTabText", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String") },
  methods={
   @org.jamon.annotations.Method(name="bodyclass"),
   @org.jamon.annotations.Method(name="renderTitleBar"),
   @org.jamon.annotations.Method(name="pageclass"),
   @org.jamon.annotations.Method(name="title") }
)
public class ClusterStatusPage
  extends com.wellerix.server.web.cmf.ClusterBase
{
   // Used when a TemplateManager is supplied directly. The path-taking constructor is for subclass
   // templates, and the no-argument one binds this template's own path.
   public ClusterStatusPage(org.jamon.TemplateManager p_manager)
   {
     super(p_manager);
   }

   protected ClusterStatusPage(java.lang.String p_path)
   {
     super(p_path);
   }

   public ClusterStatusPage()
   {
       super("/com/wellerix/server/web/cmf/ClusterStatusPage");
   }

  // Holds the arguments this page adds; cluster and timeControlModel live in the inherited
  // ClusterBase.ImplData. Values are plain references set by renderNoFlush and read once by the
  // ClusterStatusPageImpl constructor.
  public static class ImplData
   extends com.wellerix.server.web.cmf.ClusterBase.ImplData
  {
    private java.util.List<DbService> m_services;

    public void setServices(java.util.List<DbService> p_services)
    {
      m_services = p_services;
    }

    public java.util.List<DbService> getServices()
    {
      return m_services;
    }

    private com.wellerix.server.web.cmf.view.View m_view;

    public void setView(com.wellerix.server.web.cmf.view.View p_view)
    {
      m_view = p_view;
    }

    public com.wellerix.server.web.cmf.view.View getView()
    {
      return m_view;
    }

    private boolean m_defaultView;

    public void setDefaultView(boolean p_defaultView)
    {
      m_defaultView = p_defaultView;
    }

    public boolean getDefaultView()
    {
      return m_defaultView;
    }

    private java.lang.String m_smonUrl;

    public void setSmonUrl(java.lang.String p_smonUrl)
    {
      m_smonUrl = p_smonUrl;
    }

    public java.lang.String getSmonUrl()
    {
      return m_smonUrl;
    }

    private java.lang.String m_hmonUrl;

    public void setHmonUrl(java.lang.String p_hmonUrl)
    {
      m_hmonUrl = p_hmonUrl;
    }

    public java.lang.String getHmonUrl()
    {
      return m_hmonUrl;
    }

    private boolean m_enableEmbeddedDBCheck;

    public void setEnableEmbeddedDBCheck(boolean p_enableEmbeddedDBCheck)
    {
      m_enableEmbeddedDBCheck = p_enableEmbeddedDBCheck;
    }

    public boolean getEnableEmbeddedDBCheck()
    {
      return m_enableEmbeddedDBCheck;
    }

  }

  public interface Intf
    extends com.wellerix.server.web.cmf.ClusterBase.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    // Supplies this ImplData subclass so the cast in getImplData below always succeeds.
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Reflective path used when the template manager picks the implementation class, which must have
  // a public (TemplateManager, ImplData) constructor. Runtime exceptions pass through unchanged.
  // Checked ones, such as a missing constructor or an exception thrown inside it, are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl
    constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(
          new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct path that skips reflection and always builds the standard implementation.
    return new ClusterStatusPageImpl(
      getTemplateManager(),
      getImplData());
  }

  // Captures the arguments so rendering can happen later; each renderTo call renders and flushes.
  public org.jamon.Renderer makeRenderer(
    final DbCluster cluster,
    final TimeControlModel timeControlModel,
    final List<DbService> services,
    final View view,
    final boolean defaultView,
    final String smonUrl,
    final String hmonUrl,
    final boolean enableEmbeddedDBCheck)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterStatusPage.this.render(
          jamonWriter,
          cluster,
          timeControlModel,
          services,
          view,
          defaultView,
          smonUrl,
          hmonUrl,
          enableEmbeddedDBCheck);
      }

    };

  }

  public void render(final java.io.Writer jamonWriter, DbCluster cluster, TimeControlModel timeControlModel, List<DbService> services, View view, boolean defaultView, String smonUrl, String hmonUrl, boolean enableEmbeddedDBCheck)
    throws java.io.IOException
  {
     renderNoFlush(jamonWriter, cluster, timeControlModel, services, view, defaultView, smonUrl, hmonUrl, enableEmbeddedDBCheck);
     // Only render flushes; renderNoFlush leaves flushing to the caller so the output can be
     // nested in a larger page.
     jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, DbCluster cluster, TimeControlModel timeControlModel, List<DbService> services, View view, boolean defaultView, String smonUrl, String hmonUrl, boolean enableEmbeddedDBCheck)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setTimeControlModel(timeControlModel);
    implData.setServices(services);
    implData.setView(view);
    implData.setDefaultView(defaultView);
    implData.setSmonUrl(smonUrl);
    implData.setHmonUrl(hmonUrl);
    implData.setEnableEmbeddedDBCheck(enableEmbeddedDBCheck);

    // The template manager constructs the implementation from the ImplData just filled, so all the
    // setters above must run first.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called after rendering so this call's arguments do not linger in the proxy for its next use.
    reset();
  }

  // Takes only this page's own arguments. The ClusterBase renderer passes cluster and
  // timeControlModel into renderChild, which then renders this page without flushing.
  public com.wellerix.server.web.cmf.ClusterBase.ParentRenderer makeParentRenderer(
    final List<DbService> services,
    final View view,
    final boolean defaultView,
    final String smonUrl,
    final String hmonUrl,
    final boolean enableEmbeddedDBCheck)
  {
    return new com.wellerix.server.web.cmf.ClusterBase.ParentRenderer()
    {
      @Override protected void renderChild(final java.io.Writer jamonWriter, final DbCluster cluster, final TimeControlModel timeControlModel)
        throws java.io.IOException
      {
        ClusterStatusPage.this.renderNoFlush(
          jamonWriter,
          cluster,
          timeControlModel,
          services,
          view,
          defaultView,
          smonUrl,
          hmonUrl,
          enableEmbeddedDBCheck);
      }

    };

  }

}
