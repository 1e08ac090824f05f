/*
 * Proxy for an argument-free template that renders the parcel version choice. render and
 * renderNoFlush ask the template manager to build an implementation from this proxy's empty data,
 * write through it, then reset the proxy. Only render flushes the writer.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class ParcelSelection
  extends org.jamon.AbstractTemplateProxy
{
  public ParcelSelection(org.jamon.TemplateManager p_manager)
  { super(p_manager);
  }

  protected ParcelSelection(String p_path)
  { super(p_path);
  }

  public ParcelSelection()
  { super("/com/wellerix/server/web/cmf/wizard/hosts/ParcelSelection");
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
   * Requires a public (TemplateManager, ImplData) constructor. Checked exceptions from reflection
   * are wrapped, and runtime exceptions are rethrown unchanged.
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
    return new ParcelSelectionImpl(getTemplateManager(), getImplData());
  }

  /**
   * Rendering is deferred until renderTo, and each call renders and flushes.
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
        ParcelSelection.this.render(jamonWriter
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
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    // Clears the proxy's stored data once the implementation has finished writing.
    reset();
  }

}
