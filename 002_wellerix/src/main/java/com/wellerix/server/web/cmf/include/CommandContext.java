/*
 * Renders where a command runs: its role, service, host or cluster. The one required argument is
 * the command. makeLink is optional, and setMakeLink records it in ImplData together with a flag
 * marking that it was set. The implementation fills in true when the flag is unset. Rendering
 * follows the same path as the other proxies: the data is filled, the manager builds the
 * implementation, it writes, and reset is called.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCommand;

import org.jamon.AbstractTemplateProxy;

/**
 * makeLink is listed as optional, so render takes only the command, and makeLink is supplied
 * through setMakeLink.
 */
@org.jamon.annotations.Template(signature="A9344D7215A56226EBE5B69311CBDB89"
, requiredArguments={@org.jamon.annotations.Argument(name="command", type="DbCommand")}, optionalArguments=@org.jamon.annotations.Argument(name="makeLink", type="boolean"))
public class CommandContext
  extends org.jamon.AbstractTemplateProxy
{
  public CommandContext(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected CommandContext(String p_path)
  {
    super(p_path);
  }

  public CommandContext()
  {
    super("/com/wellerix/server/web/cmf/include/CommandContext");
  }

  protected boolean makeLink;

  // Besides the command, this holds makeLink and a flag that records whether a caller set it. The
  // implementation uses that flag to tell an explicit false from no value.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setCommand(DbCommand p_command) { m_command = p_command; }
    private DbCommand m_command;
    public DbCommand getCommand() { return m_command; }

    /**
     * Setting any value, false included, marks makeLink as explicitly chosen, so the default of
     * true is no longer applied.
     */
    public void setMakeLink(boolean p_makeLink) { m_makeLink = p_makeLink; m_makeLink__IsNotDefault = true; }
    private boolean m_makeLink;
    public boolean getMakeLink() { return m_makeLink; }
    private boolean m_makeLink__IsNotDefault;
    public boolean getMakeLink__IsNotDefault() { return m_makeLink__IsNotDefault; }

  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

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

  // Returns the proxy so calls can be chained. It must be called before render, because
  // renderNoFlush builds the implementation from the current ImplData.
  public final CommandContext setMakeLink(final boolean p_makeLink)
  {
    getImplData().setMakeLink(p_makeLink);
    return this;
  }

  // The implementation class must declare a public (TemplateManager, ImplData) constructor.
  // Checked reflection failures come back wrapped in RuntimeException.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try 
    {
      return p_class
        .getConstructor(new Class [] { 
          org.jamon.TemplateManager.class,
          CommandContext.ImplData.class })
        .newInstance(new Object [] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // The default implementation is built straight from the manager and the current data, optional
    // flag included.
    return 
      new CommandContextImpl(
        getTemplateManager(),
        getImplData()
        );
  }

  public org.jamon.Renderer makeRenderer(final DbCommand command)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CommandContext.this.render(
          jamonWriter,
          command);
      }
    };
  }

  // Only the command is passed here. makeLink comes from any earlier setMakeLink call on this
  // proxy.
  public void render(java.io.Writer jamonWriter, DbCommand command)
    throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter,
      command);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, DbCommand command)
    throws java.io.IOException
  {
    // The command is stored last, just before construction, so a makeLink set earlier through
    // setMakeLink is still in ImplData when the implementation reads it.
    CommandContext.ImplData implData = getImplData();
    implData.setCommand(command);
    CommandContext.Intf instance = (CommandContext.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
