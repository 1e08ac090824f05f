/*
 * Proxy for the add-service wizard's first-run step, which takes four required arguments: the
 * DbCommand, its list of ProgressSummary entries, and the isExpressWizard and isCloud flags. Each
 * render call stores those arguments in the ImplData and has the TemplateManager build an
 * AddServiceWizardFirstRunImpl over that ImplData. It then writes the output and resets the proxy,
 * so the arguments live only for one render. The optional loggedIn and selectedAppTab arguments
 * and the layout methods come from WizardBase, as the @Template annotation records. makeRenderer
 * and makeParentRenderer capture the four arguments for rendering later.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;

import java.util.List;

@org.jamon.annotations.Template(
  signature = "8826AD646045D2D83104FE21E229B6B0",
  requiredArguments =  {@org.jamon.annotations.Argument(name = "command", type = "DbCommand"), @org.jamon.annotations.Argument(name = "progressSummaryList", type = "List<ProgressSummary>"), @org.jamon.annotations.Argument(name = "isExpressWizard", type = "boolean"), @org.jamon.annotations.Argument(name = "isCloud", type = "boolean")},
  optionalArguments =  {@org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")}
,
  methods =  {@org.jamon.annotations.Method(name = "wizardHelpBoilerplate"), @org.jamon.annotations.Method(name = "renderProgress"), @org.jamon.annotations.Method(name = "renderBackButton"), @org.jamon.annotations.Method(name = "title"), @org.jamon.annotations.Method(name = "renderPagination", requiredArguments =  {@org.jamon.annotations.Argument(name = "pageCount", type = "int")}), @org.jamon.annotations.Method(name = "renderSpinner"), @org.jamon.annotations.Method(name = "renderFakePagination2", requiredArguments =  {@org.jamon.annotations.Argument(name = "currentIndex", type = "int"), @org.jamon.annotations.Argument(name = "totalPageCount", type = "int")}), @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments =  {@org.jamon.annotations.Argument(name = "pageCount", type = "int")}), @org.jamon.annotations.Method(name = "bodyclass"), @org.jamon.annotations.Method(name = "renderReview")},
  inheritanceDepth = 3
)
public class AddServiceWizardFirstRun
  extends WizardBase
{
  public AddServiceWizardFirstRun(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AddServiceWizardFirstRun(String p_path)
  {
    super(p_path);
  }

  public AddServiceWizardFirstRun()
  {
    super("/com/wellerix/server/web/cmf/AddServiceWizardFirstRun");
  }

  // Carries the four required arguments from the proxy to the implementation. The fields start as
  // null and false until renderNoFlush sets them. The setters are plain stores with no checks, so
  // a null command or list passes through as is.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    private DbCommand m_command;
    public void setCommand(DbCommand p_command)
    {
      m_command = p_command;
    }
    public DbCommand getCommand()
    {
      return m_command;
    }
    private List<ProgressSummary> m_progressSummaryList;
    public void setProgressSummaryList(List<ProgressSummary> p_progressSummaryList)
    {
      m_progressSummaryList = p_progressSummaryList;
    }
    public List<ProgressSummary> getProgressSummaryList()
    {
      return m_progressSummaryList;
    }
    private boolean m_isExpressWizard;
    public void setIsExpressWizard(boolean p_isExpressWizard)
    {
      m_isExpressWizard = p_isExpressWizard;
    }
    public boolean getIsExpressWizard()
    {
      return m_isExpressWizard;
    }
    private boolean m_isCloud;
    public void setIsCloud(boolean p_isCloud)
    {
      m_isCloud = p_isCloud;
    }
    public boolean getIsCloud()
    {
      return m_isCloud;
    }
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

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

  // Reflective factory for an implementation class with a (TemplateManager, ImplData) constructor.
  // Checked reflection failures come back wrapped in RuntimeException, and unchecked ones
  // unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddServiceWizardFirstRunImpl(getTemplateManager(), getImplData());
  }

  // The arguments are captured as final values, so the returned Renderer can be handed off and
  // rendered later. Each renderTo does a full render and flush with the same four values.
  public org.jamon.Renderer makeRenderer(final DbCommand command, final List<ProgressSummary> progressSummaryList, final boolean isExpressWizard, final boolean isCloud)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddServiceWizardFirstRun.this.render(jamonWriter, command, progressSummaryList, isExpressWizard, isCloud);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbCommand command, List<ProgressSummary> progressSummaryList, boolean isExpressWizard, boolean isCloud)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, command, progressSummaryList, isExpressWizard, isCloud);
    jamonWriter.flush();
  }

  // The setters must run before constructImpl, because the implementation is built from this same
  // ImplData. reset() afterwards drops the values, so every call has to pass all four arguments
  // again.
  public void renderNoFlush(java.io.Writer jamonWriter, DbCommand command, List<ProgressSummary> progressSummaryList, boolean isExpressWizard, boolean isCloud)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCommand(command);
    implData.setProgressSummaryList(progressSummaryList);
    implData.setIsExpressWizard(isExpressWizard);
    implData.setIsCloud(isCloud);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Captures the arguments the same way as makeRenderer, but renderChild writes without flushing,
  // for use where WizardBase drives the surrounding render.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final DbCommand command, final List<ProgressSummary> progressSummaryList, final boolean isExpressWizard, final boolean isCloud)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddServiceWizardFirstRun.this.renderNoFlush(jamonWriter, command, progressSummaryList, isExpressWizard, isCloud);
      }
    };
  }
}
