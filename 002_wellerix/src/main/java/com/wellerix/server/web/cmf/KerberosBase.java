/*
 * Defines the Jamon proxy layer for a settings-page template. On top of SettingsBase it adds two
 * required arguments, a menu item list and a service handler registry, and one optional
 * selected-tab text. Optional values go through fluent setters into the ImplData held by this
 * proxy. A concrete subclass such as KerberosStatus later fills in the required values and builds
 * an implementation from that same ImplData. ParentRenderer lets a child template render inside
 * this layout: makeParentRenderer binds the two required arguments and gives SettingsBase a
 * renderer whose renderChild calls back into the child.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.menu.MenuItem;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@SuppressWarnings("all")
@Template(
  signature = "72E912A8212FF0766EBC8EBB12AA5505",
  inheritanceDepth = 3,
  requiredArguments = {
    @Argument(name = "menuItems", type = "List<MenuItem>"),
    @Argument(name = "shr", type = "ServiceHandlerRegistry")},
  optionalArguments = {
    @Argument(name = "pageId", type = "String"),
    @Argument(name = "pageClass", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String"),
    @Argument(name = "selectedTabText", type = "String")},
  methods = {
    @Method(name = "bodyclass"),
    @Method(name = "renderTitleBar"),
    @Method(name = "pageclass"),
    @Method(name = "title")})
public abstract class KerberosBase
  extends SettingsBase
{
  public KerberosBase(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  protected KerberosBase(String p_path)
  {
    super(p_path);
  }
  
  protected String selectedTabText;
  
  public static interface Intf
    extends SettingsBase.Intf
  {
  
  }
  
  // Argument holder for one render, shared between proxy and implementation; subclasses extend it
  // with their own arguments.
  public static class ImplData
    extends SettingsBase.ImplData
  {
    private java.util.List<MenuItem> m_menuItems;
    public void setMenuItems(java.util.List<MenuItem> menuItems)
    {
      m_menuItems = menuItems;
    }
    public java.util.List<MenuItem> getMenuItems()
    {
      return m_menuItems;
    }
    
    private com.wellerix.cmf.service.ServiceHandlerRegistry m_shr;
    public void setShr(com.wellerix.cmf.service.ServiceHandlerRegistry shr)
    {
      m_shr = shr;
    }
    public com.wellerix.cmf.service.ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }
    
    /**
     * Only the optional argument carries an IsNotDefault flag. It lets the implementation tell an
     * explicit null apart from a value that was never set, and so decide when to apply a default.
     */
    private String m_selectedTabText;
    private boolean m_selectedTabText__IsNotDefault;
    public void setSelectedTabText(String selectedTabText)
    {
      m_selectedTabText = selectedTabText;
      m_selectedTabText__IsNotDefault = true;
    }
    public String getSelectedTabText()
    {
      return m_selectedTabText;
    }
    public boolean getSelectedTabText__IsNotDefault()
    {
      return m_selectedTabText__IsNotDefault;
    }
  }
  
  // The cast holds only because subclasses create an ImplData that extends this one
  // (KerberosStatus.makeImplData returns KerberosStatus.ImplData); any other ImplData would throw
  // ClassCastException here.
  @Override
  public KerberosBase.ImplData getImplData()
  {
    return (KerberosBase.ImplData) super.getImplData();
  }
  
  // Stores the value in ImplData and sets its not-default flag; it returns this so optional
  // setters can be chained before a render call.
  public final KerberosBase setSelectedTabText(String p_selectedTabText)
  {
    getImplData().setSelectedTabText(p_selectedTabText);
    return this;
  }
  
  // Lets a subclass template supply the page body while this layout renders around it; each setter
  // forwards to the enclosing proxy, so optional arguments reach the shared ImplData before
  // rendering starts.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }
    
    public final KerberosBase.ParentRenderer setPageId(String p_pageId)
    {
      KerberosBase.this.setPageId(p_pageId);
      return this;
    }
    public final KerberosBase.ParentRenderer setPageClass(String p_pageClass)
    {
      KerberosBase.this.setPageClass(p_pageClass);
      return this;
    }
    public final KerberosBase.ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      KerberosBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final KerberosBase.ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
    {
      KerberosBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }
    public final KerberosBase.ParentRenderer setBodyClass(String p_bodyClass)
    {
      KerberosBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    public final KerberosBase.ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      KerberosBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    public final KerberosBase.ParentRenderer setSelectedTabText(String p_selectedTabText)
    {
      KerberosBase.this.setSelectedTabText(p_selectedTabText);
      return this;
    }
    
    /**
     * Invoked with the menuItems and shr captured by makeParentRenderer; implementations write the
     * child's content to the writer.
     */
    protected abstract void renderChild(java.io.Writer jamonWriter, java.util.List<MenuItem> menuItems, com.wellerix.cmf.service.ServiceHandlerRegistry shr)
      throws java.io.IOException;
    
    /**
     * SettingsBase's renderChild takes only a writer, so the anonymous adapter captures menuItems
     * and shr as final locals and passes them on when SettingsBase calls it.
     */
    public SettingsBase.ParentRenderer makeParentRenderer(final java.util.List<MenuItem> menuItems, final com.wellerix.cmf.service.ServiceHandlerRegistry shr)
    {
      return
        new SettingsBase.ParentRenderer()
        {
          @Override
          protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
          {
            KerberosBase.ParentRenderer.this.renderChild(jamonWriter, menuItems, shr);
          }
        };
    }
  }
  
}
