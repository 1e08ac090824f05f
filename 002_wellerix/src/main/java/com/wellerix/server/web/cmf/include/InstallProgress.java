/*
 * Typed entry point for a template that takes a DbCommand and a list of ProgressSummary objects. A
 * render or renderNoFlush call stores both arguments in ImplData, has the template manager build
 * the implementation, writes its output and then resets. makeRenderer wraps the same call for
 * later use, and render differs from renderNoFlush only by flushing the writer afterwards.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;

import java.util.List;

/**
 * Declares the two required arguments by name and type; both are passed on every render call.
 */
@org.jamon.annotations.Template(
  signature="A0C8B686B60E8619E3B66466AEDEAF83",
  requiredArguments={
    @org.jamon.annotations.Argument(name = "command", type = "DbCommand"),
    @org.jamon.annotations.Argument(name = "progressSummaryList", type = "List<ProgressSummary>")})
public class InstallProgress
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the arguments from the moment renderNoFlush stores them until the implementation reads
  // them.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setCommand(DbCommand p_command)
    {
      m_command = p_command;
    }
    private DbCommand m_command;
    public DbCommand getCommand()
    {
      return m_command;
    }
    public void setProgressSummaryList(List<ProgressSummary> p_progressSummaryList)
    {
      m_progressSummaryList = p_progressSummaryList;
    }
    private List<ProgressSummary> m_progressSummaryList;
    public List<ProgressSummary> getProgressSummaryList()
    {
      return m_progressSummaryList;
    }
  }
  public InstallProgress(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected InstallProgress(java.lang.String p_path)
  {
    super(p_path);
  }
  public InstallProgress()
  {
    super("/com/wellerix/server/web/cmf/include/InstallProgress");
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new InstallProgress.ImplData();
  }
  @Override public InstallProgress.ImplData getImplData()
  {
    return (InstallProgress.ImplData) super.getImplData();
  }
  // Builds an implementation by reflection through its (TemplateManager, ImplData) constructor.
  // Runtime exceptions pass through unchanged; checked ones, such as a missing constructor, are
  // wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, InstallProgress.ImplData.class }).newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
  }
  // Default path: builds InstallProgressImpl directly with the current ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new InstallProgressImpl(getTemplateManager(), getImplData());
  }
  // Captures the arguments only; nothing is rendered until renderTo is called.
  public org.jamon.Renderer makeRenderer(
    final DbCommand p_command,
    final List<ProgressSummary> p_progressSummaryList
  )
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        InstallProgress.this.render(jamonWriter, p_command, p_progressSummaryList);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter,
    DbCommand p_command,
    List<ProgressSummary> p_progressSummaryList)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_command, p_progressSummaryList);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter,
    DbCommand p_command,
    List<ProgressSummary> p_progressSummaryList)
    throws java.io.IOException
  {
    InstallProgress.ImplData implData = getImplData();
    implData.setCommand(p_command);
    implData.setProgressSummaryList(p_progressSummaryList);
    // The implementation is built only after both arguments are set, because it reads them from
    // ImplData.
    InstallProgress.Intf bean = (InstallProgress.Intf) getTemplateManager().constructImpl(this);
    bean.renderNoFlush(jamonWriter);
    // reset() runs only after a completed render; if rendering throws, it is skipped.
    reset();
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
