/*
 * Emits a fixed block of client-side Knockout templates for resource-management status. It is a
 * Jamon template proxy with no arguments: every render path has the TemplateManager build the
 * implementation from the current ImplData, lets it write, then resets. render also flushes, while
 * makeRenderer defers the work until renderTo is called.
 */
package com.wellerix.server.web.cmf.rman.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(signature = "16641E4377F3F072614EBF98F7B441F9")
public class StatusTemplates
  extends AbstractTemplateProxy
{
  public StatusTemplates(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected StatusTemplates(String p_path)
  {
    super(p_path);
  }
  
  public StatusTemplates()
  {
    super("/com/wellerix/server/web/cmf/rman/include/StatusTemplates");
  }
  
  /**
   * Carries no fields. Its type is still what the constructor lookup in constructImpl matches.
   */
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {}
  
  public static interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Requires an implementation constructor of exactly (TemplateManager,
      // StatusTemplates.ImplData). Checked reflection failures, including exceptions thrown inside
      // that constructor, are rethrown wrapped in RuntimeException.
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new StatusTemplatesImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      // Each call renders and flushes; creating the renderer writes nothing.
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        StatusTemplates.this.render(jamonWriter);
      }
    };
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
    // No arguments need storing first. reset() is reached only when rendering returns without
    // throwing.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
