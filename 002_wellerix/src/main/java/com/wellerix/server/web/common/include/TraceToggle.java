/*
 * Proxy for the trace-toggle template, which takes no arguments. A caller builds it with a
 * template manager or a path and then calls render or renderNoFlush. renderNoFlush asks the
 * manager to construct the implementation from this proxy's empty ImplData, delegates output to it
 * and then resets the proxy; render adds a flush of the writer afterwards.
 */
package com.wellerix.server.web.common.include;

/**
 * Toggles back-end trace
 */
@org.jamon.annotations.Template(signature = "16641E4377F3F072614EBF98F7B441F9")
public class TraceToggle
  extends org.jamon.AbstractTemplateProxy
{
  public TraceToggle(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  protected TraceToggle(String p_path)
  {
    super(p_path);
  }

  public TraceToggle()
  {
    super("/com/wellerix/server/web/common/include/TraceToggle");
  }

  public static class ImplData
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
    return new TraceToggle.ImplData();
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes", "unused" })
  public TraceToggle.ImplData getImplData()
  {
    return (TraceToggle.ImplData) super.getImplData();
  }

  /**
   * Reflectively finds the class's (TemplateManager, ImplData) constructor. Checked reflection
   * errors are wrapped in RuntimeException, while runtime exceptions are rethrown unchanged.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, TraceToggle.ImplData.class }) .newInstance(new Object [] { getTemplateManager(), getImplData()  });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TraceToggleImpl(getTemplateManager(), getImplData());
  }

  @SuppressWarnings({ "rawtypes", "unchecked", "unused" })
  public org.jamon.Renderer makeRenderer()
  {
    // Output is deferred until renderTo is called, and it goes through render, so the writer is
    // flushed.
    return new org.jamon.AbstractRenderer()
      {
        @Override
        public void renderTo(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          TraceToggle.this.render(jamonWriter);
        }
      };
  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  @SuppressWarnings({ "rawtypes", "unchecked", "unused" })
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    TraceToggle.Intf instance = (TraceToggle.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resetting after delegation returns the proxy's state to its initial form for the next
    // render.
    reset();
  }

}
