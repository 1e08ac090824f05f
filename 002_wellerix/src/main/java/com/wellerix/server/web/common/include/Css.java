/*
 * Renders the Css template for a source path as a child of the StaticResource template. The source
 * given to render or renderNoFlush is stored in the inherited ImplData. The template manager
 * builds a CssImpl from the manager and that ImplData, and the implementation writes the output.
 * makeParentRenderer gives the parent template a callback that renders this child with a source,
 * and makeRenderer defers the same work until renderTo is called.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature="5B0E2E6C8E7D4C4F9A1B3C2D1E0F9A8B",
  requiredArguments={
    @Argument(name="source", type="String")},
  inheritanceDepth=1)

public class Css
  extends StaticResource
{


  public Css(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Css(String p_path)
  {
    super(p_path);
  }

  public Css()
  {
    super("/com/wellerix/server/web/common/include/Css");
  }

  public static class ImplData
    extends StaticResource.ImplData
  {

  }

  public interface Intf
    extends StaticResource.Intf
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
    // The cast holds because makeImplData, above, creates a Css.ImplData.
    return (ImplData) super.getImplData();
  }

  public AbstractTemplateImpl constructImpl(
    Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Finds the implementation's (TemplateManager, ImplData) constructor by reflection. A
      // runtime exception passes through unchanged, while checked reflective failures, such as a
      // missing constructor, are wrapped in a RuntimeException.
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
    return new CssImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final String source)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        Css.this.render(jamonWriter, source);
      }
    };
  }

  public void render(final Writer jamonWriter, final String source)
    throws IOException
  {
    renderNoFlush(jamonWriter, source);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, final String source)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setSource(source);
    // setSource comes from StaticResource.ImplData. It must run before construction so that the
    // implementation sees this call's source.
    Css.Intf instance = (Css.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public StaticResource.ParentRenderer makeParentRenderer()
  {
    return new StaticResource.ParentRenderer() {

      @Override
      protected void renderChild(final Writer jamonWriter, final String source)
        throws IOException
      {
        // This uses renderNoFlush, so rendering through the parent never flushes the writer
        // itself.
        Css.this.renderNoFlush(jamonWriter, source);
      }
    }
    ;
  }

}
