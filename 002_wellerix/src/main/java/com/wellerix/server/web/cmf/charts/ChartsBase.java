/*
 * Declares the abstract Jamon proxy layer for chart pages, adding a time control model and a
 * breadcrumbs list to the optional arguments inherited from SimpleBase. Each argument is stored in
 * ImplData with a flag recording that it was set, and the implementation uses those flags to
 * decide which defaults to apply. Setters on the proxy and on ParentRenderer return their receiver
 * so calls can be chained. ParentRenderer lets a template that extends this one supply its body:
 * makeParentRenderer adapts it to SimpleBase.ParentRenderer, whose renderChild calls back into the
 * subclass.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Lists every optional argument this layer accepts, including the inherited ones, and the
 * overridable methods, so the template manager can check callers against them.
 */
@org.jamon.annotations.Template(
    signature = "41229A994FA4CDEB66A1B632CA7702E7",
  inheritanceDepth = 2,
  optionalArguments =
  {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>")
  },
  methods =
  {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")
  })
public abstract class ChartsBase
  extends com.wellerix.server.web.common.SimpleBase
{
  protected TimeControlModel timeControlModel;
  protected List<Link> breadcrumbs;
  
  public static class ImplData
    extends com.wellerix.server.web.common.SimpleBase.ImplData
  {
    /**
     * Setting marks the argument as explicitly given even when the value is null, so the default
     * logic tests the flag, not the value.
     */
    public void setTimeControlModel(TimeControlModel timeControlModel) { m_timeControlModel = timeControlModel; m_timeControlModel__IsNotDefault = true; }
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }
    private TimeControlModel m_timeControlModel;
    /**
     * False until the setter is called; read when defaults are filled.
     */
    public boolean getTimeControlModel__IsNotDefault() { return m_timeControlModel__IsNotDefault; }
    private boolean m_timeControlModel__IsNotDefault;
    /**
     * Same pattern as the time control model: storing the list also records that it was supplied.
     */
    public void setBreadcrumbs(java.util.List<Link> breadcrumbs) { m_breadcrumbs = breadcrumbs; m_breadcrumbs__IsNotDefault = true; }
    public java.util.List<Link> getBreadcrumbs() { return m_breadcrumbs; }
    private java.util.List<Link> m_breadcrumbs;
    public boolean getBreadcrumbs__IsNotDefault() { return m_breadcrumbs__IsNotDefault; }
    private boolean m_breadcrumbs__IsNotDefault;
  }
  public interface Intf
    extends com.wellerix.server.web.common.SimpleBase.Intf
  {
  }
  
  @Override public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  public ChartsBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ChartsBase(String p_path)
  {
    super(p_path);
  }
  
  // Receives arguments for a child template and forwards each setter to the enclosing proxy, so
  // values set here land in the same ImplData the implementation later reads.
  public abstract class ParentRenderer
  {
    protected ParentRenderer() { }
    
    public final ParentRenderer setPageId(String p_pageId)
    {
      ChartsBase.this.setPageId(p_pageId);
      return this;
    }
    
    public final ParentRenderer setPageClass(String p_pageClass)
    {
      ChartsBase.this.setPageClass(p_pageClass);
      return this;
    }
    
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      ChartsBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    
    public final ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
    {
      ChartsBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }
    
    public final ParentRenderer setBodyClass(String p_bodyClass)
    {
      ChartsBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    
    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      ChartsBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    
    public final ParentRenderer setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      ChartsBase.this.setTimeControlModel(p_timeControlModel);
      return this;
    }
    
    public final ParentRenderer setBreadcrumbs(List<Link> p_breadcrumbs)
    {
      ChartsBase.this.setBreadcrumbs(p_breadcrumbs);
      return this;
    }
    
    /**
     * Each call returns a fresh adapter, which defers to this ParentRenderer's renderChild when
     * the SimpleBase layer reaches its child slot.
     */
    public com.wellerix.server.web.common.SimpleBase.ParentRenderer makeParentRenderer()
    {
      return new com.wellerix.server.web.common.SimpleBase.ParentRenderer()
      {
        @Override
        protected void renderChild(Writer jamonWriter)
          throws IOException
        {
          ChartsBase.ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }
    
    /**
     * Subclasses write the child body here.
     */
    abstract protected void renderChild(Writer jamonWriter)
      throws IOException;
  }
  
  // Writes straight into ImplData; because the ImplData setter raises the flag, a later default
  // pass leaves this value alone.
  public final ChartsBase setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }
  
  public final ChartsBase setBreadcrumbs(List<Link> p_breadcrumbs)
  {
    getImplData().setBreadcrumbs(p_breadcrumbs);
    return this;
  }
}
