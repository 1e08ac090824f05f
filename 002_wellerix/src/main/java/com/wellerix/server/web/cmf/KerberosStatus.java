/*
 * Proxy for a security status page template built on the KerberosBase layout, adding two required
 * flags: admin authority and whether the certificate manager tool has run. renderNoFlush stores
 * all four required arguments in this proxy's ImplData and gets a KerberosStatusImpl from the
 * TemplateManager. It renders through that implementation and then resets the proxy; render adds a
 * flush. makeRenderer defers that same call until renderTo. makeParentRenderer binds the two flags
 * now and receives menuItems and shr later.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.menu.MenuItem;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@SuppressWarnings("all")
@Template(
  signature = "CDBDB84C89009531B25680260A22850F",
  inheritanceDepth = 4,
  requiredArguments = {
    @Argument(name = "menuItems", type = "List<MenuItem>"),
    @Argument(name = "shr", type = "ServiceHandlerRegistry"),
    @Argument(name = "hasAdminAuthority", type = "boolean"),
    @Argument(name = "isCertManagerToolRun", type = "boolean")},
  optionalArguments = {
    @Argument(name = "pageId", type = "String"),
    @Argument(name = "pageClass", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedTabText", type = "String"),
    @Argument(name = "selectedAppTab", type = "String")},
  methods = {
    @Method(name = "bodyclass"),
    @Method(name = "renderTitleBar"),
    @Method(name = "pageclass"),
    @Method(name = "title")})
public class KerberosStatus
  extends KerberosBase
{
  public KerberosStatus(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected KerberosStatus(String p_path)
  {
    super(p_path);
  }
  
  // Uses this template's own path.
  public KerberosStatus()
  {
    super("/com/wellerix/server/web/cmf/KerberosStatus");
  }
  
  public static interface Intf
    extends KerberosBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // The two flags have no IsNotDefault markers because they are required and renderNoFlush always
  // sets them.
  public static class ImplData
    extends KerberosBase.ImplData
  {
    private boolean m_hasAdminAuthority;
    public void setHasAdminAuthority(boolean hasAdminAuthority)
    {
      m_hasAdminAuthority = hasAdminAuthority;
    }
    public boolean getHasAdminAuthority()
    {
      return m_hasAdminAuthority;
    }
    
    private boolean m_isCertManagerToolRun;
    public void setIsCertManagerToolRun(boolean isCertManagerToolRun)
    {
      m_isCertManagerToolRun = isCertManagerToolRun;
    }
    public boolean getIsCertManagerToolRun()
    {
      return m_isCertManagerToolRun;
    }
    
  }
  
  // Creating this subclass makes the casts in both getImplData overrides valid.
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
  
  // Builds an implementation of the given class through reflection; the class needs a public
  // (TemplateManager, ImplData) constructor. A missing constructor, or an exception thrown inside
  // it (arriving as InvocationTargetException), is checked and gets wrapped in RuntimeException;
  // runtime exceptions propagate unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  
  // Direct construction without reflection, always giving KerberosStatusImpl.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new KerberosStatusImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing renders until renderTo; each renderTo call runs a full render, including the flush.
  public org.jamon.Renderer makeRenderer(final java.util.List<MenuItem> menuItems, final com.wellerix.cmf.service.ServiceHandlerRegistry shr, final boolean hasAdminAuthority, final boolean isCertManagerToolRun)
  {
    return new org.jamon.AbstractRenderer() { @Override public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException { KerberosStatus.this.render(jamonWriter, menuItems,shr,hasAdminAuthority,isCertManagerToolRun); }};
  }
  
  public void render(java.io.Writer jamonWriter, java.util.List<MenuItem> menuItems,com.wellerix.cmf.service.ServiceHandlerRegistry shr,boolean hasAdminAuthority,boolean isCertManagerToolRun)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, menuItems, shr, hasAdminAuthority, isCertManagerToolRun);
    jamonWriter.flush();
  }
  
  // Optional setters must be called before this, because reset after rendering discards this
  // call's ImplData values before the next render.
  public void renderNoFlush(java.io.Writer jamonWriter, java.util.List<MenuItem> menuItems, com.wellerix.cmf.service.ServiceHandlerRegistry shr, boolean hasAdminAuthority, boolean isCertManagerToolRun)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setMenuItems(menuItems);
    implData.setShr(shr);
    implData.setHasAdminAuthority(hasAdminAuthority);
    implData.setIsCertManagerToolRun(isCertManagerToolRun);
    // The returned implementation is cast to Intf to reach its writer-only renderNoFlush.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // The two flags are captured now; menuItems and shr arrive when the layout calls renderChild.
  public KerberosBase.ParentRenderer makeParentRenderer(final boolean hasAdminAuthority, final boolean isCertManagerToolRun)
  {
    return
      new KerberosBase.ParentRenderer()
      {
        @Override
        protected void renderChild(java.io.Writer jamonWriter, java.util.List<MenuItem> menuItems, com.wellerix.cmf.service.ServiceHandlerRegistry shr) throws java.io.IOException
        {
          KerberosStatus.this.renderNoFlush(jamonWriter, menuItems, shr, hasAdminAuthority, isCertManagerToolRun);
        }
      };
  }
  
}
