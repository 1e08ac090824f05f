/*
 * Template proxy for the progress widget demo page. It has no page-specific arguments, so its
 * ImplData adds nothing to DebugBase's. Every rendering path (render, makeRenderer's renderTo, a
 * parent's renderChild) leads to renderNoFlush. That method asks the template manager for an
 * implementation bound to this proxy, writes it, then calls reset.
 */
package com.wellerix.server.web.cmf.debug;

/**
 * Declares the six optional arguments and four methods this template inherits.
 */
@org.jamon.annotations.Template(
  signature="6A07B49D3420581188033D5B132AAE4E",
  inheritanceDepth=3,
  optionalArguments= {@org.jamon.annotations.Argument(name = "pageId", type = "String"), @org.jamon.annotations.Argument(name = "pageClass", type = "String"), @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
  methods={@org.jamon.annotations.Method(
  name="bodyclass"), @org.jamon.annotations.Method(
  name="renderTitleBar"), @org.jamon.annotations.Method(
  name="pageclass"), @org.jamon.annotations.Method(
  name="title")}
)
public class ProgressDemo
  extends com.wellerix.server.web.cmf.debug.DebugBase
{
  
  public ProgressDemo(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ProgressDemo(String p_path)
  {
    super(p_path);
  }
  
  public ProgressDemo()
  {
    super("/com/wellerix/server/web/cmf/debug/ProgressDemo");
  }
  
  public static class ImplData
    extends com.wellerix.server.web.cmf.debug.DebugBase.ImplData
  {
    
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
  
  // The cast holds because makeImplData creates this ImplData type; a subclass that overrides
  // makeImplData must keep returning a subtype of it.
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Reflective variant that requires a public (TemplateManager, ImplData) constructor. Checked
  // exceptions such as NoSuchMethodException come back wrapped in RuntimeException, while runtime
  // exceptions are rethrown as they are.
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
  
  // Direct variant that always yields a ProgressDemoImpl.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ProgressDemoImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(
    )
  {
    
    // Captures nothing but this proxy, so rendering waits until renderTo is called.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ProgressDemo.this.render(jamonWriter
        );
      }
    };
  }
  public void render(final java.io.Writer jamonWriter
    )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
    );
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter
    )
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
      );
    reset();
  }
  
  public com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer makeParentRenderer(
    )
  {
    // Lets an enclosing template render this page as its child without flushing the shared writer.
    return new ParentRenderer()
    {
      
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ProgressDemo.this.renderNoFlush(jamonWriter
        );
      }
      
    };
  }
  
}
