/*
 * Builds the Impala query details page as a Jamon template proxy layered on the shared service
 * page layout. Callers pass the service, its handler, the query, its runtime profile tree, a host
 * cache, attribute metadata and a humanizer. renderNoFlush stores them in ImplData, asks the
 * TemplateManager to build the implementation, renders it and then resets. ImplData is the state
 * shared with the implementation, whose constructor copies values out of it, so every setter has
 * to run before the implementation is constructed. makeRenderer and makeParentRenderer defer that
 * same call, either to a later write or to an enclosing template that supplies the service and
 * handler.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.ipe.model.impala.ImpalaHumanizer;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.server.web.cmf.ServiceBase;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Shows the query details page for Impala.
 */
@org.jamon.annotations.Template(
  signature = "1D03ED185F83C9A73AB42604918B8D9C",
  requiredArguments =  {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "query", type = "ImpalaQuery"),
    @org.jamon.annotations.Argument(name = "profileTree", type = "ImpalaRuntimeProfileTree"),
    @org.jamon.annotations.Argument(name = "hostCache", type = "ImpalaHostCache"),
    @org.jamon.annotations.Argument(name = "attributeMetadata", type = "Map<String,AvroFilterMetadata>"),
    @org.jamon.annotations.Argument(name = "humanizer", type = "ImpalaHumanizer")},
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
public class ImpalaQueryDetailsPage
  extends ServiceBase
{
  // Passes the given template path string unchanged to the parent proxy; it is protected so
  // subclasses can supply their own path.
  protected ImpalaQueryDetailsPage(java.lang.String jamon_deprecatedUrl)
  {
    super(jamon_deprecatedUrl);
  }
  
  // Binds the proxy to a specific TemplateManager, which renderNoFlush later uses to build the
  // implementation.
  public ImpalaQueryDetailsPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  // Identifies this template by its own resource path.
  public ImpalaQueryDetailsPage()
  {
    super("/com/wellerix/server/web/cmf/impala/ImpalaQueryDetailsPage");
  }
  
  
  // Holds the five arguments specific to this page, on top of the service, handler and optional
  // layout arguments kept by ServiceBase.ImplData. Every field starts null until renderNoFlush
  // fills it.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    
    
    public void setQuery(ImpalaQuery p_query)
    {
      m_query = p_query;
    }
    private ImpalaQuery m_query;
    public ImpalaQuery getQuery()
    {
      return m_query;
    }
    
    
    
    public void setProfileTree(ImpalaRuntimeProfileTree p_profileTree)
    {
      m_profileTree = p_profileTree;
    }
    private ImpalaRuntimeProfileTree m_profileTree;
    public ImpalaRuntimeProfileTree getProfileTree()
    {
      return m_profileTree;
    }
    
    
    
    public void setHostCache(ImpalaHostCache p_hostCache)
    {
      m_hostCache = p_hostCache;
    }
    private ImpalaHostCache m_hostCache;
    public ImpalaHostCache getHostCache()
    {
      return m_hostCache;
    }
    
    
    
    public void setAttributeMetadata(Map<String,AvroFilterMetadata> p_attributeMetadata)
    {
      m_attributeMetadata = p_attributeMetadata;
    }
    private Map<String,AvroFilterMetadata> m_attributeMetadata;
    public Map<String,AvroFilterMetadata> getAttributeMetadata()
    {
      return m_attributeMetadata;
    }
    
    
    
    public void setHumanizer(ImpalaHumanizer p_humanizer)
    {
      m_humanizer = p_humanizer;
    }
    private ImpalaHumanizer m_humanizer;
    public ImpalaHumanizer getHumanizer()
    {
      return m_humanizer;
    }
    
  }
  
  // Contract the implementation class must satisfy. renderNoFlush takes only a Writer because all
  // inputs reach the implementation through ImplData.
  public interface Intf
    extends ServiceBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // Makes the proxy's shared data object this page's ImplData subclass, which the cast in
  // getImplData depends on.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  // Narrows the return type; the cast holds because makeImplData creates this ImplData class.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Builds an implementation of a caller-chosen class by reflection and needs a public
  // (TemplateManager, ImplData) constructor. Runtime exceptions pass through as they are, while
  // checked ones such as NoSuchMethodException are wrapped in RuntimeException.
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
  
  // By default the implementation is ImpalaQueryDetailsPageImpl, constructed directly without
  // reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ImpalaQueryDetailsPageImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the seven required arguments so the page can be written to any Writer later. Each
  // renderTo call goes through render and therefore flushes.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final ImpalaQuery query, final ImpalaRuntimeProfileTree profileTree, final ImpalaHostCache hostCache, final Map<String,AvroFilterMetadata> attributeMetadata, final ImpalaHumanizer humanizer)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, serviceHandler, query, profileTree, hostCache, attributeMetadata, humanizer);
      }
    };
  }
  // Same as renderNoFlush, followed by a flush so the whole page reaches the underlying stream.
  public  void render(java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final ImpalaQuery query, final ImpalaRuntimeProfileTree profileTree, final ImpalaHostCache hostCache, final Map<String,AvroFilterMetadata> attributeMetadata, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, query, profileTree, hostCache, attributeMetadata, humanizer);
    jamonWriter.flush();
  }
  
  public  void renderNoFlush(java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final ImpalaQuery query, final ImpalaRuntimeProfileTree profileTree, final ImpalaHostCache hostCache, final Map<String,AvroFilterMetadata> attributeMetadata, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setQuery(query);
    implData.setProfileTree(profileTree);
    implData.setHostCache(hostCache);
    implData.setAttributeMetadata(attributeMetadata);
    implData.setHumanizer(humanizer);
    // The implementation's constructor reads ImplData, so the setters above must already have run
    // at this point.
    ImpalaQueryDetailsPage.Intf instance = (ImpalaQueryDetailsPage.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Drops the stored arguments after rendering, so a reused proxy does not carry the previous
    // query into the next render.
    reset();
  }
  
  // Fixes the five query-specific arguments now and takes the service and handler from the
  // enclosing template when it renders the child.
  public ParentRenderer makeParentRenderer(final ImpalaQuery query, final ImpalaRuntimeProfileTree profileTree, final ImpalaHostCache hostCache, final Map<String,AvroFilterMetadata> attributeMetadata, final ImpalaHumanizer humanizer)
  {
    return new ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws IOException
      {
        ImpalaQueryDetailsPage.this.renderNoFlush(jamonWriter, service, serviceHandler, query, profileTree, hostCache, attributeMetadata, humanizer);
      }
    };
  }
}
