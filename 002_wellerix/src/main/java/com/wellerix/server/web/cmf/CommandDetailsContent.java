/*
 * Template proxy for the command details content fragment, taking a command, the service handler
 * registry, progress summaries and four display flags. renderNoFlush copies all seven arguments
 * into ImplData, asks the TemplateManager to construct the implementation, writes through it and
 * then resets. render adds a flush, and makeRenderer postpones the whole call until renderTo.
 * Unlike CommandDetails, it extends AbstractTemplateProxy directly and offers no parent renderer,
 * so it is always written as a standalone fragment.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * A template for showing details of a command.
 */
@Template(signature = "B3A8BD9FCF98E6C911CF03CBB91120DC", requiredArguments = {
    @Argument(name = "command", type = "DbCommand"),
    @Argument(name = "shr", type = "ServiceHandlerRegistry"),
    @Argument(name = "progressSummaryList", type = "List<ProgressSummary>"),
    @Argument(name = "showChildCommands", type = "boolean"),
    @Argument(name = "showAbortCommand", type = "boolean"),
    @Argument(name = "showFailedOnly", type = "boolean"),
    @Argument(name = "showActiveOnly", type = "boolean") })
public class CommandDetailsContent extends AbstractTemplateProxy {

  // Binds the proxy to the given TemplateManager, which later builds the implementation.
  public CommandDetailsContent(TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass point the proxy at a different template path.
  protected CommandDetailsContent(String p_path) {
    super(p_path);
  }

  // The path names the template that the template manager resolves for this fragment.
  public CommandDetailsContent() {
    super("/com/wellerix/server/web/cmf/CommandDetailsContent");
  }

  // Argument holder shared by the proxy and its implementation. It is filled by renderNoFlush just
  // before the implementation is constructed, so its values belong to the current render only.
  public static class ImplData extends AbstractTemplateProxy.ImplData {
    private DbCommand m_command;
    private ServiceHandlerRegistry m_shr;
    private List<ProgressSummary> m_progressSummaryList;
    /**
     * The four flags start as false. renderNoFlush always sets all four, and every render path in
     * this class goes through it, so those defaults never reach the page.
     */
    private boolean m_showChildCommands;
    private boolean m_showAbortCommand;
    private boolean m_showFailedOnly;
    private boolean m_showActiveOnly;

    public void setCommand(DbCommand command) {
      m_command = command;
    }

    public DbCommand getCommand() {
      return m_command;
    }

    public void setShr(ServiceHandlerRegistry shr) {
      m_shr = shr;
    }

    public ServiceHandlerRegistry getShr() {
      return m_shr;
    }

    public void setProgressSummaryList(List<ProgressSummary> progressSummaryList) {
      m_progressSummaryList = progressSummaryList;
    }

    public List<ProgressSummary> getProgressSummaryList() {
      return m_progressSummaryList;
    }

    public void setShowChildCommands(boolean showChildCommands) {
      m_showChildCommands = showChildCommands;
    }

    public boolean getShowChildCommands() {
      return m_showChildCommands;
    }

    public void setShowAbortCommand(boolean showAbortCommand) {
      m_showAbortCommand = showAbortCommand;
    }

    public boolean getShowAbortCommand() {
      return m_showAbortCommand;
    }

    public void setShowFailedOnly(boolean showFailedOnly) {
      m_showFailedOnly = showFailedOnly;
    }

    public boolean getShowFailedOnly() {
      return m_showFailedOnly;
    }

    public void setShowActiveOnly(boolean showActiveOnly) {
      m_showActiveOnly = showActiveOnly;
    }

    public boolean getShowActiveOnly() {
      return m_showActiveOnly;
    }
  }

  public interface Intf extends AbstractTemplateProxy.Intf {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new CommandDetailsContent.ImplData();
  }

  // The cast holds because makeImplData returns this class's ImplData.
  @Override
  public CommandDetailsContent.ImplData getImplData() {
    return (CommandDetailsContent.ImplData) super.getImplData();
  }

  // The class passed in must expose a public constructor taking a TemplateManager and this
  // ImplData. Checked reflection failures are wrapped in a RuntimeException, and runtime
  // exceptions are rethrown as they are.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl) p_class
          .getConstructor(TemplateManager.class, CommandDetailsContent.ImplData.class)
          .newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // The default implementation reads the current ImplData when it is constructed.
  protected AbstractTemplateImpl constructImpl() {
    return new CommandDetailsContentImpl(getTemplateManager(), getImplData());
  }

  // Captures the seven arguments as final values. Nothing is written until renderTo, which goes
  // through render and therefore flushes.
  public Renderer makeRenderer(final DbCommand command, final ServiceHandlerRegistry shr,
      final List<ProgressSummary> progressSummaryList, final boolean showChildCommands,
      final boolean showAbortCommand, final boolean showFailedOnly,
      final boolean showActiveOnly) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        CommandDetailsContent.this.render(jamonWriter, command, shr, progressSummaryList,
            showChildCommands, showAbortCommand, showFailedOnly, showActiveOnly);
      }
    };
  }

  // Writes the fragment and then flushes, so the output reaches the writer's target at once.
  public void render(Writer jamonWriter, DbCommand command, ServiceHandlerRegistry shr,
      List<ProgressSummary> progressSummaryList, boolean showChildCommands,
      boolean showAbortCommand, boolean showFailedOnly, boolean showActiveOnly)
      throws IOException {
    renderNoFlush(jamonWriter, command, shr, progressSummaryList, showChildCommands,
        showAbortCommand, showFailedOnly, showActiveOnly);
    jamonWriter.flush();
  }

  // All seven setters must run before constructImpl, because the implementation copies the values
  // from ImplData in its constructor.
  public void renderNoFlush(Writer jamonWriter, DbCommand command, ServiceHandlerRegistry shr,
      List<ProgressSummary> progressSummaryList, boolean showChildCommands,
      boolean showAbortCommand, boolean showFailedOnly, boolean showActiveOnly)
      throws IOException {
    CommandDetailsContent.ImplData implData = getImplData();
    implData.setCommand(command);
    implData.setShr(shr);
    implData.setProgressSummaryList(progressSummaryList);
    implData.setShowChildCommands(showChildCommands);
    implData.setShowAbortCommand(showAbortCommand);
    implData.setShowFailedOnly(showFailedOnly);
    implData.setShowActiveOnly(showActiveOnly);
    // The manager calls back into constructImpl on this proxy to obtain the implementation.
    CommandDetailsContent.Intf instance =
        (CommandDetailsContent.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when the write did not throw.
    reset();
  }
}
