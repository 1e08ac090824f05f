/*
 * Front end of a Jamon template for a page header that takes a required title plus ten optional
 * arguments: tabs, selected tab text, breadcrumbs, attribute maps for the title and its icon, page
 * buttons, a minimum update interval in milliseconds, an actions menu, a TimeControlModel and a
 * flag to hide a health icon. Callers chain the setters, then call render or renderNoFlush with
 * the title. The arguments travel in the nested ImplData holder to the implementation that the
 * TemplateManager builds through one of the constructImpl methods. That implementation decides the
 * output, and every argument must be set before rendering starts.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.menu.MenuItem;

import org.jamon.AbstractTemplateProxy;

@org.jamon.annotations.Template(
  signature="D36B1905F9903807AA41FA6DCEF12796",
  requiredArguments={
    @org.jamon.annotations.Argument(name="title", type="String"),
  },
  optionalArguments={
    @org.jamon.annotations.Argument(name="tabs", type="List<MenuItem>"),
    @org.jamon.annotations.Argument(name="selectedTabText", type="String"),
    @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"),
    @org.jamon.annotations.Argument(name="titleAttrs", type="Map<String,String>"),
    @org.jamon.annotations.Argument(name="pageButtons", type="List<MenuItem>"),
    @org.jamon.annotations.Argument(name="minUpdateIntervalInMS", type="int"),
    @org.jamon.annotations.Argument(name="actionsMenu", type="MenuItem"),
    @org.jamon.annotations.Argument(name="titleIconAttrs", type="Map<String,String>"),
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="hideHealthIcon", type="boolean"),
  }
)
public class TitleBreadcrumbsAndTimeControl extends AbstractTemplateProxy
{
  protected java.util.List<MenuItem> tabs;
  protected String selectedTabText;
  protected java.util.List<Link> breadcrumbs;
  protected java.util.Map<String,String> titleAttrs;
  protected java.util.List<MenuItem> pageButtons;
  protected int minUpdateIntervalInMS;
  protected MenuItem actionsMenu;
  protected java.util.Map<String,String> titleIconAttrs;
  protected TimeControlModel timeControlModel;
  protected boolean hideHealthIcon;

  public TitleBreadcrumbsAndTimeControl(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected TitleBreadcrumbsAndTimeControl(String p_path)
  {
    super(p_path);
  }

  // Passes a fixed template path built from this class's package and name instead of a
  // caller-supplied TemplateManager.
  public TitleBreadcrumbsAndTimeControl()
  {
    super("/com/wellerix/server/web/common/include/TitleBreadcrumbsAndTimeControl");
  }

  // Holder shared by the proxy and its implementation. Each optional argument pairs a value with
  // an __IsNotDefault flag that starts false and is raised only by its setter. That flag is the
  // only way to tell an argument never supplied from one given null, or, for the primitive
  // arguments, 0 or false.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {

    private String m_title;
    public void setTitle(String p_title) { m_title = p_title; }
    public String getTitle() { return m_title; }


    private java.util.List<MenuItem> m_tabs;
    public void setTabs(java.util.List<MenuItem> p_tabs) { m_tabs = p_tabs; m_tabs__IsNotDefault = true; }
    public java.util.List<MenuItem> getTabs() { return m_tabs; }
    private boolean m_tabs__IsNotDefault;
    public boolean getTabs__IsNotDefault() { return m_tabs__IsNotDefault; }

    private String m_selectedTabText;
    public void setSelectedTabText(String p_selectedTabText) { m_selectedTabText = p_selectedTabText; m_selectedTabText__IsNotDefault = true; }
    public String getSelectedTabText() { return m_selectedTabText; }
    private boolean m_selectedTabText__IsNotDefault;
    public boolean getSelectedTabText__IsNotDefault() { return m_selectedTabText__IsNotDefault; }

    private java.util.List<Link> m_breadcrumbs;
    public void setBreadcrumbs(java.util.List<Link> p_breadcrumbs) { m_breadcrumbs = p_breadcrumbs; m_breadcrumbs__IsNotDefault = true; }
    public java.util.List<Link> getBreadcrumbs() { return m_breadcrumbs; }
    private boolean m_breadcrumbs__IsNotDefault;
    public boolean getBreadcrumbs__IsNotDefault() { return m_breadcrumbs__IsNotDefault; }

    /**
     * The map is held by reference, so changes the caller makes after setTitleAttrs and before
     * rendering are visible to the implementation.
     */
    private java.util.Map<String,String> m_titleAttrs;
    public void setTitleAttrs(java.util.Map<String,String> p_titleAttrs) { m_titleAttrs = p_titleAttrs; m_titleAttrs__IsNotDefault = true; }
    public java.util.Map<String,String> getTitleAttrs() { return m_titleAttrs; }
    private boolean m_titleAttrs__IsNotDefault;
    public boolean getTitleAttrs__IsNotDefault() { return m_titleAttrs__IsNotDefault; }

    private java.util.List<MenuItem> m_pageButtons;
    public void setPageButtons(java.util.List<MenuItem> p_pageButtons) { m_pageButtons = p_pageButtons; m_pageButtons__IsNotDefault = true; }
    public java.util.List<MenuItem> getPageButtons() { return m_pageButtons; }
    private boolean m_pageButtons__IsNotDefault;
    public boolean getPageButtons__IsNotDefault() { return m_pageButtons__IsNotDefault; }

    /**
     * An int cannot be null, so an unset interval and an explicit setMinUpdateIntervalInMS(0) both
     * read 0 from the getter. getMinUpdateIntervalInMS__IsNotDefault separates them: false in the
     * first case, true in the second.
     */
    private int m_minUpdateIntervalInMS;
    public void setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS) { m_minUpdateIntervalInMS = p_minUpdateIntervalInMS; m_minUpdateIntervalInMS__IsNotDefault = true; }
    public int getMinUpdateIntervalInMS() { return m_minUpdateIntervalInMS; }
    private boolean m_minUpdateIntervalInMS__IsNotDefault;
    public boolean getMinUpdateIntervalInMS__IsNotDefault() { return m_minUpdateIntervalInMS__IsNotDefault; }

    private MenuItem m_actionsMenu;
    public void setActionsMenu(MenuItem p_actionsMenu) { m_actionsMenu = p_actionsMenu; m_actionsMenu__IsNotDefault = true; }
    public MenuItem getActionsMenu() { return m_actionsMenu; }
    private boolean m_actionsMenu__IsNotDefault;
    public boolean getActionsMenu__IsNotDefault() { return m_actionsMenu__IsNotDefault; }

    private java.util.Map<String,String> m_titleIconAttrs;
    public void setTitleIconAttrs(java.util.Map<String,String> p_titleIconAttrs) { m_titleIconAttrs = p_titleIconAttrs; m_titleIconAttrs__IsNotDefault = true; }
    public java.util.Map<String,String> getTitleIconAttrs() { return m_titleIconAttrs; }
    private boolean m_titleIconAttrs__IsNotDefault;
    public boolean getTitleIconAttrs__IsNotDefault() { return m_titleIconAttrs__IsNotDefault; }

    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel p_timeControlModel) { m_timeControlModel = p_timeControlModel; m_timeControlModel__IsNotDefault = true; }
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }
    private boolean m_timeControlModel__IsNotDefault;
    public boolean getTimeControlModel__IsNotDefault() { return m_timeControlModel__IsNotDefault; }

    /**
     * Same pattern for a boolean: getHideHealthIcon returns false both when unset and after
     * setHideHealthIcon(false), and only the flag tells them apart.
     */
    private boolean m_hideHealthIcon;
    public void setHideHealthIcon(boolean p_hideHealthIcon) { m_hideHealthIcon = p_hideHealthIcon; m_hideHealthIcon__IsNotDefault = true; }
    public boolean getHideHealthIcon() { return m_hideHealthIcon; }
    private boolean m_hideHealthIcon__IsNotDefault;
    public boolean getHideHealthIcon__IsNotDefault() { return m_hideHealthIcon__IsNotDefault; }

  }
  // Contract for the implementation: it renders from its own stored arguments without flushing,
  // and render below adds the flush.
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Supplies the holder subclass that getImplData below casts to; an override must keep returning
  // this ImplData, or that cast throws ClassCastException.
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


  // Chained setters store into the shared holder and return this, e.g.
  // proxy.setTabs(tabs).setSelectedTabText("Overview").setHideHealthIcon(true).render(out,
  // "Cluster"). Arguments left out keep their flags false.
  public final TitleBreadcrumbsAndTimeControl setTabs(java.util.List<MenuItem> p_tabs)
  {
    getImplData().setTabs(p_tabs);
    return this;
  }

  public final TitleBreadcrumbsAndTimeControl setSelectedTabText(String p_selectedTabText)
  {
    getImplData().setSelectedTabText(p_selectedTabText);
    return this;
  }

  public final TitleBreadcrumbsAndTimeControl setBreadcrumbs(java.util.List<Link> p_breadcrumbs)
  {
    getImplData().setBreadcrumbs(p_breadcrumbs);
    return this;
  }

  public final TitleBreadcrumbsAndTimeControl setTitleAttrs(java.util.Map<String,String> p_titleAttrs)
  {
    getImplData().setTitleAttrs(p_titleAttrs);
    return this;
  }

  public final TitleBreadcrumbsAndTimeControl setPageButtons(java.util.List<MenuItem> p_pageButtons)
  {
    getImplData().setPageButtons(p_pageButtons);
    return this;
  }

  public final TitleBreadcrumbsAndTimeControl setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS)
  {
    getImplData().setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
    return this;
  }

  public final TitleBreadcrumbsAndTimeControl setActionsMenu(MenuItem p_actionsMenu)
  {
    getImplData().setActionsMenu(p_actionsMenu);
    return this;
  }

  public final TitleBreadcrumbsAndTimeControl setTitleIconAttrs(java.util.Map<String,String> p_titleIconAttrs)
  {
    getImplData().setTitleIconAttrs(p_titleIconAttrs);
    return this;
  }

  public final TitleBreadcrumbsAndTimeControl setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }

  public final TitleBreadcrumbsAndTimeControl setHideHealthIcon(boolean p_hideHealthIcon)
  {
    getImplData().setHideHealthIcon(p_hideHealthIcon);
    return this;
  }

  // Builds a caller-chosen implementation class by reflection; it must declare a public
  // constructor taking (TemplateManager, TitleBreadcrumbsAndTimeControl.ImplData). Unchecked
  // failures are rethrown unchanged. Checked reflection failures, such as NoSuchMethodException or
  // an InvocationTargetException wrapping a constructor error, are wrapped in RuntimeException, so
  // callers never see a checked exception.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(
          new Object [] {
            getTemplateManager(),
            getImplData(),
          }
        );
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

  // Default path: passes the same manager and holder to TitleBreadcrumbsAndTimeControlImpl, which
  // therefore sees every argument set so far.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TitleBreadcrumbsAndTimeControlImpl(getTemplateManager(), getImplData());
  }

  // The title is fixed here, but the holder is read only when renderTo runs, so setters called
  // between makeRenderer and renderTo still take effect.
  public org.jamon.Renderer makeRenderer(final String title)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, title);
      }
    };
  }

  // Renders, then flushes; if rendering throws an IOException, the flush is skipped.
  public void render(java.io.Writer jamonWriter, String title)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, title);
    jamonWriter.flush();
  }

  // The title goes into the holder before constructImpl because the implementation is built from
  // the holder's current contents. reset() runs only after a render that returns normally; if
  // instance.renderNoFlush throws, reset() is never called.
  public void renderNoFlush(java.io.Writer jamonWriter, String title)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setTitle(title);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
