/*
 * Acts as the caller-facing proxy of the SimpleView template. A caller builds it with a
 * TemplateManager, sets optional arguments through chained setters that store into an ImplData
 * holder, then calls render or renderNoFlush with the two required arguments. renderNoFlush stores
 * those, has the manager build the implementation, renders through the Intf contract and then
 * resets. For each optional argument, ImplData keeps a flag saying whether it was set, so an
 * implementation can apply defaults only to unset ones.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmon.components.ViewFactory;

import java.util.List;
import java.util.Map;

/**
 * Declares the arguments the template accepts: pageTitle and getViewUrl are passed to render, and
 * every other argument is optional and set beforehand through its setter.
 */
@org.jamon.annotations.Template(
  signature="B45FB0ADABB0BBFAC3AE56632808A6C8",
  requiredArguments={
    @org.jamon.annotations.Argument(name="pageTitle", type="String"),
    @org.jamon.annotations.Argument(name="getViewUrl", type="String")},
  optionalArguments={
    @org.jamon.annotations.Argument(name="enableTriggers", type="boolean"),
    @org.jamon.annotations.Argument(name="defaultFilter", type="String"),
    @org.jamon.annotations.Argument(name="allEntitiesLabel", type="String"),
    @org.jamon.annotations.Argument(name="pageDescription", type="String"),
    @org.jamon.annotations.Argument(name="context", type="Map<String,String>"),
    @org.jamon.annotations.Argument(name="entities", type="Map<String,List<EntityDescription>>"),
    @org.jamon.annotations.Argument(name="entityType", type="String"),
    @org.jamon.annotations.Argument(name="enableEditing", type="boolean"),
    @org.jamon.annotations.Argument(name="standalonePage", type="boolean"),
    @org.jamon.annotations.Argument(name="entitiesHeader", type="String"),
    @org.jamon.annotations.Argument(name="enableLoadAll", type="boolean"),
    @org.jamon.annotations.Argument(name="showFilters", type="boolean"),
    @org.jamon.annotations.Argument(name="chartsLibrary", type="ChartsLibrary"),
    @org.jamon.annotations.Argument(name="filterPlaceholderExample", type="String")})
public class SimpleView
  extends org.jamon.AbstractTemplateProxy
{
  // Holds every argument for one render. Each required argument is a plain value, while each
  // optional one is a value plus an IsNotDefault flag.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * Required setters record no flag, because renderNoFlush always sets both before the
     * implementation is built.
     */
    public void setPageTitle(String p_pageTitle)
    {
      m_pageTitle = p_pageTitle;
    }
    private String m_pageTitle;
    public String getPageTitle()
    {
      return m_pageTitle;
    }
    
    
    public void setGetViewUrl(String p_getViewUrl)
    {
      m_getViewUrl = p_getViewUrl;
    }
    private String m_getViewUrl;
    public String getGetViewUrl()
    {
      return m_getViewUrl;
    }
    
    
    public void setEnableTriggers(boolean p_enableTriggers)
    {
      m_enableTriggers = p_enableTriggers;
      // The flag turns true even when the value equals the type's default, so an explicit false is
      // told apart from an argument that was never set.
      m_enableTriggers__IsNotDefault = true;
    }
    private boolean m_enableTriggers;
    public boolean getEnableTriggers()
    {
      return m_enableTriggers;
    }
    /**
     * Starts false by Java field initialisation, and only the setter above changes it; an argument
     * whose flag is still false is the one that receives a default.
     */
    private boolean m_enableTriggers__IsNotDefault;
    public boolean getEnableTriggers__IsNotDefault()
    {
      return m_enableTriggers__IsNotDefault;
    }
    
    public void setDefaultFilter(String p_defaultFilter)
    {
      m_defaultFilter = p_defaultFilter;
      // The flag is set for a null value too, so a null passed here counts as a chosen value
      // rather than an unset one.
      m_defaultFilter__IsNotDefault = true;
    }
    private String m_defaultFilter;
    public String getDefaultFilter()
    {
      return m_defaultFilter;
    }
    private boolean m_defaultFilter__IsNotDefault;
    public boolean getDefaultFilter__IsNotDefault()
    {
      return m_defaultFilter__IsNotDefault;
    }
    
    public void setAllEntitiesLabel(String p_allEntitiesLabel)
    {
      m_allEntitiesLabel = p_allEntitiesLabel;
      m_allEntitiesLabel__IsNotDefault = true;
    }
    private String m_allEntitiesLabel;
    public String getAllEntitiesLabel()
    {
      return m_allEntitiesLabel;
    }
    private boolean m_allEntitiesLabel__IsNotDefault;
    public boolean getAllEntitiesLabel__IsNotDefault()
    {
      return m_allEntitiesLabel__IsNotDefault;
    }
    
    public void setPageDescription(String p_pageDescription)
    {
      m_pageDescription = p_pageDescription;
      m_pageDescription__IsNotDefault = true;
    }
    private String m_pageDescription;
    public String getPageDescription()
    {
      return m_pageDescription;
    }
    private boolean m_pageDescription__IsNotDefault;
    public boolean getPageDescription__IsNotDefault()
    {
      return m_pageDescription__IsNotDefault;
    }
    
    public void setContext(Map<String,String> p_context)
    {
      // Only the reference is stored, so the map's contents are whatever they hold when the
      // implementation reads them.
      m_context = p_context;
      m_context__IsNotDefault = true;
    }
    private Map<String,String> m_context;
    public Map<String,String> getContext()
    {
      return m_context;
    }
    private boolean m_context__IsNotDefault;
    public boolean getContext__IsNotDefault()
    {
      return m_context__IsNotDefault;
    }
    
    public void setEntities(Map<String,List<ViewFactory.EntityDescription>> p_entities)
    {
      m_entities = p_entities;
      m_entities__IsNotDefault = true;
    }
    private Map<String,List<ViewFactory.EntityDescription>> m_entities;
    public Map<String,List<ViewFactory.EntityDescription>> getEntities()
    {
      return m_entities;
    }
    private boolean m_entities__IsNotDefault;
    public boolean getEntities__IsNotDefault()
    {
      return m_entities__IsNotDefault;
    }
    
    public void setEntityType(String p_entityType)
    {
      // Stored as given; the service view page always passes "service" here.
      m_entityType = p_entityType;
      m_entityType__IsNotDefault = true;
    }
    private String m_entityType;
    public String getEntityType()
    {
      return m_entityType;
    }
    private boolean m_entityType__IsNotDefault;
    public boolean getEntityType__IsNotDefault()
    {
      return m_entityType__IsNotDefault;
    }
    
    public void setEnableEditing(boolean p_enableEditing)
    {
      m_enableEditing = p_enableEditing;
      m_enableEditing__IsNotDefault = true;
    }
    private boolean m_enableEditing;
    public boolean getEnableEditing()
    {
      return m_enableEditing;
    }
    private boolean m_enableEditing__IsNotDefault;
    public boolean getEnableEditing__IsNotDefault()
    {
      return m_enableEditing__IsNotDefault;
    }
    
    public void setStandalonePage(boolean p_standalonePage)
    {
      m_standalonePage = p_standalonePage;
      m_standalonePage__IsNotDefault = true;
    }
    private boolean m_standalonePage;
    public boolean getStandalonePage()
    {
      return m_standalonePage;
    }
    private boolean m_standalonePage__IsNotDefault;
    public boolean getStandalonePage__IsNotDefault()
    {
      return m_standalonePage__IsNotDefault;
    }
    
    public void setEntitiesHeader(String p_entitiesHeader)
    {
      m_entitiesHeader = p_entitiesHeader;
      m_entitiesHeader__IsNotDefault = true;
    }
    private String m_entitiesHeader;
    public String getEntitiesHeader()
    {
      return m_entitiesHeader;
    }
    private boolean m_entitiesHeader__IsNotDefault;
    public boolean getEntitiesHeader__IsNotDefault()
    {
      return m_entitiesHeader__IsNotDefault;
    }
    
    public void setEnableLoadAll(boolean p_enableLoadAll)
    {
      m_enableLoadAll = p_enableLoadAll;
      m_enableLoadAll__IsNotDefault = true;
    }
    private boolean m_enableLoadAll;
    public boolean getEnableLoadAll()
    {
      return m_enableLoadAll;
    }
    private boolean m_enableLoadAll__IsNotDefault;
    public boolean getEnableLoadAll__IsNotDefault()
    {
      return m_enableLoadAll__IsNotDefault;
    }
    
    public void setShowFilters(boolean p_showFilters)
    {
      m_showFilters = p_showFilters;
      m_showFilters__IsNotDefault = true;
    }
    private boolean m_showFilters;
    public boolean getShowFilters()
    {
      return m_showFilters;
    }
    private boolean m_showFilters__IsNotDefault;
    public boolean getShowFilters__IsNotDefault()
    {
      return m_showFilters__IsNotDefault;
    }
    
    public void setChartsLibrary(ViewFactory.ChartsLibrary p_chartsLibrary)
    {
      m_chartsLibrary = p_chartsLibrary;
      m_chartsLibrary__IsNotDefault = true;
    }
    private ViewFactory.ChartsLibrary m_chartsLibrary;
    public ViewFactory.ChartsLibrary getChartsLibrary()
    {
      return m_chartsLibrary;
    }
    private boolean m_chartsLibrary__IsNotDefault;
    public boolean getChartsLibrary__IsNotDefault()
    {
      return m_chartsLibrary__IsNotDefault;
    }
    
    public void setFilterPlaceholderExample(String p_filterPlaceholderExample)
    {
      m_filterPlaceholderExample = p_filterPlaceholderExample;
      m_filterPlaceholderExample__IsNotDefault = true;
    }
    private String m_filterPlaceholderExample;
    public String getFilterPlaceholderExample()
    {
      return m_filterPlaceholderExample;
    }
    private boolean m_filterPlaceholderExample__IsNotDefault;
    public boolean getFilterPlaceholderExample__IsNotDefault()
    {
      return m_filterPlaceholderExample__IsNotDefault;
    }
    
  }
  // The implementation must meet this contract; its render takes only a writer because all
  // arguments travel in the ImplData passed to its constructor.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Supplies this template's own ImplData subtype; the cast in getImplData depends on the holder
  // being created here.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  // Narrows the inherited holder to SimpleView.ImplData so the typed setters and getters can be
  // reached.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Normal entry point: rendering later asks this manager to construct the implementation.
  public SimpleView(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  
  protected boolean enableTriggers;
  // Each setter below writes into ImplData, not into the protected field beside it, and returns
  // this so calls can be chained before render.
  public final SimpleView setEnableTriggers(boolean p_enableTriggers)
  {
    getImplData().setEnableTriggers(p_enableTriggers);
    return this;
  }
  
  protected String defaultFilter;
  public final SimpleView setDefaultFilter(String p_defaultFilter)
  {
    getImplData().setDefaultFilter(p_defaultFilter);
    return this;
  }
  
  protected String allEntitiesLabel;
  public final SimpleView setAllEntitiesLabel(String p_allEntitiesLabel)
  {
    getImplData().setAllEntitiesLabel(p_allEntitiesLabel);
    return this;
  }
  
  protected String pageDescription;
  public final SimpleView setPageDescription(String p_pageDescription)
  {
    getImplData().setPageDescription(p_pageDescription);
    return this;
  }
  
  protected Map<String,String> context;
  public final SimpleView setContext(Map<String,String> p_context)
  {
    getImplData().setContext(p_context);
    return this;
  }
  
  protected Map<String,List<ViewFactory.EntityDescription>> entities;
  public final SimpleView setEntities(Map<String,List<ViewFactory.EntityDescription>> p_entities)
  {
    getImplData().setEntities(p_entities);
    return this;
  }
  
  protected String entityType;
  public final SimpleView setEntityType(String p_entityType)
  {
    getImplData().setEntityType(p_entityType);
    return this;
  }
  
  protected boolean enableEditing;
  public final SimpleView setEnableEditing(boolean p_enableEditing)
  {
    getImplData().setEnableEditing(p_enableEditing);
    return this;
  }
  
  protected boolean standalonePage;
  public final SimpleView setStandalonePage(boolean p_standalonePage)
  {
    getImplData().setStandalonePage(p_standalonePage);
    return this;
  }
  
  protected String entitiesHeader;
  public final SimpleView setEntitiesHeader(String p_entitiesHeader)
  {
    getImplData().setEntitiesHeader(p_entitiesHeader);
    return this;
  }
  
  protected boolean enableLoadAll;
  public final SimpleView setEnableLoadAll(boolean p_enableLoadAll)
  {
    getImplData().setEnableLoadAll(p_enableLoadAll);
    return this;
  }
  
  protected boolean showFilters;
  public final SimpleView setShowFilters(boolean p_showFilters)
  {
    getImplData().setShowFilters(p_showFilters);
    return this;
  }
  
  protected ViewFactory.ChartsLibrary chartsLibrary;
  public final SimpleView setChartsLibrary(ViewFactory.ChartsLibrary p_chartsLibrary)
  {
    getImplData().setChartsLibrary(p_chartsLibrary);
    return this;
  }
  
  protected String filterPlaceholderExample;
  public final SimpleView setFilterPlaceholderExample(String p_filterPlaceholderExample)
  {
    getImplData().setFilterPlaceholderExample(p_filterPlaceholderExample);
    return this;
  }
  
  // Builds an alternative implementation class reflectively, so the class needs a public
  // constructor taking a TemplateManager and this ImplData type. Runtime exceptions pass through
  // unchanged. Checked ones, such as a missing constructor or an InvocationTargetException that
  // wraps any constructor failure, are rethrown inside a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(
          new Object [] { getTemplateManager(), getImplData() } );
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
  

  // Lets a subclass supply its own template path.
  protected SimpleView(String path)
  {
    super(path);
  }
  // Uses this template's own path and takes no TemplateManager.
  public SimpleView()
  {
    super("/com/wellerix/server/web/cmf/SimpleView");
  }
  
  
  // Default construction goes straight to SimpleViewImpl with the shared ImplData and uses no
  // reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SimpleViewImpl(getTemplateManager(), getImplData());
  }
  // Captures the required arguments now; each later renderTo call goes through render and so also
  // flushes the writer.
  public org.jamon.Renderer makeRenderer(final String pageTitle, final String getViewUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, pageTitle, getViewUrl);
      }
    };
  }
  // Same as renderNoFlush followed by one flush of the writer.
  public void render(final java.io.Writer jamonWriter, final String pageTitle, final String getViewUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, pageTitle, getViewUrl);
    jamonWriter.flush();
  }
  // Order matters: the required arguments go into ImplData first and the implementation is built
  // afterwards, so a constructor that copies from ImplData sees them. Optional setters must
  // therefore be called before this method.
  public void renderNoFlush(final java.io.Writer jamonWriter, final String pageTitle, final String getViewUrl)
    throws java.io.IOException
  {
    ImplData __jamon_ImplData = getImplData();
    __jamon_ImplData.setPageTitle(pageTitle);
    __jamon_ImplData.setGetViewUrl(getViewUrl);
    // The manager's result is cast to Intf, so whatever implementation it builds must implement
    // this template's Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after rendering completes; an IOException from the implementation skips it.
    reset();
  }
}
