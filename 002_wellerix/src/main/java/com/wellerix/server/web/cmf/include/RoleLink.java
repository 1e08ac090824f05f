/*
 * Proxy for a role link template built on LinkWithMenu. Callers may chain setShowIcon, setMakeLink
 * and setShowHostname, then render with the role and the event category. renderNoFlush stores both
 * required values in the shared ImplData and has the template manager build the implementation
 * from it. It then writes the link and resets the proxy. render adds a flush, makeRenderer defers
 * a flushing render, and makeParentRenderer gives LinkWithMenu a ParentRenderer whose renderChild
 * calls back into renderNoFlush.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.include.LinkWithMenu;

import java.io.IOException;
import java.io.Writer;

/**
 * A link to a role. Required arguments are role and dataEventCategory; showIcon, makeLink and
 * showHostname are optional, and their defaults are applied in RoleLinkImpl.
 */
@org.jamon.annotations.Template(signature="B2C89BE333F3C7DA0329DF0F45F7681D", requiredArguments={@org.jamon.annotations.Argument(name="role", type="DbRole"), @org.jamon.annotations.Argument(name="dataEventCategory", type="String")}, optionalArguments={@org.jamon.annotations.Argument(name="showIcon", type="boolean"), @org.jamon.annotations.Argument(name="makeLink", type="boolean"), @org.jamon.annotations.Argument(name="showHostname", type="boolean")}, inheritanceDepth=1, methods={@org.jamon.annotations.Method(name="renderLink", requiredArguments={@org.jamon.annotations.Argument(name="url", type="String"), @org.jamon.annotations.Argument(name="dataEventCategory", type="String"), @org.jamon.annotations.Argument(name="dataEvent", type="String"), @org.jamon.annotations.Argument(name="iconClass", type="String"), @org.jamon.annotations.Argument(name="title", type="String"), @org.jamon.annotations.Argument(name="makeLink", type="boolean"), @org.jamon.annotations.Argument(name="showIcon", type="boolean"), @org.jamon.annotations.Argument(name="menuItems", type="List<MenuItem>")}, optionalArguments={@org.jamon.annotations.Argument(name="showDropdown", type="boolean")} , fragmentArguments={@org.jamon.annotations.Fragment(name="content")}),@org.jamon.annotations.Method(name="renderIcon", requiredArguments={@org.jamon.annotations.Argument(name="iconClass", type="String")}),@org.jamon.annotations.Method(name="renderDropdown", requiredArguments={@org.jamon.annotations.Argument(name="menuItems", type="List<MenuItem>")})})
public class RoleLink
  extends com.wellerix.server.web.common.include.LinkWithMenu
{
  // Extends the parent's data, so one object holds both the LinkWithMenu values and the role
  // arguments added here.
  public static class ImplData
    extends com.wellerix.server.web.common.include.LinkWithMenu.ImplData
  {
    /**
     * Required arguments carry no __IsNotDefault flag; renderNoFlush sets both role and
     * dataEventCategory on every call.
     */
    public void setRole(final DbRole p_role)
    {
      m_role = p_role;
    }
    private DbRole m_role;
    public DbRole getRole()
    {
      return m_role;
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
      // Marks the value as explicit even when it equals false, so RoleLinkImpl keeps it instead of
      // defaulting to true.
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
   
    /**
     * Same explicit-value flag as showIcon: setMakeLink(false) still marks the argument as given.
     */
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
   
    /**
     * Left unset, both m_showHostname and its flag read false.
     */
    public void setShowHostname(final boolean p_showHostname)
    {
      m_showHostname = p_showHostname;
      m_showHostname__IsNotDefault = true;
    }
    private boolean m_showHostname;
    public boolean getShowHostname()
    {
      return m_showHostname;
    }
    public boolean getShowHostname__IsNotDefault()
    {
      return m_showHostname__IsNotDefault;
    }
    private boolean m_showHostname__IsNotDefault;
   
  }
  public interface Intf
    extends com.wellerix.server.web.common.include.LinkWithMenu.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  public RoleLink(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RoleLink(String p_path)
  {
    super(p_path);
  }
  public RoleLink()
  {
    super("/com/wellerix/server/web/cmf/include/RoleLink");
  }
  // Creates this subclass of the data, so the cast in getImplData holds and the parent's fields
  // and the role fields live in one object.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns this proxy so calls chain, e.g. new RoleLink(m).setShowIcon(false).render(w, role,
  // cat). Values must be set before rendering, since renderNoFlush calls reset afterwards.
  public final RoleLink setShowIcon(final boolean p_showIcon)
  {
    getImplData().setShowIcon(p_showIcon);
    return this;
  }
  
  public final RoleLink setMakeLink(final boolean p_makeLink)
  {
    getImplData().setMakeLink(p_makeLink);
    return this;
  }

  public final RoleLink setShowHostname(final boolean p_showHostname)
  {
    getImplData().setShowHostname(p_showHostname);
    return this;
  }
  
  // Requires p_class to have a public (TemplateManager, RoleLink.ImplData) constructor. Checked
  // reflection failures are wrapped in RuntimeException, while runtime exceptions are rethrown as
  // they are.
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
  // Builds RoleLinkImpl directly on this proxy's ImplData object.
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleLinkImpl(getTemplateManager(), getImplData());
  }
  // Captures role and dataEventCategory now but renders only when renderTo runs, so optional
  // values set on the proxy are read at that later time.
  public org.jamon.Renderer makeRenderer(final DbRole role, final String dataEventCategory)
  {
    return new org.jamon.AbstractRenderer()
      {
        @Override public void renderTo(final java.io.Writer jamonWriter)  throws java.io.IOException
        {
          RoleLink.this.render(jamonWriter, role, dataEventCategory);
        }
      };
  }
  public void render(final java.io.Writer jamonWriter, final DbRole role, final String dataEventCategory)
    throws java.io.IOException
  {
    // All output is written first, then the writer is flushed once.
    renderNoFlush(jamonWriter, role, dataEventCategory);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbRole role, final String dataEventCategory)
    throws java.io.IOException
  {
    ImplData _jamon_implData = getImplData();
    // Both required values are stored before constructImpl, because the implementation is built
    // from this data.
    _jamon_implData.setRole(role);
    _jamon_implData.setDataEventCategory(dataEventCategory);
    // The object the manager returns must implement RoleLink.Intf, or this cast throws
    // ClassCastException.
    Intf _jamon_impl = (Intf) getTemplateManager().constructImpl(this);
    
    _jamon_impl.renderNoFlush(jamonWriter);
    
    // Runs only when rendering returns normally; if the implementation throws, the optional values
    // stay set on the proxy.
    reset();
  }
  
  // Arguments are captured here; the link is written whenever the parent invokes renderChild.
  public LinkWithMenu.ParentRenderer makeParentRenderer(final DbRole role, final String dataEventCategory)
  {
    return new ParentRenderer(){
      @Override
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        // Uses the no-flush form, so flushing is left to whichever ParentRenderer method called
        // renderChild.
        RoleLink.this.renderNoFlush(jamonWriter, role, dataEventCategory);
      }
    };
  }
}
