/*
 * Proxy for a first-run content fragment that takes a DbCommand and a list of ProgressSummary
 * entries and renders through AddServiceWizardFirstRunContentImpl. It extends
 * AbstractTemplateProxy directly rather than WizardBase, so it has only the two required values:
 * no optional arguments, no layout methods and no parent renderer. Each render stores both values
 * in the ImplData, builds the implementation from it via the TemplateManager, writes, and then
 * resets.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;

import java.util.List;

@org.jamon.annotations.Template(
  signature = "A0C8B686B60E8619E3B66466AEDEAF83",
  requiredArguments =  {@org.jamon.annotations.Argument(name = "command", type = "DbCommand"), @org.jamon.annotations.Argument(name = "progressSummaryList", type = "List<ProgressSummary>")}
)
public class AddServiceWizardFirstRunContent
  extends org.jamon.AbstractTemplateProxy
{
  public AddServiceWizardFirstRunContent(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AddServiceWizardFirstRunContent(String p_path)
  {
    super(p_path);
  }

  public AddServiceWizardFirstRunContent()
  {
    super("/com/wellerix/server/web/cmf/AddServiceWizardFirstRunContent");
  }

  // Holds only the two required arguments; both stay null until renderNoFlush sets them, and nulls
  // are stored without checks.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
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
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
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

  // Reflective factory expecting a (TemplateManager, ImplData) constructor on the given class.
  // Checked exceptions are wrapped in RuntimeException, and unchecked ones are rethrown as is.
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
    return new AddServiceWizardFirstRunContentImpl(getTemplateManager(), getImplData());
  }

  // Captures command and progressSummaryList so rendering can be deferred; each renderTo does a
  // full render followed by a flush.
  public org.jamon.Renderer makeRenderer(final DbCommand command, final List<ProgressSummary> progressSummaryList)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddServiceWizardFirstRunContent.this.render(jamonWriter, command, progressSummaryList);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbCommand command, List<ProgressSummary> progressSummaryList)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, command, progressSummaryList);
    jamonWriter.flush();
  }

  // The arguments go into ImplData before constructImpl because the implementation is built from
  // it. reset() after the write clears them, and it is skipped if rendering throws.
  public void renderNoFlush(java.io.Writer jamonWriter, DbCommand command, List<ProgressSummary> progressSummaryList)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCommand(command);
    implData.setProgressSummaryList(progressSummaryList);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
