/*
 * Lets callers render an argument-free template into a Writer. The template manager builds a
 * FileSearchFilterImpl, or a class the manager chooses, to write the markup. Each renderNoFlush
 * builds a fresh implementation and then resets the proxy.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

/**
 * builds the filter portion of the search panel
 */
@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class FileSearchFilter
  extends org.jamon.AbstractTemplateProxy
{
  public FileSearchFilter(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected FileSearchFilter(java.lang.String p_path)
  {
    super(p_path);
  }

  public FileSearchFilter()
  {
    super("/com/wellerix/server/web/cmf/reports/diskUsage/include/FileSearchFilter");
  }

  /**
   * Empty because the template takes no arguments. It still has to exist, since constructImpl
   * looks up a constructor taking (TemplateManager, ImplData).
   */
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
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

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
      try
      {
        // Checked reflection errors, such as a missing public constructor, are wrapped in
        // RuntimeException; unchecked ones are rethrown as they are.
        return p_class.getConstructor(new Class<?>[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new FileSearchFilterImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter
        );
      }
    };
  }

  public void render(java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
    );
    // The flush happens only after the implementation has written everything, so a failed render
    // leaves the writer unflushed.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    // The implementation is built per call from the current ImplData, and reset follows, so no
    // per-render state stays on the proxy.
    Intf impl = (Intf) getTemplateManager().constructImpl(this);
    impl.renderNoFlush(jamonWriter
    );
    reset();
  }
}
