/*
 * Proxy for the status and health region template, which takes a DbService and a key string.
 * render and renderNoFlush store both in the ImplData, ask the template manager for a
 * ServiceStatusHealthRegionImpl built from it, write the output and reset the proxy; render also
 * flushes. The template has no optional arguments, so its data object carries no default markers.
 */
package com.wellerix.server.web.cmf.include;

/**
 * Renders the service status and health test information.
 */
@org.jamon.annotations.Template(
  requiredArguments = {@org.jamon.annotations.Argument(name = "service", type = "DbService"), @org.jamon.annotations.Argument(name = "key", type = "String")},
  signature = "61E590A1F03CC182BFAC13B650216AE8"
)
public class ServiceStatusHealthRegion
  extends org.jamon.AbstractTemplateProxy
{

  // Holds the two required arguments between renderNoFlush and the implementation's constructor,
  // which copies them out.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

    private com.wellerix.cmf.model.DbService m_service;
    public void setService(com.wellerix.cmf.model.DbService p_service)
    {
      m_service = p_service;
    }
    public com.wellerix.cmf.model.DbService getService()
    {
      return m_service;
    }

    private String m_key;
    public void setKey(String p_key)
    {
      m_key = p_key;
    }
    public String getKey()
    {
      return m_key;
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
    return new ServiceStatusHealthRegion.ImplData();
  }

  @Override
  public ServiceStatusHealthRegion.ImplData getImplData()
  {
    return (ServiceStatusHealthRegion.ImplData) super.getImplData();
  }

  // Reflective construction for an implementation class chosen at run time. The class needs a
  // public (TemplateManager, ImplData) constructor, and checked failures come back wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ServiceStatusHealthRegion.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceStatusHealthRegionImpl(getTemplateManager(), getImplData());
  }

  public ServiceStatusHealthRegion(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ServiceStatusHealthRegion(String p_path)
  {
    super(p_path);
  }

  public ServiceStatusHealthRegion()
  {
    super("/com/wellerix/server/web/cmf/include/ServiceStatusHealthRegion");
  }

  // Captures service and key for later use. Every renderTo call goes through render and so flushes
  // the writer.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service, final String key)
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, key);
      }

    };
  }

  public void render(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, String key)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, key);
    jamonWriter.flush();
  }

  // The arguments must be stored before the implementation is constructed, since it reads them in
  // its constructor. key may be null; the implementation then leaves it out of the request
  // parameters. reset() afterwards gives the proxy fresh data for the next call.
  public void renderNoFlush(final java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, String key)
    throws java.io.IOException
  {
    ServiceStatusHealthRegion.ImplData locals = (ServiceStatusHealthRegion.ImplData)getImplData();
    locals.setService(service);
    locals.setKey(key);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
