/*
 * Renders a service page through a Jamon template proxy. Callers may first set the optional
 * parameters and jsPath through chained setters, then call render or renderNoFlush with the
 * required service, service handler and id. Every value lands in one ImplData owned by the proxy.
 * renderNoFlush adds the required values to it, has the TemplateManager build the implementation
 * object from that ImplData, lets it write to the writer and then calls reset. makeRenderer defers
 * this whole call until renderTo, while makeParentRenderer fixes only id and takes service and
 * handler from the caller of renderChild. Optional setters therefore belong before the render call
 * they should affect.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

@org.jamon.annotations.Template(
  signature = "F2F285E07285C282FECC7DCCE110BE81",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "id", type = "String")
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
    @org.jamon.annotations.Argument(name = "parameters", type = "Map<String,Object>"),
    @org.jamon.annotations.Argument(name = "jsPath", type = "String")
  },
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")
  },
  inheritanceDepth = 4
)
public class SimpleServicePage
  extends ServiceBase
{
  protected Map<String,Object> parameters;
  protected String jsPath;
  public SimpleServicePage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected SimpleServicePage(String p_id)
  {
    super(p_id);
  }
  public SimpleServicePage()
  {
    // Uses this template's path as the id handed to the base constructor.
    super("/com/wellerix/server/web/cmf/SimpleServicePage");
  }
  // Holds the argument values for one render. Each optional argument has a flag that its setter
  // turns true even for a null value, so the implementation can tell an explicit null from an
  // argument that was never set.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    /**
     * Required id; it has no flag because renderNoFlush writes it on every call.
     */
    private String m_id;
    public void setId(String p_id)
    {
      m_id = p_id;
    }
    public String getId()
    {
      return m_id;
    }
    private Map<String,Object> m_parameters;
    private boolean m_parameters__IsNotDefault;
    public void setParameters(Map<String,Object> p_parameters)
    {
      m_parameters = p_parameters;
      m_parameters__IsNotDefault = true;
    }
    public Map<String,Object> getParameters()
    {
      return m_parameters;
    }
    public boolean getParameters__IsNotDefault() { return m_parameters__IsNotDefault; }
    private String m_jsPath;
    private boolean m_jsPath__IsNotDefault;
    public void setJsPath(String p_jsPath)
    {
      m_jsPath = p_jsPath;
      m_jsPath__IsNotDefault = true;
    }
    public String getJsPath()
    {
      return m_jsPath;
    }
    public boolean getJsPath__IsNotDefault() { return m_jsPath__IsNotDefault; }
  }
  // Returning this subclass here is what makes the cast in getImplData below succeed.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Stores into the shared ImplData and returns this so calls chain, e.g.
  // page.setParameters(map).setJsPath(path).render(writer, service, handler, id).
  public final SimpleServicePage setParameters(Map<String,Object> p_parameters)
  {
    getImplData().setParameters(p_parameters);
    return this;
  }
  
  public final SimpleServicePage setJsPath(String p_jsPath)
  {
    getImplData().setJsPath(p_jsPath);
    return this;
  }
  // Looks up, by reflection, a public constructor taking a TemplateManager and this class's
  // ImplData, so any implementation class passed in must declare exactly that pair. Unchecked
  // exceptions pass through unchanged, while checked ones such as NoSuchMethodException are
  // wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, SimpleServicePage.ImplData.class })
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
    return new SimpleServicePageImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is rendered until renderTo is called; the captured arguments then go to render, which
  // also flushes.
  public org.jamon.Renderer makeRenderer(
    final DbService service,
    final ServiceHandler serviceHandler,
    final String id
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(
          jamonWriter,
          service,
          serviceHandler,
          id
        );
      }
    };
  }
  public void render(
    Writer jamonWriter,
    DbService service,
    ServiceHandler serviceHandler,
    String id
)
    throws IOException
  {
    renderNoFlush(
      jamonWriter,
      service,
      serviceHandler,
      id
    );
    // Flushing happens only here; renderNoFlush leaves it to the caller, which lets
    // makeParentRenderer embed this page in larger output.
    jamonWriter.flush();
  }
  public void renderNoFlush(
    final Writer jamonWriter,
    DbService service,
    ServiceHandler serviceHandler,
    String id
  )
    throws IOException
  {
    // The required values must be in ImplData before constructImpl, because the implementation's
    // constructor reads them from there.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setId(id);
    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering returns normally; an exception from renderNoFlush skips it.
    reset();
  }
  
  public static interface Intf
    extends ServiceBase.Intf
  {
    
    public void renderNoFlush(
      Writer jamonWriter
    )
      throws IOException;
  }
  // Fixes id now; service and serviceHandler come from whoever calls renderChild, and the page is
  // written without a flush.
  public ParentRenderer makeParentRenderer(
    final String id
  )
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(
        Writer jamonWriter,
        DbService service,
        ServiceHandler serviceHandler
      )
        throws IOException
      {
        SimpleServicePage.this.renderNoFlush(
          jamonWriter,
          service,
          serviceHandler,
          id
        );
      }
    };
  }
}
