/*
 * Parent proxy of the configuration form templates: required arguments travel with each render
 * call, while the optional ones are set beforehand through chainable setters, on the proxy or
 * through a ParentRenderer. Both kinds end in one ImplData, whose flags tell set optional values
 * from unset ones. A child template supplies renderChild; ParentRenderer's render and
 * renderNoFlush pass all required arguments to it, and render then flushes the writer. Optional
 * values must therefore be set before rendering to take effect.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Jamon proxy of the parent template of the configuration forms (ConfigForm, HostConfigForm):
 * the form's message, action, widget manager, context filter, the validations per config context
 * and an alert block fragment; its children fill in the config table.
 */
@org.jamon.annotations.Template(signature = "9B0E845C640AB7CF4CAA46E024DDB0BA", inheritanceDepth = 0,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "message", type = "String"),
    @org.jamon.annotations.Argument(name = "action", type = "String"),
    @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager"),
    @org.jamon.annotations.Argument(name = "filterParamContext", type = "ParamSpec.ParamContext"),
    @org.jamon.annotations.Argument(name = "contextToVC",
        type = "Map<ConfigContext,ValidationCollection>")},
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "renderHistory", type = "boolean"),
    @org.jamon.annotations.Argument(name = "groupParent", type = "String"),
    @org.jamon.annotations.Argument(name = "searchQuery", type = "String"),
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "groupKey", type = "String")},
  fragmentArguments = {@org.jamon.annotations.Fragment(name = "alertBlock")})
public abstract class ConfigFormBase
  extends org.jamon.AbstractTemplateProxy
{
  // Builds the proxy on a template manager, which holds its ImplData.
  public ConfigFormBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Takes the template path instead of a manager; protected, so only subclasses use it.
  protected ConfigFormBase(String p_path)
  {
    super(p_path);
  }

  /**
   * The alert block that the caller hands in; rendered above the form.
   */
  public static interface Fragment_alertBlock
  {
    /**
     * Writes the fragment to the writer without flushing it.
     */
    void renderNoFlush(Writer jamonWriter)
      throws IOException;

    /**
     * Returns a Renderer for the fragment's content.
     */
    org.jamon.Renderer makeRenderer();
  }

  // Carries the arguments from the proxy to the implementation. An optional argument's setter
  // also raises its __IsNotDefault flag, so that an explicit null or false is kept.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * The required arguments have no default flag; nothing here checks them for null.
     */
    private String m_message;
    public void setMessage(String p_message) { m_message = p_message; }
    public String getMessage() { return m_message; }
    private String m_action;
    public void setAction(String p_action) { m_action = p_action; }
    public String getAction() { return m_action; }
    private ConfigWidgetManager m_configWidgetManager;
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager) { m_configWidgetManager = p_configWidgetManager; }
    public ConfigWidgetManager getConfigWidgetManager() { return m_configWidgetManager; }
    private ParamSpec.ParamContext m_filterParamContext;
    public void setFilterParamContext(ParamSpec.ParamContext p_filterParamContext) { m_filterParamContext = p_filterParamContext; }
    public ParamSpec.ParamContext getFilterParamContext() { return m_filterParamContext; }
    private Map<ConfigContext, ValidationCollection> m_contextToVC;
    public void setContextToVC(Map<ConfigContext, ValidationCollection> p_contextToVC) { m_contextToVC = p_contextToVC; }
    public Map<ConfigContext, ValidationCollection> getContextToVC() { return m_contextToVC; }
    private Fragment_alertBlock m_alertBlock;
    public void setAlertBlock(Fragment_alertBlock p_alertBlock) { m_alertBlock = p_alertBlock; }
    public Fragment_alertBlock getAlertBlock() { return m_alertBlock; }
    /**
     * False until set; the flag below is what tells an explicit false from an unset value.
     */
    private boolean m_renderHistory;
    private boolean m_renderHistory__IsNotDefault;
    public void setRenderHistory(boolean p_renderHistory) { m_renderHistory = p_renderHistory; m_renderHistory__IsNotDefault = true; }
    public boolean getRenderHistory() { return m_renderHistory; }
    public boolean getRenderHistory__IsNotDefault() { return m_renderHistory__IsNotDefault; }
    /**
     * The flag is raised even when the setter gets null, so an explicit null can be told from no
     * value.
     */
    private String m_groupParent;
    private boolean m_groupParent__IsNotDefault;
    public void setGroupParent(String p_groupParent) { m_groupParent = p_groupParent; m_groupParent__IsNotDefault = true; }
    public String getGroupParent() { return m_groupParent; }
    public boolean getGroupParent__IsNotDefault() { return m_groupParent__IsNotDefault; }
    private String m_searchQuery;
    private boolean m_searchQuery__IsNotDefault;
    public void setSearchQuery(String p_searchQuery) { m_searchQuery = p_searchQuery; m_searchQuery__IsNotDefault = true; }
    public String getSearchQuery() { return m_searchQuery; }
    public boolean getSearchQuery__IsNotDefault() { return m_searchQuery__IsNotDefault; }
    /**
     * The service is optional like the strings around it; null stays null unless the
     * implementation gives a default.
     */
    private DbService m_service;
    private boolean m_service__IsNotDefault;
    public void setService(DbService p_service) { m_service = p_service; m_service__IsNotDefault = true; }
    public DbService getService() { return m_service; }
    public boolean getService__IsNotDefault() { return m_service__IsNotDefault; }
    private String m_groupKey;
    private boolean m_groupKey__IsNotDefault;
    public void setGroupKey(String p_groupKey) { m_groupKey = p_groupKey; m_groupKey__IsNotDefault = true; }
    public String getGroupKey() { return m_groupKey; }
    public boolean getGroupKey__IsNotDefault() { return m_groupKey__IsNotDefault; }
  }

  // The cast relies on the data held by the superclass being this class's ImplData.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // These setters return this so that calls can be chained before rendering.
  public final ConfigFormBase setRenderHistory(boolean p_renderHistory)
  {
    // Each setter writes straight into the shared ImplData, so a later call for the same argument
    // replaces the earlier value.
    getImplData().setRenderHistory(p_renderHistory);
    return this;
  }

  public final ConfigFormBase setGroupParent(String p_groupParent)
  {
    getImplData().setGroupParent(p_groupParent);
    return this;
  }

  public final ConfigFormBase setSearchQuery(String p_searchQuery)
  {
    getImplData().setSearchQuery(p_searchQuery);
    return this;
  }

  public final ConfigFormBase setService(DbService p_service)
  {
    getImplData().setService(p_service);
    return this;
  }

  public final ConfigFormBase setGroupKey(String p_groupKey)
  {
    // Like the other setters, this also raises the argument's flag in ImplData.
    getImplData().setGroupKey(p_groupKey);
    return this;
  }

  /**
   * The renderer through which this template renders the child template.
   */
  public abstract ParentRenderer makeParentRenderer();

  // Carries no methods of its own beyond the superclass interface.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
  }

  /**
   * Lets a child template set this template's optional arguments and render itself with the
   * required ones.
   */
  public abstract class ParentRenderer
  {
    /**
     * Made only by subclasses, as an inner instance of one proxy.
     */
    protected ParentRenderer()
    {
    }

    public final ParentRenderer setRenderHistory(boolean p_renderHistory)
    {
      // Delegates to the enclosing proxy, so values set here land in the same ImplData as those
      // set on the proxy directly.
      ConfigFormBase.this.setRenderHistory(p_renderHistory);
      return this;
    }

    public final ParentRenderer setGroupParent(String p_groupParent)
    {
      ConfigFormBase.this.setGroupParent(p_groupParent);
      return this;
    }

    public final ParentRenderer setSearchQuery(String p_searchQuery)
    {
      ConfigFormBase.this.setSearchQuery(p_searchQuery);
      return this;
    }

    public final ParentRenderer setService(DbService p_service)
    {
      ConfigFormBase.this.setService(p_service);
      return this;
    }

    public final ParentRenderer setGroupKey(String p_groupKey)
    {
      ConfigFormBase.this.setGroupKey(p_groupKey);
      return this;
    }

    /**
     * The one entry point that flushes, after the whole child output has been written.
     */
    public void render(Writer jamonWriter, String message, String action, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext, Map<ConfigContext, ValidationCollection> contextToVC, Fragment_alertBlock alertBlock)
      throws IOException
    {
      renderNoFlush(jamonWriter, message, action, configWidgetManager, filterParamContext, contextToVC, alertBlock);
      jamonWriter.flush();
    }

    public void renderNoFlush(Writer jamonWriter, String message, String action, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext, Map<ConfigContext, ValidationCollection> contextToVC, Fragment_alertBlock alertBlock)
      throws IOException
    {
      // Adds nothing of its own; all required arguments pass unchanged to the child.
      renderChild(jamonWriter, message, action, configWidgetManager, filterParamContext, contextToVC, alertBlock);
    }

    /**
     * Supplied by each child template; it renders the child's content with the required arguments
     * and the optional ones already held in ImplData.
     */
    protected abstract void renderChild(Writer jamonWriter, String message, String action, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext, Map<ConfigContext, ValidationCollection> contextToVC, Fragment_alertBlock alertBlock)
      throws IOException;
  }
}
