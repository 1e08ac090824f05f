/*
 * Proxy for a Jamon template that renders a link to a host, inheriting its layout from
 * LinkWithMenu. Callers may set the optional showIcon and makeLink flags through the fluent
 * setters, then call render or renderNoFlush with the host and event category. Those calls store
 * every argument in the proxy's ImplData, have the TemplateManager build an Impl from it, render,
 * and reset. Because arguments live on the proxy between the setters and the render, one instance
 * serves one render at a time.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.common.include.LinkWithMenu;

import java.io.IOException;
import java.io.Writer;

/**
 * The signature and argument lists describe this template's interface to Jamon, including the
 * renderLink, renderIcon and renderDropdown methods declared for it.
 */
@org.jamon.annotations.Template(signature="1CD99544F2CD5BB73C09ECCC48385C88", requiredArguments={@org.jamon.annotations.Argument(name="host", type="DbHost"), @org.jamon.annotations.Argument(name="dataEventCategory", type="String")}, optionalArguments={@org.jamon.annotations.Argument(name="showIcon", type="boolean"), @org.jamon.annotations.Argument(name="makeLink", type="boolean")}, inheritanceDepth=1, methods={@org.jamon.annotations.Method(name="renderLink", requiredArguments={@org.jamon.annotations.Argument(name="url", type="String"), @org.jamon.annotations.Argument(name="dataEventCategory", type="String"), @org.jamon.annotations.Argument(name="dataEvent", type="String"), @org.jamon.annotations.Argument(name="iconClass", type="String"), @org.jamon.annotations.Argument(name="title", type="String"), @org.jamon.annotations.Argument(name="makeLink", type="boolean"), @org.jamon.annotations.Argument(name="showIcon", type="boolean"), @org.jamon.annotations.Argument(name="menuItems", type="List<MenuItem>")}, optionalArguments={@org.jamon.annotations.Argument(name="showDropdown", type="boolean")} , fragmentArguments={@org.jamon.annotations.Fragment(name="content")}),@org.jamon.annotations.Method(name="renderIcon", requiredArguments={@org.jamon.annotations.Argument(name="iconClass", type="String")}),@org.jamon.annotations.Method(name="renderDropdown", requiredArguments={@org.jamon.annotations.Argument(name="menuItems", type="List<MenuItem>")})})
public class HostLink
  extends com.wellerix.server.web.common.include.LinkWithMenu
{
  // Holds the arguments for one render; the two boolean options also record whether they were set,
  // so the Impl can tell an explicit false from an unset value.
  public static class ImplData
    extends com.wellerix.server.web.common.include.LinkWithMenu.ImplData
  {
    public void setHost(final DbHost p_host)
    {
      m_host = p_host;
    }
    private DbHost m_host;
    public DbHost getHost()
    {
      return m_host;
    }
   
    public void setDataEventCategory(final String p_dataEventCategory)
    {
      m_dataEventCategory = p_dataEventCategory;
    }
    private String m_dataEventCategory;
    public String getDataEventCategory()
    {
      return m_dataEventCategory;
    }
   
    public void setShowIcon(final boolean p_showIcon)
    {
      m_showIcon = p_showIcon;
      // The flag is marked even when the value is false, so HostLinkImpl keeps the caller's value
      // instead of applying its default of true.
      m_showIcon__IsNotDefault = true;
    }
    private boolean m_showIcon;
    public boolean getShowIcon()
    {
      return m_showIcon;
    }
    public boolean getShowIcon__IsNotDefault()
    {
      return m_showIcon__IsNotDefault;
    }
    private boolean m_showIcon__IsNotDefault;
   
    public void setMakeLink(final boolean p_makeLink)
    {
      m_makeLink = p_makeLink;
      m_makeLink__IsNotDefault = true;
    }
    private boolean m_makeLink;
    public boolean getMakeLink()
    {
      return m_makeLink;
    }
    public boolean getMakeLink__IsNotDefault()
    {
      return m_makeLink__IsNotDefault;
    }
    private boolean m_makeLink__IsNotDefault;
   
  }
  public interface Intf
    extends com.wellerix.server.web.common.include.LinkWithMenu.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  public HostLink(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HostLink(String p_path)
  {
    super(p_path);
  }
  public HostLink()
  {
    // The no-argument form names its template by path instead of taking a manager.
    super("/com/wellerix/server/web/cmf/include/HostLink");
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  // The cast holds because makeImplData creates this subclass.
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns this so options can be chained before render; the value stays stored until the next
  // reset.
  public final HostLink setShowIcon(final boolean p_showIcon)
  {
    getImplData().setShowIcon(p_showIcon);
    return this;
  }
  
  public final HostLink setMakeLink(final boolean p_makeLink)
  {
    getImplData().setMakeLink(p_makeLink);
    return this;
  }
  
  // Builds an Impl reflectively through its (TemplateManager, ImplData) constructor; unchecked
  // exceptions pass through, and checked ones, such as a missing constructor, are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostLinkImpl(getTemplateManager(), getImplData());
  }
  // The renderer captures the arguments now and renders later through render, which flushes.
  public org.jamon.Renderer makeRenderer(final DbHost host, final String dataEventCategory)
  {
    return new org.jamon.AbstractRenderer()
      {
        @Override public void renderTo(final java.io.Writer jamonWriter)  throws java.io.IOException
        {
          HostLink.this.render(jamonWriter, host, dataEventCategory);
        }
      };
  }
  public void render(final java.io.Writer jamonWriter, final DbHost host, final String dataEventCategory)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, host, dataEventCategory);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbHost host, final String dataEventCategory)
    throws java.io.IOException
  {
    ImplData _jamon_implData = getImplData();
    _jamon_implData.setHost(host);
    _jamon_implData.setDataEventCategory(dataEventCategory);
    // The manager builds the Impl from this proxy's ImplData, so the setters above must run first.
    Intf _jamon_impl = (Intf) getTemplateManager().constructImpl(this);
    
    _jamon_impl.renderNoFlush(jamonWriter);
    
    // Clears the proxy's arguments after rendering, so options set for this call do not carry into
    // the next.
    reset();
  }
  
  // Lets a template extending this one render it as its parent; renderChild re-enters
  // renderNoFlush with the captured arguments and does not flush.
  public LinkWithMenu.ParentRenderer makeParentRenderer(final DbHost host, final String dataEventCategory)
  {
    return new ParentRenderer(){
      @Override
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        HostLink.this.renderNoFlush(jamonWriter, host, dataEventCategory);
      }
    };
  }
}
