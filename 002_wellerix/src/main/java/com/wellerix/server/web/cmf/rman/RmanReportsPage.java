/*
 * Template proxy for the resource reports page, whose only argument is the cluster. render and
 * renderNoFlush store the cluster in ImplData, ask the template manager for an implementation
 * built through the constructImpl overloads as an RmanReportsPageImpl, render it and call reset().
 * makeRenderer defers that call, and makeParentRenderer lets the base layout pass the cluster in.
 */
package com.wellerix.server.web.cmf.rman;

import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;

/**
 * Only the cluster is required; the remaining optional arguments belong to the base layout.
 */
@org.jamon.annotations.Template(requiredArguments={@org.jamon.annotations.Argument(name="cluster", type="DbCluster")}, optionalArguments={@org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="selectedTab", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")}, methods={@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title")}, signature="6B0347AAC307AF1AB033B4AF94170C77", inheritanceDepth=4)
public class RmanReportsPage
  extends com.wellerix.server.web.cmf.rman.RmanBase
{
  public RmanReportsPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RmanReportsPage(String path)
  {
    super(path);
  }
  
  public RmanReportsPage()
  {
    super("/com/wellerix/server/web/cmf/rman/RmanReportsPage");
  }
  
  // Adds no fields; it exists so the reflective constructor lookup and the getImplData cast use
  // this page's type.
  public static class ImplData
    extends com.wellerix.server.web.cmf.rman.RmanBase.ImplData
  {}
  
  public static abstract interface Intf
    extends com.wellerix.server.web.cmf.rman.RmanBase.Intf
  {
    public abstract void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Finds the (TemplateManager, ImplData) constructor reflectively. Unchecked exceptions are
  // rethrown as is, and checked reflection failures are wrapped in RuntimeException.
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
    return new RmanReportsPageImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbCluster p_cluster)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RmanReportsPage.this.render(jamonWriter, p_cluster);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbCluster p_cluster)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_cluster);
    jamonWriter.flush();
  }
  
  // The cluster must be set before constructImpl because the implementation copies it in its
  // constructor; reset() follows only a normal return.
  public void renderNoFlush(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbCluster p_cluster)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(p_cluster);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Needs no captured arguments, since the base layout passes the cluster to renderChild.
  public RmanBase.ParentRenderer makeParentRenderer()
  {
    return new RmanBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbCluster cluster)
        throws java.io.IOException
      {
        RmanReportsPage.this.renderNoFlush(jamonWriter, cluster);
      }
    };
  }
}
