/*
 * Jamon proxy for the role processes page. It gathers role, roleHandler and canViewDetails into
 * its ImplData, asks the template manager for an implementation, renders it, and then resets the
 * holder. constructImpl() builds RoleInstanceProcessesImpl, and constructImpl(Class) builds any
 * class that has a (TemplateManager, ImplData) constructor. makeRenderer defers rendering.
 * makeParentRenderer lets RoleInstanceBase supply role and roleHandler while canViewDetails is
 * fixed here.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Template proxy for the processes page of a role: the role header with the role's processes
 * table below it.
 */
@Template(
    signature = "9C4E1B7A3D5F2E8C6A0B4D2F1E3C5A7B",
    requiredArguments = {
      @Argument(name = "role", type = "DbRole"),
      @Argument(name = "roleHandler", type = "RoleHandler"),
      @Argument(name = "canViewDetails", type = "boolean") },
    optionalArguments = {
      @Argument(name = "pageId", type = "String"),
      @Argument(name = "pageClass", type = "String"),
      @Argument(name = "loggedIn", type = "boolean"),
      @Argument(name = "allowNoLicense", type = "boolean"),
      @Argument(name = "bodyClass", type = "String"),
      @Argument(name = "selectedPathType", type = "CmfPath.Type"),
      @Argument(name = "timeControlModel", type = "TimeControlModel"),
      @Argument(name = "selectedAppTab", type = "String") },
    inheritanceDepth = 4,
    methods = {
      @Method(name = "bodyclass"),
      @Method(name = "renderTitleBar"),
      @Method(name = "pageclass"),
      @Method(name = "title") }
)
public class RoleInstanceProcesses
  extends RoleInstanceBase
{
  public interface Intf
    extends RoleInstanceBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Replaces the parent's holder with one that carries canViewDetails; the cast in getImplData
  // depends on this.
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
  public RoleInstanceProcesses(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected RoleInstanceProcesses(final String p_path)
  {
    super(p_path);
  }
  public RoleInstanceProcesses()
  {
    super("/com/wellerix/server/web/cmf/RoleInstanceProcesses");
  }
  // Checked reflection failures are wrapped in RuntimeException and unchecked ones pass through
  // unchanged. Checked failures include a missing constructor and an exception thrown inside the
  // constructor, which arrives as InvocationTargetException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceProcessesImpl(getTemplateManager(), getImplData());
  }
  // The arguments are captured now, and every renderTo call renders with them and then flushes.
  public org.jamon.Renderer makeRenderer(final DbRole role, final RoleHandler roleHandler, final boolean canViewDetails)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstanceProcesses.this.render(jamonWriter, role, roleHandler, canViewDetails);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final DbRole role, final RoleHandler roleHandler, final boolean canViewDetails)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, role, roleHandler, canViewDetails);
    jamonWriter.flush();
  }
  // The holder must be filled before constructImpl, because the implementation copies the values
  // in its constructor. reset runs after rendering so the next call starts from defaults. If
  // rendering throws, reset is skipped and the values stay on the holder.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbRole role, final RoleHandler roleHandler, final boolean canViewDetails)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setRoleHandler(roleHandler);
    implData.setCanViewDetails(canViewDetails);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // The parent frame passes role and roleHandler to renderChild, while canViewDetails comes from
  // this call and is bound into the anonymous renderer.
  public RoleInstanceBase.ParentRenderer makeParentRenderer(final boolean canViewDetails)
  {
    return new RoleInstanceBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final DbRole role, final RoleHandler roleHandler)
        throws java.io.IOException
      {
        RoleInstanceProcesses.this.renderNoFlush(jamonWriter, role, roleHandler, canViewDetails);
      }
    };
  }
  public static class ImplData
    extends RoleInstanceBase.ImplData
  {
    /**
     * Stays false until setCanViewDetails is called.
     */
    private boolean m_canViewDetails;
    public void setCanViewDetails(final boolean p_canViewDetails)
    {
      m_canViewDetails = p_canViewDetails;
    }
    public boolean getCanViewDetails()
    {
      return m_canViewDetails;
    }
  }
}
