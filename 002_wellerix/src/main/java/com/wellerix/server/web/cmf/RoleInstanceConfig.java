/*
 * Renders a role instance's configuration page through a Jamon template proxy. Callers may first
 * chain the optional setters (groupParent, searchQuery, groupKey, filterParamContext, peerless);
 * each writes into the proxy's ImplData and returns this. render or renderNoFlush then supplies
 * the role, the ConfigContext-to-ValidationCollection map, a message and a ConfigWidgetManager.
 * renderNoFlush stores these, has the TemplateManager build the implementation, which applies
 * defaults for unset options and writes the page, and then resets the proxy. Implementing
 * ConfigFormInterface lets code written against that interface set the shared form options.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The four required arguments appear in every render signature below. The ten optional ones are
 * set through setters, five of which are declared in this class.
 */
@Template(
    signature = "3B6D1634CA6274DEBD9659445E58B372",
    inheritanceDepth = 4,
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "role", type = "DbRole"),
        @org.jamon.annotations.Argument(name = "contextToVC", type = "Map<ConfigContext,ValidationCollection>"),
        @org.jamon.annotations.Argument(name = "message", type = "String"),
        @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager")},
    optionalArguments = {
        @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
        @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
        @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
        @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
        @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
        @org.jamon.annotations.Argument(name = "groupParent", type = "String"),
        @org.jamon.annotations.Argument(name = "searchQuery", type = "String"),
        @org.jamon.annotations.Argument(name = "groupKey", type = "String"),
        @org.jamon.annotations.Argument(name = "filterParamContext", type = "ParamSpec.ParamContext"),
        @org.jamon.annotations.Argument(name = "peerless", type = "boolean")},
    methods = {
        @Method(name = "title"),
        @Method(name = "bodyclass")})
public class RoleInstanceConfig
  extends RoleInstanceBase
  implements ConfigFormInterface<RoleInstanceConfig>
{
  protected String groupParent;
  protected String searchQuery;
  protected String groupKey;
  protected ParamSpec.ParamContext filterParamContext;
  protected boolean peerless;

  // Constructor for callers that render through a TemplateManager.
  public RoleInstanceConfig(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // For subclasses that pass their own template path.
  protected RoleInstanceConfig(String p_path)
  {
    super(p_path);
  }

  // Passes this template's path to the base proxy.
  public RoleInstanceConfig()
  {
    super("/com/wellerix/server/web/cmf/RoleInstanceConfig");
  }

  // Adds the three required values beyond role, plus five optional ones. Required values are plain
  // fields, while each optional value is paired with a flag.
  public static class ImplData
    extends com.wellerix.server.web.cmf.RoleInstanceBase.ImplData
  {
    private Map<ConfigContext,ValidationCollection> m_contextToVC;
    public void setContextToVC(Map<ConfigContext,ValidationCollection> p_contextToVC) { m_contextToVC = p_contextToVC; }
    public Map<ConfigContext,ValidationCollection> getContextToVC() { return m_contextToVC; }

    private String m_message;
    public void setMessage(String p_message) { m_message = p_message; }
    public String getMessage() { return m_message; }

    private ConfigWidgetManager m_configWidgetManager;
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager) { m_configWidgetManager = p_configWidgetManager; }
    public ConfigWidgetManager getConfigWidgetManager() { return m_configWidgetManager; }

    /**
     * The flag turns true on any setter call, even with null or an empty string, so the
     * implementation can tell an explicit value from one never set.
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

    private String m_groupKey;
    private boolean m_groupKey__IsNotDefault;
    public void setGroupKey(String p_groupKey) { m_groupKey = p_groupKey; m_groupKey__IsNotDefault = true; }
    public String getGroupKey() { return m_groupKey; }
    public boolean getGroupKey__IsNotDefault() { return m_groupKey__IsNotDefault; }

    private ParamSpec.ParamContext m_filterParamContext;
    private boolean m_filterParamContext__IsNotDefault;
    public void setFilterParamContext(ParamSpec.ParamContext p_filterParamContext) { m_filterParamContext = p_filterParamContext; m_filterParamContext__IsNotDefault = true; }
    public ParamSpec.ParamContext getFilterParamContext() { return m_filterParamContext; }
    public boolean getFilterParamContext__IsNotDefault() { return m_filterParamContext__IsNotDefault; }

    /**
     * For a boolean, the flag is the only way to tell an explicit false from no call at all.
     */
    private boolean m_peerless;
    private boolean m_peerless__IsNotDefault;
    public void setPeerless(boolean p_peerless) { m_peerless = p_peerless; m_peerless__IsNotDefault = true; }
    public boolean getPeerless() { return m_peerless; }
    public boolean getPeerless__IsNotDefault() { return m_peerless__IsNotDefault; }

  }
  // Contract for the implementation object; renderNoFlush casts the manager's result to it.
  public interface Intf
    extends RoleInstanceBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Returning this class's ImplData makes the downcast in getImplData hold.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Narrows the inherited holder to this class's ImplData so the setters and renderNoFlush can
  // reach the extra fields.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Each fluent setter stores its value on ImplData, which marks it non-default, and returns this
  // so calls chain, e.g. setSearchQuery("x").setPeerless(true).render(...).
  @Override
  public final RoleInstanceConfig setGroupParent(String p_groupParent)
  {
    getImplData().setGroupParent(p_groupParent);
    return this;
  }

  @Override
  public final RoleInstanceConfig setSearchQuery(String p_searchQuery)
  {
    getImplData().setSearchQuery(p_searchQuery);
    return this;
  }

  @Override
  public final RoleInstanceConfig setGroupKey(String p_groupKey)
  {
    getImplData().setGroupKey(p_groupKey);
    return this;
  }

  @Override
  public final RoleInstanceConfig setFilterParamContext(ParamSpec.ParamContext p_filterParamContext)
  {
    getImplData().setFilterParamContext(p_filterParamContext);
    return this;
  }

  // Follows the same pattern as the setters above but carries no @Override.
  public final RoleInstanceConfig setPeerless(boolean p_peerless)
  {
    getImplData().setPeerless(p_peerless);
    return this;
  }

  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor.
  // Unchecked exceptions pass through unchanged, while checked ones are wrapped in
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager .class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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

  // Builds RoleInstanceConfigImpl with the same ImplData that the setters and renderNoFlush fill.
  protected AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceConfigImpl(getTemplateManager(), getImplData());
  }

  // Captures the four arguments and defers to render, so output is written and flushed only when
  // renderTo runs.
  public Renderer makeRenderer(final DbRole role, final Map<ConfigContext,ValidationCollection> contextToVC, final String message, final ConfigWidgetManager configWidgetManager)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, role, contextToVC, message, configWidgetManager);
      }
    };
  }

  // Renders, then flushes the writer. renderNoFlush is the variant for output nested inside a
  // larger page.
  public void render(final Writer jamonWriter, final DbRole role, final Map<ConfigContext,ValidationCollection> contextToVC, final String message, final ConfigWidgetManager configWidgetManager)
    throws IOException
  {
    renderNoFlush(jamonWriter, role, contextToVC, message, configWidgetManager);
    jamonWriter.flush();
  }

  // Values from this call and from the chained setters both reach the implementation only through
  // ImplData, so the setters must be called before this.
  public void renderNoFlush(final Writer jamonWriter, final DbRole role, final Map<ConfigContext,ValidationCollection> contextToVC, final String message, final ConfigWidgetManager configWidgetManager)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setContextToVC(contextToVC);
    implData.setMessage(message);
    implData.setConfigWidgetManager(configWidgetManager);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering finishes without an exception.
    reset();
  }

  // A parent template supplies the role at render time; the other three arguments are fixed when
  // the renderer is made.
  public ParentRenderer makeParentRenderer(final Map<ConfigContext,ValidationCollection> contextToVC, final String message, final ConfigWidgetManager configWidgetManager)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter, DbRole role)
        throws IOException
      {
        RoleInstanceConfig.this.renderNoFlush(jamonWriter, role, contextToVC, message, configWidgetManager);
      }
    };
  }

}
