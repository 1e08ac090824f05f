/*
 * Jamon template proxy for a debug page that shows a chart sandbox. It takes no required
 * arguments; only the optional loggedIn and selectedAppTab come from DebugBase. Every render path
 * ends in renderNoFlush. That method asks the TemplateManager for an implementation bound to this
 * proxy's ImplData, writes to the caller's Writer, and then resets the proxy. AnyChartDebugImpl is
 * the default implementation, which the no-argument constructImpl builds directly.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Debug sandbox page for the AnyChart JavaScript library.
 */
@Template(
    signature = "23E229FD3BCB9B10FCF93BCAA100BD2A",
    inheritanceDepth = 3,
    optionalArguments = {@Argument(name="loggedIn", type="boolean"),
                         @Argument(name="selectedAppTab", type="String")},
    methods = {@Method(name="title"), @Method(name="bodyclass")}
)
public class AnyChartDebug extends DebugBase
{
  public AnyChartDebug(TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected AnyChartDebug(String p_path)
  {
    super(p_path);
  }
  public AnyChartDebug()
  {
    super("/com/wellerix/server/web/cmf/debug/AnyChartDebug");
  }
  public static class ImplData extends DebugBase.ImplData
  {
    
  }
  public interface Intf extends DebugBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new AnyChartDebug.ImplData();
  }
  
  @Override
  public AnyChartDebug.ImplData getImplData() {
    return (AnyChartDebug.ImplData) super.getImplData();
  }
  
  // This is the reflective route for an implementation class chosen by the TemplateManager. The
  // class must declare a public constructor taking exactly (TemplateManager,
  // AnyChartDebug.ImplData). Unchecked exceptions pass through unchanged, while checked reflection
  // failures, such as a missing constructor, are wrapped in RuntimeException.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class) 
  {
    try {
      return p_class
        .getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          AnyChartDebug.ImplData.class })
      .newInstance(new Object [] { getTemplateManager(),
        getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new AnyChartDebugImpl(getTemplateManager(), getImplData());
  }
  // Defers rendering until renderTo is called, and goes through render, so the writer is flushed
  // afterwards.
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        AnyChartDebug.this.render(jamonWriter);
      }
    }
    ;
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    AnyChartDebug.Intf instance = (AnyChartDebug.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Used when this page is the child of a DebugBase layout: the parent calls renderChild, which
  // uses renderNoFlush so that flushing is left to the outer render.
  public DebugBase.ParentRenderer makeParentRenderer()
  {
    return new DebugBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        AnyChartDebug.this.renderNoFlush(jamonWriter
        );
      }
    }
    ;
  }
  
}
