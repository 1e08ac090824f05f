/*
 * Jamon template proxy for the service configuration page. A caller builds it, may set the search,
 * group and filter options through chained setters, then calls render or renderNoFlush with the
 * six required arguments. Those arguments go into ImplData, the TemplateManager builds the
 * implementation bound to that ImplData, the page is written, and reset() is called.
 * makeParentRenderer packs four arguments so that an enclosing layout can add the service and the
 * serviceHandler later.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation lists the template's arguments for Jamon. The optional ones are those inherited
 * from ServiceBase plus the four search and filter options declared here.
 */
@Template(
    inheritanceDepth = 4,
    optionalArguments =  {
        @Argument(name = "timeControlModel", type = "TimeControlModel"),
        @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "breadcrumbs", type = "List<Link>"),
        @Argument(name = "selectedAppTab", type = "String"),
        @Argument(name = "selectedPathType", type = "CmfPath.Type"),
        @Argument(name = "searchQuery", type = "String"),
        @Argument(name = "groupParent", type = "String"),
        @Argument(name = "groupKey", type = "String"),
        @Argument(name = "filterParamContext", type = "ParamSpec.ParamContext")},
    requiredArguments =  {
        @Argument(name = "service", type = "DbService"),
        @Argument(name = "serviceHandler", type = "ServiceHandler"),
        @Argument(name = "contextToVC", type = "Map<ConfigContext,ValidationCollection>"),
        @Argument(name = "configWidgetManager", type = "ConfigWidgetManager"),
        @Argument(name = "remainingServiceIds", type = "String"),
        @Argument(name = "message", type = "String")},
    methods =  {
        @Method(name = "title"),
        @Method(name = "bodyclass")},
    signature = "81FF95076F078C4DCD20A08F1595C3DF")
public class ServiceConfig extends ServiceBase
  implements ServiceConfigTemplateInterface, ConfigFormInterface<ServiceConfig>
{
  // The chained setters below write to ImplData, not to these fields.
  protected String searchQuery;
  protected String groupParent;
  protected String groupKey;
  protected ParamSpec.ParamContext filterParamContext;
  
  public ServiceConfig(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass pass its own template path.
  protected ServiceConfig(String template)
  {
    super(template);
  }
  
  public ServiceConfig()
  {
    super("/com/wellerix/server/web/cmf/ServiceConfig");
  }
  
  
  // Holds every argument for one render. Required arguments have plain setters. Optional ones also
  // keep an __IsNotDefault flag that turns true on any set call, null included, so a defaulting
  // step can tell "unset" apart from "set to null".
  public static class ImplData
    extends ServiceBase.ImplData
  {
    public Map<ConfigContext,ValidationCollection> getContextToVC() { return m_contextToVC; }
    private Map<ConfigContext,ValidationCollection> m_contextToVC;
    public void setContextToVC(Map<ConfigContext,ValidationCollection> p_contextToVC) { m_contextToVC = p_contextToVC;  }
    
    public ConfigWidgetManager getConfigWidgetManager() { return m_configWidgetManager; }
    private ConfigWidgetManager m_configWidgetManager;
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager) { m_configWidgetManager = p_configWidgetManager;  }
    
    public String getRemainingServiceIds() { return m_remainingServiceIds; }
    private String m_remainingServiceIds;
    public void setRemainingServiceIds(String p_remainingServiceIds) { m_remainingServiceIds = p_remainingServiceIds;  }
    
    public String getMessage() { return m_message; }
    private String m_message;
    public void setMessage(String p_message) { m_message = p_message;  }
    
    public String getSearchQuery() { return m_searchQuery; }
    private String m_searchQuery;
    private boolean m_searchQuery__IsNotDefault;
    public void setSearchQuery(String p_searchQuery) { m_searchQuery = p_searchQuery; m_searchQuery__IsNotDefault = true;  }
    public boolean getSearchQuery__IsNotDefault() { return m_searchQuery__IsNotDefault; }
    
    public String getGroupParent() { return m_groupParent; }
    private String m_groupParent;
    private boolean m_groupParent__IsNotDefault;
    public void setGroupParent(String p_groupParent) { m_groupParent = p_groupParent; m_groupParent__IsNotDefault = true;  }
    public boolean getGroupParent__IsNotDefault() { return m_groupParent__IsNotDefault; }
    
    public String getGroupKey() { return m_groupKey; }
    private String m_groupKey;
    private boolean m_groupKey__IsNotDefault;
    public void setGroupKey(String p_groupKey) { m_groupKey = p_groupKey; m_groupKey__IsNotDefault = true;  }
    public boolean getGroupKey__IsNotDefault() { return m_groupKey__IsNotDefault; }
    
    public ParamSpec.ParamContext getFilterParamContext() { return m_filterParamContext; }
    private ParamSpec.ParamContext m_filterParamContext;
    private boolean m_filterParamContext__IsNotDefault;
    public void setFilterParamContext(ParamSpec.ParamContext p_filterParamContext) { m_filterParamContext = p_filterParamContext; m_filterParamContext__IsNotDefault = true;  }
    public boolean getFilterParamContext__IsNotDefault() { return m_filterParamContext__IsNotDefault; }
    
  }
  
  public interface Intf
    extends ServiceBase.Intf
  {
    
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
    
  }
  
  // Makes the base class allocate this subclass of ImplData, which is what lets the cast in
  // getImplData succeed.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  

  // Stores the option in ImplData and returns this, so calls can be chained before render. The
  // method is final, so every set goes through ImplData.
  @Override
  public final ServiceConfig setSearchQuery(String p_searchQuery)
  {
    getImplData().setSearchQuery(p_searchQuery);
    return this;
  }
  
  @Override
  public final ServiceConfig setGroupParent(String p_groupParent)
  {
    getImplData().setGroupParent(p_groupParent);
    return this;
  }
  
  @Override
  public final ServiceConfig setGroupKey(String p_groupKey)
  {
    getImplData().setGroupKey(p_groupKey);
    return this;
  }
  
  @Override
  public final ServiceConfig setFilterParamContext(ParamSpec.ParamContext p_filterParamContext)
  {
    getImplData().setFilterParamContext(p_filterParamContext);
    return this;
  }
  
  // Builds the given implementation class by reflection. It needs a public (TemplateManager,
  // ImplData) constructor. A RuntimeException passes through unchanged, and checked exceptions
  // such as NoSuchMethodException are wrapped in a RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  // The default implementation, bound to the same ImplData as this proxy.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ServiceConfigImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the six required arguments in a Renderer for later use. renderTo goes through render,
  // so the writer is flushed afterwards.
  @Override
  public Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final String remainingServiceIds, final String message)
  {
    return new AbstractRenderer() {
      @Override
	  public void renderTo(Writer jamonWriter) throws IOException
      {
        ServiceConfig.this.render(jamonWriter, service, serviceHandler, contextToVC, configWidgetManager, remainingServiceIds, message);
      }
    };
  }
  
  public void render(Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final String remainingServiceIds, final String message)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, contextToVC, configWidgetManager, remainingServiceIds, message);
    // Flushes only after the whole page is written. renderNoFlush leaves flushing to the caller so
    // that output can be nested.
    jamonWriter.flush();
  }
  
  // Order matters: required arguments are stored first, because the implementation's constructor
  // reads ImplData. Because the arguments live in this proxy's ImplData, one proxy should render
  // one page at a time.
  public void renderNoFlush(Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final String remainingServiceIds, final String message)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setContextToVC(contextToVC);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setRemainingServiceIds(remainingServiceIds);
    implData.setMessage(message);
    
    // The cast needs the implementation the manager returns to implement ServiceConfig.Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() is reached only when rendering returns normally. An IOException skips it.
    reset();
  }
  
  // The parent layout supplies the service and the serviceHandler through renderChild, and they
  // are combined with the four captured arguments. Optional options set on this proxy still come
  // from its ImplData.
  public ServiceBase.ParentRenderer makeParentRenderer(final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final String remainingServiceIds, final String message)
  {
    return new ServiceBase.ParentRenderer() {
      @Override
	  protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws IOException
      {
        ServiceConfig.this.renderNoFlush(jamonWriter, service, serviceHandler, contextToVC, configWidgetManager, remainingServiceIds, message);
      }
    };
  }
  
}
