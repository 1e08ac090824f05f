/*
 * Template proxy for a debug page whose two required arguments are a ServiceHandlerRegistry and a
 * Release. Callers pass both to render, renderNoFlush, makeRenderer or makeParentRenderer.
 * renderNoFlush stores them in the ImplData, has the template manager build the implementation
 * from that data, renders it and resets. The deferred forms keep the two values in final
 * parameters and pass them on when rendering finally happens.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.Release;

/**
 * Unlike the demo pages, this declaration lists the required arguments shr and release ahead of
 * the six inherited optional ones.
 */
@org.jamon.annotations.Template(
  signature="23B7F2A2A769810E969869708B1135B3",
  inheritanceDepth=3,
  requiredArguments= {@org.jamon.annotations.Argument(name = "shr", type = "ServiceHandlerRegistry"), @org.jamon.annotations.Argument(name = "release", type = "Release")},
  optionalArguments= {@org.jamon.annotations.Argument(name = "pageId", type = "String"), @org.jamon.annotations.Argument(name = "pageClass", type = "String"), @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
  methods={@org.jamon.annotations.Method(
  name="bodyclass"), @org.jamon.annotations.Method(
  name="renderTitleBar"), @org.jamon.annotations.Method(
  name="pageclass"), @org.jamon.annotations.Method(
  name="title")}
)
public class ScmCommandMap
  extends com.wellerix.server.web.cmf.debug.DebugBase
{
  
  public ScmCommandMap(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ScmCommandMap(String p_path)
  {
    super(p_path);
  }
  
  public ScmCommandMap()
  {
    super("/com/wellerix/server/web/cmf/debug/ScmCommandMap");
  }
  
  // Carries the two required arguments alongside the inherited optional ones; neither has a
  // default, so each getter returns null until its setter runs.
  public static class ImplData
    extends com.wellerix.server.web.cmf.debug.DebugBase.ImplData
  {
    public void setShr(ServiceHandlerRegistry p_shr) { this.m_shr = p_shr; }
    private ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr() { return m_shr; }
    public void setRelease(Release p_release) { this.m_release = p_release; }
    private Release m_release;
    public Release getRelease() { return m_release; }
  }
    
  public interface Intf
    extends com.wellerix.server.web.cmf.debug.DebugBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Needs a public constructor with parameters (TemplateManager, ImplData); a checked reflection
  // failure is wrapped in RuntimeException, while runtime exceptions pass through unwrapped.
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(
          org.jamon.TemplateManager.class,
          ImplData.class
        )
        .newInstance(
          getTemplateManager(),
          getImplData()
        );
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ScmCommandMapImpl(getTemplateManager(), getImplData());
  }
  
  // The arguments are captured now but applied only when renderTo runs, so the registry and
  // release given here are the ones rendered, even if other calls on this proxy happen in between.
  public org.jamon.Renderer makeRenderer(
    final ServiceHandlerRegistry shr,
    final Release release)
  {
    
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ScmCommandMap.this.render(jamonWriter
          ,shr
          ,release
        );
      }
    };
  }
  public void render(final java.io.Writer jamonWriter
    ,final ServiceHandlerRegistry shr
    ,final Release release)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
      ,shr
      ,release
    );
    // Flushing happens only after the whole page is written; renderNoFlush leaves the flush to its
    // caller.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter
    ,final ServiceHandlerRegistry shr
    ,final Release release)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    // Both setters must run before constructImpl, because the implementation receives this
    // ImplData when it is built.
    implData.setShr(shr);
    implData.setRelease(release);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
      );
    // Skipped when rendering throws, so in that case this call does not clear the data set above.
    reset();
  }
  
  public com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer makeParentRenderer(
    final ServiceHandlerRegistry shr,
    final Release release)
  {
    return new ParentRenderer()
    {
      
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ScmCommandMap.this.renderNoFlush(jamonWriter
          ,shr
          ,release
        );
      }
      
    };
  }
  
}
