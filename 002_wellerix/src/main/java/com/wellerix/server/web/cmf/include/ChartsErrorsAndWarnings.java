/*
 * Jamon template proxy for the charts error and warning panel, which takes no arguments. Rendering
 * goes through the TemplateManager, which builds a ChartsErrorsAndWarningsImpl over this proxy's
 * ImplData and lets it write the markup. render() adds a flush, and makeRenderer() wraps render()
 * so it can be called later.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class ChartsErrorsAndWarnings
  extends AbstractTemplateProxy
{
  public ChartsErrorsAndWarnings(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ChartsErrorsAndWarnings(String p_path)
  {
    super(p_path);
  }

  public ChartsErrorsAndWarnings()
  {
    super("/com/wellerix/server/web/cmf/include/ChartsErrorsAndWarnings");
  }

  /**
   * Holds no values, since the template has no arguments; it gives the impl constructor the
   * parameter type it expects.
   */
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
  }

  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ChartsErrorsAndWarnings.ImplData();
  }

  @Override
  public ChartsErrorsAndWarnings.ImplData getImplData()
  {
    return (ChartsErrorsAndWarnings.ImplData) super.getImplData();
  }

  /**
   * Builds the impl by reflection through its (TemplateManager, ImplData) constructor. Runtime
   * exceptions pass through unchanged, and checked ones, such as a missing constructor, are
   * wrapped in a RuntimeException.
   */
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { TemplateManager.class, ChartsErrorsAndWarnings.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
   * Direct path that builds ChartsErrorsAndWarningsImpl without reflection, over the same manager
   * and data.
   */
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ChartsErrorsAndWarningsImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer()
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(final Writer jamonWriter) throws IOException
      {
        ChartsErrorsAndWarnings.this.render(jamonWriter);
      }
    };
  }

  public void render(final Writer jamonWriter) throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter) throws IOException
  {
    ChartsErrorsAndWarnings.Intf instance = (ChartsErrorsAndWarnings.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy once the impl has written, so the next render starts from fresh ImplData.
    reset();
  }
}
