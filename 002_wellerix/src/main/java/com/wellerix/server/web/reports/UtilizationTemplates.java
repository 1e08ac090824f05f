/*
 * Proxy for a Jamon template with no arguments that writes the client-side report templates.
 * renderNoFlush asks the template manager for the implementation, which is created through
 * constructImpl, renders it to the writer, and then resets the proxy. render does the same and
 * then flushes the writer.
 */
package com.wellerix.server.web.reports;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9")
public class UtilizationTemplates
  extends org.jamon.AbstractTemplateProxy
{
  public UtilizationTemplates(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected UtilizationTemplates(String p_path)
  {
    super(p_path);
  }

  /**
   * Uses this template's own fixed path when no template manager is given.
   */
  public UtilizationTemplates()
  {
    super("/com/wellerix/server/web/reports/UtilizationTemplates");
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  /**
   * Looks up the implementation's (TemplateManager, ImplData) constructor by reflection; runtime
   * exceptions pass through unchanged, while checked ones, such as a missing constructor, are
   * wrapped in RuntimeException.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(
        new Object [] { getTemplateManager(), getImplData() });
    }
    catch(java.lang.RuntimeException e) { throw e; }
    catch(java.lang.Exception e) { throw new java.lang.RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new UtilizationTemplatesImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        UtilizationTemplates.this.render(jamonWriter);
      }
    };

  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  /**
   * reset runs after rendering, so each render starts from fresh argument data; if rendering
   * throws, reset is skipped.
   */
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }



  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
}
