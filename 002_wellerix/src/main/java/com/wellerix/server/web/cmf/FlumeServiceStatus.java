/*
 * Entry point for rendering the Flume service status page; it extends ServiceStatus with one extra
 * required argument, metricsPageLink. Every rendering path ends in renderNoFlush, whether called
 * directly, through render, through makeRenderer or through makeParentRenderer. renderNoFlush
 * stores all arguments in the shared ImplData, has the TemplateManager build an Intf
 * implementation from it, renders, then resets. Because the implementation reads its arguments in
 * its constructor, they must be set before constructImpl runs.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.view.View;

import java.io.IOException;

/**
 * Declares the template's signature, its inheritance depth, the required arguments in the order
 * render takes them, the optional ones set through ImplData setters, and the overridable methods.
 */
@org.jamon.annotations.Template(
  signature = "8F3F00A55C7401F7F3CA6BF6AE31875C",
  inheritanceDepth = 5,
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "shr", type = "ServiceHandlerRegistry"),
    @org.jamon.annotations.Argument(name = "key", type = "String"),
    @org.jamon.annotations.Argument(name = "smonLink", type = "String"),
    @org.jamon.annotations.Argument(name = "defaultView", type = "boolean"),
    @org.jamon.annotations.Argument(name = "view", type = "View"),
    @org.jamon.annotations.Argument(name = "metricsPageLink", type = "String")
  },
  optionalArguments =
  {
    @org.jamon.annotations.Argument(name = "isServiceMonitoringSupported", type = "boolean"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type")
  },
  methods =
  {
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "renderSubTabs"),
    @org.jamon.annotations.Method(name = "bodyclass")
  })
public class FlumeServiceStatus extends com.wellerix.server.web.cmf.ServiceStatus
{
  public FlumeServiceStatus(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected FlumeServiceStatus(String p_path)
  {
    super(p_path);
  }
  
  // Binds this proxy to its own template path; the protected constructor lets subclasses supply
  // another path.
  public FlumeServiceStatus()
  {
    super("/com/wellerix/server/web/cmf/FlumeServiceStatus");
  }
  
  // Adds storage for metricsPageLink to the fields inherited from ServiceStatus.ImplData.
  public static class ImplData extends com.wellerix.server.web.cmf.ServiceStatus.ImplData
  {
    private String m_metricsPageLink;
    
    public void setMetricsPageLink(String metricsPageLink)
    {
      m_metricsPageLink = metricsPageLink;
    }
    
    public String getMetricsPageLink()
    {
      return m_metricsPageLink;
    }
    
  }
  // Returning this subclass is what lets getImplData below cast to FlumeServiceStatus.ImplData
  // without failing.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  
  // Builds any implementation class reflectively, so that class needs a public constructor taking
  // (TemplateManager, ImplData). Runtime exceptions propagate unchanged, and checked ones such as
  // NoSuchMethodException are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new FlumeServiceStatusImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments now but renders only when renderTo is called. Because it goes through
  // render, it flushes the writer afterwards.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key, final String smonLink, final boolean defaultView, final View view, final String metricsPageLink)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        FlumeServiceStatus.this.render(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view, metricsPageLink);
      }
    };
  }
  
  // Same as renderNoFlush followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler, ServiceHandlerRegistry shr, String key, String smonLink, boolean defaultView, View view, String metricsPageLink)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view, metricsPageLink);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler, ServiceHandlerRegistry shr, String key, String smonLink, boolean defaultView, View view, String metricsPageLink)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setShr(shr);
    implData.setKey(key);
    implData.setSmonLink(smonLink);
    implData.setDefaultView(defaultView);
    implData.setView(view);
    implData.setMetricsPageLink(metricsPageLink);
    // The cast requires the TemplateManager to return an implementation of
    // FlumeServiceStatus.Intf, such as FlumeServiceStatusImpl.
    FlumeServiceStatus.Intf instance = (FlumeServiceStatus.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the proxy's state after rendering, so the next call must pass every argument again.
    reset();
  }
  
  public interface Intf extends com.wellerix.server.web.cmf.ServiceStatus.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Binds only metricsPageLink when the renderer is made; the parent template passes the remaining
  // eight arguments when it calls renderChild.
  public ParentRenderer makeParentRenderer(final String metricsPageLink) {
    return new ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler, ServiceHandlerRegistry shr, String key, String smonLink, boolean defaultView, View view) throws IOException {
        FlumeServiceStatus.this.renderNoFlush(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view, metricsPageLink);
      }
    };
  }
}
