/*
 * Renders a page title bar through a Jamon template. Callers chain setters for the optional
 * breadcrumbs, page buttons, actions menu, tabs and selected tab text, then call render or
 * renderNoFlush with the required title. Every argument is stored in the nested ImplData holder.
 * renderNoFlush then puts the title into that holder and asks the TemplateManager to build an
 * implementation from this proxy; the manager calls back into one of the constructImpl methods,
 * and the resulting Intf writes the markup. So every setter must run before rendering, and reset()
 * is called only after a render that returns normally.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.MenuItem;

import org.jamon.AbstractTemplateProxy;

@org.jamon.annotations.Template(
  signature="43900C395FD4A2E5EB3DC642532F54CE",
  requiredArguments={
    @org.jamon.annotations.Argument(name="title", type="String"),
  },
  optionalArguments={
    @org.jamon.annotations.Argument(name="pageButtons", type="List<MenuItem>"),
    @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"),
    @org.jamon.annotations.Argument(name="actionsMenu", type="MenuItem"),
    @org.jamon.annotations.Argument(name="tabs", type="List<MenuItem>"),
    @org.jamon.annotations.Argument(name="selectedTabText", type="String"),
  }
)
public class TitleBar extends AbstractTemplateProxy
{
  protected java.util.List<MenuItem> pageButtons;
  protected java.util.List<Link> breadcrumbs;
  protected MenuItem actionsMenu;
  protected java.util.List<MenuItem> tabs;
  protected String selectedTabText;

  public TitleBar(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected TitleBar(String p_path)
  {
    super(p_path);
  }

  // Passes a fixed template path built from this class's package and name; the constructor above
  // is the one that takes a TemplateManager from the caller.
  public TitleBar()
  {
    super("/com/wellerix/server/web/common/include/TitleBar");
  }

  // Mutable argument holder shared by this proxy and its implementation. The title is stored
  // plainly, but each optional argument has a companion __IsNotDefault flag that only its setter
  // raises, so the implementation can tell an argument never set from one that was set.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {

    private String m_title;
    public void setTitle(String p_title) { m_title = p_title; }
    public String getTitle() { return m_title; }


    private java.util.List<MenuItem> m_pageButtons;
    /**
     * Passing null still raises the flag, so an explicit null counts as supplied.
     */
    public void setPageButtons(java.util.List<MenuItem> p_pageButtons) { m_pageButtons = p_pageButtons; m_pageButtons__IsNotDefault = true; }
    public java.util.List<MenuItem> getPageButtons() { return m_pageButtons; }
    private boolean m_pageButtons__IsNotDefault;
    public boolean getPageButtons__IsNotDefault() { return m_pageButtons__IsNotDefault; }

    private java.util.List<Link> m_breadcrumbs;
    public void setBreadcrumbs(java.util.List<Link> p_breadcrumbs) { m_breadcrumbs = p_breadcrumbs; m_breadcrumbs__IsNotDefault = true; }
    public java.util.List<Link> getBreadcrumbs() { return m_breadcrumbs; }
    private boolean m_breadcrumbs__IsNotDefault;
    public boolean getBreadcrumbs__IsNotDefault() { return m_breadcrumbs__IsNotDefault; }

    private MenuItem m_actionsMenu;
    public void setActionsMenu(MenuItem p_actionsMenu) { m_actionsMenu = p_actionsMenu; m_actionsMenu__IsNotDefault = true; }
    public MenuItem getActionsMenu() { return m_actionsMenu; }
    private boolean m_actionsMenu__IsNotDefault;
    public boolean getActionsMenu__IsNotDefault() { return m_actionsMenu__IsNotDefault; }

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

  }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // The superclass calls this to create the holder; returning this nested subclass is what lets
  // the cast in getImplData below succeed.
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


  // Each chained setter writes straight into the shared holder and returns this, e.g. new
  // TitleBar(manager).setTabs(tabs).setSelectedTabText("Status").render(out, "Hosts").
  public final TitleBar setPageButtons(java.util.List<MenuItem> p_pageButtons)
  {
    getImplData().setPageButtons(p_pageButtons);
    return this;
  }

  public final TitleBar setBreadcrumbs(java.util.List<Link> p_breadcrumbs)
  {
    getImplData().setBreadcrumbs(p_breadcrumbs);
    return this;
  }

  public final TitleBar setActionsMenu(MenuItem p_actionsMenu)
  {
    getImplData().setActionsMenu(p_actionsMenu);
    return this;
  }

  public final TitleBar setTabs(java.util.List<MenuItem> p_tabs)
  {
    getImplData().setTabs(p_tabs);
    return this;
  }

  public final TitleBar setSelectedTabText(String p_selectedTabText)
  {
    getImplData().setSelectedTabText(p_selectedTabText);
    return this;
  }

  // Builds an implementation of a caller-chosen class by reflection. The class needs a public
  // (TemplateManager, TitleBar.ImplData) constructor, or getConstructor throws
  // NoSuchMethodException. Unchecked exceptions pass through as they are; checked ones, including
  // an InvocationTargetException wrapping a constructor failure, are rethrown inside a
  // RuntimeException.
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

  // Default path: builds TitleBarImpl with the same manager and holder, so the holder's current
  // contents become that implementation's arguments.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TitleBarImpl(getTemplateManager(), getImplData());
  }

  // The title is captured now, but the holder is read each time renderTo runs, so setters called
  // after makeRenderer still take effect; each renderTo also flushes.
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

  // If rendering throws an IOException, the flush is skipped.
  public void render(java.io.Writer jamonWriter, String title)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, title);
    jamonWriter.flush();
  }

  // Order matters: the title must be in the holder before constructImpl, because the
  // implementation copies its arguments when it is constructed. If rendering throws, reset() is
  // never reached.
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
