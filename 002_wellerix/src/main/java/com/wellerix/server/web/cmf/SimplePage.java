/*
 * Proxy for a page template that inherits from SimpleBase at depth two. It adds title bar,
 * navigation, stylesheet and script arguments to the ones the parent handles. Callers set optional
 * arguments through chained setters that write into one shared ImplData, then call render,
 * renderNoFlush, makeRenderer or makeParentRenderer. Rendering has the TemplateManager build the
 * implementation, which reads every argument from that ImplData in its constructor, and the proxy
 * is reset afterwards. No argument is required, so the render methods take only a writer.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.SimpleBase;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.menu.MenuItem;

import java.util.List;
import java.util.Map;

@org.jamon.annotations.Template(
  signature = "E7138242D63CC7469377C9ADAAEC9369",
  inheritanceDepth = 2,
  optionalArguments = {@org.jamon.annotations.Argument(name = "pageId", type = "String"),
                       @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
                       @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
                       @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
                       @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
                       @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
                       @org.jamon.annotations.Argument(name = "selectedTabText", type = "String"),
                       @org.jamon.annotations.Argument(name = "actionsMenu", type = "MenuItem"),
                       @org.jamon.annotations.Argument(name = "jsPath", type = "String"),
                       @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
                       @org.jamon.annotations.Argument(name = "pageButtons", type = "List<MenuItem>"),
                       @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
                       @org.jamon.annotations.Argument(name = "parameters", type = "Map<String,Object>"),
                       @org.jamon.annotations.Argument(name = "tabs", type = "List<MenuItem>"),
                       @org.jamon.annotations.Argument(name = "pageTitle", type = "String"),
                       @org.jamon.annotations.Argument(name = "cssPath", type = "String"),
                       @org.jamon.annotations.Argument(name = "showTitleBar", type = "boolean")},
  methods = {@org.jamon.annotations.Method(name = "bodyclass"),
             @org.jamon.annotations.Method(name = "renderTitleBar"),
             @org.jamon.annotations.Method(name = "pageclass"),
             @org.jamon.annotations.Method(name = "title")})
public class SimplePage
  extends SimpleBase
{

  // Adds this template's own optional arguments to the parent's ImplData. Others listed on the
  // class annotation, such as pageId, are reached through inherited accessors. Every setter raises
  // a matching __IsNotDefault flag, so a value that was set, even null or false, is not replaced
  // by the implementation's default.
  public static class ImplData
    extends SimpleBase.ImplData
  {
    private String m_selectedTabText;
    public void setSelectedTabText(String selectedTabText) { m_selectedTabText = selectedTabText; m_selectedTabText__IsNotDefault = true; }
    public String getSelectedTabText() { return m_selectedTabText; }
    private boolean m_selectedTabText__IsNotDefault;
    public boolean getSelectedTabText__IsNotDefault() { return m_selectedTabText__IsNotDefault; }
    private MenuItem m_actionsMenu;
    public void setActionsMenu(MenuItem actionsMenu) { m_actionsMenu = actionsMenu; m_actionsMenu__IsNotDefault = true; }
    public MenuItem getActionsMenu() { return m_actionsMenu; }
    private boolean m_actionsMenu__IsNotDefault;
    public boolean getActionsMenu__IsNotDefault() { return m_actionsMenu__IsNotDefault; }
    private String m_jsPath;
    public void setJsPath(String jsPath) { m_jsPath = jsPath; m_jsPath__IsNotDefault = true; }
    public String getJsPath() { return m_jsPath; }
    private boolean m_jsPath__IsNotDefault;
    public boolean getJsPath__IsNotDefault() { return m_jsPath__IsNotDefault; }
    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel timeControlModel) { m_timeControlModel = timeControlModel; m_timeControlModel__IsNotDefault = true; }
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }
    private boolean m_timeControlModel__IsNotDefault;
    public boolean getTimeControlModel__IsNotDefault() { return m_timeControlModel__IsNotDefault; }
    private List<MenuItem> m_pageButtons;
    public void setPageButtons(List<MenuItem> pageButtons) { m_pageButtons = pageButtons; m_pageButtons__IsNotDefault = true; }
    public List<MenuItem> getPageButtons() { return m_pageButtons; }
    private boolean m_pageButtons__IsNotDefault;
    public boolean getPageButtons__IsNotDefault() { return m_pageButtons__IsNotDefault; }
    private List<Link> m_breadcrumbs;
    public void setBreadcrumbs(List<Link> breadcrumbs) { m_breadcrumbs = breadcrumbs; m_breadcrumbs__IsNotDefault = true; }
    public List<Link> getBreadcrumbs() { return m_breadcrumbs; }
    private boolean m_breadcrumbs__IsNotDefault;
    public boolean getBreadcrumbs__IsNotDefault() { return m_breadcrumbs__IsNotDefault; }
    /**
     * If left unset, this becomes an empty map in the implementation, while an explicit null is
     * kept as null.
     */
    private Map<String,Object> m_parameters;
    public void setParameters(Map<String,Object> parameters) { m_parameters = parameters; m_parameters__IsNotDefault = true; }
    public Map<String,Object> getParameters() { return m_parameters; }
    private boolean m_parameters__IsNotDefault;
    public boolean getParameters__IsNotDefault() { return m_parameters__IsNotDefault; }
    private List<MenuItem> m_tabs;
    public void setTabs(List<MenuItem> tabs) { m_tabs = tabs; m_tabs__IsNotDefault = true; }
    public List<MenuItem> getTabs() { return m_tabs; }
    private boolean m_tabs__IsNotDefault;
    public boolean getTabs__IsNotDefault() { return m_tabs__IsNotDefault; }
    /**
     * If left unset, this becomes an empty string in the implementation, not null.
     */
    private String m_pageTitle;
    public void setPageTitle(String pageTitle) { m_pageTitle = pageTitle; m_pageTitle__IsNotDefault = true; }
    public String getPageTitle() { return m_pageTitle; }
    private boolean m_pageTitle__IsNotDefault;
    public boolean getPageTitle__IsNotDefault() { return m_pageTitle__IsNotDefault; }
    private String m_cssPath;
    public void setCssPath(String cssPath) { m_cssPath = cssPath; m_cssPath__IsNotDefault = true; }
    public String getCssPath() { return m_cssPath; }
    private boolean m_cssPath__IsNotDefault;
    public boolean getCssPath__IsNotDefault() { return m_cssPath__IsNotDefault; }
    /**
     * This is a primitive, so it reads false until defaults are applied. The flag, not the value,
     * decides whether the default of true is filled in.
     */
    private boolean m_showTitleBar;
    public void setShowTitleBar(boolean showTitleBar) { m_showTitleBar = showTitleBar; m_showTitleBar__IsNotDefault = true; }
    public boolean getShowTitleBar() { return m_showTitleBar; }
    private boolean m_showTitleBar__IsNotDefault;
    public boolean getShowTitleBar__IsNotDefault() { return m_showTitleBar__IsNotDefault; }
  }
  // Extends the parent's contract; renderNoFlush below calls the implementation through this
  // interface.
  public interface Intf extends SimpleBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Overrides the parent's factory so the shared data object is this subclass. The cast in
  // getImplData depends on that, and an ImplData made by the parent would fail it.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Narrows the return type; every setter below goes through this method to reach the shared data.
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  protected String selectedTabText;
  // Like each setter here, this stores into the ImplData and returns this, so calls chain, for
  // example setPageTitle(title).setShowTitleBar(false) followed by render(out).
  public final SimplePage setSelectedTabText(final String p_selectedTabText)
  {
    getImplData().setSelectedTabText(p_selectedTabText);
    return this;
  }
  protected MenuItem actionsMenu;
  public final SimplePage setActionsMenu(final MenuItem p_actionsMenu)
  {
    getImplData().setActionsMenu(p_actionsMenu);
    return this;
  }
  protected String jsPath;
  public final SimplePage setJsPath(final String p_jsPath)
  {
    getImplData().setJsPath(p_jsPath);
    return this;
  }
  protected TimeControlModel timeControlModel;
  public final SimplePage setTimeControlModel(final TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }
  protected List<MenuItem> pageButtons;
  public final SimplePage setPageButtons(final List<MenuItem> p_pageButtons)
  {
    getImplData().setPageButtons(p_pageButtons);
    return this;
  }
  protected List<Link> breadcrumbs;
  public final SimplePage setBreadcrumbs(final List<Link> p_breadcrumbs)
  {
    getImplData().setBreadcrumbs(p_breadcrumbs);
    return this;
  }
  protected Map<String,Object> parameters;
  // An explicit null given here passes through to the script include, because the empty-map
  // default applies only when this setter is never called.
  public final SimplePage setParameters(final Map<String,Object> p_parameters)
  {
    getImplData().setParameters(p_parameters);
    return this;
  }
  protected List<MenuItem> tabs;
  public final SimplePage setTabs(final List<MenuItem> p_tabs)
  {
    getImplData().setTabs(p_tabs);
    return this;
  }
  protected String pageTitle;
  // The title is handed to whichever title bar include the implementation chooses.
  public final SimplePage setPageTitle(final String p_pageTitle)
  {
    getImplData().setPageTitle(p_pageTitle);
    return this;
  }
  protected String cssPath;
  public final SimplePage setCssPath(final String p_cssPath)
  {
    getImplData().setCssPath(p_cssPath);
    return this;
  }
  protected boolean showTitleBar;
  // Passing false suppresses the whole title bar. Because the flag is raised along with the value,
  // the default of true does not override that false.
  public final SimplePage setShowTitleBar(final boolean p_showTitleBar)
  {
    getImplData().setShowTitleBar(p_showTitleBar);
    return this;
  }

  // Binds the proxy to the given TemplateManager, which later builds the implementation.
  public SimplePage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // For subclass templates further down the inheritance chain, which pass their own path.
  protected SimplePage(String p_path)
  {
    super(p_path);
  }

  public SimplePage()
  {
    super("/com/wellerix/server/web/cmf/SimplePage");
  }

  // Lets the manager build any implementation class, including one from a subclass template,
  // through its (TemplateManager, ImplData) constructor. Reflection failures that are not already
  // RuntimeException are wrapped in one.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return p_class.getConstructor(
        new Class [] {org.jamon.TemplateManager.class, ImplData.class}).newInstance(
        new Object [] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Builds the plain SimplePageImpl directly, without reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SimplePageImpl(getTemplateManager(), getImplData());
  }

  // Wraps rendering in a Renderer for later use; its renderTo renders and then flushes.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
      {
        @Override
        public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          render(jamonWriter);
        }
      };
  }
  // Same as renderNoFlush but flushes the writer afterwards.
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The manager builds the implementation from this proxy's ImplData, and the result is used
    // through Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a successful render, because an IOException skips it.
    reset();
  }
  // Returns a ParentRenderer whose renderChild step writes this whole page through renderNoFlush,
  // without flushing.
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
      {
        @Override protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          SimplePage.this.renderNoFlush(jamonWriter);
        }

      };
  }
}
