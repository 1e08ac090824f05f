/*
 * Works as the Jamon proxy for a heatmap debug page under the DebugBase layout. render and
 * renderNoFlush get an implementation from the TemplateManager, which uses its ImplData. They
 * render it through Intf and then reset the proxy. makeRenderer and makeParentRenderer wrap this
 * same path, for standalone output and for DebugBase rendering this page as its child body.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature="23E229FD3BCB9B10FCF93BCAA100BD2A",
    methods={
        @Method(name="title"),
        @Method(name="bodyclass")
    },
    inheritanceDepth=3,
    optionalArguments={
        @Argument(name="loggedIn", type="boolean"),
        @Argument(name="selectedAppTab", type="String")
    }
)
public class HeatmapDemo extends DebugBase
{
  public HeatmapDemo(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HeatmapDemo(String p_path)
  {
    super(p_path);
  }
  
  // This constructor's path string names the template's location.
  public HeatmapDemo()
  {
    super("/com/wellerix/server/web/cmf/debug/HeatmapDemo");
  }
  
  public static class ImplData
    extends DebugBase.ImplData
  {}
  
  public static abstract interface Intf
    extends DebugBase.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Finds the (TemplateManager, ImplData) constructor reflectively. Unchecked exceptions are
  // rethrown unchanged, and checked ones are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> _jamon_cons = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return (AbstractTemplateImpl)_jamon_cons.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    // The non-reflective path, which always creates HeatmapDemoImpl.
    return new HeatmapDemoImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        HeatmapDemo.this.render(jamonWriter);
      }
    };
  }
  
  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    // The flush happens once, after the full page has been written.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() is skipped when rendering throws an IOException.
    reset();
  }
  
  public DebugBase.ParentRenderer makeParentRenderer()
  {
    return new DebugBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        // The child render leaves flushing to the parent layout.
        HeatmapDemo.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
