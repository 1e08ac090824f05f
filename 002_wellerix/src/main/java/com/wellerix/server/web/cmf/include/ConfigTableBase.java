/*
 * Abstract proxy for a template that has no arguments of its own and is written only through a
 * child. A ParentRenderer subclass supplies renderChild; render and renderNoFlush call into it,
 * and makeRenderer calls render.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

/**
 * Parent template of the configuration tables: the table with its header row, whose body the
 * child template writes, followed by the list builder.
 */
@Template(
  signature="758EB7E971000E2D7DEA4CAEB7C78620")
public abstract class ConfigTableBase
  extends AbstractTemplateProxy
{


  public ConfigTableBase(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ConfigTableBase(String p_path)
  {
    super(p_path);
  }

  /**
   * Adds no fields: this template takes no arguments, so the base data is all it carries.
   */
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {

  }

  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }

    public void render(final Writer jamonWriter)
      throws IOException
    {
      // The whole child output is written first, so the writer is flushed once per call, after the
      // body.
      renderNoFlush(jamonWriter);
      jamonWriter.flush();
    }

    public void renderNoFlush(final Writer jamonWriter)
      throws IOException
    {
      renderChild(jamonWriter);
    }

    public Renderer makeRenderer()
    {
      return new AbstractRenderer() {
        @Override
        public void renderTo(final Writer jamonWriter)
          throws IOException
        {
          // Goes through render rather than renderNoFlush, so each renderTo on the returned
          // Renderer also flushes the writer.
          ParentRenderer.this.render(jamonWriter);
        }
      };
    }

    protected abstract void renderChild(final Writer jamonWriter)
      throws IOException;
  }

  public interface Intf
    extends AbstractTemplateProxy.Intf
  {

  }

}
