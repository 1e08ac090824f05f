/*
 * Declares the Jamon proxy for a template with no arguments. A caller creates it with a
 * TemplateManager or with the default template path, then calls render or renderNoFlush.
 * renderNoFlush asks the manager to build an implementation for this proxy, has that
 * implementation write to the writer, then resets the proxy. The manager can either pick the class
 * itself and call back into constructImpl(Class) by reflection, or fall back to constructImpl(),
 * which builds ListBuilderImpl directly.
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

public class ListBuilder
  extends AbstractTemplateProxy
{


  public ListBuilder(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ListBuilder(String p_path)
  {
    super(p_path);
  }

  /**
   * The path names the template so a manager can resolve it without an explicit class.
   */
  public ListBuilder()
  {
    super("/com/wellerix/server/web/common/include/ListBuilder");
  }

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

  /**
   * Supplies this class's ImplData, which getImplData below casts back to.
   */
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
   * Needs a public constructor that takes (TemplateManager, ImplData). Runtime exceptions pass
   * through unchanged, while checked reflection failures, such as a missing constructor, are
   * wrapped in RuntimeException so callers never have to declare them.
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

  protected AbstractTemplateImpl constructImpl()
  {
    return new ListBuilderImpl(getTemplateManager(), getImplData());
  }

  /**
   * Defers output until renderTo is called, then goes through render, so that output is flushed.
   */
  public Renderer makeRenderer()
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        ListBuilder.this.render(jamonWriter);
      }
    };
  }

  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  /**
   * Does not flush. reset runs only after a successful render, so if the implementation throws,
   * the proxy is not reset.
   */
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    ListBuilder.Intf instance = (ListBuilder.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
