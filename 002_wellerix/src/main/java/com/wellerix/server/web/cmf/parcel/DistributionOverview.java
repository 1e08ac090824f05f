/*
 * Proxy for a Jamon template that takes no arguments and writes the parcel distribution overview
 * markup. A caller builds it with a TemplateManager and calls render or renderNoFlush. The manager
 * then calls back into constructImpl to get a DistributionOverviewImpl bound to this proxy's
 * ImplData. ImplData declares no fields, because the template has no parameters.
 */
package com.wellerix.server.web.cmf.parcel;

@org.jamon.annotations.Template(
  signature="16641E4377F3F072614EBF98F7B441F9"
)
public class DistributionOverview
  extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }

  @Override
  protected ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public DistributionOverview(org.jamon.TemplateManager p_templateManager)
  { super(p_templateManager); }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      // Reflective construction needs the implementation class to declare a (TemplateManager,
      // ImplData) constructor; runtime exceptions pass through unchanged and checked ones are
      // wrapped so the method needs no throws clause.
      return p_class.getConstructor(new Class[] {org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData()});
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);    }
  }

  protected DistributionOverview(String p_path)
  { super(p_path); }

  /**
   * This path is the key the template manager uses to find the matching implementation.
   */
  public DistributionOverview()
  { super("/com/wellerix/server/web/cmf/parcel/DistributionOverview"); }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  { return new DistributionOverviewImpl(getTemplateManager(), getImplData()); }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      { DistributionOverview.this.render(jamonWriter); }
    };
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs after the implementation has written its output, so this proxy's per-render state
    // is cleared before any later render.
    reset();
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
