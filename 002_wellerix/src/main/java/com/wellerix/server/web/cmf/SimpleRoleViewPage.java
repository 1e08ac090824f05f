/*
 * Acts as the caller-facing Jamon template proxy for a role page that shows a SimpleView of role
 * entities inside the RoleInstanceBase layout. Callers first set any optional arguments through
 * the chained setters, which record them in ImplData together with an IsNotDefault flag each. A
 * render call then stores the four required arguments in the same ImplData and has the
 * TemplateManager build a SimpleRoleViewPageImpl from it, which copies every value and applies
 * defaults for the unset ones. After writing, the proxy resets, so each render needs its arguments
 * set again. makeRenderer and makeParentRenderer capture some required arguments for later
 * rendering.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmon.components.ViewFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "4A18116377C493F47398F462773D081E",
          optionalArguments = {
        @Argument(name = "pageId", type = "String"),
        @Argument(name = "pageClass", type = "String"),
        @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "allowNoLicense", type = "boolean"),
        @Argument(name = "bodyClass", type = "String"),
        @Argument(name = "selectedPathType", type = "CmfPath.Type"),
        @Argument(name = "timeControlModel", type = "TimeControlModel"),
        @Argument(name = "selectedAppTab", type = "String"),
        @Argument(name = "filterPlaceholderExample", type = "String"),
        @Argument(name = "chartsLibrary", type = "ChartsLibrary"),
        @Argument(name = "enableLoadAll", type = "boolean"),
        @Argument(name = "enableTriggers", type = "boolean"),
        @Argument(name = "context", type = "Map<String,String>"),
        @Argument(name = "defaultFilter", type = "String"),
        @Argument(name = "showFilters", type = "boolean"),
        @Argument(name = "allEntitiesLabel", type = "String"),
        @Argument(name = "pageDescription", type = "String"),
        @Argument(name = "entities", type = "Map<String,List<EntityDescription>>"),
        @Argument(name = "entitiesHeader", type = "String")
},
          requiredArguments = {
        @Argument(name = "role", type = "DbRole"),
        @Argument(name = "roleHandler", type = "RoleHandler"),
        @Argument(name = "pageTitle", type = "String"),
        @Argument(name = "getViewUrl", type = "String")
},
          inheritanceDepth = 4,
          methods = {
        @Method(name = "bodyclass"),
        @Method(name = "renderTitleBar"),
        @Method(name = "pageclass"),
        @Method(name = "title")
})
public class SimpleRoleViewPage
  extends RoleInstanceBase
{
  protected String filterPlaceholderExample;
  protected ViewFactory.ChartsLibrary chartsLibrary;
  protected boolean enableLoadAll;
  protected boolean enableTriggers;
  protected Map<String, String> context;
  protected String defaultFilter;
  protected boolean showFilters;
  protected String allEntitiesLabel;
  protected String pageDescription;
  protected Map<String, List<ViewFactory.EntityDescription>> entities;
  protected String entitiesHeader;

  public SimpleRoleViewPage(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected SimpleRoleViewPage(String p_path)
  {
    super(p_path);
  }

  public SimpleRoleViewPage()
  {
    super("/com/wellerix/server/web/cmf/SimpleRoleViewPage");
  }

  // Carries every argument of one render from the proxy to SimpleRoleViewPageImpl. Role and
  // roleHandler live in the inherited RoleInstanceBase.ImplData. pageTitle and getViewUrl live
  // here.
  public static class ImplData
    extends RoleInstanceBase.ImplData
  {
    /**
     * The two required arguments have no IsNotDefault flag, because renderNoFlush sets both on
     * every render and no default ever applies to them.
     */
    private String m_pageTitle;
    private String m_getViewUrl;
    private String m_filterPlaceholderExample;
    private boolean m_filterPlaceholderExample__IsNotDefault;
    private ViewFactory.ChartsLibrary m_chartsLibrary;
    private boolean m_chartsLibrary__IsNotDefault;
    private boolean m_enableLoadAll;
    private boolean m_enableLoadAll__IsNotDefault;
    private boolean m_enableTriggers;
    private boolean m_enableTriggers__IsNotDefault;
    private Map<String, String> m_context;
    private boolean m_context__IsNotDefault;
    private String m_defaultFilter;
    private boolean m_defaultFilter__IsNotDefault;
    private boolean m_showFilters;
    private boolean m_showFilters__IsNotDefault;
    private String m_allEntitiesLabel;
    private boolean m_allEntitiesLabel__IsNotDefault;
    private String m_pageDescription;
    private boolean m_pageDescription__IsNotDefault;
    private Map<String, List<ViewFactory.EntityDescription>> m_entities;
    private boolean m_entities__IsNotDefault;
    private String m_entitiesHeader;
    private boolean m_entitiesHeader__IsNotDefault;

    /**
     * Called from renderNoFlush rather than by callers directly; a plain assignment with no flag,
     * unlike the optional setters below.
     */
    public void setPageTitle(String p_pageTitle)
    {
      this.m_pageTitle = p_pageTitle;
    }

    public String getPageTitle()
    {
      return this.m_pageTitle;
    }

    public void setGetViewUrl(String p_getViewUrl)
    {
      this.m_getViewUrl = p_getViewUrl;
    }

    public String getGetViewUrl()
    {
      return this.m_getViewUrl;
    }

    /**
     * Each optional setter also raises its flag, which tells the impl that the caller chose the
     * value. An explicit null or empty string therefore survives instead of being replaced by the
     * default.
     */
    public void setFilterPlaceholderExample(String p_filterPlaceholderExample)
    {
      this.m_filterPlaceholderExample = p_filterPlaceholderExample;
      this.m_filterPlaceholderExample__IsNotDefault = true;
    }

    public String getFilterPlaceholderExample()
    {
      return this.m_filterPlaceholderExample;
    }

    /**
     * Read by SimpleRoleViewPageImpl, where false means the default is applied. For this field the
     * default is the rackId placeholder.
     */
    public boolean getFilterPlaceholderExample__IsNotDefault()
    {
      return this.m_filterPlaceholderExample__IsNotDefault;
    }

    /**
     * An explicit null still raises the flag. The impl's default for this field is also null, so
     * both paths end with the same value.
     */
    public void setChartsLibrary(ViewFactory.ChartsLibrary p_chartsLibrary)
    {
      this.m_chartsLibrary = p_chartsLibrary;
      this.m_chartsLibrary__IsNotDefault = true;
    }

    public ViewFactory.ChartsLibrary getChartsLibrary()
    {
      return this.m_chartsLibrary;
    }

    public boolean getChartsLibrary__IsNotDefault()
    {
      return this.m_chartsLibrary__IsNotDefault;
    }

    /**
     * Example: setEnableLoadAll(false) raises the flag, so the impl keeps false. If the setter is
     * never called, the impl's default turns the value to true.
     */
    public void setEnableLoadAll(boolean p_enableLoadAll)
    {
      this.m_enableLoadAll = p_enableLoadAll;
      this.m_enableLoadAll__IsNotDefault = true;
    }

    public boolean getEnableLoadAll()
    {
      return this.m_enableLoadAll;
    }

    public boolean getEnableLoadAll__IsNotDefault()
    {
      return this.m_enableLoadAll__IsNotDefault;
    }

    public void setEnableTriggers(boolean p_enableTriggers)
    {
      this.m_enableTriggers = p_enableTriggers;
      this.m_enableTriggers__IsNotDefault = true;
    }

    public boolean getEnableTriggers()
    {
      return this.m_enableTriggers;
    }

    public boolean getEnableTriggers__IsNotDefault()
    {
      return this.m_enableTriggers__IsNotDefault;
    }

    /**
     * Keeps the caller's map reference, not a copy, so edits made to that map before rendering are
     * seen by the impl.
     */
    public void setContext(Map<String, String> p_context)
    {
      this.m_context = p_context;
      this.m_context__IsNotDefault = true;
    }

    public Map<String, String> getContext()
    {
      return this.m_context;
    }

    public boolean getContext__IsNotDefault()
    {
      return this.m_context__IsNotDefault;
    }

    public void setDefaultFilter(String p_defaultFilter)
    {
      this.m_defaultFilter = p_defaultFilter;
      this.m_defaultFilter__IsNotDefault = true;
    }

    public String getDefaultFilter()
    {
      return this.m_defaultFilter;
    }

    public boolean getDefaultFilter__IsNotDefault()
    {
      return this.m_defaultFilter__IsNotDefault;
    }

    /**
     * Left unset, showFilters defaults to true in the impl, just like enableLoadAll.
     */
    public void setShowFilters(boolean p_showFilters)
    {
      this.m_showFilters = p_showFilters;
      this.m_showFilters__IsNotDefault = true;
    }

    public boolean getShowFilters()
    {
      return this.m_showFilters;
    }

    public boolean getShowFilters__IsNotDefault()
    {
      return this.m_showFilters__IsNotDefault;
    }

    public void setAllEntitiesLabel(String p_allEntitiesLabel)
    {
      this.m_allEntitiesLabel = p_allEntitiesLabel;
      this.m_allEntitiesLabel__IsNotDefault = true;
    }

    public String getAllEntitiesLabel()
    {
      return this.m_allEntitiesLabel;
    }

    public boolean getAllEntitiesLabel__IsNotDefault()
    {
      return this.m_allEntitiesLabel__IsNotDefault;
    }

    public void setPageDescription(String p_pageDescription)
    {
      this.m_pageDescription = p_pageDescription;
      this.m_pageDescription__IsNotDefault = true;
    }

    public String getPageDescription()
    {
      return this.m_pageDescription;
    }

    public boolean getPageDescription__IsNotDefault()
    {
      return this.m_pageDescription__IsNotDefault;
    }

    public void setEntities(Map<String, List<ViewFactory.EntityDescription>> p_entities)
    {
      this.m_entities = p_entities;
      this.m_entities__IsNotDefault = true;
    }

    public Map<String, List<ViewFactory.EntityDescription>> getEntities()
    {
      return this.m_entities;
    }

    public boolean getEntities__IsNotDefault()
    {
      return this.m_entities__IsNotDefault;
    }

    public void setEntitiesHeader(String p_entitiesHeader)
    {
      this.m_entitiesHeader = p_entitiesHeader;
      this.m_entitiesHeader__IsNotDefault = true;
    }

    public String getEntitiesHeader()
    {
      return this.m_entitiesHeader;
    }

    public boolean getEntitiesHeader__IsNotDefault()
    {
      return this.m_entitiesHeader__IsNotDefault;
    }
  }

  // Adds a renderNoFlush that takes only the writer, because every argument, required or optional,
  // reaches the impl through ImplData.
  public static abstract interface Intf
    extends RoleInstanceBase.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
      throws IOException;
  }

  // Called by the base proxy to create the argument holder. It must return this subclass so that
  // getImplData's cast succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Narrows the inherited holder so the setters below can reach the fields specific to this page.
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }

  // Like all the chained setters here, it forwards to ImplData and returns this. Call them before
  // render, since reset() after each render discards them.
  public final SimpleRoleViewPage setFilterPlaceholderExample(String p_filterPlaceholderExample)
  {
    getImplData().setFilterPlaceholderExample(p_filterPlaceholderExample);
    return this;
  }

  public final SimpleRoleViewPage setChartsLibrary(ViewFactory.ChartsLibrary p_chartsLibrary)
  {
    getImplData().setChartsLibrary(p_chartsLibrary);
    return this;
  }

  public final SimpleRoleViewPage setEnableLoadAll(boolean p_enableLoadAll)
  {
    getImplData().setEnableLoadAll(p_enableLoadAll);
    return this;
  }

  public final SimpleRoleViewPage setEnableTriggers(boolean p_enableTriggers)
  {
    getImplData().setEnableTriggers(p_enableTriggers);
    return this;
  }

  public final SimpleRoleViewPage setContext(Map<String, String> p_context)
  {
    getImplData().setContext(p_context);
    return this;
  }

  public final SimpleRoleViewPage setDefaultFilter(String p_defaultFilter)
  {
    getImplData().setDefaultFilter(p_defaultFilter);
    return this;
  }

  public final SimpleRoleViewPage setShowFilters(boolean p_showFilters)
  {
    getImplData().setShowFilters(p_showFilters);
    return this;
  }

  public final SimpleRoleViewPage setAllEntitiesLabel(String p_allEntitiesLabel)
  {
    getImplData().setAllEntitiesLabel(p_allEntitiesLabel);
    return this;
  }

  public final SimpleRoleViewPage setPageDescription(String p_pageDescription)
  {
    getImplData().setPageDescription(p_pageDescription);
    return this;
  }

  public final SimpleRoleViewPage setEntities(Map<String, List<ViewFactory.EntityDescription>> p_entities)
  {
    getImplData().setEntities(p_entities);
    return this;
  }

  public final SimpleRoleViewPage setEntitiesHeader(String p_entitiesHeader)
  {
    getImplData().setEntitiesHeader(p_entitiesHeader);
    return this;
  }

  // Creates the implementation class picked by the TemplateManager through a public
  // (TemplateManager, ImplData) constructor. Unchecked exceptions are rethrown as they are.
  // Checked reflection failures, including one thrown inside that constructor and reported as
  // InvocationTargetException, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  // Default implementation used when the manager does not substitute another class.
  protected AbstractTemplateImpl constructImpl()
  {
    return new SimpleRoleViewPageImpl(getTemplateManager(), getImplData());
  }

  // Captures all four required arguments now and renders with them later. Optional arguments still
  // come from the proxy's state at the moment renderTo runs.
  public Renderer makeRenderer(final DbRole role, final RoleHandler roleHandler, final String pageTitle, final String getViewUrl)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        SimpleRoleViewPage.this.render(jamonWriter, role, roleHandler, pageTitle, getViewUrl);
      }
    };
  }

  // Same as renderNoFlush, but flushes the writer once the page is written.
  public void render(Writer jamonWriter, DbRole p_role, RoleHandler p_roleHandler, String p_pageTitle, String p_getViewUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, p_role, p_roleHandler, p_pageTitle, p_getViewUrl);
    jamonWriter.flush();
  }

  // The order matters: the required arguments must be in ImplData before constructImpl, because
  // the impl constructor copies every value at that point.
  public void renderNoFlush(Writer jamonWriter, DbRole p_role, RoleHandler p_roleHandler, String p_pageTitle, String p_getViewUrl)
    throws IOException
  {
    ImplData implData = getImplData();

    // These overwrite any required values left from an earlier render that threw before reset().
    implData.setRole(p_role);
    implData.setRoleHandler(p_roleHandler);
    implData.setPageTitle(p_pageTitle);
    implData.setGetViewUrl(p_getViewUrl);

    // The manager returns the impl built from the ImplData just filled. The cast holds for
    // SimpleRoleViewPageImpl.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering succeeds. An exception skips it and leaves the arguments on the
    // proxy.
    reset();
    return;
  }

  // Fixes pageTitle and getViewUrl now. The parent template later supplies the writer, role and
  // roleHandler through renderChild.
  public RoleInstanceBase.ParentRenderer makeParentRenderer(final String pageTitle, final String getViewUrl)
  {
    return new RoleInstanceBase.ParentRenderer()
    {
      // Joins the captured and supplied values into one full renderNoFlush call.
      protected void renderChild(Writer jamonWriter, DbRole role, RoleHandler roleHandler)
        throws IOException
      {
        SimpleRoleViewPage.this.renderNoFlush(jamonWriter, role, roleHandler, pageTitle, getViewUrl);
      }
    };
  }
}
