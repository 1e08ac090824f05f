/*
 * Declares the Jamon proxy for the ListBuilder row template. Like other argument-free proxies, it
 * either lets the TemplateManager pick the implementation class and build it through
 * constructImpl(Class), or builds ListBuilderTemplateImpl directly through constructImpl(). Each
 * renderNoFlush builds a fresh implementation, writes once, and then resets the proxy's ImplData
 * so the same proxy can render again.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(
  signature="16641E4377F3F072614EBF98F7B441F9")

public class ListBuilderTemplate
  extends AbstractTemplateProxy
{


  /**
   * Uses the caller's TemplateManager to resolve the implementation.
   */
  public ListBuilderTemplate(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ListBuilderTemplate(String p_path)
  {
    super(p_path);
  }

  /**
   * Passes this template's own path so a default manager can locate it.
   */
  public ListBuilderTemplate()
  {
    super("/com/wellerix/server/web/common/include/ListBuilderTemplate");
  }

  /**
   * Empty because the template takes no arguments.
   */
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {

  }

  public interface Intf
    extends AbstractTemplateProxy.Intf
  {


    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  /**
   * Reflection needs a public (TemplateManager, ImplData) constructor, which
   * ListBuilderTemplateImpl has. Any checked failure is rethrown as RuntimeException, and runtime
   * exceptions are rethrown as they are.
   */
  public AbstractTemplateImpl constructImpl(
    Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      java.lang.reflect.Constructor<? extends AbstractTemplateImpl> c
        = p_class.getConstructor(new Class[] {TemplateManager.class,  ImplData.class});
      return c.newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  /**
   * Builds the implementation directly, without reflection.
   */
  protected AbstractTemplateImpl constructImpl()
  {
    return new ListBuilderTemplateImpl(getTemplateManager(), getImplData());
  }

  /**
   * Each renderTo call runs a full render, including the flush.
   */
  public Renderer makeRenderer()
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        ListBuilderTemplate.this.render(jamonWriter);
      }
    };
  }

  /**
   * Flushes right after writing, so call this only when the writer may be flushed at this point.
   */
  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  /**
   * reset is called after the write so the proxy can be used again. It does not run if
   * renderNoFlush throws.
   */
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    ListBuilderTemplate.Intf instance = (ListBuilderTemplate.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
