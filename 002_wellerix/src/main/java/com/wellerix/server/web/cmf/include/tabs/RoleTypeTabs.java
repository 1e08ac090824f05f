/*
 * Renders the tabs for one role type of a service through a template proxy. render and the
 * renderer from makeRenderer both end in renderNoFlush. renderNoFlush fills this proxy's ImplData
 * with the arguments, asks the TemplateManager for an implementation built from that same
 * ImplData, and writes through it. render then flushes the writer. The ImplData is state held by
 * the proxy between setting the arguments and building the impl, so calls that share one proxy
 * share that state.
 */
package com.wellerix.server.web.cmf.include.tabs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;

/**
 * Template proxy for the tabs of one role type of a service: three required arguments and no
 * optional ones; each render call stores them in ImplData, builds a RoleTypeTabsImpl from them and
 * then resets.
 */
@org.jamon.annotations.Template(
  signature="4E5E35A69B69715C5D96E785BAA4D98E",
  requiredArguments={
    @org.jamon.annotations.Argument(name="service", type="DbService"),
    @org.jamon.annotations.Argument(name="roleType", type="String"),
    @org.jamon.annotations.Argument(name="selectedPathType", type="CmfPath.Type")})
public class RoleTypeTabs
  extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setService(DbService service) { m_service = service; }
    private DbService m_service;
    public DbService getService() { return m_service; }
    public void setRoleType(String roleType) { m_roleType = roleType; }
    private String m_roleType;
    public String getRoleType() { return m_roleType; }
    public void setSelectedPathType(CmfPath.Type selectedPathType) { m_selectedPathType = selectedPathType; }
    private CmfPath.Type m_selectedPathType;
    public CmfPath.Type getSelectedPathType() { return m_selectedPathType; }
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // The base class creates its ImplData here; getImplData casts to this subclass, so returning any
  // other type would make that cast fail.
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
  
  // Builds the impl class the manager picked through its (TemplateManager, ImplData) constructor.
  // Runtime exceptions pass through unchanged; checked reflection failures are wrapped in a
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          ImplData.class
        })
        .newInstance(new Object [] { 
          getTemplateManager(),
          getImplData()
        } );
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
  
  // Builds the default impl directly, handing it the same ImplData as the reflective path.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleTypeTabsImpl(getTemplateManager(), getImplData());
  }

  // The renderer keeps the arguments and renders only when renderTo is called, flushing the writer
  // afterwards.
  public org.jamon.Renderer makeRenderer(final DbService service, final String roleType, final CmfPath.Type selectedPathType)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleTypeTabs.this.render(jamonWriter, service, roleType, selectedPathType);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final DbService service, final String roleType, final CmfPath.Type selectedPathType)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,service,roleType,selectedPathType);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final String roleType, final CmfPath.Type selectedPathType)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setRoleType(roleType);
    implData.setSelectedPathType(selectedPathType);
    // The impl reads the ImplData filled just above, so the setters must run before this call.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only when rendering returns normally; an IOException skips it and leaves the
    // arguments in the ImplData.
    reset();
  }
  
  public RoleTypeTabs(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RoleTypeTabs(String p_path)
  {
    super(p_path);
  }
  
  public RoleTypeTabs()
  {
    super("/com/wellerix/server/web/cmf/include/tabs/RoleTypeTabs");
  }
}
