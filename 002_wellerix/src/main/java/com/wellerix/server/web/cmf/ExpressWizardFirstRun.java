/*
 * Renders the first-run progress page from a DbCommand and its list of ProgressSummary entries.
 * The controller uses it through makeRenderer. Each render first stores both arguments in
 * ImplData, then asks the TemplateManager to build the matching implementation, which reads them
 * back and writes the markup, and finally calls reset(). The same two arguments can also reach an
 * enclosing WizardBase layout through makeParentRenderer.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  signature = "1242E13EC3A104AA514BDEE29929C720",
  inheritanceDepth = 4,
  requiredArguments = {
    @Argument(name = "command", type = "DbCommand"),
    @Argument(name = "progressSummaryList", type = "List<ProgressSummary>")
  },
  methods = {
    @Method(name = "wizardHelpBoilerplate", isAbstract = false),
    @Method(name = "extraheader", isAbstract = false),
    @Method(name = "title", isAbstract = false),
    @Method(name = "helpAppLink", isAbstract = false),
    @Method(name = "cmfJS", isAbstract = false),
    @Method(name = "cmfCSS", isAbstract = false),
    @Method(name = "supportAppLink", isAbstract = false),
    @Method(name = "extrafooter", isAbstract = false),
    @Method(name = "logoutAppLink", isAbstract = false),
    @Method(name = "bodyclass", isAbstract = false)
  }
)
public class ExpressWizardFirstRun extends WizardBase
{
  public ExpressWizardFirstRun(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // The no-argument form passes this template's path to the superclass in place of an explicit
  // TemplateManager.
  public ExpressWizardFirstRun()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardFirstRun");
  }

  protected interface Intf
    extends WizardBase.Intf
  {
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
  } // end interface

  public static class ImplData
    extends WizardBase.ImplData
  {
    /**
     * Set by renderNoFlush just before the implementation is built; the implementation's
     * constructor reads it back through getCommand.
     */
    private DbCommand m_command;
    public void setCommand(DbCommand p_command)
    {
      // @Argument
      m_command = p_command;
    }
    public DbCommand getCommand()
    {
      return m_command;
    }
    private List<ProgressSummary> m_progressSummaryList;
    public void setProgressSummaryList(List<ProgressSummary> p_progressSummaryList)
    {
      // @Argument
      m_progressSummaryList = p_progressSummaryList;
    }
    public List<ProgressSummary> getProgressSummaryList()
    {
      return m_progressSummaryList;
    }
  } // end class ImplData

  // Returns this template's own ImplData subclass, so the downcast in getImplData below always
  // holds for data made here.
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

  // Reflectively calls the implementation's (TemplateManager, ImplData) constructor with this
  // proxy's manager and data, so any class passed in must declare exactly that constructor.
  // Checked reflection exceptions are wrapped in RuntimeException; runtime ones propagate
  // unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ExpressWizardFirstRunImpl(getTemplateManager(), getImplData());
  }

  // The returned renderer captures both arguments and writes nothing until renderTo is called, so
  // the controller can hand it to JamonModelAndView before any output exists.
  public org.jamon.Renderer makeRenderer(final DbCommand command, final List<ProgressSummary> progressSummaryList)
  {
    return new org.jamon.AbstractRenderer() { public void renderTo(final Writer jamonWriter) throws IOException { render(jamonWriter, command, progressSummaryList); }};
  }
  public void render(final Writer jamonWriter, final DbCommand command, final List<ProgressSummary> progressSummaryList)
    throws IOException
  {
    renderNoFlush(jamonWriter, command, progressSummaryList);
    jamonWriter.flush();
  }

  // The arguments must be stored before constructImpl, because the implementation copies them in
  // its constructor; reset() comes only after the output has been written.
  public void renderNoFlush(final Writer jamonWriter, final DbCommand command, final List<ProgressSummary> progressSummaryList)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setCommand(command);
    implData.setProgressSummaryList(progressSummaryList);
    ExpressWizardFirstRun.Intf instance = (ExpressWizardFirstRun.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // renderChild writes this template's content with the captured arguments and no flush, leaving
  // flushing to whoever renders the surrounding page.
  public WizardBase.ParentRenderer makeParentRenderer(final DbCommand command, final List<ProgressSummary> progressSummaryList)
  {
    return new WizardBase.ParentRenderer()
    {
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        ExpressWizardFirstRun.this.renderNoFlush(jamonWriter, command, progressSummaryList);
      }
    };
  }
}
