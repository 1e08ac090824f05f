/*
 * Template proxy for the command details page, built on ServicesBase, taking a command, a service
 * handler registry and a list of progress summaries. A render first stores the arguments in the
 * proxy's ImplData. The TemplateManager then builds the implementation through constructImpl, the
 * page is written through it, and reset is called. makeRenderer defers all of this until renderTo.
 * makeParentRenderer lets a parent layout write this page as its child without flushing.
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
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * This is the command details page.
 */
@Template(
    signature = "4DF62B30E0CADF0293B666CF4C2CAB02",
    inheritanceDepth = 3,
    requiredArguments = {
    @Argument(
        name = "command",
        type = "DbCommand"),
    @Argument(
        name = "shr",
        type = "ServiceHandlerRegistry"),
    @Argument(
        name = "progressSummaryList",
        type = "List<ProgressSummary>") },
    optionalArguments = {
    @Argument(
        name = "loggedIn",
        type = "boolean"),
    @Argument(
        name = "selectedAppTab",
        type = "String") },
    methods = {
    @Method(name = "title"),
    @Method(name = "bodyclass") })
public class CommandDetails extends ServicesBase {

  // Binds the proxy to the given TemplateManager, which later constructs the implementation.
  public CommandDetails(TemplateManager p_manager) {
    super(p_manager);
  }

  // The path constructor lets a subclass template point at its own template path.
  protected CommandDetails(String p_path) {
    super(p_path);
  }

  // The path names the template that the template manager resolves for this page.
  public CommandDetails() {
    super("/com/wellerix/server/web/cmf/CommandDetails");
  }

  // Carries the three required arguments from renderNoFlush, which sets them, to the
  // implementation, which reads them. Because one holder is reused by the proxy, one proxy
  // instance should render one page at a time.
  public static class ImplData extends ServicesBase.ImplData {
    private DbCommand m_command;
    private ServiceHandlerRegistry m_shr;
    private List<ProgressSummary> m_progressSummaryList;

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
  }

  public interface Intf extends ServicesBase.Intf {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new CommandDetails.ImplData();
  }

  // Narrows the inherited ImplData. The cast holds because makeImplData supplies this class's
  // ImplData.
  @Override
  public CommandDetails.ImplData getImplData() {
    return (CommandDetails.ImplData) super.getImplData();
  }

  // Builds an alternative implementation class by reflection. That class must have a public
  // constructor taking a TemplateManager and this ImplData. Checked reflection errors are wrapped
  // in a RuntimeException, while runtime ones pass through unchanged.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl) p_class
          .getConstructor(TemplateManager.class, CommandDetails.ImplData.class)
          .newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // The default implementation is CommandDetailsImpl, given the same manager and argument holder.
  protected AbstractTemplateImpl constructImpl() {
    return new CommandDetailsImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final DbCommand command, final ServiceHandlerRegistry shr,
      final List<ProgressSummary> progressSummaryList) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        CommandDetails.this.render(jamonWriter, command, shr, progressSummaryList);
      }
    };
  }

  // Same as renderNoFlush followed by a flush, for top-level output.
  public void render(Writer jamonWriter, DbCommand command, ServiceHandlerRegistry shr,
      List<ProgressSummary> progressSummaryList) throws IOException {
    renderNoFlush(jamonWriter, command, shr, progressSummaryList);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, DbCommand command, ServiceHandlerRegistry shr,
      List<ProgressSummary> progressSummaryList) throws IOException {
    CommandDetails.ImplData implData = getImplData();
    implData.setCommand(command);
    implData.setShr(shr);
    implData.setProgressSummaryList(progressSummaryList);
    // The template manager calls back into constructImpl, and the implementation it returns reads
    // the arguments stored just above.
    CommandDetails.Intf instance = (CommandDetails.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after the write completes. An IOException from the write skips it.
    reset();
  }

  // renderChild writes with renderNoFlush, so flushing is left to the parent's rendering.
  public ServicesBase.ParentRenderer makeParentRenderer(final DbCommand command,
      final ServiceHandlerRegistry shr, final List<ProgressSummary> progressSummaryList) {
    return new ServicesBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException {
        CommandDetails.this.renderNoFlush(jamonWriter, command, shr, progressSummaryList);
      }
    };
  }
}
