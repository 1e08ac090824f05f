/*
 * Adds four optional arguments to HostsBase: breadcrumbs, page title, time control model and page
 * buttons. Each one passes through three layers: a template setter that stores into ImplData and
 * returns the template for chaining, the ImplData field with its IsNotDefault flag, and a
 * forwarding setter on ParentRenderer. makeParentRenderer links this level's renderer to
 * HostsBase's, so a child template's body travels up the chain of frames.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.menu.MenuItem;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Jamon proxy for the frame of the pages under the hosts tab that show a title bar of their own:
 * page title, breadcrumbs, page buttons and time control. The defaults of the optional arguments
 * are filled in by HardwareHostsBaseImpl.
 */
@org.jamon.annotations.Template(
  signature = "9E4D2B7C1A0F3E5D8C6B4A2F0E1D3C5B",
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "pageTitle", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "pageButtons", type = "List<MenuItem>") },
  inheritanceDepth = 3,
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title") }
)
public abstract class HardwareHostsBase
  extends HostsBase
{
  // Holds the argument values for one render. Each optional argument has an __IsNotDefault flag
  // that tells "never set" apart from "set to the default value".
  public static class ImplData
    extends HostsBase.ImplData
  {
    /**
     * Sets the flag even when the value is null, so an explicit null counts as chosen and is not
     * replaced by a default.
     */
    public void setBreadcrumbs(List<Link> breadcrumbs)
    {
      m_breadcrumbs = breadcrumbs;
      m_breadcrumbs__IsNotDefault = true;
    }
    private List<Link> m_breadcrumbs;
    public List<Link> getBreadcrumbs()
    {
      return m_breadcrumbs;
    }
    /**
     * Stays false until the setter runs, since a Java boolean field starts out false.
     */
    private boolean m_breadcrumbs__IsNotDefault;
    public boolean getBreadcrumbs__IsNotDefault()
    {
      return m_breadcrumbs__IsNotDefault;
    }
    public void setPageTitle(String pageTitle)
    {
      m_pageTitle = pageTitle;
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
    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
      m_timeControlModel__IsNotDefault = true;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    private boolean m_timeControlModel__IsNotDefault;
    public boolean getTimeControlModel__IsNotDefault()
    {
      return m_timeControlModel__IsNotDefault;
    }
    public void setPageButtons(List<MenuItem> pageButtons)
    {
      m_pageButtons = pageButtons;
      m_pageButtons__IsNotDefault = true;
    }
    private List<MenuItem> m_pageButtons;
    public List<MenuItem> getPageButtons()
    {
      return m_pageButtons;
    }
    private boolean m_pageButtons__IsNotDefault;
    public boolean getPageButtons__IsNotDefault()
    {
      return m_pageButtons__IsNotDefault;
    }
  }
  // Both constructors hand their argument straight to HostsBase; this class keeps no state outside
  // ImplData.
  public HardwareHostsBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected HardwareHostsBase(String p_path)
  {
    super(p_path);
  }
  // Narrows the inherited ImplData to this level's type with a cast, so the four setters below can
  // reach the new fields.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // These template setters are final and write into the ImplData that the render later reads; each
  // returns this for chaining.
  public final HardwareHostsBase setBreadcrumbs(List<Link> p_breadcrumbs)
  {
    getImplData().setBreadcrumbs(p_breadcrumbs);
    return this;
  }
  public final HardwareHostsBase setPageTitle(String p_pageTitle)
  {
    getImplData().setPageTitle(p_pageTitle);
    return this;
  }
  public final HardwareHostsBase setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }
  public final HardwareHostsBase setPageButtons(List<MenuItem> p_pageButtons)
  {
    getImplData().setPageButtons(p_pageButtons);
    return this;
  }
  // Lets a template extending this one be rendered inside the hosts frame; its setters forward to
  // the enclosing HardwareHostsBase.
  abstract public class ParentRenderer
  {
    /**
     * Protected, so a renderer is created only through a subclass that implements renderChild.
     */
    protected ParentRenderer()
    {
    }
    /**
     * The inherited setters go through the enclosing template's own setters, so the values land in
     * that template's ImplData.
     */
    public final ParentRenderer setPageId(String p_pageId)
    {
      HardwareHostsBase.this.setPageId(p_pageId);
      return this;
    }
    public final ParentRenderer setPageClass(String p_pageClass)
    {
      HardwareHostsBase.this.setPageClass(p_pageClass);
      return this;
    }
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      HardwareHostsBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
    {
      HardwareHostsBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }
    public final ParentRenderer setBodyClass(String p_bodyClass)
    {
      HardwareHostsBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      HardwareHostsBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    /**
     * The four setters added at this level forward to the enclosing template in the same way as
     * the inherited ones.
     */
    public final ParentRenderer setBreadcrumbs(List<Link> p_breadcrumbs)
    {
      HardwareHostsBase.this.setBreadcrumbs(p_breadcrumbs);
      return this;
    }
    public final ParentRenderer setPageTitle(String p_pageTitle)
    {
      HardwareHostsBase.this.setPageTitle(p_pageTitle);
      return this;
    }
    public final ParentRenderer setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      HardwareHostsBase.this.setTimeControlModel(p_timeControlModel);
      return this;
    }
    public final ParentRenderer setPageButtons(List<MenuItem> p_pageButtons)
    {
      HardwareHostsBase.this.setPageButtons(p_pageButtons);
      return this;
    }
    /**
     * Builds an anonymous HostsBase.ParentRenderer around this one, so this level can be handed on
     * as the renderer type HostsBase declares.
     */
    public HostsBase.ParentRenderer makeParentRenderer()
    {
      return new HostsBase.ParentRenderer()
      {
        @Override
        protected void renderChild(final Writer jamonWriter)
          throws IOException
        {
          // The qualified this matters: an unqualified renderChild here would resolve to the
          // anonymous class's own method and call itself forever.
          HardwareHostsBase.ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }
    /**
     * Implemented by the extending template to write its own body.
     */
    protected abstract void renderChild(final Writer jamonWriter)
      throws IOException;
  }
  // Adds nothing to HostsBase.Intf; it names this level of the template chain.
  public interface Intf
    extends HostsBase.Intf
  {
  }
}
