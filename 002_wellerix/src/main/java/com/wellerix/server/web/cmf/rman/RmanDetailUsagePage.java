/*
 * Template proxy for the historical usage page of a cluster. A call to render or renderNoFlush
 * stores the cluster, view, context list and enablement flag in this proxy's ImplData. It then
 * asks the template manager for an implementation, built through the constructImpl overloads as an
 * RmanDetailUsagePageImpl over that data, renders it and calls reset(). makeRenderer defers the
 * same call, and makeParentRenderer lets the base layout supply the cluster while this class
 * supplies the other three arguments.
 */
package com.wellerix.server.web.cmf.rman;

import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;

/**
 * The required arguments match the four parameters of render. The optional ones are set on
 * ImplData beforehand, and selectedTab falls back to "status" in the implementation when left
 * unset.
 */
@org.jamon.annotations.Template(requiredArguments={@org.jamon.annotations.Argument(name="cluster", type="DbCluster"), @org.jamon.annotations.Argument(name="view", type="View"), @org.jamon.annotations.Argument(name="contexts", type="List<Map<String,String>>"), @org.jamon.annotations.Argument(name="isResourceManagementEnabled", type="boolean")}, optionalArguments={@org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="selectedTab", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")}, methods={@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title")}, signature="D0691370C4A66927E0309F3D0BE7742B", inheritanceDepth=4)
public class RmanDetailUsagePage
  extends com.wellerix.server.web.cmf.rman.RmanBase
{
  public RmanDetailUsagePage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass bind the proxy to a different template path.
  protected RmanDetailUsagePage(String path)
  {
    super(path);
  }
  
  public RmanDetailUsagePage()
  {
    // The no-argument form binds to this page's own template path.
    super("/com/wellerix/server/web/cmf/rman/RmanDetailUsagePage");
  }
  
  // Holds the three arguments this page adds; the cluster lives in the base ImplData and is set
  // through setCluster. One instance is filled per render and read by the implementation's
  // constructor.
  public static class ImplData
    extends com.wellerix.server.web.cmf.rman.RmanBase.ImplData
  {
    public void setView(com.wellerix.server.web.cmf.view.View p_view) { m_view = p_view; }
    private com.wellerix.server.web.cmf.view.View m_view;
    public com.wellerix.server.web.cmf.view.View getView() { return m_view; }
    public void setContexts(java.util.List<java.util.Map<String, String>> p_contexts) { m_contexts = p_contexts; }
    private java.util.List<java.util.Map<String, String>> m_contexts;
    public java.util.List<java.util.Map<String, String>> getContexts() { return m_contexts; }
    public void setIsResourceManagementEnabled(boolean p_isResourceManagementEnabled) { m_isResourceManagementEnabled = p_isResourceManagementEnabled; }
    private boolean m_isResourceManagementEnabled;
    public boolean getIsResourceManagementEnabled() { return m_isResourceManagementEnabled; }
  }
  
  public static abstract interface Intf
    extends com.wellerix.server.web.cmf.rman.RmanBase.Intf
  {
    public abstract void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Returning this nested type is what makes the cast in getImplData succeed.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor,
  // where ImplData is this page's nested type, so a replacement implementation must declare
  // exactly that signature. Unchecked exceptions propagate unchanged, and checked reflection
  // failures are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      java.lang.reflect.Constructor<? extends AbstractTemplateImpl> c = p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class });
      return (AbstractTemplateImpl)c.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new RmanDetailUsagePageImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments and renders nothing until renderTo is called; renderTo goes through
  // render, so output is flushed.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbCluster p_cluster, final com.wellerix.server.web.cmf.view.View p_view, final java.util.List<java.util.Map<String, String>> p_contexts, final boolean p_isResourceManagementEnabled)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RmanDetailUsagePage.this.render(jamonWriter, p_cluster, p_view, p_contexts, p_isResourceManagementEnabled);
      }
    };
  }
  
  // Same as renderNoFlush but flushes the writer afterwards.
  public void render(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbCluster p_cluster, com.wellerix.server.web.cmf.view.View p_view, java.util.List<java.util.Map<String, String>> p_contexts, boolean p_isResourceManagementEnabled)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_cluster, p_view, p_contexts, p_isResourceManagementEnabled);
    jamonWriter.flush();
  }
  
  // The arguments must be stored before constructImpl because the implementation copies them into
  // final fields in its constructor. reset() then runs only after rendering returns normally; if
  // rendering throws, it is not reached.
  public void renderNoFlush(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbCluster p_cluster, com.wellerix.server.web.cmf.view.View p_view, java.util.List<java.util.Map<String, String>> p_contexts, boolean p_isResourceManagementEnabled)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(p_cluster);
    implData.setView(p_view);
    implData.setContexts(p_contexts);
    implData.setIsResourceManagementEnabled(p_isResourceManagementEnabled);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // The base layout calls renderChild with its own cluster, so only view, contexts and the flag
  // are captured here.
  public RmanBase.ParentRenderer makeParentRenderer(final com.wellerix.server.web.cmf.view.View p_view, final java.util.List<java.util.Map<String, String>> p_contexts, final boolean p_isResourceManagementEnabled)
  {
    return new RmanBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbCluster cluster)
        throws java.io.IOException
      {
        RmanDetailUsagePage.this.renderNoFlush(jamonWriter, cluster, p_view, p_contexts, p_isResourceManagementEnabled);
      }
    };
  }
}
