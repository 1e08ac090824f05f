/*
 * Proxy for the table of a role's processes, which takes three required arguments and no optional
 * ones. Each render stores the role, the handler and the canViewDetails flag in its data, has the
 * template manager build an implementation from it, writes and then resets. With no optional
 * setters there is nothing to configure before render, and makeRenderer only defers the call.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;

import java.io.IOException;

/**
 * Proxy for the table of a role's processes: their state, host, config files and logs.
 */
@org.jamon.annotations.Template(
  signature="E8C1AE76DF933031AFE79B7E1D47668B",
  requiredArguments={@org.jamon.annotations.Argument(name="role", type="DbRole"), @org.jamon.annotations.Argument(name="roleHandler", type="RoleHandler"), @org.jamon.annotations.Argument(name="canViewDetails", type="boolean")}
)
public class RoleProcessesTable
  extends org.jamon.AbstractTemplateProxy
{

  // The three values live only from the start of one render to its reset.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setRole(DbRole role) { m_role = role; }
    private DbRole m_role;
    public DbRole getRole() { return m_role; }

    public void setRoleHandler(RoleHandler roleHandler) { m_roleHandler = roleHandler; }
    private RoleHandler m_roleHandler;
    public RoleHandler getRoleHandler() { return m_roleHandler; }

    /**
     * A primitive with no default flag: before the first set, the field reads false.
     */
    public void setCanViewDetails(boolean canViewDetails) { m_canViewDetails = canViewDetails; }
    private boolean m_canViewDetails;
    public boolean getCanViewDetails() { return m_canViewDetails; }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter) throws IOException;
  }

  // Returning this subclass lets getImplData's cast hold.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  public RoleProcessesTable(org.jamon.TemplateManager p_manager) { super(p_manager); }

  protected RoleProcessesTable(String p_path) { super(p_path); }

  public RoleProcessesTable()
  {
    super("/com/wellerix/server/web/cmf/include/RoleProcessesTable");
  }

  // The reflective path needs a constructor with exactly (TemplateManager, ImplData); checked
  // failures such as a missing constructor come out wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, RoleProcessesTable.ImplData.class }).newInstance(getTemplateManager(), getImplData());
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // The default implementation is built directly from the data that renderNoFlush has just
    // filled.
    return new RoleProcessesTableImpl(getTemplateManager(), getImplData());
  }

  // Captures all three arguments for a later renderTo, which renders and flushes.
  public org.jamon.Renderer makeRenderer(final DbRole role, final RoleHandler roleHandler, final boolean canViewDetails) {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws IOException {
        RoleProcessesTable.this.render(jamonWriter, role, roleHandler, canViewDetails);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final DbRole role, final RoleHandler roleHandler, final boolean canViewDetails) throws IOException {
    renderNoFlush(jamonWriter, role, roleHandler, canViewDetails);
    // Unlike renderNoFlush, this pushes the output through the writer at the end.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final DbRole role, final RoleHandler roleHandler, final boolean canViewDetails) throws IOException {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setRoleHandler(roleHandler);
    // All three values go in before the implementation is built, because it copies them when
    // constructed.
    implData.setCanViewDetails(canViewDetails);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clearing afterwards means no value carries over into the next render; an exception from the
    // implementation skips this.
    reset();
  }
}
