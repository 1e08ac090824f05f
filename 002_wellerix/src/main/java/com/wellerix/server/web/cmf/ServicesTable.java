/*
 * Jamon proxy for the services table page, which takes the service rows, the available service
 * handlers and a refreshTree flag. Each render call stores the three values in ImplData, has the
 * template manager build an implementation from that holder, and lets it write the page. render
 * flushes the writer afterwards and renderNoFlush does not. makeRenderer and makeParentRenderer
 * capture the arguments for a later call, the second in the no-flush form a parent layout uses to
 * embed this page.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.ContentBase;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

/**
 * Jamon metadata: all three arguments are required, and the method names are the overridable
 * blocks this page inherits from the base page.
 */
@org.jamon.annotations.Template(
  signature="A0FC600FD6BA9B73F834FE8FDDEB784D",
  inheritanceDepth=2,
  requiredArguments={@org.jamon.annotations.Argument(name="services",
                                                     type="Collection<ServiceTableHelper>"),
                     @org.jamon.annotations.Argument(name="serviceHandlers",
                                                     type="Collection<ServiceHandler>"),
                     @org.jamon.annotations.Argument(name="refreshTree",
                                                     type="boolean")},
  methods={@org.jamon.annotations.Method(name="extraheader"),
           @org.jamon.annotations.Method(name="title"),
           @org.jamon.annotations.Method(name="cmfJS"),
           @org.jamon.annotations.Method(name="cmfCSS"),
           @org.jamon.annotations.Method(name="extrafooter"),
           @org.jamon.annotations.Method(name="bodyclass")})
public class ServicesTable
  extends com.wellerix.server.web.common.ContentBase
{
  
  
  public ServicesTable(org.jamon.TemplateManager templateManager)
  {
    super(templateManager);
  }
  
  
  public ServicesTable()
  {
    super("/com/wellerix/server/web/cmf/ServicesTable");
  }
  
  // Carries the arguments from the proxy to the implementation. In a new holder both collections
  // are null and refreshTree is false until renderNoFlush sets them.
  public static class ImplData extends com.wellerix.server.web.common.ContentBase.ImplData
  {
    
    public void setServices(Collection<WebController.ServiceTableHelper> p_services)
    {
      m_services = p_services;
    }
    
    private Collection<WebController.ServiceTableHelper> m_services;
    public Collection<WebController.ServiceTableHelper> getServices()
    {
      return m_services;
    }
    
    
    public void setServiceHandlers(Collection<ServiceHandler> p_serviceHandlers)
    {
      m_serviceHandlers = p_serviceHandlers;
    }
    
    private Collection<ServiceHandler> m_serviceHandlers;
    public Collection<ServiceHandler> getServiceHandlers()
    {
      return m_serviceHandlers;
    }
    
    
    public void setRefreshTree(boolean p_refreshTree)
    {
      m_refreshTree = p_refreshTree;
    }
    
    private boolean m_refreshTree;
    public boolean getRefreshTree()
    {
      return m_refreshTree;
    }
    
    
  }
  protected interface Intf
    extends ContentBase.Intf
  {
    
    void renderNoFlush(Writer jamonWriter)
    throws IOException;
    
  }
  
  // Must return this subclass, or the cast in getImplData would fail with a ClassCastException.
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Used when the template manager picks the implementation class at run time, and the class needs
  // a public constructor taking (TemplateManager, ImplData). If that constructor is missing,
  // NoSuchMethodException is rethrown wrapped in a RuntimeException, while runtime exceptions pass
  // through unwrapped. An exception thrown inside that constructor arrives as an
  // InvocationTargetException, so it is wrapped too.
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  
  // Direct path that builds ServicesTableImpl without reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServicesTableImpl(getTemplateManager(), getImplData());
  }
  
  // Copies the arguments into final locals so the anonymous renderer can still use them when
  // renderTo runs later.
  public org.jamon.Renderer makeRenderer(Collection<WebController.ServiceTableHelper> p_services, Collection<ServiceHandler> p_serviceHandlers, boolean p_refreshTree)
  {
    final Collection<WebController.ServiceTableHelper> services = p_services;
    final Collection<ServiceHandler> serviceHandlers = p_serviceHandlers;
    final boolean refreshTree = p_refreshTree;
    return new org.jamon.AbstractRenderer() {
      
      @Override
      public void renderTo(Writer jamonWriter)
      throws IOException
      {
        ServicesTable.this.render(jamonWriter, services, serviceHandlers, refreshTree);
      }
      
    };
  }
  public void render(Writer jamonWriter, Collection<WebController.ServiceTableHelper> p_services, Collection<ServiceHandler> p_serviceHandlers, boolean p_refreshTree)
  throws IOException
  {
    renderNoFlush(jamonWriter, p_services, p_serviceHandlers, p_refreshTree);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, Collection<WebController.ServiceTableHelper> p_services, Collection<ServiceHandler> p_serviceHandlers, boolean p_refreshTree)
  throws IOException
  {
    // All three setters must run before constructImpl, because the implementation reads the holder
    // when it is constructed; reset is called only after rendering returns.
    final ImplData  __jamon_implData = getImplData();
    __jamon_implData.setServices(p_services);
    __jamon_implData.setServiceHandlers(p_serviceHandlers);
    __jamon_implData.setRefreshTree(p_refreshTree);
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    reset();
  }
  
  public ContentBase.ParentRenderer makeParentRenderer(Collection<WebController.ServiceTableHelper> p_services, Collection<ServiceHandler> p_serviceHandlers, boolean p_refreshTree)
  {
    final Collection<WebController.ServiceTableHelper> services = p_services;
    final Collection<ServiceHandler> serviceHandlers = p_serviceHandlers;
    final boolean refreshTree = p_refreshTree;
    // renderChild writes without flushing and leaves the flush to whatever renders the enclosing
    // page.
    return new ContentBase.ParentRenderer() {
      
      @Override
      protected void renderChild(Writer jamonWriter)
      throws IOException
      {
        ServicesTable.this.renderNoFlush(jamonWriter, services, serviceHandlers, refreshTree);
      }
      
    };
  }
  
}
