/*
 * Builds an error page for an Impala query whose details cannot be shown, as a Jamon template
 * proxy on the shared service layout. It needs only the service and its handler. renderNoFlush
 * stores both in ImplData, has the TemplateManager construct the implementation, renders it and
 * then resets. makeRenderer defers a full render that ends with a flush. makeParentRenderer takes
 * no arguments because the enclosing template supplies both values.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.ServiceBase;

import java.io.IOException;
import java.io.Writer;

/**
 * Shows the error page when query details are not available for Impala.
 */
@org.jamon.annotations.Template(
  signature = "8031F2CFF418363715B1723038DD3EB2",
  requiredArguments =  {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler")},
  optionalArguments =  {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
  methods =  {@org.jamon.annotations.Method(name = "bodyclass"), @org.jamon.annotations.Method(name = "renderTitleBar"), 
@org.jamon.annotations.Method(name = "pageclass"), @org.jamon.annotations.Method(name = "title")},
  inheritanceDepth =  4)
public class ImpalaQueryDetailsUnavailablePage
  extends ServiceBase
{
  // Passes the given template path string unchanged to the parent proxy for subclasses.
  protected ImpalaQueryDetailsUnavailablePage(java.lang.String jamon_deprecatedUrl)
  {
    super(jamon_deprecatedUrl);
  }
  
  public ImpalaQueryDetailsUnavailablePage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  // Identifies this template by its own resource path.
  public ImpalaQueryDetailsUnavailablePage()
  {
    super("/com/wellerix/server/web/cmf/impala/ImpalaQueryDetailsUnavailablePage");
  }
  
  
  // Adds no fields, because both required arguments already live in ServiceBase.ImplData.
  public static class ImplData
    extends ServiceBase.ImplData
  {
  }
  
  public interface Intf
    extends ServiceBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // Creates this page's ImplData subclass, which keeps the cast in getImplData valid.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Reflective construction needs a public (TemplateManager, ImplData) constructor; checked
  // exceptions are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ImpalaQueryDetailsUnavailablePageImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the service and handler so a later renderTo call performs a flushed render.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, serviceHandler);
      }
    };
  }
  public  void render(java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler);
    jamonWriter.flush();
  }
  
  public  void renderNoFlush(java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    // Constructed after the setters because the implementation copies the service from ImplData in
    // its constructor.
    ImpalaQueryDetailsUnavailablePage.Intf instance = (ImpalaQueryDetailsUnavailablePage.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments so this proxy can be rendered again with other inputs.
    reset();
  }
  
  // Needs no captured state, since the enclosing template passes the service and handler to
  // renderChild.
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws IOException
      {
        ImpalaQueryDetailsUnavailablePage.this.renderNoFlush(jamonWriter, service, serviceHandler);
      }
    };
  }
}
