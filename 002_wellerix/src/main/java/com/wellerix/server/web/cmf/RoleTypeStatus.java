/*
 * Proxies the role type status page, which sits on the ContentBase layout. It takes four required
 * arguments: the service, its service handler, the role type and the list of active commands. Each
 * render entry point writes them into ImplData, then the template manager builds a
 * RoleTypeStatusImpl from that data, which produces the output. The page has no optional
 * arguments, so no setter calls are needed before rendering.
 */
package com.wellerix.server.web.cmf;

@org.jamon.annotations.Template(
    signature="D46100D30AEC4729C27ACAED0ACAB2D3",
    inheritanceDepth=2,
    requiredArguments={@org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="serviceHandler", type="ServiceHandler"), @org.jamon.annotations.Argument(name="roleType", type="String"), @org.jamon.annotations.Argument(name="activeCommands", type="List<DbCommand>")},
    methods={@org.jamon.annotations.Method(name="extraheader"), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="cmfJS"), @org.jamon.annotations.Method(name="cmfCSS"), @org.jamon.annotations.Method(name="extrafooter"), @org.jamon.annotations.Method(name="bodyclass")}
)
public class RoleTypeStatus
  extends com.wellerix.server.web.common.ContentBase
{

  public RoleTypeStatus(org.jamon.TemplateManager p_manager) { super(p_manager); }
  public RoleTypeStatus() { super("/com/wellerix/server/web/cmf/RoleTypeStatus"); }
  
  // Argument holder for one render. renderNoFlush overwrites all four fields on every call, so
  // values from an earlier render do not leak into the next.
  public static class ImplData extends com.wellerix.server.web.common.ContentBase.ImplData
  {
    private com.wellerix.cmf.model.DbService m_service;
    public void setService(com.wellerix.cmf.model.DbService p_service) { m_service = p_service; }
    public com.wellerix.cmf.model.DbService getService() { return m_service; }
    private com.wellerix.cmf.service.ServiceHandler m_serviceHandler;
    public void setServiceHandler(com.wellerix.cmf.service.ServiceHandler p_serviceHandler) { m_serviceHandler = p_serviceHandler; }
    public com.wellerix.cmf.service.ServiceHandler getServiceHandler() { return m_serviceHandler; }
    private java.lang.String m_roleType;
    public void setRoleType(java.lang.String p_roleType) { m_roleType = p_roleType; }
    public java.lang.String getRoleType() { return m_roleType; }
    /**
     * Passed through as given. This proxy does no null or empty checks on the list.
     */
    private java.util.List<com.wellerix.cmf.model.DbCommand> m_activeCommands;
    public void setActiveCommands(java.util.List<com.wellerix.cmf.model.DbCommand> p_activeCommands) { m_activeCommands = p_activeCommands; }
    public java.util.List<com.wellerix.cmf.model.DbCommand> getActiveCommands() { return m_activeCommands; }
  }
  // Contract for the impl. The argument-free renderNoFlush reads everything from ImplData.
  protected interface Intf
    extends com.wellerix.server.web.common.ContentBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Creates the status-specific ImplData, so the cast in getImplData holds.
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  // Builds the impl through its (TemplateManager, ImplData) constructor by reflection. Runtime
  // exceptions propagate as they are, and checked reflection failures are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] {getTemplateManager(), getImplData()});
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
  // Direct construction of RoleTypeStatusImpl with this proxy's ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleTypeStatusImpl(getTemplateManager(), getImplData());
  }
  // Returns a deferred renderer. The arguments are captured now and rendered, then flushed, only
  // when renderTo is called.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ServiceHandler serviceHandler, final java.lang.String roleType, final java.util.List<com.wellerix.cmf.model.DbCommand> activeCommands)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, serviceHandler, roleType, activeCommands);
      }
    };
  }
  // Renders, then flushes, for callers that own the writer.
  public void render(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, com.wellerix.cmf.service.ServiceHandler serviceHandler, java.lang.String roleType, java.util.List<com.wellerix.cmf.model.DbCommand> activeCommands)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, roleType, activeCommands);
    jamonWriter.flush();
  }
  // Stores the arguments in ImplData, asks the template manager for an implementation, and writes
  // the page. reset() follows only when rendering succeeds, because an IOException exits before
  // it.
  public void renderNoFlush(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, com.wellerix.cmf.service.ServiceHandler serviceHandler, java.lang.String roleType, java.util.List<com.wellerix.cmf.model.DbCommand> activeCommands)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setRoleType(roleType);
    implData.setActiveCommands(activeCommands);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // Lets an enclosing template embed this page. renderChild calls renderNoFlush, so the enclosing
  // template keeps control of flushing.
  public com.wellerix.server.web.common.ContentBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ServiceHandler serviceHandler, final java.lang.String roleType, final java.util.List<com.wellerix.cmf.model.DbCommand> activeCommands)
  {
    return new com.wellerix.server.web.common.ContentBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleTypeStatus.this.renderNoFlush(jamonWriter, service, serviceHandler, roleType, activeCommands);
      }
    };
  }
}
