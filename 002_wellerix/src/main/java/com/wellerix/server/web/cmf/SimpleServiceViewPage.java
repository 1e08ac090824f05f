/*
 * Renders a service view page through a Jamon template proxy. Chained setters store twelve
 * optional settings, each with a set-or-not flag, in one ImplData owned by the proxy. render or
 * renderNoFlush then supply the required service, service handler, page title and view URL.
 * renderNoFlush writes the required values into that ImplData, has the TemplateManager build an
 * implementation object from it, renders to the writer and calls reset. makeRenderer defers the
 * full call until renderTo, while makeParentRenderer fixes only the title and URL and takes
 * service and handler from the caller of renderChild.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.components.ViewFactory.ChartsLibrary;
import com.wellerix.cmon.components.ViewFactory.EntityDescription;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

@org.jamon.annotations.Template(
  signature = "CCD851A31FFB7F16D4AF04C52B1BBFFD",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "pageTitle", type = "String"),
    @org.jamon.annotations.Argument(name = "getViewUrl", type = "String")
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
    @org.jamon.annotations.Argument(name = "key", type = "String"),
    @org.jamon.annotations.Argument(name = "showFilters", type = "boolean"),
    @org.jamon.annotations.Argument(name = "enableTriggers", type = "boolean"),
    @org.jamon.annotations.Argument(name = "chartsLibrary", type = "ChartsLibrary"),
    @org.jamon.annotations.Argument(name = "entitiesHeader", type = "String"),
    @org.jamon.annotations.Argument(name = "context", type = "Map<String,String>"),
    @org.jamon.annotations.Argument(name = "enableLoadAll", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allEntitiesLabel", type = "String"),
    @org.jamon.annotations.Argument(name = "pageDescription", type = "String"),
    @org.jamon.annotations.Argument(name = "filterPlaceholderExample", type = "String"),
    @org.jamon.annotations.Argument(name = "defaultFilter", type = "String"),
    @org.jamon.annotations.Argument(name = "entities", type = "Map<String,List<EntityDescription>>")
  },
  methods = {
    @org.jamon.annotations.Method(name = "renderSubTabs"),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")
  },
  inheritanceDepth = 4
)
public class SimpleServiceViewPage
  extends ServiceBase
{
  protected String key;
  protected boolean showFilters;
  protected boolean enableTriggers;
  protected ChartsLibrary chartsLibrary;
  protected String entitiesHeader;
  protected Map<String,String> context;
  protected boolean enableLoadAll;
  protected String allEntitiesLabel;
  protected String pageDescription;
  protected String filterPlaceholderExample;
  protected String defaultFilter;
  protected Map<String,List<EntityDescription>> entities;
  public SimpleServiceViewPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected SimpleServiceViewPage(String p_id)
  {
    super(p_id);
  }
  // The template path string serves as the id passed up when no TemplateManager is given.
  public SimpleServiceViewPage()
  {
    super("/com/wellerix/server/web/cmf/SimpleServiceViewPage");
  }
  // Argument holder for one render. pageTitle and getViewUrl carry no flag because renderNoFlush
  // sets both on every call, while each optional value has a boolean flag that its setter turns
  // true.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    private String m_pageTitle;
    public void setPageTitle(String p_pageTitle)
    {
      m_pageTitle = p_pageTitle;
    }
    public String getPageTitle()
    {
      return m_pageTitle;
    }
    /**
     * The argument itself is named getViewUrl, so its accessor reads getGetViewUrl.
     */
    private String m_getViewUrl;
    public void setGetViewUrl(String p_getViewUrl)
    {
      m_getViewUrl = p_getViewUrl;
    }
    public String getGetViewUrl()
    {
      return m_getViewUrl;
    }
    private String m_key;
    /**
     * True once setKey has run, even with a null key, so a null set on purpose can be told apart
     * from an unset key.
     */
    private boolean m_key__IsNotDefault;
    public void setKey(String p_key)
    {
      m_key = p_key;
      m_key__IsNotDefault = true;
    }
    public String getKey()
    {
      return m_key;
    }
    public boolean getKey__IsNotDefault() { return m_key__IsNotDefault; }
    /**
     * A primitive boolean is false whether set or not; only the flag separates
     * setShowFilters(false) from never calling the setter.
     */
    private boolean m_showFilters;
    private boolean m_showFilters__IsNotDefault;
    public void setShowFilters(boolean p_showFilters)
    {
      m_showFilters = p_showFilters;
      m_showFilters__IsNotDefault = true;
    }
    public boolean getShowFilters()
    {
      return m_showFilters;
    }
    public boolean getShowFilters__IsNotDefault() { return m_showFilters__IsNotDefault; }
    /**
     * As with showFilters, a false value here may mean disabled or simply unset, and only the flag
     * tells which.
     */
    private boolean m_enableTriggers;
    private boolean m_enableTriggers__IsNotDefault;
    public void setEnableTriggers(boolean p_enableTriggers)
    {
      m_enableTriggers = p_enableTriggers;
      m_enableTriggers__IsNotDefault = true;
    }
    public boolean getEnableTriggers()
    {
      return m_enableTriggers;
    }
    public boolean getEnableTriggers__IsNotDefault() { return m_enableTriggers__IsNotDefault; }
    /**
     * Holds the caller's ChartsLibrary choice; a null value alone does not show whether it was
     * set.
     */
    private ChartsLibrary m_chartsLibrary;
    private boolean m_chartsLibrary__IsNotDefault;
    public void setChartsLibrary(ChartsLibrary p_chartsLibrary)
    {
      m_chartsLibrary = p_chartsLibrary;
      m_chartsLibrary__IsNotDefault = true;
    }
    public ChartsLibrary getChartsLibrary()
    {
      return m_chartsLibrary;
    }
    public boolean getChartsLibrary__IsNotDefault() { return m_chartsLibrary__IsNotDefault; }
    private String m_entitiesHeader;
    private boolean m_entitiesHeader__IsNotDefault;
    public void setEntitiesHeader(String p_entitiesHeader)
    {
      m_entitiesHeader = p_entitiesHeader;
      m_entitiesHeader__IsNotDefault = true;
    }
    public String getEntitiesHeader()
    {
      return m_entitiesHeader;
    }
    public boolean getEntitiesHeader__IsNotDefault() { return m_entitiesHeader__IsNotDefault; }
    /**
     * Keeps the caller's map itself rather than a copy, so changes made to it before rendering are
     * visible to the page.
     */
    private Map<String,String> m_context;
    private boolean m_context__IsNotDefault;
    public void setContext(Map<String,String> p_context)
    {
      m_context = p_context;
      m_context__IsNotDefault = true;
    }
    public Map<String,String> getContext()
    {
      return m_context;
    }
    public boolean getContext__IsNotDefault() { return m_context__IsNotDefault; }
    /**
     * The flag, not the value, records whether a caller chose false.
     */
    private boolean m_enableLoadAll;
    private boolean m_enableLoadAll__IsNotDefault;
    public void setEnableLoadAll(boolean p_enableLoadAll)
    {
      m_enableLoadAll = p_enableLoadAll;
      m_enableLoadAll__IsNotDefault = true;
    }
    public boolean getEnableLoadAll()
    {
      return m_enableLoadAll;
    }
    public boolean getEnableLoadAll__IsNotDefault() { return m_enableLoadAll__IsNotDefault; }
    private String m_allEntitiesLabel;
    private boolean m_allEntitiesLabel__IsNotDefault;
    public void setAllEntitiesLabel(String p_allEntitiesLabel)
    {
      m_allEntitiesLabel = p_allEntitiesLabel;
      m_allEntitiesLabel__IsNotDefault = true;
    }
    public String getAllEntitiesLabel()
    {
      return m_allEntitiesLabel;
    }
    public boolean getAllEntitiesLabel__IsNotDefault() { return m_allEntitiesLabel__IsNotDefault; }
    private String m_pageDescription;
    private boolean m_pageDescription__IsNotDefault;
    public void setPageDescription(String p_pageDescription)
    {
      m_pageDescription = p_pageDescription;
      m_pageDescription__IsNotDefault = true;
    }
    public String getPageDescription()
    {
      return m_pageDescription;
    }
    public boolean getPageDescription__IsNotDefault() { return m_pageDescription__IsNotDefault; }
    private String m_filterPlaceholderExample;
    private boolean m_filterPlaceholderExample__IsNotDefault;
    public void setFilterPlaceholderExample(String p_filterPlaceholderExample)
    {
      m_filterPlaceholderExample = p_filterPlaceholderExample;
      m_filterPlaceholderExample__IsNotDefault = true;
    }
    public String getFilterPlaceholderExample()
    {
      return m_filterPlaceholderExample;
    }
    public boolean getFilterPlaceholderExample__IsNotDefault() { return m_filterPlaceholderExample__IsNotDefault; }
    /**
     * defaultFilter and filterPlaceholderExample are separate strings; setting one leaves the
     * other's flag false.
     */
    private String m_defaultFilter;
    private boolean m_defaultFilter__IsNotDefault;
    public void setDefaultFilter(String p_defaultFilter)
    {
      m_defaultFilter = p_defaultFilter;
      m_defaultFilter__IsNotDefault = true;
    }
    public String getDefaultFilter()
    {
      return m_defaultFilter;
    }
    public boolean getDefaultFilter__IsNotDefault() { return m_defaultFilter__IsNotDefault; }
    /**
     * The map and its lists are stored as given; nothing here copies them.
     */
    private Map<String,List<EntityDescription>> m_entities;
    private boolean m_entities__IsNotDefault;
    public void setEntities(Map<String,List<EntityDescription>> p_entities)
    {
      m_entities = p_entities;
      m_entities__IsNotDefault = true;
    }
    public Map<String,List<EntityDescription>> getEntities()
    {
      return m_entities;
    }
    public boolean getEntities__IsNotDefault() { return m_entities__IsNotDefault; }
  }
  // Supplies this class's ImplData so that the cast in getImplData below holds.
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
  // page.setKey(k).setShowFilters(true).render(writer, service, handler, title, url).
  public final SimpleServiceViewPage setKey(String p_key)
  {
    getImplData().setKey(p_key);
    return this;
  }
  
  // Calling it, even with false, marks showFilters as set.
  public final SimpleServiceViewPage setShowFilters(boolean p_showFilters)
  {
    getImplData().setShowFilters(p_showFilters);
    return this;
  }
  
  public final SimpleServiceViewPage setEnableTriggers(boolean p_enableTriggers)
  {
    getImplData().setEnableTriggers(p_enableTriggers);
    return this;
  }
  
  // A later call on the same proxy overwrites the earlier choice, since there is one ImplData per
  // proxy.
  public final SimpleServiceViewPage setChartsLibrary(ChartsLibrary p_chartsLibrary)
  {
    getImplData().setChartsLibrary(p_chartsLibrary);
    return this;
  }
  
  public final SimpleServiceViewPage setEntitiesHeader(String p_entitiesHeader)
  {
    getImplData().setEntitiesHeader(p_entitiesHeader);
    return this;
  }
  
  // Passing null still counts as set, because the flag turns true regardless of the value.
  public final SimpleServiceViewPage setContext(Map<String,String> p_context)
  {
    getImplData().setContext(p_context);
    return this;
  }
  
  public final SimpleServiceViewPage setEnableLoadAll(boolean p_enableLoadAll)
  {
    getImplData().setEnableLoadAll(p_enableLoadAll);
    return this;
  }
  
  // The label string is stored as given, with no trimming or check for empty text.
  public final SimpleServiceViewPage setAllEntitiesLabel(String p_allEntitiesLabel)
  {
    getImplData().setAllEntitiesLabel(p_allEntitiesLabel);
    return this;
  }
  
  public final SimpleServiceViewPage setPageDescription(String p_pageDescription)
  {
    getImplData().setPageDescription(p_pageDescription);
    return this;
  }
  
  public final SimpleServiceViewPage setFilterPlaceholderExample(String p_filterPlaceholderExample)
  {
    getImplData().setFilterPlaceholderExample(p_filterPlaceholderExample);
    return this;
  }
  
  public final SimpleServiceViewPage setDefaultFilter(String p_defaultFilter)
  {
    getImplData().setDefaultFilter(p_defaultFilter);
    return this;
  }
  
  public final SimpleServiceViewPage setEntities(Map<String,List<EntityDescription>> p_entities)
  {
    getImplData().setEntities(p_entities);
    return this;
  }
  // Needs a public constructor with parameters (TemplateManager, SimpleServiceViewPage.ImplData)
  // on the given class, because getConstructor finds only public ones. Unchecked exceptions are
  // rethrown as they are, and checked ones such as NoSuchMethodException are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, SimpleServiceViewPage.ImplData.class })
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
  // Without a class argument, the page is built as SimpleServiceViewPageImpl from the current
  // ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SimpleServiceViewPageImpl(getTemplateManager(), getImplData());
  }
  
  // Captures all four required values; nothing is written until renderTo, which calls render and
  // so also flushes.
  public org.jamon.Renderer makeRenderer(
    final DbService service,
    final ServiceHandler serviceHandler,
    final String pageTitle,
    final String getViewUrl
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
          pageTitle,
          getViewUrl
        );
      }
    };
  }
  // Same as renderNoFlush followed by one flush of the writer.
  public void render(
    Writer jamonWriter,
    DbService service,
    ServiceHandler serviceHandler,
    String pageTitle,
    String getViewUrl
)
    throws IOException
  {
    renderNoFlush(
      jamonWriter,
      service,
      serviceHandler,
      pageTitle,
      getViewUrl
    );
    jamonWriter.flush();
  }
  // Order matters: the required values go into ImplData first, then the implementation is built
  // from it, then rendered, then reset.
  public void renderNoFlush(
    final Writer jamonWriter,
    DbService service,
    ServiceHandler serviceHandler,
    String pageTitle,
    String getViewUrl
  )
    throws IOException
  {
    // These four overwrite any values left from an earlier render on this proxy, because the
    // ImplData is shared.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setPageTitle(pageTitle);
    implData.setGetViewUrl(getViewUrl);
    
    // The cast requires that whatever the TemplateManager builds implements Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if rendering throws, because no finally block surrounds the call.
    reset();
  }
  
  // The implementation side takes only a writer; every argument reaches it through ImplData.
  public static interface Intf
    extends ServiceBase.Intf
  {
    
    public void renderNoFlush(
      Writer jamonWriter
    )
      throws IOException;
  }
  // Title and URL are fixed now; service and serviceHandler arrive later through renderChild, and
  // output goes to the parent's writer without a flush.
  public ParentRenderer makeParentRenderer(
    final String pageTitle,
    final String getViewUrl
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
        SimpleServiceViewPage.this.renderNoFlush(
          jamonWriter,
          service,
          serviceHandler,
          pageTitle,
          getViewUrl
        );
      }
    };
  }
}
