/*
 * Renders the configuration revision history page for one service through Jamon, as a child of
 * ServiceBase four template levels down. The service and its handler are stored in the inherited
 * ImplData, set by renderNoFlush just before the TemplateManager builds the implementation that
 * writes the page. makeRenderer defers a full render with flush. makeParentRenderer lets the
 * parent layout supply the service and handler when it renders this page inside itself.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

/**
 * Declares the two required arguments, the optional page arguments inherited from the parents, and
 * the overridable units; inheritanceDepth 4 counts the parent templates above this one.
 */
@org.jamon.annotations.Template(
  signature = "8031F2CFF418363715B1723038DD3EB2",
  requiredArguments = {
    @org.jamon.annotations.Argument(
      name = "service",
      type = "DbService"
    )
,     @org.jamon.annotations.Argument(
      name = "serviceHandler",
      type = "ServiceHandler"
    )
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String")
,     @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type")
,     @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel")
,     @org.jamon.annotations.Argument(name = "pageClass", type = "String")
,     @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean")
,     @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean")
,     @org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int")
,     @org.jamon.annotations.Argument(name = "bodyClass", type = "String")
,     @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass")
,     @org.jamon.annotations.Method(name = "renderTitleBar")
,     @org.jamon.annotations.Method(name = "pageclass")
,     @org.jamon.annotations.Method(name = "title")
  },
  inheritanceDepth = 4
)
public class ServiceConfigRevisions
  extends ServiceBase
{
  public ServiceConfigRevisions(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ServiceConfigRevisions(String p_path) {
    super(p_path);
  }
  
  
  public ServiceConfigRevisions() {
    super("/com/wellerix/server/web/cmf/ServiceConfigRevisions");
  }
  
  
  // Adds no fields, because setService and setServiceHandler, used in renderNoFlush, come from
  // ServiceBase's ImplData.
  public static class ImplData extends com.wellerix.server.web.cmf.ServiceBase.ImplData {
    
  }
  
  public interface Intf
    extends com.wellerix.server.web.cmf.ServiceBase.Intf
  {
    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ServiceConfigRevisions.ImplData();
  }
  
  @Override
  public ServiceConfigRevisions.ImplData getImplData() {
    return (ServiceConfigRevisions.ImplData) super.getImplData();
  }
  
  // Reflectively calls a public (TemplateManager, ImplData) constructor; checked exceptions are
  // wrapped and unchecked ones are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor(org.jamon.TemplateManager.class, ServiceConfigRevisions.ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
    } catch(RuntimeException t) {
      throw t;
    } catch(Exception t) {
      throw new RuntimeException(t);
    }
  }
  
  // The default implementation shares this proxy's ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ServiceConfigRevisionsImpl(getTemplateManager(), getImplData());
  }
  
  // The arguments are captured now, and render, with its flush, runs only when renderTo is called.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceConfigRevisions.this.render(jamonWriter, service, serviceHandler);
      }
      
    };
  }
  
  public void render(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler);
    jamonWriter.flush();
  }
  
  // The arguments are stored before constructImpl so the implementation constructor can read them;
  // reset is reached only when rendering completes without an exception.
  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
    throws java.io.IOException
  {
    ServiceConfigRevisions.ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    ServiceConfigRevisions.Intf instance = (ServiceConfigRevisions.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Takes no arguments because the parent passes the service and handler into renderChild at
  // render time.
  public com.wellerix.server.web.cmf.ServiceBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.cmf.ServiceBase.ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws java.io.IOException
      {
        ServiceConfigRevisions.this.renderNoFlush(jamonWriter, service, serviceHandler);
      }
      
    };
  }
}
