/*
 * Proxy for an argument-free template that renders a fixed hidden field. Calling render or
 * renderNoFlush asks the template manager for an implementation built from this proxy's data,
 * writes through it, then resets the proxy. ImplData adds nothing to the base class.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class NoCDHPackageSelection
  extends org.jamon.AbstractTemplateProxy
{
  public NoCDHPackageSelection(org.jamon.TemplateManager p_manager)
  { super(p_manager);
  }

  protected NoCDHPackageSelection(String p_path)
  { super(p_path);
  }

  public NoCDHPackageSelection()
  { super("/com/wellerix/server/web/cmf/wizard/hosts/NoCDHPackageSelection");
  }

  static public class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  /**
   * The class must have a public (TemplateManager, ImplData) constructor. Runtime exceptions pass
   * through unchanged, and checked reflection failures are wrapped in a RuntimeException.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new NoCDHPackageSelectionImpl(getTemplateManager(), getImplData());
  }

  /**
   * Nothing is written until renderTo runs, and each renderTo call renders and flushes.
   */
  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public final void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        NoCDHPackageSelection.this.render(jamonWriter
        );
      }
    };
  }

  public void render(final java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
    );
    // Flushes only after the full output is written; renderNoFlush alone never flushes.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    // reset runs after the implementation has written its output, clearing the proxy's stored data
    // for the next render.
    reset();
  }

}
