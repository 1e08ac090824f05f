/*
 * Renders the landing page through the Jamon template library, in two steps. The render methods
 * first store their arguments in an ImplData holder. They then ask the TemplateManager for an
 * implementation object, which reads that holder and writes the HTML. render adds a flush after
 * renderNoFlush, and makeRenderer delays the whole sequence until renderTo is called.
 * makeParentRenderer lets the HomeBase layout render this page as its child and supply the time
 * control model itself. The holder is shared per proxy and is filled, consumed and reset within
 * one renderNoFlush call, so that call must finish before the proxy is reused.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.TimeControlModel;

/**
 * Every required argument must be passed to render, renderNoFlush or makeRenderer. The optional
 * ones keep defaults unless set, and LandingPageImpl fills minUpdateIntervalInMS with 10000 when
 * it was not given.
 */
@org.jamon.annotations.Template(
  signature="CA5CEFC3A688A5BCFB8846DF419BEFF3",
  inheritanceDepth = 3,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "clusters", type = "List<DbCluster>"),
    @org.jamon.annotations.Argument(name = "view", type = "View"),
    @org.jamon.annotations.Argument(name = "defaultView", type = "boolean"),
    @org.jamon.annotations.Argument(name = "smonUrl", type = "String"),
    @org.jamon.annotations.Argument(name = "hmonUrl", type = "String"),
    @org.jamon.annotations.Argument(name = "hasGlobalReadAccess", type = "boolean"),
    @org.jamon.annotations.Argument(name = "enableEmbeddedDBCheck", type = "boolean") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedSubTabText", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int"),
    @org.jamon.annotations.Argument(name = "pageButtons", type = "List<MenuItem>"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String") },
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title") })
public class LandingPage
  extends com.wellerix.server.web.cmf.HomeBase
{
  // Uses the supplied TemplateManager to construct implementations in renderNoFlush.
  public LandingPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass identify itself by its own template path instead of this one.
  protected LandingPage(java.lang.String p_path)
  {
    super(p_path);
  }

  // Passes this template's own path, which names the implementation to build.
  public LandingPage()
  {
    super("/com/wellerix/server/web/cmf/LandingPage");
  }

  // Carries argument values from renderNoFlush to the LandingPageImpl constructor, which copies
  // them into final fields. The time control model is kept by the inherited HomeBase holder, so
  // only the other seven required values have fields here.
  static public class ImplData
    extends com.wellerix.server.web.cmf.HomeBase.ImplData
  {

    public void setClusters(java.util.List<DbCluster> p_clusters)
    {
      m_clusters = p_clusters;
    }
    private java.util.List<DbCluster> m_clusters;
    public java.util.List<DbCluster> getClusters()
    {
      return m_clusters;
    }


    public void setView(com.wellerix.server.web.cmf.view.View p_view)
    {
      m_view = p_view;
    }
    private com.wellerix.server.web.cmf.view.View m_view;
    public com.wellerix.server.web.cmf.view.View getView()
    {
      return m_view;
    }


    public void setDefaultView(boolean p_defaultView)
    {
      m_defaultView = p_defaultView;
    }
    private boolean m_defaultView;
    public boolean getDefaultView()
    {
      return m_defaultView;
    }


    public void setSmonUrl(String p_smonUrl)
    {
      m_smonUrl = p_smonUrl;
    }
    private String m_smonUrl;
    public String getSmonUrl()
    {
      return m_smonUrl;
    }


    public void setHmonUrl(String p_hmonUrl)
    {
      m_hmonUrl = p_hmonUrl;
    }
    private String m_hmonUrl;
    public String getHmonUrl()
    {
      return m_hmonUrl;
    }


    public void setHasGlobalReadAccess(boolean p_hasGlobalReadAccess)
    {
      m_hasGlobalReadAccess = p_hasGlobalReadAccess;
    }
    private boolean m_hasGlobalReadAccess;
    public boolean getHasGlobalReadAccess()
    {
      return m_hasGlobalReadAccess;
    }


    public void setEnableEmbeddedDBCheck(boolean p_enableEmbeddedDBCheck)
    {
      m_enableEmbeddedDBCheck = p_enableEmbeddedDBCheck;
    }
    private boolean m_enableEmbeddedDBCheck;
    public boolean getEnableEmbeddedDBCheck()
    {
      return m_enableEmbeddedDBCheck;
    }


  }
  static public interface Intf
    extends com.wellerix.server.web.cmf.HomeBase.Intf
  {

    abstract public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Supplies the LandingPage-specific holder, which the cast in getImplData relies on.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.LandingPage.ImplData();
  }

  @Override
  public com.wellerix.server.web.cmf.LandingPage.ImplData getImplData()
  {
    // The cast holds because makeImplData creates this holder type.
    return (com.wellerix.server.web.cmf.LandingPage.ImplData) super.getImplData();
  }

  // Builds any implementation class by reflection, so that class needs a public constructor taking
  // exactly (TemplateManager, LandingPage.ImplData). Runtime exceptions pass through unchanged,
  // and checked reflection failures such as a missing constructor are wrapped in a
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.LandingPage.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.LandingPageImpl(getTemplateManager(), getImplData());
  }


  // Captures the arguments without rendering. Each renderTo call goes through render, so the
  // writer is flushed every time.
  public org.jamon.Renderer makeRenderer(final TimeControlModel timeControlModel, final java.util.List<DbCluster> clusters, final com.wellerix.server.web.cmf.view.View view, final boolean defaultView, final String smonUrl, final String hmonUrl, final boolean hasGlobalReadAccess, final boolean enableEmbeddedDBCheck)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, timeControlModel, clusters, view, defaultView, smonUrl, hmonUrl, hasGlobalReadAccess, enableEmbeddedDBCheck);
      }

    };
  }

  public void render(java.io.Writer jamonWriter, TimeControlModel timeControlModel, java.util.List<DbCluster> clusters, com.wellerix.server.web.cmf.view.View view, boolean defaultView, String smonUrl, String hmonUrl, boolean hasGlobalReadAccess, boolean enableEmbeddedDBCheck)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, timeControlModel, clusters, view, defaultView, smonUrl, hmonUrl, hasGlobalReadAccess, enableEmbeddedDBCheck);
    // Only render flushes; renderNoFlush leaves flushing to the caller so nested templates can
    // share one writer.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, TimeControlModel timeControlModel, java.util.List<DbCluster> clusters, com.wellerix.server.web.cmf.view.View view, boolean defaultView, String smonUrl, String hmonUrl, boolean hasGlobalReadAccess, boolean enableEmbeddedDBCheck)
    throws java.io.IOException
  {
    com.wellerix.server.web.cmf.LandingPage.ImplData implData = getImplData();
    // All setters must run before constructImpl below, because the implementation copies the
    // holder in its constructor and never reads it again.
    implData.setTimeControlModel(timeControlModel);
    implData.setClusters(clusters);
    implData.setView(view);
    implData.setDefaultView(defaultView);
    implData.setSmonUrl(smonUrl);
    implData.setHmonUrl(hmonUrl);
    implData.setHasGlobalReadAccess(hasGlobalReadAccess);
    implData.setEnableEmbeddedDBCheck(enableEmbeddedDBCheck);
    com.wellerix.server.web.cmf.LandingPage.Intf instance = (com.wellerix.server.web.cmf.LandingPage.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the implementation has finished writing. An IOException from renderNoFlush
    // skips this call.
    reset();
  }
  // The timeControlModel is left out of the captured values because HomeBase.ParentRenderer passes
  // it to renderChild when the parent layout renders this page.
  public com.wellerix.server.web.cmf.HomeBase.ParentRenderer makeParentRenderer(final java.util.List<DbCluster> clusters, final com.wellerix.server.web.cmf.view.View view, final boolean defaultView, final String smonUrl, final String hmonUrl, final boolean hasGlobalReadAccess, final boolean enableEmbeddedDBCheck)
  {
    return new com.wellerix.server.web.cmf.HomeBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter, TimeControlModel timeControlModel)
        throws java.io.IOException
      {
        LandingPage.this.renderNoFlush(jamonWriter, timeControlModel, clusters, view, defaultView, smonUrl, hmonUrl, hasGlobalReadAccess, enableEmbeddedDBCheck);
      }

    };
  }


}
