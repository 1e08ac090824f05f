/*
 * Template proxy for the parcel progress demo page. Callers build it from a template manager or a
 * path, then use render, renderNoFlush, makeRenderer or makeParentRenderer. Each of these ends in
 * renderNoFlush, which has the manager build an implementation from this proxy's ImplData and
 * writes it out. The page takes no arguments of its own, so only the optional arguments inherited
 * from DebugBase travel in the data object.
 */
package com.wellerix.server.web.cmf.debug;

/**
 * Records the optional arguments and the overridable methods, renderTitleBar among them, that this
 * template inherits at depth three.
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
public class ParcelProgressDemo
  extends com.wellerix.server.web.cmf.debug.DebugBase
{
  
  public ParcelProgressDemo(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass pass its own template path instead of the fixed one used by the no-argument
  // constructor.
  protected ParcelProgressDemo(String p_path)
  {
    super(p_path);
  }
  
  public ParcelProgressDemo()
  {
    super("/com/wellerix/server/web/cmf/debug/ParcelProgressDemo");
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
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Builds the implementation reflectively, so the class must have a public constructor taking
  // (TemplateManager, ImplData). Unchecked exceptions pass through unchanged, and checked
  // reflection failures are wrapped in RuntimeException. An exception thrown inside that
  // constructor first arrives wrapped in InvocationTargetException.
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
    return new ParcelProgressDemoImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(
    )
  {
    
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ParcelProgressDemo.this.render(jamonWriter
        );
      }
    };
  }
  // Same as renderNoFlush, then flushes the writer; the flush is skipped if rendering throws.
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
    // Runs only after a successful render, because an exception from the implementation skips it.
    reset();
  }
  
  public com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer makeParentRenderer(
    )
  {
    return new ParentRenderer()
    {
      
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ParcelProgressDemo.this.renderNoFlush(jamonWriter
        );
      }
      
    };
  }
  
}
