/*
 * Jamon proxy that passes a role, a process and a RoleHandler, plus an optional Long time in
 * milliseconds, to ProcessLogDisplayImpl and has it render. Callers set the optional time first
 * through its setter. render or renderNoFlush then stores the required arguments in the shared
 * ImplData, and the template manager constructs the implementation from that data. After the
 * output is written, the proxy resets. makeRenderer defers the same sequence until renderTo is
 * called.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;

/**
 * Declares the three required arguments and the one optional argument that the ImplData below
 * carries.
 */
@org.jamon.annotations.Template(
  signature="2D2B94F86557FECFB94B3C8EBBC54266",
  requiredArguments=
  {
    @org.jamon.annotations.Argument(name="role", type="DbRole"),
    @org.jamon.annotations.Argument(name="process", type="DbProcess"),
    @org.jamon.annotations.Argument(name="roleHandler", type="RoleHandler")
  },
  optionalArguments=
  {
    @org.jamon.annotations.Argument(name="roleLogForTimeInMillis", type="Long")
  }
)
public class ProcessLogDisplay
  extends org.jamon.AbstractTemplateProxy
{
  protected Long roleLogForTimeInMillis;

  // Carries one render's arguments; the optional time is a boxed Long, so null is a possible
  // value, and a separate flag records whether the setter was called at all.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    public void setRole(DbRole p_role)
    {
      m_role = p_role;
    }
    private DbRole m_role;
    public DbRole getRole()
    {
      return m_role;
    }
    public void setProcess(DbProcess p_process)
    {
      m_process = p_process;
    }
    private DbProcess m_process;
    public DbProcess getProcess()
    {
      return m_process;
    }
    public void setRoleHandler(RoleHandler p_roleHandler)
    {
      m_roleHandler = p_roleHandler;
    }
    private RoleHandler m_roleHandler;
    public RoleHandler getRoleHandler()
    {
      return m_roleHandler;
    }
    public void setRoleLogForTimeInMillis(Long p_roleLogForTimeInMillis)
    {
      m_roleLogForTimeInMillis = p_roleLogForTimeInMillis;
      // Marks the argument as supplied, including when the value is null.
      m_roleLogForTimeInMillis__IsNotDefault = true;
    }
    private Long m_roleLogForTimeInMillis;
    public Long getRoleLogForTimeInMillis()
    {
      return m_roleLogForTimeInMillis;
    }
    private boolean m_roleLogForTimeInMillis__IsNotDefault;
    public boolean getRoleLogForTimeInMillis__IsNotDefault()
    {
      return m_roleLogForTimeInMillis__IsNotDefault;
    }
  }
  // makeImplData always supplies this subclass, which is what makes the cast hold.
  @Override
  public ProcessLogDisplay.ImplData getImplData()
  {
    return (ProcessLogDisplay.ImplData) super.getImplData();
  }
  
  
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ProcessLogDisplay.ImplData();
  }
  
  // Looks up an implementation constructor taking (TemplateManager, ImplData) and invokes it;
  // unchecked exceptions are rethrown as they are, and checked reflection failures are wrapped.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ProcessLogDisplay.ImplData.class}).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  
  // Creates ProcessLogDisplayImpl directly from the template manager and the current data.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ProcessLogDisplayImpl(getTemplateManager(), getImplData());
  }
  
  
  // Returns this so the optional setter can be chained ahead of a render call.
  public final ProcessLogDisplay setRoleLogForTimeInMillis(Long p_roleLogForTimeInMillis)
  {
    getImplData().setRoleLogForTimeInMillis(p_roleLogForTimeInMillis);
    return this;
  }
  
  // The three arguments are captured now, and rendering with a flush happens only when renderTo
  // runs.
  public org.jamon.Renderer makeRenderer(final DbRole role, final DbProcess process, final RoleHandler roleHandler)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ProcessLogDisplay.this.render(jamonWriter, role, process, roleHandler);
      }
      
    };
  }
  
  // Renders and then flushes; renderNoFlush is for callers that flush the writer themselves.
  public void render(final java.io.Writer jamonWriter, final DbRole role, final DbProcess process, final RoleHandler roleHandler)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, role, process, roleHandler);
    jamonWriter.flush();
  }
  
  // Each call builds a new implementation from the data as it stands, so the optional time must be
  // set beforehand; reset follows once the output is written.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbRole role, final DbProcess process, final RoleHandler roleHandler)
    throws java.io.IOException
  {
    ProcessLogDisplay.ImplData implData = getImplData();
    implData.setRole(role);
    implData.setProcess(process);
    implData.setRoleHandler(roleHandler);
    ProcessLogDisplay.Intf instance = (ProcessLogDisplay.Intf)(getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // For subclasses, which supply their own template path.
  protected ProcessLogDisplay(String path)
  {
    super(path);
  }
  
  public ProcessLogDisplay(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  // Binds the proxy to this template's own path.
  public ProcessLogDisplay()
  {
    super("/com/wellerix/server/web/cmf/include/ProcessLogDisplay");
  }
  
}
