/*
 * Collects the arguments for a role instance's commands page and renders it through the
 * RoleInstanceBase layout. The role and its RoleHandler are held in the inherited part of
 * ImplData, and the two data URLs are fields added here. renderNoFlush stores all four values, has
 * the template manager construct the implementation from that shared ImplData, lets it write and
 * then calls reset(). makeRenderer postpones the whole call until a writer arrives.
 * makeParentRenderer keeps only the URLs, because the RoleInstanceBase parent renderer supplies
 * the role and handler when it calls back.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;

@org.jamon.annotations.Template(signature="18A7D566BE8AEAE547648B7A00C88AA0", requiredArguments={ @org.jamon.annotations.Argument(name="role", type="DbRole"), @org.jamon.annotations.Argument(name="roleHandler", type="RoleHandler"), @org.jamon.annotations.Argument(name="activeDataUrl", type="String"), @org.jamon.annotations.Argument(name="recentDataUrl", type="String") }
, optionalArguments={ @org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedPathType", type="CmfPath.Type"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String") }
, inheritanceDepth=4
, methods={ @org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title") }
)
public class RoleInstanceCommandsPage
  extends com.wellerix.server.web.cmf.RoleInstanceBase
{
  // Adds the two command data URLs to the role instance page's argument holder. The inherited part
  // carries the role, the handler and the layout's optional arguments.
  public static class ImplData
    extends com.wellerix.server.web.cmf.RoleInstanceBase.ImplData
  {
    
    /**
     * Plain setter; its value is read once, by the implementation's constructor.
     */
    public void setActiveDataUrl(String p_activeDataUrl)
    {
      m_activeDataUrl = p_activeDataUrl;
    }
    private String m_activeDataUrl;
    public String getActiveDataUrl()
    {
      return m_activeDataUrl;
    }
    
    public void setRecentDataUrl(String p_recentDataUrl)
    {
      m_recentDataUrl = p_recentDataUrl;
    }
    private String m_recentDataUrl;
    public String getRecentDataUrl()
    {
      return m_recentDataUrl;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.RoleInstanceBase.Intf
  {
    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected RoleInstanceCommandsPage(String path)
  {
    super(path);
  }
  
  public RoleInstanceCommandsPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  public RoleInstanceCommandsPage()
  {
    super("/com/wellerix/server/web/cmf/commands/RoleInstanceCommandsPage");
  }
  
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
  
  // Builds the implementation through its (TemplateManager, ImplData) constructor found by
  // reflection. RuntimeExceptions propagate unchanged, while checked exceptions, for example from
  // a missing constructor, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class,
        RoleInstanceCommandsPage.ImplData.class })
        .newInstance(
        new Object[] { getTemplateManager(), getImplData() });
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceCommandsPageImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is rendered when this returns; renderTo later calls render with the four captured
  // values and flushes.
  public org.jamon.Renderer makeRenderer(final DbRole role, final RoleHandler roleHandler, final String activeDataUrl, final String recentDataUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstanceCommandsPage.this.render(jamonWriter, role, roleHandler, activeDataUrl, recentDataUrl);
      }
    };
  }
  
  // Renders and then flushes, so the caller need not flush the writer itself.
  public void render(java.io.Writer jamonWriter, DbRole role, RoleHandler roleHandler, String activeDataUrl, String recentDataUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, role, roleHandler, activeDataUrl, recentDataUrl);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, DbRole role, RoleHandler roleHandler, String activeDataUrl, String recentDataUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    
    // The role and handler go into the inherited ImplData fields and the URLs into this class's
    // fields. All four values must be set before constructImpl, which reads them.
    implData.setRole(role);
    implData.setRoleHandler(roleHandler);
    implData.setActiveDataUrl(activeDataUrl);
    implData.setRecentDataUrl(recentDataUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if the implementation throws while writing.
    reset();
  }
  
  // Lets the page be rendered from the RoleInstanceBase side. renderChild receives the role and
  // handler from the parent renderer and completes the call with the URLs captured here.
  public com.wellerix.server.web.cmf.RoleInstanceBase.ParentRenderer makeParentRenderer(final String activeDataUrl, final String recentDataUrl)
  {
    return new com.wellerix.server.web.cmf.RoleInstanceBase.ParentRenderer()
    {
      
      protected void renderChild(java.io.Writer jamonWriter, DbRole role, RoleHandler roleHandler)
        throws java.io.IOException
      {
        RoleInstanceCommandsPage.this.renderNoFlush(jamonWriter, role, roleHandler, activeDataUrl, recentDataUrl);
      }
    };
  }
}
