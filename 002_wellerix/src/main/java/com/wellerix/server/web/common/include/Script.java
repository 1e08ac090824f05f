/*
 * Renders a script tag for a source path as a child of the StaticResource template. The source
 * given to render or renderNoFlush is stored in the inherited ImplData, and the template manager
 * builds a ScriptImpl from the manager and that ImplData. StaticResourceImpl.renderNoFlush calls
 * child_render_1, which writes a script tag whose src is the source plus "?v=" and the server
 * version. makeParentRenderer and makeRenderer wrap the same work in callbacks that run later.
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
  signature="9C3D5E7F1A2B4C6D8E0F1A3B5C7D9E2F",
  requiredArguments={
    @Argument(name="source", type="String")},
  inheritanceDepth=1)

public class Script
  extends StaticResource
{


  public Script(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Script(String p_path)
  {
    super(p_path);
  }

  public Script()
  {
    super("/com/wellerix/server/web/common/include/Script");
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
    // The cast holds because makeImplData, above, creates a Script.ImplData.
    return (ImplData) super.getImplData();
  }

  public AbstractTemplateImpl constructImpl(
    Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Finds the (TemplateManager, ImplData) constructor by reflection. A runtime exception
      // passes through unchanged, and a checked reflective failure is wrapped in a
      // RuntimeException.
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
    return new ScriptImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final String source)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        Script.this.render(jamonWriter, source);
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
    // The source is set just above because ScriptImpl's constructor copies it out of ImplData.
    Script.Intf instance = (Script.Intf) getTemplateManager().constructImpl(this);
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
        Script.this.renderNoFlush(jamonWriter, source);
      }
    }
    ;
  }

}
