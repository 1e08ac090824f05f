/*
 * Renders the child commands of one command through a template manager. render or renderNoFlush
 * stores the command, the service handler registry and three display flags in ImplData. The
 * manager then builds an Intf implementation, by default ChildCommandsTableImpl, which writes the
 * output. reset is then called on the proxy. makeRenderer wraps the same call so it runs later
 * against a supplied writer.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import org.jamon.AbstractTemplateProxy;

/**
 * Every argument here is required, so each render call must supply all five, in this order.
 */
@org.jamon.annotations.Template(signature="11E97C23D25DA7879AA46CD842CBF5B4"
, requiredArguments={@org.jamon.annotations.Argument(name="command", type="DbCommand"),
@org.jamon.annotations.Argument(name="shr", type="ServiceHandlerRegistry"),
@org.jamon.annotations.Argument(name="showAbortCommand", type="boolean"),
@org.jamon.annotations.Argument(name="showFailedOnly", type="boolean"),
@org.jamon.annotations.Argument(name="showActiveOnly", type="boolean")})
public class ChildCommandsTable
  extends org.jamon.AbstractTemplateProxy
{
  // Binds the proxy to the manager that later builds the implementation in renderNoFlush.
  public ChildCommandsTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ChildCommandsTable(String p_path)
  {
    super(p_path);
  }

  // This path names the template, so it must follow the class's package location.
  public ChildCommandsTable()
  {
    super("/com/wellerix/server/web/cmf/include/ChildCommandsTable");
  }

  // The command, the registry and the three flags are held here until the implementation's
  // constructor reads each one back.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setCommand(DbCommand p_command) { m_command = p_command; }
    private DbCommand m_command;
    public DbCommand getCommand() { return m_command; }

    public void setShr(ServiceHandlerRegistry p_shr) { m_shr = p_shr; }
    private ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr() { return m_shr; }

    public void setShowAbortCommand(boolean p_showAbortCommand) { m_showAbortCommand = p_showAbortCommand; }
    private boolean m_showAbortCommand;
    public boolean getShowAbortCommand() { return m_showAbortCommand; }

    public void setShowFailedOnly(boolean p_showFailedOnly) { m_showFailedOnly = p_showFailedOnly; }
    private boolean m_showFailedOnly;
    public boolean getShowFailedOnly() { return m_showFailedOnly; }

    public void setShowActiveOnly(boolean p_showActiveOnly) { m_showActiveOnly = p_showActiveOnly; }
    private boolean m_showActiveOnly;
    public boolean getShowActiveOnly() { return m_showActiveOnly; }

  }
  // The object returned by the manager is cast to this interface before rendering, so an
  // implementation that does not provide it fails with a ClassCastException.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Returning this subclass is what makes the narrowing cast in getImplData valid.
  @SuppressWarnings("unchecked")
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData() 
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Used when a specific implementation class is requested. That class needs a public
  // (TemplateManager, ImplData) constructor, or the reflection failure is rethrown wrapped in
  // RuntimeException.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try 
    {
      return p_class
        .getConstructor(new Class [] { 
          org.jamon.TemplateManager.class,
          ChildCommandsTable.ImplData.class })
        .newInstance(new Object [] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  // Without a requested class, ChildCommandsTableImpl is constructed directly from the manager and
  // the current data.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return 
      new ChildCommandsTableImpl(
        getTemplateManager(),
        getImplData()
        );
  }

  // The captured finals are read only when renderTo runs, which goes through render and therefore
  // flushes.
  public org.jamon.Renderer makeRenderer(final DbCommand command, final ServiceHandlerRegistry shr, final boolean showAbortCommand, final boolean showFailedOnly, final boolean showActiveOnly)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ChildCommandsTable.this.render(
          jamonWriter,
          command,
          shr,
          showAbortCommand,
          showFailedOnly,
          showActiveOnly);
      }
    };
  }

  // Adds a flush after renderNoFlush, so this entry point suits a writer that holds nothing else
  // still to be written.
  public void render(java.io.Writer jamonWriter, DbCommand command, ServiceHandlerRegistry shr, boolean showAbortCommand, boolean showFailedOnly, boolean showActiveOnly)
    throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter,
      command,
      shr,
      showAbortCommand,
      showFailedOnly,
      showActiveOnly);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, DbCommand command, ServiceHandlerRegistry shr, boolean showAbortCommand, boolean showFailedOnly, boolean showActiveOnly)
    throws java.io.IOException
  {
    // Order matters: the data is filled first, the implementation is then built from it, and reset
    // is called only after the output is written.
    ChildCommandsTable.ImplData implData = getImplData();
    implData.setCommand(command);
    implData.setShr(shr);
    implData.setShowAbortCommand(showAbortCommand);
    implData.setShowFailedOnly(showFailedOnly);
    implData.setShowActiveOnly(showActiveOnly);
    ChildCommandsTable.Intf instance = (ChildCommandsTable.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
