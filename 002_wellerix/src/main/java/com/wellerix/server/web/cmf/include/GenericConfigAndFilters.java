/*
 * Proxy for a template with two required arguments, a metadata JSON URL and a map of user
 * settings, and sixteen optional ones covering titles, messages, search and filter display, host,
 * SCM or cluster scope, and a service. A caller chains the optional setters, each of which writes
 * into the shared ImplData and marks the value as supplied, then calls render or renderNoFlush
 * with the required values. renderNoFlush stores those values in the same ImplData, has the
 * TemplateManager build the implementation around it, renders, and resets the proxy. Optional
 * values therefore have to be set again before each render.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
    signature = "83B23982837840D71214C72AFA59FEEF"
    ,requiredArguments = 
    { @Argument(name = "metadataJsonUrl", type = "String")
    , @Argument(name = "userSettings", type = "Map<String,String>")}
    ,optionalArguments = 
    { @Argument(name = "showSwitchToClassic", type = "boolean")
    , @Argument(name = "requiredAuthorities", type = "Set<String>")
    , @Argument(name = "isHostConfig", type = "boolean")
    , @Argument(name = "editIndividualValues", type = "boolean")
    , @Argument(name = "showTitle", type = "boolean")
    , @Argument(name = "defaultUpdateMessage", type = "String")
    , @Argument(name = "showChangeReason", type = "boolean")
    , @Argument(name = "title", type = "String")
    , @Argument(name = "multiClusterService", type = "boolean")
    , @Argument(name = "allClustersJsonUrl", type = "String")
    , @Argument(name = "otherClustersWithService", type = "List<DbCluster>")
    , @Argument(name = "service", type = "DbService")
    , @Argument(name = "showSearch", type = "boolean")
    , @Argument(name = "showFilters", type = "boolean")
    , @Argument(name = "customMessage", type = "String")
    , @Argument(name = "isScmConfig", type = "boolean")}
)
public class GenericConfigAndFilters
  extends org.jamon.AbstractTemplateProxy
{
  // Holds every argument for one render. The proxy writes into it, and constructImpl hands this
  // same instance to the implementation, so both sides see identical values.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * Required arguments carry no __IsNotDefault flag, because renderNoFlush fills them in on
     * every render rather than leaving them to callers.
     */
    private String m_metadataJsonUrl;
    public void setMetadataJsonUrl(String p_metadataJsonUrl)
    {
      m_metadataJsonUrl = p_metadataJsonUrl;
    }
    public String getMetadataJsonUrl()
    {
      return m_metadataJsonUrl;
    }
    
    /**
     * Stored by reference and not checked for null here; a caller's later changes to the map
     * before rendering are visible to the template.
     */
    private Map<String,String> m_userSettings;
    public void setUserSettings(Map<String,String> p_userSettings)
    {
      m_userSettings = p_userSettings;
    }
    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }
    
    private boolean m_showSwitchToClassic;
    /**
     * Set to true only by the setter, so a reader can tell an explicit false apart from a value
     * never supplied. The same value-and-flag pair repeats for each optional argument below.
     */
    private boolean m_showSwitchToClassic__IsNotDefault;
    public void setShowSwitchToClassic(boolean p_showSwitchToClassic)
    {
      m_showSwitchToClassic = p_showSwitchToClassic;
      m_showSwitchToClassic__IsNotDefault = true;
    }
    public boolean getShowSwitchToClassic()
    {
      return m_showSwitchToClassic;
    }
    public boolean getShowSwitchToClassic__IsNotDefault()
    {
      return m_showSwitchToClassic__IsNotDefault;
    }
    
    private Set<String> m_requiredAuthorities;
    /**
     * For object-typed options the flag separates an explicit null from an unset value, since both
     * leave the field itself null.
     */
    private boolean m_requiredAuthorities__IsNotDefault;
    public void setRequiredAuthorities(Set<String> p_requiredAuthorities)
    {
      m_requiredAuthorities = p_requiredAuthorities;
      m_requiredAuthorities__IsNotDefault = true;
    }
    public Set<String> getRequiredAuthorities()
    {
      return m_requiredAuthorities;
    }
    public boolean getRequiredAuthorities__IsNotDefault()
    {
      return m_requiredAuthorities__IsNotDefault;
    }
    
    private boolean m_isHostConfig;
    private boolean m_isHostConfig__IsNotDefault;
    public void setIsHostConfig(boolean p_isHostConfig)
    {
      m_isHostConfig = p_isHostConfig;
      m_isHostConfig__IsNotDefault = true;
    }
    public boolean getIsHostConfig()
    {
      return m_isHostConfig;
    }
    public boolean getIsHostConfig__IsNotDefault()
    {
      return m_isHostConfig__IsNotDefault;
    }
    
    private boolean m_editIndividualValues;
    private boolean m_editIndividualValues__IsNotDefault;
    public void setEditIndividualValues(boolean p_editIndividualValues)
    {
      m_editIndividualValues = p_editIndividualValues;
      m_editIndividualValues__IsNotDefault = true;
    }
    public boolean getEditIndividualValues()
    {
      return m_editIndividualValues;
    }
    public boolean getEditIndividualValues__IsNotDefault()
    {
      return m_editIndividualValues__IsNotDefault;
    }
    
    private boolean m_showTitle;
    private boolean m_showTitle__IsNotDefault;
    public void setShowTitle(boolean p_showTitle)
    {
      m_showTitle = p_showTitle;
      m_showTitle__IsNotDefault = true;
    }
    public boolean getShowTitle()
    {
      return m_showTitle;
    }
    public boolean getShowTitle__IsNotDefault()
    {
      return m_showTitle__IsNotDefault;
    }
    
    private String m_defaultUpdateMessage;
    /**
     * Becomes true as soon as setDefaultUpdateMessage runs, even when it is called with null.
     */
    private boolean m_defaultUpdateMessage__IsNotDefault;
    public void setDefaultUpdateMessage(String p_defaultUpdateMessage)
    {
      m_defaultUpdateMessage = p_defaultUpdateMessage;
      m_defaultUpdateMessage__IsNotDefault = true;
    }
    public String getDefaultUpdateMessage()
    {
      return m_defaultUpdateMessage;
    }
    public boolean getDefaultUpdateMessage__IsNotDefault()
    {
      return m_defaultUpdateMessage__IsNotDefault;
    }
    
    private boolean m_showChangeReason;
    private boolean m_showChangeReason__IsNotDefault;
    public void setShowChangeReason(boolean p_showChangeReason)
    {
      m_showChangeReason = p_showChangeReason;
      m_showChangeReason__IsNotDefault = true;
    }
    public boolean getShowChangeReason()
    {
      return m_showChangeReason;
    }
    public boolean getShowChangeReason__IsNotDefault()
    {
      return m_showChangeReason__IsNotDefault;
    }
    
    private String m_title;
    private boolean m_title__IsNotDefault;
    public void setTitle(String p_title)
    {
      m_title = p_title;
      m_title__IsNotDefault = true;
    }
    public String getTitle()
    {
      return m_title;
    }
    public boolean getTitle__IsNotDefault()
    {
      return m_title__IsNotDefault;
    }
    
    private boolean m_multiClusterService;
    private boolean m_multiClusterService__IsNotDefault;
    public void setMultiClusterService(boolean p_multiClusterService)
    {
      m_multiClusterService = p_multiClusterService;
      m_multiClusterService__IsNotDefault = true;
    }
    public boolean getMultiClusterService()
    {
      return m_multiClusterService;
    }
    public boolean getMultiClusterService__IsNotDefault()
    {
      return m_multiClusterService__IsNotDefault;
    }
    
    private String m_allClustersJsonUrl;
    private boolean m_allClustersJsonUrl__IsNotDefault;
    public void setAllClustersJsonUrl(String p_allClustersJsonUrl)
    {
      m_allClustersJsonUrl = p_allClustersJsonUrl;
      m_allClustersJsonUrl__IsNotDefault = true;
    }
    public String getAllClustersJsonUrl()
    {
      return m_allClustersJsonUrl;
    }
    public boolean getAllClustersJsonUrl__IsNotDefault()
    {
      return m_allClustersJsonUrl__IsNotDefault;
    }
    
    private List<DbCluster> m_otherClustersWithService;
    /**
     * Like the other collections, the list is kept by reference rather than copied, so it is read
     * as it stands at render time.
     */
    private boolean m_otherClustersWithService__IsNotDefault;
    public void setOtherClustersWithService(List<DbCluster> p_otherClustersWithService)
    {
      m_otherClustersWithService = p_otherClustersWithService;
      m_otherClustersWithService__IsNotDefault = true;
    }
    public List<DbCluster> getOtherClustersWithService()
    {
      return m_otherClustersWithService;
    }
    public boolean getOtherClustersWithService__IsNotDefault()
    {
      return m_otherClustersWithService__IsNotDefault;
    }
    
    private DbService m_service;
    private boolean m_service__IsNotDefault;
    public void setService(DbService p_service)
    {
      m_service = p_service;
      m_service__IsNotDefault = true;
    }
    public DbService getService()
    {
      return m_service;
    }
    public boolean getService__IsNotDefault()
    {
      return m_service__IsNotDefault;
    }
    
    private boolean m_showSearch;
    private boolean m_showSearch__IsNotDefault;
    public void setShowSearch(boolean p_showSearch)
    {
      m_showSearch = p_showSearch;
      m_showSearch__IsNotDefault = true;
    }
    public boolean getShowSearch()
    {
      return m_showSearch;
    }
    public boolean getShowSearch__IsNotDefault()
    {
      return m_showSearch__IsNotDefault;
    }
    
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
    public boolean getShowFilters__IsNotDefault()
    {
      return m_showFilters__IsNotDefault;
    }
    
    private String m_customMessage;
    private boolean m_customMessage__IsNotDefault;
    public void setCustomMessage(String p_customMessage)
    {
      m_customMessage = p_customMessage;
      m_customMessage__IsNotDefault = true;
    }
    public String getCustomMessage()
    {
      return m_customMessage;
    }
    public boolean getCustomMessage__IsNotDefault()
    {
      return m_customMessage__IsNotDefault;
    }
    
    private boolean m_isScmConfig;
    /**
     * Calling any of these setters twice keeps only the second value, while the flag stays true.
     */
    private boolean m_isScmConfig__IsNotDefault;
    public void setIsScmConfig(boolean p_isScmConfig)
    {
      m_isScmConfig = p_isScmConfig;
      m_isScmConfig__IsNotDefault = true;
    }
    public boolean getIsScmConfig()
    {
      return m_isScmConfig;
    }
    public boolean getIsScmConfig__IsNotDefault()
    {
      return m_isScmConfig__IsNotDefault;
    }
    
  }
  protected boolean showSwitchToClassic;
  protected Set<String> requiredAuthorities;
  protected boolean isHostConfig;
  protected boolean editIndividualValues;
  protected boolean showTitle;
  protected String defaultUpdateMessage;
  protected boolean showChangeReason;
  protected String title;
  protected boolean multiClusterService;
  protected String allClustersJsonUrl;
  protected List<DbCluster> otherClustersWithService;
  protected DbService service;
  protected boolean showSearch;
  protected boolean showFilters;
  protected String customMessage;
  protected boolean isScmConfig;
  // The cast in renderNoFlush requires the constructed implementation to implement this interface.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Supplies the ImplData subclass that the base proxy holds, which is why the cast in getImplData
  // succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  public ImplData getImplData()
  {
    return  (ImplData) super.getImplData();
  }

  // The given manager chooses and constructs the implementation when rendering.
  public GenericConfigAndFilters(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected GenericConfigAndFilters(String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this template's own path, which mirrors its package and class name.
  public GenericConfigAndFilters()
  {
    super("/com/wellerix/server/web/cmf/include/GenericConfigAndFilters");
  }

  // Each fluent setter forwards to ImplData, which also records that the value was supplied, and
  // returns this. Calls can be chained but must come before render, because rendering resets the
  // proxy.
  public final GenericConfigAndFilters setShowSwitchToClassic(boolean p_showSwitchToClassic)
  {
    getImplData().setShowSwitchToClassic(p_showSwitchToClassic);
    return this;
  }
  public final GenericConfigAndFilters setRequiredAuthorities(Set<String> p_requiredAuthorities)
  {
    getImplData().setRequiredAuthorities(p_requiredAuthorities);
    return this;
  }
  public final GenericConfigAndFilters setIsHostConfig(boolean p_isHostConfig)
  {
    getImplData().setIsHostConfig(p_isHostConfig);
    return this;
  }
  public final GenericConfigAndFilters setEditIndividualValues(boolean p_editIndividualValues)
  {
    getImplData().setEditIndividualValues(p_editIndividualValues);
    return this;
  }
  public final GenericConfigAndFilters setShowTitle(boolean p_showTitle)
  {
    getImplData().setShowTitle(p_showTitle);
    return this;
  }
  public final GenericConfigAndFilters setDefaultUpdateMessage(String p_defaultUpdateMessage)
  {
    getImplData().setDefaultUpdateMessage(p_defaultUpdateMessage);
    return this;
  }
  public final GenericConfigAndFilters setShowChangeReason(boolean p_showChangeReason)
  {
    getImplData().setShowChangeReason(p_showChangeReason);
    return this;
  }
  public final GenericConfigAndFilters setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }
  public final GenericConfigAndFilters setMultiClusterService(boolean p_multiClusterService)
  {
    getImplData().setMultiClusterService(p_multiClusterService);
    return this;
  }
  public final GenericConfigAndFilters setAllClustersJsonUrl(String p_allClustersJsonUrl)
  {
    getImplData().setAllClustersJsonUrl(p_allClustersJsonUrl);
    return this;
  }
  public final GenericConfigAndFilters setOtherClustersWithService(List<DbCluster> p_otherClustersWithService)
  {
    getImplData().setOtherClustersWithService(p_otherClustersWithService);
    return this;
  }
  public final GenericConfigAndFilters setService(DbService p_service)
  {
    getImplData().setService(p_service);
    return this;
  }
  public final GenericConfigAndFilters setShowSearch(boolean p_showSearch)
  {
    getImplData().setShowSearch(p_showSearch);
    return this;
  }
  public final GenericConfigAndFilters setShowFilters(boolean p_showFilters)
  {
    getImplData().setShowFilters(p_showFilters);
    return this;
  }
  public final GenericConfigAndFilters setCustomMessage(String p_customMessage)
  {
    getImplData().setCustomMessage(p_customMessage);
    return this;
  }
  public final GenericConfigAndFilters setIsScmConfig(boolean p_isScmConfig)
  {
    getImplData().setIsScmConfig(p_isScmConfig);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Any replacement implementation class must declare a public constructor taking
      // (TemplateManager, GenericConfigAndFilters.ImplData). Otherwise a NoSuchMethodException
      // surfaces wrapped in RuntimeException.
      return  p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, GenericConfigAndFilters.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    // Builds GenericConfigAndFiltersImpl directly with the same manager and ImplData, without
    // reflection.
    return new com.wellerix.server.web.cmf.include.GenericConfigAndFiltersImpl(getTemplateManager(), getImplData());
  }

  // Captures only the two required values. Optional values are read from ImplData when the
  // Renderer actually runs, not when this method is called.
  public org.jamon.Renderer makeRenderer(final String metadataJsonUrl, final Map<String,String> userSettings)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        GenericConfigAndFilters.this.render(jamonWriter, metadataJsonUrl, userSettings);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, String metadataJsonUrl, Map<String,String> userSettings)
    throws java.io.IOException
  {
    // Flushes only after the whole template has been written. Callers embedding this output in a
    // larger stream they flush themselves can use renderNoFlush instead.
    renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, String metadataJsonUrl, Map<String,String> userSettings)
    throws java.io.IOException
  {
    // The required values go into ImplData before construction because the implementation is built
    // around this ImplData instance.
    ImplData implData = getImplData();
    implData.setMetadataJsonUrl(metadataJsonUrl);
    implData.setUserSettings(userSettings);
    // The manager decides which implementation to construct, and the cast relies on that
    // implementation implementing Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only when rendering returns normally. If renderNoFlush throws, the arguments set
    // so far stay in ImplData.
    reset();
  }

}
