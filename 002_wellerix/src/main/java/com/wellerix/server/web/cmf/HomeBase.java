/*
 * Abstract proxy for the home page base template, layered on SimpleBase. It adds a required
 * timeControlModel and three optional arguments: minimum update interval, selected sub-tab text
 * and page buttons. Each optional setter also raises a flag, so HomeBaseImpl fills in a default
 * only where the caller set nothing. Concrete home pages such as HomeConfig supply ImplData and
 * rendering. ParentRenderer lets a caller set the optional arguments of the whole chain on the
 * proxy before rendering through SimpleBase's parent renderer.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBase;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.menu.MenuItem;

@org.jamon.annotations.Template(
  signature = "070D56B784946683294A214971FE6E1F",
  requiredArguments = {
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
    @org.jamon.annotations.Argument(name="minUpdateIntervalInMS", type="int"),
    @org.jamon.annotations.Argument(name="selectedSubTabText", type="String"),
    @org.jamon.annotations.Argument(name="pageButtons", type="List<MenuItem>") },
  inheritanceDepth = 2,
  methods = {
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title") })
public abstract class HomeBase
  extends SimpleBase
{
  protected int minUpdateIntervalInMS;
  protected String selectedSubTabText;
  protected java.util.List<MenuItem> pageButtons;
  public HomeBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected HomeBase(String p_path)
  {
    super(p_path);
  }

  // Holds this level's arguments in the shared ImplData chain. The required timeControlModel has
  // no flag; each optional value is paired with an IsNotDefault flag.
  public static class ImplData extends SimpleBase.ImplData {
    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel p_timeControlModel) { m_timeControlModel = p_timeControlModel; }
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }
    private int m_minUpdateIntervalInMS;
    /**
     * The flag records that the setter ran, whatever value was passed. Example:
     * setSelectedSubTabText(null) sets the flag, so the default status label is not applied and
     * null is kept.
     */
    private boolean m_minUpdateIntervalInMS__IsNotDefault;
    public void setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS) { m_minUpdateIntervalInMS = p_minUpdateIntervalInMS; m_minUpdateIntervalInMS__IsNotDefault = true; }
    public int getMinUpdateIntervalInMS() { return m_minUpdateIntervalInMS; }
    public boolean getMinUpdateIntervalInMS__IsNotDefault() { return m_minUpdateIntervalInMS__IsNotDefault; }
    private String m_selectedSubTabText;
    private boolean m_selectedSubTabText__IsNotDefault;
    public void setSelectedSubTabText(String p_selectedSubTabText) { m_selectedSubTabText = p_selectedSubTabText; m_selectedSubTabText__IsNotDefault = true; }
    public String getSelectedSubTabText() { return m_selectedSubTabText; }
    public boolean getSelectedSubTabText__IsNotDefault() { return m_selectedSubTabText__IsNotDefault; }
    private java.util.List<MenuItem> m_pageButtons;
    private boolean m_pageButtons__IsNotDefault;
    /**
     * Stores the list reference as given; the default applied later is null.
     */
    public void setPageButtons(java.util.List<MenuItem> p_pageButtons) { m_pageButtons = p_pageButtons; m_pageButtons__IsNotDefault = true; }
    public java.util.List<MenuItem> getPageButtons() { return m_pageButtons; }
    public boolean getPageButtons__IsNotDefault() { return m_pageButtons__IsNotDefault; }
  }

  public interface Intf
    extends SimpleBase.Intf
  {

  }

  // The cast holds because concrete proxies such as HomeConfig create an ImplData subclass of this
  // one in makeImplData.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Returns the proxy so optional arguments can be chained before a render call.
  public final HomeBase setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS)
  {
    getImplData().setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
    return this;
  }

  public final HomeBase setSelectedSubTabText(String p_selectedSubTabText)
  {
    getImplData().setSelectedSubTabText(p_selectedSubTabText);
    return this;
  }

  public final HomeBase setPageButtons(java.util.List<MenuItem> p_pageButtons)
  {
    getImplData().setPageButtons(p_pageButtons);
    return this;
  }

  // Inner, non-static class: every setter writes into the enclosing proxy's ImplData, so values
  // set here are read when the child template is later rendered.
  public abstract class ParentRenderer

  {
    protected ParentRenderer()
    {
    }
    public final HomeBase.ParentRenderer setPageId(String p_pageId)
    {
      HomeBase.this.setPageId(p_pageId);
      return this;
    }
    public final HomeBase.ParentRenderer setPageClass(String p_pageClass)
    {
      HomeBase.this.setPageClass(p_pageClass);
      return this;
    }
    public final HomeBase.ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      HomeBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final HomeBase.ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
    {
      HomeBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }
    public final HomeBase.ParentRenderer setBodyClass(String p_bodyClass)
    {
      HomeBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    public final HomeBase.ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      HomeBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    public final HomeBase.ParentRenderer setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS)
    {
      HomeBase.this.setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
      return this;
    }
    public final HomeBase.ParentRenderer setSelectedSubTabText(String p_selectedSubTabText)
    {
      HomeBase.this.setSelectedSubTabText(p_selectedSubTabText);
      return this;
    }
    public final HomeBase.ParentRenderer setPageButtons(java.util.List<MenuItem> p_pageButtons)
    {
      HomeBase.this.setPageButtons(p_pageButtons);
      return this;
    }
    /**
     * Adapts to SimpleBase's one-argument renderChild by capturing timeControlModel; when
     * SimpleBase renders its child, the call is forwarded here with that model.
     */
    public SimpleBase.ParentRenderer makeParentRenderer(
      final TimeControlModel timeControlModel)
    {
      return new SimpleBase.ParentRenderer()
      {
          protected void renderChild(
            java.io.Writer jamonWriter)
            throws java.io.IOException
          {
            ParentRenderer.this.renderChild(jamonWriter,timeControlModel);
          }
        };
    }

    /**
     * Subclasses forward this to their own renderNoFlush; HomeConfig does so with its three extra
     * required arguments.
     */
    protected abstract void renderChild(
      java.io.Writer jamonWriter,
      TimeControlModel timeControlModel)
      throws java.io.IOException;
  }

}
