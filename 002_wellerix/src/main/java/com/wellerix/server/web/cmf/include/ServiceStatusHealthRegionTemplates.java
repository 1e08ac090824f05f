/*
 * Proxy for the argument-free template that holds the region's shared markup;
 * ServiceStatusHealthRegionImpl renders it before its own output. Rendering asks the template
 * manager for a ServiceStatusHealthRegionTemplatesImpl built from an empty ImplData, writes
 * through it and resets the proxy.
 */
package com.wellerix.server.web.cmf.include;

/**
 * Common templates for the service status and health test region.
 */
@org.jamon.annotations.Template(
  
  signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class ServiceStatusHealthRegionTemplates
  extends org.jamon.AbstractTemplateProxy
{

  /**
   * Empty because the template takes no arguments. It still gives the reflective constructor
   * lookup and the cast in getImplData a concrete type.
   */
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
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
    return new ServiceStatusHealthRegionTemplates.ImplData();
  }

  @Override
  public ServiceStatusHealthRegionTemplates.ImplData getImplData()
  {
    return (ServiceStatusHealthRegionTemplates.ImplData) super.getImplData();
  }

  /**
   * Looks up a public (TemplateManager, ImplData) constructor on the given class; checked failures
   * are wrapped in RuntimeException.
   */
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ServiceStatusHealthRegionTemplates.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceStatusHealthRegionTemplatesImpl(getTemplateManager(), getImplData());
  }

  public ServiceStatusHealthRegionTemplates(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ServiceStatusHealthRegionTemplates(String p_path)
  {
    super(p_path);
  }

  public ServiceStatusHealthRegionTemplates()
  {
    super("/com/wellerix/server/web/cmf/include/ServiceStatusHealthRegionTemplates");
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter);
      }

    };
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  /**
   * There are no arguments to store before construction. reset() still runs afterwards to give the
   * proxy fresh data, unless rendering throws.
   */
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }


}
