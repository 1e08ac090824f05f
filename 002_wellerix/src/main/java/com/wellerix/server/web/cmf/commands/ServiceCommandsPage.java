/*
 * Proxy for a Jamon page template that extends the service base page with two URL arguments,
 * active and recent data. A render call stores the service, handler and both URLs in one ImplData
 * holder shared with the superclass, asks the template manager to build the implementation from
 * it, writes the page, then calls reset(). makeRenderer defers that whole sequence until renderTo
 * is called, while makeParentRenderer captures only the two URLs and receives the service and
 * handler when the parent layout renders its child.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.ServiceBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The four required arguments match the parameters of render; the optional ones go through the
 * inherited ImplData setters, and the implementation sets selectedPathType to COMMANDS when it is
 * left unset.
 */
@Template(
  signature = "A1B83CADAB095D785F4A2EFF885F88A3",
  inheritanceDepth = 4,
  requiredArguments = {
    @Argument(name = "service", type = "DbService"),
    @Argument(name = "serviceHandler", type = "ServiceHandler"),
    @Argument(name = "activeDataUrl", type = "String"),
    @Argument(name = "recentDataUrl", type = "String")
  },
  optionalArguments = {
    @Argument(name = "pageId", type = "String"),
    @Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @Argument(name = "timeControlModel", type = "TimeControlModel"),
    @Argument(name = "pageClass", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "minUpdateIntervalInMS", type = "int"),
    @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String")
  },
  methods = {
    @Method(name = "bodyclass"),
    @Method(name = "renderTitleBar"),
    @Method(name = "pageclass"),
    @Method(name = "title")
  }
)
public class ServiceCommandsPage
  extends ServiceBase
{

  public ServiceCommandsPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ServiceCommandsPage(String p_path)
  {
    super(p_path);
  }
  
  public ServiceCommandsPage()
  {
    // The fixed path passed here names this template to the superclass; the protected String
    // constructor lets a subclass pass its own path.
    super("/com/wellerix/server/web/cmf/commands/ServiceCommandsPage");
  }
  
  // Argument holder that adds the two URLs to the inherited fields; the implementation copies them
  // once, in its constructor.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    private String m_activeDataUrl;
    public void setActiveDataUrl(String p_activeDataUrl)
    {
      m_activeDataUrl = p_activeDataUrl;
    }
    public String getActiveDataUrl()
    {
      return m_activeDataUrl;
    }
    private String m_recentDataUrl;
    public void setRecentDataUrl(String p_recentDataUrl)
    {
      m_recentDataUrl = p_recentDataUrl;
    }
    public String getRecentDataUrl()
    {
      return m_recentDataUrl;
    }
  }
  
  public interface Intf extends ServiceBase.Intf {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
    
  }
  
  
  // Overriding this makes the superclass create this subtype, which is what lets the cast in
  // getImplData succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return ((ImplData) super.getImplData());
  }
  
  
  // The class must have a public constructor taking exactly (TemplateManager, ImplData). Runtime
  // exceptions pass through unchanged, and checked ones such as a missing constructor are wrapped
  // in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceCommandsPageImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final String activeDataUrl, final String recentDataUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ServiceCommandsPage.this.render(jamonWriter, service, serviceHandler, activeDataUrl, recentDataUrl);
      }
    };
  }
  
  // Same as renderNoFlush, but the writer is flushed afterwards.
  public void render(Writer jamonWriter, DbService service, ServiceHandler serviceHandler, String activeDataUrl, String recentDataUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, activeDataUrl, recentDataUrl);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, DbService service, ServiceHandler serviceHandler, String activeDataUrl, String recentDataUrl)
    throws IOException
  {
    // Every argument is stored before the implementation is constructed, because its constructor
    // reads them at that moment; setting them afterwards would have no effect on this render.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setActiveDataUrl(activeDataUrl);
    implData.setRecentDataUrl(recentDataUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() is reached only if rendering returns normally; an IOException from the instance
    // skips it.
    reset();
  }
  
  public ParentRenderer makeParentRenderer(final String activeDataUrl, final String recentDataUrl)
  {
    return new ServiceBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws IOException
      {
        ServiceCommandsPage.this.renderNoFlush(jamonWriter, service, serviceHandler, activeDataUrl, recentDataUrl);
      }
    };
  }
}
