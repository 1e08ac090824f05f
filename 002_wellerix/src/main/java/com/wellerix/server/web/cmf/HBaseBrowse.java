/*
 * Defines the caller-facing side of a service page that takes a DbService, its ServiceHandler and
 * a serviceUrl, plus an optional enableS3Stores flag set fluently on the proxy. render and
 * renderNoFlush copy the arguments into the shared ImplData, have the template manager construct
 * an implementation bound to it, render through the Intf view and call reset(). Optional values
 * such as enableS3Stores must therefore be set before rendering. When the page is rendered as the
 * child of a ServiceBase parent, only serviceUrl is fixed up front, and the service and handler
 * arrive from the parent.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import org.jamon.annotations.Template;

@Template(
  signature = "ED425CECB8A616C7674E075663B50EB5",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "serviceUrl", type = "String")
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "enableS3Stores", type = "boolean")
  },
  inheritanceDepth = 4,
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")
  }
)
public class HBaseBrowse
  extends ServiceBase
{
  protected boolean enableS3Stores;
  
  public HBaseBrowse(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HBaseBrowse(String p_path)
  {
    super(p_path);
  }
  
  public HBaseBrowse()
  {
    super("/com/wellerix/server/web/cmf/HBaseBrowse");
  }
  
  // Extends the ServiceBase data, whose inherited setters carry the service and handler, with
  // serviceUrl and the optional enableS3Stores.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    private String m_serviceUrl;
    public void setServiceUrl(String p_serviceUrl) { m_serviceUrl = p_serviceUrl; }
    public String getServiceUrl() { return m_serviceUrl; }
    
    private boolean m_enableS3Stores;
    /**
     * The setter also raises the __IsNotDefault flag, so an explicit false can be told apart from
     * a never-set value, which is also false.
     */
    public void setEnableS3Stores(boolean p_enableS3Stores) { m_enableS3Stores = p_enableS3Stores; m_enableS3Stores__IsNotDefault = true; }
    public boolean getEnableS3Stores() { return m_enableS3Stores; }
    private boolean m_enableS3Stores__IsNotDefault;
    public boolean getEnableS3Stores__IsNotDefault() { return m_enableS3Stores__IsNotDefault; }
  }
  
  public static interface Intf
    extends ServiceBase.Intf
  {
    public abstract void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;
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
  
  // Returns this so calls can chain, e.g. new
  // HBaseBrowse(manager).setEnableS3Stores(true).render(writer, service, handler, url). The value
  // stays in ImplData until the implementation is built.
  public final HBaseBrowse setEnableS3Stores(boolean p_enableS3Stores)
  {
    getImplData().setEnableS3Stores(p_enableS3Stores);
    return this;
  }
  
  // Reflectively invokes the class's (TemplateManager, ImplData) constructor. Unchecked exceptions
  // pass through unchanged, and checked reflective failures are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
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
    return new HBaseBrowseImpl(getTemplateManager(), getImplData()); 
  }
  
  public org.jamon.Renderer makeRenderer(final DbService service,final ServiceHandler serviceHandler,final String serviceUrl)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        HBaseBrowse.this.render(jamonWriter,service,serviceHandler,serviceUrl); 
      }
    };
  }
  
  // The main render method for this template. Renders template's
  // tree representation to a Writer.
  // @param jamonWriter Writer to render to
  // @param service
  // @param serviceHandler
  // @param serviceUrl
  public void render(java.io.Writer jamonWriter,DbService service,ServiceHandler serviceHandler,String serviceUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,service,serviceHandler,serviceUrl);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter,DbService service,ServiceHandler serviceHandler,String serviceUrl)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    
    // All three values go into ImplData before constructImpl, because the implementation is built
    // from that data.
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setServiceUrl(serviceUrl);
    final org.jamon.AbstractTemplateProxy.Intf impl = getTemplateManager().constructImpl(this);
    Intf instance = (com.wellerix.server.web.cmf.HBaseBrowse.Intf) impl;
    instance.renderNoFlush(jamonWriter);
    // Not reached if rendering throws an IOException.
    reset();
  }
  
  // Unlike makeRenderer, this captures only serviceUrl. The ParentRenderer is handed service and
  // serviceHandler at renderChild time and forwards them, with the captured URL, to renderNoFlush
  // without flushing.
  public ServiceBase.ParentRenderer makeParentRenderer(final String serviceUrl)
  {
    return new ServiceBase.ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws java.io.IOException
      {
        HBaseBrowse.this.renderNoFlush(jamonWriter,service,serviceHandler,serviceUrl);
      }
      
    };
  }
  
}
