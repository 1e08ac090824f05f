/*
 * Proxy for an argument-free template that may include a usage-tracking script. render and
 * renderNoFlush have the template manager construct the implementation, hand it the writer and
 * then reset the proxy; render also flushes. makeRenderer wraps render in a Renderer whose output
 * happens only when renderTo is called.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(signature = "16641E4377F3F072614EBF98F7B441F9")
public class TrackUsageData
  extends org.jamon.AbstractTemplateProxy
{
  public TrackUsageData(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  protected TrackUsageData(String p_path)
  {
    super(p_path);
  }

  public TrackUsageData()
  {
    super("/com/wellerix/server/web/common/include/TrackUsageData");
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
    return new TrackUsageData.ImplData();
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes", "unused" })
  public TrackUsageData.ImplData getImplData()
  {
    return (TrackUsageData.ImplData) super.getImplData();
  }

  /**
   * Used when the manager chooses the implementation class. It requires a public (TemplateManager,
   * ImplData) constructor and wraps checked reflection failures in RuntimeException.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, TrackUsageData.ImplData.class }) .newInstance(new Object [] { getTemplateManager(), getImplData()  });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  /**
   * The default path instantiates TrackUsageDataImpl directly with this proxy's data.
   */
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TrackUsageDataImpl(getTemplateManager(), getImplData());
  }

  @SuppressWarnings({ "rawtypes", "unchecked", "unused" })
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
      {
        @Override
        public void renderTo(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          TrackUsageData.this.render(jamonWriter);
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
    // The implementation does the writing; this proxy only builds it and resets afterwards.
    TrackUsageData.Intf instance = (TrackUsageData.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
