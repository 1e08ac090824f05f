/*
 * Serves as the Jamon proxy for a fragment that shows one command's display name, as a link to its
 * details page by default. Callers pass the command and its handler, and may call setMakeLink
 * before rendering. renderNoFlush stores the arguments in the proxy's ImplData, has the template
 * manager build a CommandLinkImpl bound to that data, writes through it, then calls reset.
 * CommandDetailsDialogImpl uses it both for a parent link and for an unlinked title.
 */
package com.wellerix.server.web.cmf.include;

import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;

/**
 * Declares two required arguments and one optional one, makeLink; the required order matches
 * render's parameters.
 */
@org.jamon.annotations.Template
(
    signature="229FD574CA5F712A982F768EFFAAE511",
    requiredArguments={
        @org.jamon.annotations.Argument(name="command", type="DbCommand"),
        @org.jamon.annotations.Argument(name="commandHandler", type="CommandHandler")
    },
    optionalArguments={
        @org.jamon.annotations.Argument(name="makeLink", type="boolean")
    }
)
public class CommandLink
  extends AbstractTemplateProxy
{
  // This is the constructor CommandDetailsDialogImpl uses, passing its own template manager.
  public CommandLink(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass supply its own template path.
  protected CommandLink(String p_path)
  {
    super(p_path);
  }

  // Binds to this template's own path.
  public CommandLink()
  {
    super("/com/wellerix/server/web/cmf/include/CommandLink");
  }

  //
  // Template data
  //
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    public void setCommand(com.wellerix.cmf.model.DbCommand p_command)
    {
      m_command = p_command;
    }
    private com.wellerix.cmf.model.DbCommand m_command;
    public com.wellerix.cmf.model.DbCommand getCommand() { return m_command; }

    public void setCommandHandler(com.wellerix.cmf.command.CommandHandler p_commandHandler)
    {
      m_commandHandler = p_commandHandler;
    }
    private com.wellerix.cmf.command.CommandHandler m_commandHandler;
    public com.wellerix.cmf.command.CommandHandler getCommandHandler() { return m_commandHandler; }

    /**
     * The flag lets an explicit false survive CommandLinkImpl's default of true.
     */
    public void setMakeLink(boolean p_makeLink)
    {
      m_makeLink = p_makeLink;
      m_makeLink__IsNotDefault = true;
    }
    private boolean m_makeLink;
    public boolean getMakeLink() { return m_makeLink; }
    private boolean m_makeLink__IsNotDefault;
    public boolean getMakeLink__IsNotDefault() { return m_makeLink__IsNotDefault; }
  }
  // Returns this subclass so the cast in getImplData holds.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  protected boolean makeLink;
  // Returns this for chaining. CommandDetailsDialogImpl calls it with false before renderNoFlush
  // to get plain text.
  public final CommandLink setMakeLink(boolean p_makeLink)
  {
    getImplData().setMakeLink(p_makeLink);
    return this;
  }


  // Builds an implementation through its (TemplateManager, ImplData) constructor, rethrowing
  // runtime exceptions and wrapping checked ones.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new CommandLinkImpl(getTemplateManager(), getImplData());
  }

  // Defers rendering, and the flush, until renderTo is called.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbCommand command, final com.wellerix.cmf.command.CommandHandler commandHandler)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CommandLink.this.render(jamonWriter, command, commandHandler);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbCommand command, final com.wellerix.cmf.command.CommandHandler commandHandler)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, command, commandHandler);
    // Flushes after the fragment has been written.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbCommand command, final com.wellerix.cmf.command.CommandHandler commandHandler)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must run before constructImpl, which reads these values in the implementation's constructor.
    implData.setCommand(command);
    implData.setCommandHandler(commandHandler);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after a successful render so the proxy can be reused.
    reset();
  }

  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

}
