package com.wellerix.server.web.cmf;

/**
 * Frame of the log pages: selects the diagnostics tab unless the caller chose one and wraps the
 * child page in the logs container.
 */
public abstract class LogsBaseImpl
  extends ClustersBaseImpl
  implements LogsBase.Intf
{
  protected static LogsBase.ImplData __jamon_setOptionalArguments(LogsBase.ImplData p_implData)
  {
    if (!p_implData.getSelectedAppTab__IsNotDefault())
    {
      p_implData.setSelectedAppTab("diagnostics");
    }
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public LogsBaseImpl(org.jamon.TemplateManager p_templateManager, LogsBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"logs-page\">\n");
    child_render_4(jamonWriter);
    jamonWriter.write("\n</div>\n");
  }

  protected abstract void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException;
}
