/*
 * Front end for the export page, a template with no arguments. renderNoFlush asks the
 * TemplateManager for the implementation, renders it, and then resets. render adds a flush after
 * that. makeRenderer and makeParentRenderer defer the same calls for later use or for a wrapping
 * parent template.
 */
package com.wellerix.server.web.cmf;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;

/**
 * The annotation lists only the template methods inherited from the base; no arguments are
 * required.
 */
@org.jamon.annotations.Template(
    signature = "3717FB77A7903CACE48EEC8D205D31E0"
  , methods = 
    {  @org.jamon.annotations.Method(name = "extraheader")
     , @org.jamon.annotations.Method(name = "title")
     , @org.jamon.annotations.Method(name = "cmfJS")
     , @org.jamon.annotations.Method(name = "cmfCSS")
     , @org.jamon.annotations.Method(name = "extrafooter")
     , @org.jamon.annotations.Method(name = "bodyclass")}
  , inheritanceDepth = 2
  )
public class Export
  extends com.wellerix.server.web.common.ContentBase
{
  public Export(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  public Export()
  {
    super("/com/wellerix/server/web/cmf/Export");
  }

  // Empty, because the template takes no arguments of its own.
  public static class ImplData
    extends com.wellerix.server.web.common.ContentBase.ImplData
  {
  }
  protected interface Intf
    extends com.wellerix.server.web.common.ContentBase.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  @Override
  protected ImplData makeImplData()
  {
    ImplData d = new ImplData();
    return d;
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // The target class needs a public constructor that takes a TemplateManager and an
  // Export.ImplData. Checked exceptions are wrapped, and runtime exceptions are rethrown as they
  // are.
  public AbstractTemplateImpl constructImpl(java.lang.Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new java.lang.Class[] { org.jamon.TemplateManager.class, Export.ImplData.class }).newInstance(new java.lang.Object[] { getTemplateManager(), getImplData() });
    }
    catch(java.lang.RuntimeException e) { throw e; }
    catch(java.lang.Exception e) { throw new java.lang.RuntimeException(e); }
  }

  // Always builds ExportImpl directly.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.ExportImpl(getTemplateManager(), getImplData());
  }

  // Nothing is captured, so every call to renderTo renders the page again and flushes.
  public Renderer makeRenderer()
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Export.this.render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Export.Intf instance = (Export.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after rendering, so the proxy can be used again.
    reset();
  }

  // Leaves flushing to the parent, because it calls renderNoFlush.
  public Export.ParentRenderer makeParentRenderer()
  {
    return new Export.ParentRenderer() {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Export.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
