/*
 * Lets callers render the path selector template into a Writer, optionally choosing the input
 * element's id first through setInputId. The rendering is done by an implementation object that
 * the template manager builds from this proxy's ImplData. renderNoFlush calls reset after each
 * render, so inputId has to be set again before every render.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

@org.jamon.annotations.Template(signature="0F359E9D18CF93520840CE30116DAF7C", optionalArguments = { @org.jamon.annotations.Argument(name = "inputId", type = "String")})
public class FilePathSelector
  extends org.jamon.AbstractTemplateProxy
{
  protected String inputId;

  public FilePathSelector(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected FilePathSelector(java.lang.String p_path)
  {
    super(p_path);
  }

  public FilePathSelector()
  {
    super("/com/wellerix/server/web/cmf/reports/diskUsage/include/FilePathSelector");
  }

  // Holds the arguments for one render. The IsNotDefault flag records that setInputId was called,
  // so the implementation applies its default only when the caller gave no value, and an explicit
  // null is kept.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
      private String m_inputId;

      public void setInputId(String p_inputId)
      {
        m_inputId = p_inputId;
        m_inputId__IsNotDefault = true;
      }
      public String getInputId()
      {
        return m_inputId;
      }
      private boolean m_inputId__IsNotDefault;
      public boolean getInputId__IsNotDefault()
      {
        return m_inputId__IsNotDefault;
      }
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

  // Returns this so the call can be chained, as in new
  // FilePathSelector(manager).setInputId("x").render(writer).
  public final FilePathSelector setInputId(String p_inputId)
  {
    getImplData().setInputId(p_inputId);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
      try
      {
        // The chosen class needs a public (TemplateManager, ImplData) constructor. Checked
        // reflection failures are wrapped in RuntimeException, and unchecked ones pass through
        // unchanged.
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
    return new FilePathSelectorImpl(getTemplateManager(), getImplData());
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
    // Only render flushes. Enclosing templates call renderNoFlush so the outermost caller decides
    // when to flush.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    Intf impl = (Intf) getTemplateManager().constructImpl(this);
    impl.renderNoFlush(jamonWriter
    );
    reset();
  }
}
