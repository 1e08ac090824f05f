/*
 * Defines the Jamon template proxy for a nameservice sub-tab block. It takes four required
 * arguments: the service, a service handler, a CmfPath.Type and a string key. render and
 * renderNoFlush store all four in ImplData. They then ask the template manager for an
 * implementation constructed from that data, have it write the output, and call reset().
 * makeRenderer captures the arguments so that the same sequence runs later against whatever writer
 * is supplied.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;

@org.jamon.annotations.Template(
    signature="5B22ED68A0872F8EC38F1A099D9D6BF9",
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "service", type = "DbService"),
        @org.jamon.annotations.Argument(name = "hdfsSH", type = "ServiceHandler"),
        @org.jamon.annotations.Argument(name = "type", type = "CmfPath.Type"),
        @org.jamon.annotations.Argument(name = "key", type = "String")})
public class NameserviceSubTabs
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the four argument values from the moment renderNoFlush sets them until the
  // implementation's constructor reads them. The type and key have no default, so both stay null
  // until they are set.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setService(DbService p_service)
    {
       m_service = p_service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }

    public void setHdfsSH(ServiceHandler p_hdfsSH)
    {
       m_hdfsSH = p_hdfsSH;
    }
    private ServiceHandler m_hdfsSH;
    public ServiceHandler getHdfsSH()
    {
      return m_hdfsSH;
    }

    public void setType(CmfPath.Type p_type)
    {
       m_type = p_type;
    }
    private CmfPath.Type m_type;
    public CmfPath.Type getType()
    {
      return m_type;
    }

    public void setKey(String p_key)
    {
       m_key = p_key;
    }
    private String m_key;
    public String getKey()
    {
      return m_key;
    }

  }
  // The contract every implementation must meet: write the markup to the given writer, using only
  // the values stored in ImplData.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf {
    void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
    ;
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new NameserviceSubTabs.ImplData();
  }

  @Override
  public NameserviceSubTabs.ImplData getImplData()
  {
    return (NameserviceSubTabs.ImplData) super.getImplData();
  }

  public NameserviceSubTabs(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  // The reflective path needs a public constructor whose parameters are exactly (TemplateManager,
  // ImplData). Checked reflection exceptions are wrapped in a RuntimeException, and runtime
  // exceptions are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        new Class [] {
          org.jamon.TemplateManager.class,
          NameserviceSubTabs.ImplData.class})
        .newInstance(
          new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
   catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct construction, passing the same manager and ImplData as the reflective path.
    return new NameserviceSubTabsImpl(getTemplateManager(), getImplData());
  }

  // Lets a subclass register itself under a different template path.
  protected NameserviceSubTabs(final String p_path)
  {
    super(p_path);
  }

  public NameserviceSubTabs()
  {
    // The path string identifies this template to the template manager.
    super("/com/wellerix/server/web/cmf/include/NameserviceSubTabs");
  }

  // Each renderTo call on the returned Renderer goes through render, so the writer is flushed
  // after every use.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler hdfsSH, final CmfPath.Type type, final String key)
  {

    return new org.jamon.AbstractRenderer() { @Override public void renderTo(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      NameserviceSubTabs.this.render(jamonWriter,service,hdfsSH,type,key);
    }};
  }
  public void render(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler hdfsSH, final CmfPath.Type type, final String key)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, hdfsSH, type, key);
    // Only render flushes. renderNoFlush leaves that to the caller, which allows the output to be
    // embedded in a larger page.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler hdfsSH, final CmfPath.Type type, final String key)
    throws java.io.IOException
  {
    NameserviceSubTabs.ImplData jamonImplData = getImplData();
    // The four setters must run before constructImpl, because the implementation is built from
    // whatever ImplData holds at that point.
    jamonImplData.setService(service);
    jamonImplData.setHdfsSH(hdfsSH);
    jamonImplData.setType(type);
    jamonImplData.setKey(key);
    NameserviceSubTabs.Intf jamonImpl
      = (NameserviceSubTabs.Intf) getTemplateManager().constructImpl(this);
    jamonImpl.renderNoFlush(jamonWriter);
    // Runs only after the implementation has finished writing its output.
    reset();
  }

}
