/*
 * Proxy for rendering the MapReduce service status page with eight required arguments. A render
 * call copies the arguments into this proxy's ImplData and asks the template manager for an
 * implementation built from that data. That implementation writes the page, and reset clears the
 * proxy. makeRenderer holds the arguments until renderTo is called. makeParentRenderer binds only
 * the summary, so an enclosing layout can supply the seven inherited arguments when it reaches its
 * child section.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;
import com.wellerix.server.web.cmf.view.View;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Jamon template proxy for the MapReduce service status page. It adds one required argument,
 * mapredSummary, to those inherited from ServiceStatus; the optional arguments and methods come from
 * the parent templates.
 */
@Template(signature = "7B3D2E9A41C05F86D1E2A3B4C5D6E7F8", inheritanceDepth = 5, requiredArguments = {
    @Argument(name = "service", type = "DbService"),
    @Argument(name = "serviceHandler", type = "ServiceHandler"),
    @Argument(name = "shr", type = "ServiceHandlerRegistry"),
    @Argument(name = "key", type = "String"),
    @Argument(name = "smonLink", type = "String"),
    @Argument(name = "defaultView", type = "boolean"),
    @Argument(name = "view", type = "View"),
    @Argument(name = "mapredSummary", type = "AvroMapredSummary") },
    optionalArguments = {
    @Argument(name = "pageId", type = "String"),
    @Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @Argument(name = "timeControlModel", type = "TimeControlModel"),
    @Argument(name = "pageClass", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "isServiceMonitoringSupported", type = "boolean"),
    @Argument(name = "minUpdateIntervalInMS", type = "int"),
    @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String") },
    methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "renderSubTabs"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title") })
public class MapredServiceStatus
  extends ServiceStatus
{
  // Implementations are built through the given template manager.
  public MapredServiceStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass bind the proxy to its own template path.
  protected MapredServiceStatus(String p_path)
  {
    super(p_path);
  }
  
  // Binds the proxy to this template's own path.
  public MapredServiceStatus()
  {
    super("/com/wellerix/server/web/cmf/MapredServiceStatus");
  }
  
  // Holds the one argument this page adds; the seven inherited ones live in
  // ServiceStatus.ImplData.
  public static class ImplData
    extends ServiceStatus.ImplData
  {
    /**
     * Set on each renderNoFlush call, before the implementation is constructed.
     */
    private AvroMapredSummary m_mapredSummary;
    
    public void setMapredSummary(AvroMapredSummary p_mapredSummary)
    {
      m_mapredSummary = p_mapredSummary;
    }
    
    public AvroMapredSummary getMapredSummary()
    {
      return m_mapredSummary;
    }
  }
  
  // renderNoFlush takes only the writer, because every argument is already stored in ImplData when
  // it runs.
  public static interface Intf
    extends ServiceStatus.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Creating this subclass here is what lets getImplData cast its result and expose
  // setMapredSummary.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  

  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Builds an implementation class chosen by the manager through its (TemplateManager, ImplData)
  // constructor. Runtime exceptions pass through unchanged, and checked reflection failures such
  // as a missing constructor are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return 
        (AbstractTemplateImpl)p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { 
        getTemplateManager(), getImplData() });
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
  
  // Builds the standard implementation directly, without reflection.
  protected AbstractTemplateImpl constructImpl()
  {
    return new MapredServiceStatusImpl(
      getTemplateManager(), getImplData());
  }
  
  // Nothing is rendered when the renderer is made; each renderTo call performs a full render with
  // the captured arguments.
  public Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key, final String smonLink, final boolean defaultView, final View view, final AvroMapredSummary mapredSummary)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        MapredServiceStatus.this.render(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view, mapredSummary);
      }
    };
  }
  
  // Same as renderNoFlush but flushes the writer once the page is written.
  public void render(Writer jamonWriter, DbService service, ServiceHandler serviceHandler, ServiceHandlerRegistry shr, String key, String smonLink, boolean defaultView, View view, AvroMapredSummary mapredSummary)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view, mapredSummary);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, DbService service, ServiceHandler serviceHandler, ServiceHandlerRegistry shr, String key, String smonLink, boolean defaultView, View view, AvroMapredSummary mapredSummary)
    throws IOException
  {
    // The arguments must all be stored before constructImpl, because the implementation reads them
    // from this data.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setShr(shr);
    implData.setKey(key);
    implData.setSmonLink(smonLink);
    implData.setDefaultView(defaultView);
    implData.setView(view);
    implData.setMapredSummary(mapredSummary);
    // The manager receives this proxy and returns an implementation built from the ImplData just
    // filled.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments so the next render on this proxy starts again from defaults.
    reset();
  }
  
  // Lets a parent layout render this template as its child, supplying the inherited arguments
  // while mapredSummary is fixed here.
  public ParentRenderer makeParentRenderer(final AvroMapredSummary mapredSummary)
  {
    // The parent's renderChild supplies the seven inherited arguments; the summary captured here
    // is added as the eighth.
    return new ServiceStatus.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler, ServiceHandlerRegistry shr, String key, String smonLink, boolean defaultView, View view)
        throws IOException
      {
        MapredServiceStatus.this.renderNoFlush(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view, mapredSummary);
      }
    };
  }
}
