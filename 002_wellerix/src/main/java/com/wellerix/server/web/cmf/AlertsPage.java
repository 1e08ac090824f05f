/*
 * Jamon template proxy for a page built on the SimpleBase layout, taking a metadata JSON URL and a
 * user-settings map as required arguments. Callers first set any optional page arguments through
 * the fluent setters, which store them in ImplData. They then call render, renderNoFlush or a
 * renderer. That call stores the two required arguments in the same ImplData and asks the
 * TemplateManager to build the implementation (AlertsPageImpl by default). The implementation
 * reads everything from that ImplData when it is constructed, renders, and reset() runs
 * afterwards, so optional values must be set before each render call.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.MenuItem;

import java.util.Map;

@org.jamon.annotations.Template(
    signature="4D2C05A9C4A31443F4E647336BC5104C",
    requiredArguments={
        @org.jamon.annotations.Argument(name="metadataJsonUrl", type="String"),
        @org.jamon.annotations.Argument(name="userSettings", type="Map<String,String>")},
    optionalArguments={
        @org.jamon.annotations.Argument(name="pageId", type="String"),
        @org.jamon.annotations.Argument(name="pageClass", type="String"),
        @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
        @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
        @org.jamon.annotations.Argument(name="bodyClass", type="String"),
        @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
        @org.jamon.annotations.Argument(name="editIndividualValues", type="boolean"),
        @org.jamon.annotations.Argument(name="pageTitle", type="String"),
        @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"),
        @org.jamon.annotations.Argument(name="tabs", type="List<MenuItem>"),
        @org.jamon.annotations.Argument(name="selectedTabText", type="String"),
        @org.jamon.annotations.Argument(name="pageButtons", type="List<MenuItem>"),
        @org.jamon.annotations.Argument(name="actionsMenu", type="MenuItem"),
        @org.jamon.annotations.Argument(name="customMessage", type="String")},
    methods={
        @org.jamon.annotations.Method(name="bodyclass"),
        @org.jamon.annotations.Method(name="renderTitleBar"),
        @org.jamon.annotations.Method(name="pageclass"),
        @org.jamon.annotations.Method(name="title")},
    inheritanceDepth=2)
public class AlertsPage extends com.wellerix.server.web.common.SimpleBase
{
  protected boolean editIndividualValues;
  protected String pageTitle;
  protected java.util.List<Link> breadcrumbs;
  protected java.util.List<MenuItem> tabs;
  protected String selectedTabText;
  protected java.util.List<MenuItem> pageButtons;
  protected MenuItem actionsMenu;
  protected String customMessage;

  // Uses the caller's TemplateManager, which later builds the implementation in renderNoFlush.
  public AlertsPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass pass its own template path in place of this page's path.
  protected AlertsPage(String p_path)
  {
    super(p_path);
  }

  // Identifies the template by a path that mirrors this class's package and name.
  public AlertsPage()
  {
    super("/com/wellerix/server/web/cmf/AlertsPage");
  }

  // Holds every argument value for one render. Each optional argument has a companion
  // __IsNotDefault flag that its setter turns on. AlertsPageImpl applies a default only when that
  // flag is off, so an explicit null or false passed by a caller is kept and not replaced.
  public static class ImplData extends com.wellerix.server.web.common.SimpleBase.ImplData
  {
    /**
     * Required argument, so it has no flag; renderNoFlush always sets it before the implementation
     * is built.
     */
    public void setMetadataJsonUrl(String p_metadataJsonUrl)
    {
      m_metadataJsonUrl = p_metadataJsonUrl;
    }
    private String m_metadataJsonUrl;
    public String getMetadataJsonUrl()
    {
      return m_metadataJsonUrl;
    }

    public void setUserSettings(Map<String,String> p_userSettings)
    {
      m_userSettings = p_userSettings;
    }
    private Map<String,String> m_userSettings;
    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }

    /**
     * The flag is set even when the value is false. Without it, an explicit false could not be
     * told apart from "unset", and AlertsPageImpl would replace it with its default of true.
     */
    public void setEditIndividualValues(boolean p_editIndividualValues)
    {
      m_editIndividualValues = p_editIndividualValues;
      m_editIndividualValues__IsNotDefault = true;
    }
    private boolean m_editIndividualValues;
    public boolean getEditIndividualValues()
    {
      return m_editIndividualValues;
    }
    private boolean m_editIndividualValues__IsNotDefault;
    public boolean getEditIndividualValues__IsNotDefault()
    {
      return m_editIndividualValues__IsNotDefault;
    }

    public void setPageTitle(String p_pageTitle)
    {
      m_pageTitle = p_pageTitle;
      m_pageTitle__IsNotDefault = true;
    }
    private String m_pageTitle;
    public String getPageTitle()
    {
      return m_pageTitle;
    }
    private boolean m_pageTitle__IsNotDefault;
    public boolean getPageTitle__IsNotDefault()
    {
      return m_pageTitle__IsNotDefault;
    }

    public void setBreadcrumbs(java.util.List<Link> p_breadcrumbs)
    {
      m_breadcrumbs = p_breadcrumbs;
      m_breadcrumbs__IsNotDefault = true;
    }
    private java.util.List<Link> m_breadcrumbs;
    public java.util.List<Link> getBreadcrumbs()
    {
      return m_breadcrumbs;
    }
    private boolean m_breadcrumbs__IsNotDefault;
    public boolean getBreadcrumbs__IsNotDefault()
    {
      return m_breadcrumbs__IsNotDefault;
    }

    public void setTabs(java.util.List<MenuItem> p_tabs)
    {
      m_tabs = p_tabs;
      m_tabs__IsNotDefault = true;
    }
    private java.util.List<MenuItem> m_tabs;
    public java.util.List<MenuItem> getTabs()
    {
      return m_tabs;
    }
    private boolean m_tabs__IsNotDefault;
    public boolean getTabs__IsNotDefault()
    {
      return m_tabs__IsNotDefault;
    }

    public void setSelectedTabText(String p_selectedTabText)
    {
      m_selectedTabText = p_selectedTabText;
      m_selectedTabText__IsNotDefault = true;
    }
    private String m_selectedTabText;
    public String getSelectedTabText()
    {
      return m_selectedTabText;
    }
    private boolean m_selectedTabText__IsNotDefault;
    public boolean getSelectedTabText__IsNotDefault()
    {
      return m_selectedTabText__IsNotDefault;
    }

    public void setPageButtons(java.util.List<MenuItem> p_pageButtons)
    {
      m_pageButtons = p_pageButtons;
      m_pageButtons__IsNotDefault = true;
    }
    private java.util.List<MenuItem> m_pageButtons;
    public java.util.List<MenuItem> getPageButtons()
    {
      return m_pageButtons;
    }
    private boolean m_pageButtons__IsNotDefault;
    public boolean getPageButtons__IsNotDefault()
    {
      return m_pageButtons__IsNotDefault;
    }

    public void setActionsMenu(MenuItem p_actionsMenu)
    {
      m_actionsMenu = p_actionsMenu;
      m_actionsMenu__IsNotDefault = true;
    }
    private MenuItem m_actionsMenu;
    public MenuItem getActionsMenu()
    {
      return m_actionsMenu;
    }
    private boolean m_actionsMenu__IsNotDefault;
    public boolean getActionsMenu__IsNotDefault()
    {
      return m_actionsMenu__IsNotDefault;
    }

    public void setCustomMessage(String p_customMessage)
    {
      m_customMessage = p_customMessage;
      m_customMessage__IsNotDefault = true;
    }
    private String m_customMessage;
    public String getCustomMessage()
    {
      return m_customMessage;
    }
    private boolean m_customMessage__IsNotDefault;
    public boolean getCustomMessage__IsNotDefault()
    {
      return m_customMessage__IsNotDefault;
    }

  }
  // Contract that the implementation fulfils; it needs only the writer because all arguments
  // arrive through ImplData.
  public interface Intf
    extends com.wellerix.server.web.common.SimpleBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Makes the base proxy create this subtype, which the casts in getImplData and in the
  // constructors rely on.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Narrows the return type so the argument-specific setters and getters can be reached without
  // casts elsewhere.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Each fluent setter delegates to ImplData and returns this, so calls can be chained before
  // render.
  public final AlertsPage setEditIndividualValues(final boolean p_editIndividualValues)
  {
    getImplData().setEditIndividualValues(p_editIndividualValues);
    return this;
  }


  public final AlertsPage setPageTitle(final String p_pageTitle)
  {
    getImplData().setPageTitle(p_pageTitle);
    return this;
  }


  public final AlertsPage setBreadcrumbs(final java.util.List<Link> p_breadcrumbs)
  {
    getImplData().setBreadcrumbs(p_breadcrumbs);
    return this;
  }


  public final AlertsPage setTabs(final java.util.List<MenuItem> p_tabs)
  {
    getImplData().setTabs(p_tabs);
    return this;
  }


  public final AlertsPage setSelectedTabText(final String p_selectedTabText)
  {
    getImplData().setSelectedTabText(p_selectedTabText);
    return this;
  }


  public final AlertsPage setPageButtons(final java.util.List<MenuItem> p_pageButtons)
  {
    getImplData().setPageButtons(p_pageButtons);
    return this;
  }


  public final AlertsPage setActionsMenu(final MenuItem p_actionsMenu)
  {
    getImplData().setActionsMenu(p_actionsMenu);
    return this;
  }


  public final AlertsPage setCustomMessage(final String p_customMessage)
  {
    getImplData().setCustomMessage(p_customMessage);
    return this;
  }



  // Builds an implementation reflectively, through its (TemplateManager, ImplData) constructor. A
  // class without that constructor fails with NoSuchMethodException, which is wrapped in a
  // RuntimeException. Runtime exceptions are rethrown unchanged so they are not wrapped twice.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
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

  // Default path, which builds AlertsPageImpl directly with the shared ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AlertsPageImpl(getTemplateManager(), getImplData());
  }

  // Captures both required arguments, so each renderTo call renders the page with the same values
  // and flushes the writer.
  public org.jamon.Renderer makeRenderer(final String metadataJsonUrl, final Map<String,String> userSettings)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AlertsPage.this.render(jamonWriter, metadataJsonUrl, userSettings);
      }
    };
  }

  // Same as renderNoFlush, then flushes the writer once the whole page is written.
  public void render(final java.io.Writer jamonWriter, final String metadataJsonUrl, final Map<String,String> userSettings)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String metadataJsonUrl, final Map<String,String> userSettings)
    throws java.io.IOException
  {
    // Required arguments go into the same ImplData that already holds the optional values, because
    // the implementation is constructed from it in the next steps.
    ImplData implData = getImplData();
   implData.setMetadataJsonUrl(metadataJsonUrl);
    implData.setUserSettings(userSettings);
    // The TemplateManager chooses and builds the implementation, normally by calling back into
    // constructImpl on this proxy.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after rendering finishes; if renderNoFlush throws, this line is skipped.
    reset();
  }

  // Lets a SimpleBase parent template render this page as its child. It uses renderNoFlush so that
  // flushing is left to whoever renders the parent.
  public com.wellerix.server.web.common.SimpleBase.ParentRenderer makeParentRenderer(final String metadataJsonUrl, final Map<String,String> userSettings)
  {
    return new com.wellerix.server.web.common.SimpleBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AlertsPage.this.renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
      }
    };
  }

}
