/*
 * Proxies the role type history page, which sits on the ContentBase layout. Every argument is
 * required: the service and role type, the command and audit lists, and an offset and limit for
 * each list. Each render entry point stores these in ImplData, the template manager turns that
 * data into a RoleTypeHistoryImpl, and the impl writes the tabs and the two history tables. With
 * no optional arguments, nothing needs setting between construction and rendering.
 */
package com.wellerix.server.web.cmf;

@org.jamon.annotations.Template(
    signature="BEDB4624494CB08DACE8C78148AA4CBF",
    inheritanceDepth=2,
    requiredArguments={@org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="roleType", type="String"), @org.jamon.annotations.Argument(name="commands", type="List<DbCommand>"), @org.jamon.annotations.Argument(name="audits", type="List<AuditInfo>"), @org.jamon.annotations.Argument(name="commandsOffset", type="int"), @org.jamon.annotations.Argument(name="commandsLimit", type="int"), @org.jamon.annotations.Argument(name="auditsOffset", type="int"), @org.jamon.annotations.Argument(name="auditsLimit", type="int")},
    methods={@org.jamon.annotations.Method(name="extraheader"), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="cmfJS"), @org.jamon.annotations.Method(name="cmfCSS"), @org.jamon.annotations.Method(name="extrafooter"), @org.jamon.annotations.Method(name="bodyclass")}
)
public class RoleTypeHistory
  extends com.wellerix.server.web.common.ContentBase
{

  public RoleTypeHistory(org.jamon.TemplateManager p_manager) { super(p_manager); }
  public RoleTypeHistory() { super("/com/wellerix/server/web/cmf/RoleTypeHistory"); }
  
  // Carries one render's arguments. The int fields read as 0 until set, but renderNoFlush sets all
  // four before any impl reads them.
  public static class ImplData extends com.wellerix.server.web.common.ContentBase.ImplData
  {
    private com.wellerix.cmf.model.DbService m_service;
    public void setService(com.wellerix.cmf.model.DbService p_service) { m_service = p_service; }
    public com.wellerix.cmf.model.DbService getService() { return m_service; }
    private java.lang.String m_roleType;
    public void setRoleType(java.lang.String p_roleType) { m_roleType = p_roleType; }
    public java.lang.String getRoleType() { return m_roleType; }
    /**
     * Either list may be null, and RoleTypeHistoryImpl then leaves out that list's section
     * entirely.
     */
    private java.util.List<com.wellerix.cmf.model.DbCommand> m_commands;
    public void setCommands(java.util.List<com.wellerix.cmf.model.DbCommand> p_commands) { m_commands = p_commands; }
    public java.util.List<com.wellerix.cmf.model.DbCommand> getCommands() { return m_commands; }
    private java.util.List<com.wellerix.server.web.cmf.audits.AuditInfo> m_audits;
    public void setAudits(java.util.List<com.wellerix.server.web.cmf.audits.AuditInfo> p_audits) { m_audits = p_audits; }
    public java.util.List<com.wellerix.server.web.cmf.audits.AuditInfo> getAudits() { return m_audits; }
    /**
     * Paging window for the two tables. The command offset and limit reach the command table
     * through setters, while the audit pair is passed to the audit table's render call.
     */
    private int m_commandsOffset;
    public void setCommandsOffset(int p_commandsOffset) { m_commandsOffset = p_commandsOffset; }
    public int getCommandsOffset() { return m_commandsOffset; }
    private int m_commandsLimit;
    public void setCommandsLimit(int p_commandsLimit) { m_commandsLimit = p_commandsLimit; }
    public int getCommandsLimit() { return m_commandsLimit; }
    private int m_auditsOffset;
    public void setAuditsOffset(int p_auditsOffset) { m_auditsOffset = p_auditsOffset; }
    public int getAuditsOffset() { return m_auditsOffset; }
    private int m_auditsLimit;
    public void setAuditsLimit(int p_auditsLimit) { m_auditsLimit = p_auditsLimit; }
    public int getAuditsLimit() { return m_auditsLimit; }
  }
  // Contract the impl fulfils. Its renderNoFlush takes no arguments because everything has already
  // been placed in ImplData.
  protected interface Intf
    extends com.wellerix.server.web.common.ContentBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Returns the history-specific ImplData, so the cast in getImplData holds.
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
  
  
  // Reflective construction through the (TemplateManager, ImplData) constructor. Runtime
  // exceptions are rethrown unchanged. Checked exceptions, including an InvocationTargetException
  // from a failing constructor, are wrapped in RuntimeException.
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
  // Direct construction of RoleTypeHistoryImpl, sharing this proxy's ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleTypeHistoryImpl(getTemplateManager(), getImplData());
  }
  // Captures all eight arguments and does nothing until renderTo. renderTo routes through render,
  // so the writer is flushed at the end.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service, final java.lang.String roleType, final java.util.List<com.wellerix.cmf.model.DbCommand> commands, final java.util.List<com.wellerix.server.web.cmf.audits.AuditInfo> audits, final int commandsOffset, final int commandsLimit, final int auditsOffset, final int auditsLimit)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, roleType, commands, audits, commandsOffset, commandsLimit, auditsOffset, auditsLimit);
      }
    };
  }
  // Same as renderNoFlush followed by a flush, for callers that own the writer.
  public void render(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, java.lang.String roleType, java.util.List<com.wellerix.cmf.model.DbCommand> commands, java.util.List<com.wellerix.server.web.cmf.audits.AuditInfo> audits, int commandsOffset, int commandsLimit, int auditsOffset, int auditsLimit)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, roleType, commands, audits, commandsOffset, commandsLimit, auditsOffset, auditsLimit);
    jamonWriter.flush();
  }
  // Fills all eight ImplData fields before building the impl. The impl copies them into final
  // fields in its constructor, so reassigning ImplData fields afterwards does not change an impl
  // that already exists.
  public void renderNoFlush(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, java.lang.String roleType, java.util.List<com.wellerix.cmf.model.DbCommand> commands, java.util.List<com.wellerix.server.web.cmf.audits.AuditInfo> audits, int commandsOffset, int commandsLimit, int auditsOffset, int auditsLimit)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setRoleType(roleType);
    implData.setCommands(commands);
    implData.setAudits(audits);
    implData.setCommandsOffset(commandsOffset);
    implData.setCommandsLimit(commandsLimit);
    implData.setAuditsOffset(auditsOffset);
    implData.setAuditsLimit(auditsLimit);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering completes without an IOException.
    reset();
  }
  // Wraps this page for an enclosing template. renderChild uses renderNoFlush, leaving flushing to
  // the wrapper.
  public com.wellerix.server.web.common.ContentBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbService service, final java.lang.String roleType, final java.util.List<com.wellerix.cmf.model.DbCommand> commands, final java.util.List<com.wellerix.server.web.cmf.audits.AuditInfo> audits, final int commandsOffset, final int commandsLimit, final int auditsOffset, final int auditsLimit)
  {
    return new com.wellerix.server.web.common.ContentBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleTypeHistory.this.renderNoFlush(jamonWriter, service, roleType, commands, audits, commandsOffset, commandsLimit, auditsOffset, auditsLimit);
      }
    };
  }
}
