/*
 * Writes, for each process of a command, a heading with its program and arguments, followed by
 * that process's log rendered through the nested ProcessLogDisplay template.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

public class ProcessLogDisplayFromCommandImpl
  extends org.jamon.AbstractTemplateImpl
  implements ProcessLogDisplayFromCommand.Intf
{

  private final com.wellerix.cmf.model.DbCommand command;
  private final com.wellerix.cmf.service.ServiceHandlerRegistry shr;

  /**
   * There are no optional arguments, so the ImplData passes through unchanged.
   */
  protected static ProcessLogDisplayFromCommand.ImplData __jamon_setOptionalArguments(ProcessLogDisplayFromCommand.ImplData p_implData)
  {
    return p_implData;
  }

  public ProcessLogDisplayFromCommandImpl(org.jamon.TemplateManager p_templateManager, ProcessLogDisplayFromCommand.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    command = p_implData.getCommand();
    shr = p_implData.getShr();
  }

  @Override
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // A command without a role gets a null roleHandler instead of a registry lookup, and both
    // values are passed on to ProcessLogDisplay as they are. command and its start instant must be
    // non-null.
    DbRole role = command.getRole();
    RoleHandler roleHandler = role == null ? null : shr.getRoleHandler(role);
    Long timestamp = command.getStartInstant().getMillis();
    // Processes are written in the order that Humanize.sortProcesses returns.
    for(final DbProcess process : Humanize.sortProcesses(
            command.getProcesses()))
    {
      jamonWriter.write("\n  <h4>\n    <strong>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.program") ), jamonWriter);
      jamonWriter.write(":</strong> ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getProgram() ), jamonWriter);
      jamonWriter.write(" ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getArguments() ), jamonWriter);
      jamonWriter.write("\n  </h4>\n  ");
      
  // Each process gets a fresh proxy that carries the command's start time as its optional
  // argument. That argument is set before renderNoFlush so the nested render sees it.
  ProcessLogDisplay processLogDisplay = new ProcessLogDisplay(getTemplateManager());
  processLogDisplay.setRoleLogForTimeInMillis(timestamp);
  processLogDisplay.renderNoFlush(jamonWriter, role, process, roleHandler);

      jamonWriter.write("\n");
    }

    jamonWriter.write("\n\n");
  }

}
