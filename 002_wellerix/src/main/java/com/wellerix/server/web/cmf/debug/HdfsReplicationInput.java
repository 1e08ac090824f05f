/*
 * Acts as a Jamon template proxy for a debug page built on the DebugBase layout. Callers set
 * arguments on ImplData, then call render or renderNoFlush. The proxy asks the TemplateManager for
 * an implementation bound to its ImplData, renders it through Intf, and then calls reset().
 * makeRenderer wraps render for deferred output, and makeParentRenderer lets DebugBase call this
 * page as its child content.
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

/**
 * Records the inheritance depth of 3, the title and bodyclass methods, and the optional loggedIn
 * and selectedAppTab arguments.
 */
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
public class HdfsReplicationInput extends DebugBase
{
  public HdfsReplicationInput(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HdfsReplicationInput(String p_path)
  {
    super(p_path);
  }
  
  public HdfsReplicationInput()
  {
    // Uses the template's own path string, which identifies the template without a
    // TemplateManager.
    super("/com/wellerix/server/web/cmf/debug/HdfsReplicationInput");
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
  
  // Looks up a constructor taking (TemplateManager, ImplData) by reflection. Runtime exceptions
  // pass through unchanged, and checked reflection failures are wrapped in RuntimeException.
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
    // Builds HdfsReplicationInputImpl directly, without the reflective lookup.
    return new HdfsReplicationInputImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        HdfsReplicationInput.this.render(jamonWriter);
      }
    };
  }
  
  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    // render differs from renderNoFlush only by flushing the writer at the end.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() runs only after a successful render; an IOException from the implementation skips
    // it.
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
        // As a child, it renders without flushing so that the parent controls the output.
        HdfsReplicationInput.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
