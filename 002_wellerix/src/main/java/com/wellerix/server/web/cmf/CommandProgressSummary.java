/*
 * Proxy that callers use to render the progress summary of a command. A call to render or
 * renderNoFlush stores the three required arguments on the proxy's ImplData and has the template
 * manager construct an implementation, which copies those values in its constructor. The
 * implementation then writes the markup, and afterwards the proxy is reset. render adds a flush
 * for top-level output, renderNoFlush suits nesting inside another template, and makeRenderer
 * wraps render for later use.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.io.IOException;
import java.io.Writer;

/**
 * Jamon proxy for the summary of one command: its name, state, times and result message, and
 * an abort button while it runs if showAbortCommand is set.
 */
@org.jamon.annotations.Template(
  signature = "6DA24C3871FC38225E7964B62EC32C40",
  inheritanceDepth = 0,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "command", type = "DbCommand"),
    @org.jamon.annotations.Argument(name = "shr", type = "ServiceHandlerRegistry"),
    @org.jamon.annotations.Argument(name = "showAbortCommand", type = "boolean") },
  optionalArguments = {
     })
public class CommandProgressSummary
  extends org.jamon.AbstractTemplateProxy
{
  public CommandProgressSummary(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // For subclasses that bind the proxy to a different template path.
  protected CommandProgressSummary(String p_path)
  {
    super(p_path);
  }

  public CommandProgressSummary()
  {
    // Binds the proxy to this template's own path without a given manager.
    super("/com/wellerix/server/web/cmf/CommandProgressSummary");
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setCommand(DbCommand command)
    {
      m_command = command;
    }
    public DbCommand getCommand()
    {
      return m_command;
    }
    private DbCommand m_command;

    public void setShr(ServiceHandlerRegistry shr)
    {
      m_shr = shr;
    }
    public ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }
    private ServiceHandlerRegistry m_shr;

    public void setShowAbortCommand(boolean showAbortCommand)
    {
      m_showAbortCommand = showAbortCommand;
    }
    public boolean getShowAbortCommand()
    {
      return m_showAbortCommand;
    }
    /**
     * A primitive, so it reads false until set, while the two object fields read null.
     */
    private boolean m_showAbortCommand;

  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    // The cast holds because makeImplData creates this nested ImplData type.
    return (ImplData) super.getImplData();
  }

  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged so they are not wrapped twice.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures, such as a missing constructor or one that throws, are wrapped
      // because this method declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new CommandProgressSummaryImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now and renders only when renderTo is called, flushing as render does.
  public org.jamon.Renderer makeRenderer(final DbCommand command, final ServiceHandlerRegistry shr, final boolean showAbortCommand)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        CommandProgressSummary.this.render(jamonWriter, command, shr, showAbortCommand);
      }
    };
  }

  public void render(Writer jamonWriter, final DbCommand command, final ServiceHandlerRegistry shr, final boolean showAbortCommand)
    throws IOException
  {
    renderNoFlush(jamonWriter, command, shr, showAbortCommand);
    jamonWriter.flush();
  }

  // The arguments go onto the shared ImplData before the impl is built; reset() then clears them.
  public void renderNoFlush(Writer jamonWriter, final DbCommand command, final ServiceHandlerRegistry shr, final boolean showAbortCommand)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setCommand(command);
    implData.setShr(shr);
    implData.setShowAbortCommand(showAbortCommand);
    // The manager returns an implementation built through one of the constructImpl methods, and
    // that implementation reads the values just set.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    /**
     * Takes no template arguments because the implementation already holds them from the ImplData.
     */
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
}
