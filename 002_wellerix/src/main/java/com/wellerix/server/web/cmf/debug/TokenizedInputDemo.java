/*
 * Renders a debug page template that takes no required arguments of its own. Every public entry
 * point ends in renderNoFlush: makeRenderer wraps render, render adds a flush, and
 * makeParentRenderer lets an enclosing template call renderNoFlush as its child. renderNoFlush
 * asks the template manager for an implementation built from this proxy's ImplData, writes it,
 * then calls reset.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature="23E229FD3BCB9B10FCF93BCAA100BD2A",
  inheritanceDepth=3,
  optionalArguments={
      @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
      @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  methods={
      @org.jamon.annotations.Method(name = "title"),
      @org.jamon.annotations.Method(name = "bodyclass")
  }
)
public class TokenizedInputDemo
  extends DebugBase
{
  
  
  public TokenizedInputDemo(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected TokenizedInputDemo(String p_path)
  {
    super(p_path);
  }
  
  public TokenizedInputDemo()
  {
    super("/com/wellerix/server/web/cmf/debug/TokenizedInputDemo");
  }
  
  public static class ImplData
    extends DebugBase.ImplData
  {
    
  }
  
  public interface Intf
    extends DebugBase.Intf
  {
    
    public void renderNoFlush(final Writer jamonWriter) throws IOException;
    
  }
  
  // getImplData's downcast holds only because this returns the TokenizedInputDemo.ImplData
  // subtype.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new TokenizedInputDemo.ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up a public constructor taking exactly (TemplateManager,
      // TokenizedInputDemo.ImplData). Runtime exceptions pass through unchanged. Checked failures,
      // such as a missing constructor or one that throws, are wrapped in RuntimeException.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, TokenizedInputDemo.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TokenizedInputDemoImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        TokenizedInputDemo.this.render(jamonWriter);
      }
    };
  }

  
  // Flushes only after the whole body is written. renderNoFlush is the variant for output that an
  // enclosing template flushes itself.
  public void render(final Writer jamonWriter) throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  
  public void renderNoFlush(final Writer jamonWriter) throws IOException
  {
    // The cast requires the manager's implementation to implement Intf. reset runs only if
    // rendering returns normally, since an IOException skips it.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        TokenizedInputDemo.this.renderNoFlush(jamonWriter);
      }
    };
  }
  
}
