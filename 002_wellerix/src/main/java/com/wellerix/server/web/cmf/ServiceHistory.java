/*
 * Renders a service's history page through Jamon: callers pass a service, its handler and a list
 * of static filters, which renderNoFlush stores in the shared ImplData before the template manager
 * builds the implementation object and writes it out. ImplData adds the static filter list to the
 * parent's data, and makeImplData with getImplData keeps the inherited proxy working on this
 * subclass's data type. render adds a flush after the write, makeRenderer defers the whole call
 * until a writer is given, and makeParentRenderer lets the service page layout render this page as
 * its child with the filters fixed in advance.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.filter.Filter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Only service, serviceHandler and staticFilters are required; optional arguments such as
 * selectedPathType keep their defaults unless set on the ImplData before rendering.
 */
@Template(signature = "49F63923A4923AE6B6DB4BB25E84BFDE", inheritanceDepth = 4, requiredArguments = { @Argument(name = "service", type = "DbService"), @Argument(name = "serviceHandler", type = "ServiceHandler"), @Argument(name = "staticFilters", type = "List<Filter>")}, optionalArguments = { @Argument(name = "pageId", type = "String"), @Argument(name = "selectedPathType", type = "CmfPath.Type"), @Argument(name = "timeControlModel", type = "TimeControlModel"), @Argument(name = "pageClass", type = "String"), @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "allowNoLicense", type = "boolean"), @Argument(name = "minUpdateIntervalInMS", type = "int"), @Argument(name = "bodyClass", type = "String"), @Argument(name = "selectedAppTab", type = "String")}, methods = { @Method(name = "bodyclass"), @Method(name = "renderTitleBar"), @Method(name = "pageclass"), @Method(name = "title")})
public class ServiceHistory
  extends ServiceBase
{
  public ServiceHistory(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected ServiceHistory(String p_path) { super(p_path); }
  // The no-argument form binds the proxy to this template's fixed path.
  public ServiceHistory() { super("/com/wellerix/server/web/cmf/ServiceHistory"); }
  
  public static class ImplData
    extends ServiceBase.ImplData
  {
    /**
     * Null until setStaticFilters is called; renderNoFlush sets it on every render.
     */
    private List<Filter> m_staticFilters;
    
    public void setStaticFilters(List<Filter> p_staticFilters) { m_staticFilters = p_staticFilters; }
    
    
    public List<Filter> getStaticFilters() { return m_staticFilters; }
    
  }
  public static interface Intf
    extends ServiceBase.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
    
  }
  
  // Overridden so the inherited proxy creates this subclass's ImplData, which the cast in
  // getImplData depends on.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      // Requires a public constructor taking (TemplateManager, ImplData); checked reflection
      // failures are wrapped in RuntimeException while runtime exceptions pass through unchanged.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    // The default implementation shares this proxy's ImplData, so the arguments set before this
    // call are the ones it reads.
    return new ServiceHistoryImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final List<Filter> staticFilters)
  {
    // Captures the three arguments so nothing is rendered until renderTo is given a writer.
    return new org.jamon.AbstractRenderer()
    {
      
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, service, serviceHandler, staticFilters);
      }
    };
  }
  
  
  public void render(Writer jamonWriter, DbService service, ServiceHandler serviceHandler, List<Filter> staticFilters)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, staticFilters);
    jamonWriter.flush();
  }
  
  
  
  public void renderNoFlush(Writer jamonWriter, DbService service, ServiceHandler serviceHandler, List<Filter> staticFilters)
    throws IOException
  {
    ImplData implData = getImplData();
    
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setStaticFilters(staticFilters);
    
    // The implementation reads its arguments from the ImplData filled just above, so the setters
    // must run first.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // After writing, reset() clears the proxy's argument state so the next render starts fresh.
    reset();
  }
  
  
  public ServiceBase.ParentRenderer makeParentRenderer(final List<Filter> staticFilters)
  {
    // Only the filter list is fixed here; the parent supplies service and handler later, and
    // output goes through renderNoFlush, so no flush happens.
    return new ServiceBase.ParentRenderer()
    {
      
      protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws IOException
      {
        ServiceHistory.this.renderNoFlush(jamonWriter, service, serviceHandler, staticFilters);
      }
    };
  }
}
