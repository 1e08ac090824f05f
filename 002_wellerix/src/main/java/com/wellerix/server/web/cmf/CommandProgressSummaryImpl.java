/*
 * Writes the HTML summary of one command. The name comes from the command's handler when the
 * registry knows one, and the status row is delegated to CommandStateAndIcon. The start time, end
 * time and result message rows appear only when their values exist, and the end time appears only
 * once the command is no longer active. All dynamic text is escaped before output. An abort form
 * comes last, guarded by the showAbortCommand flag, the active state and the current user's admin
 * authority.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.include.CommandStateAndIcon;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * The head of a command's details: its name, state, start and end time, its result message, and
 * while it runs an abort button for admins when showAbortCommand is set.
 */
public class CommandProgressSummaryImpl
  extends AbstractTemplateImpl
  implements CommandProgressSummary.Intf
{
  /**
   * Copied once from the ImplData in the constructor, so later changes to the proxy's ImplData,
   * including its reset after rendering, do not affect this instance.
   */
  private final DbCommand command;
  private final ServiceHandlerRegistry shr;
  private final boolean showAbortCommand;

  public CommandProgressSummaryImpl(org.jamon.TemplateManager p_templateManager, CommandProgressSummary.ImplData p_implData)
  {
    super(p_templateManager, p_implData);
    command = p_implData.getCommand();
    shr = p_implData.getShr();
    showAbortCommand = p_implData.getShowAbortCommand();
  }

  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // A command without a known handler still shows under its stored name.
    CommandHandler ch = shr.getCommandHandler(command);
    String name = ch != null ? ch.getDisplayName() : command.getName();
    jamonWriter.write("<div class=\"command-summary\">\n  <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(name), jamonWriter);
    jamonWriter.write("</h2>\n  <dl class=\"dl-horizontal\">\n    <dt>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);
    jamonWriter.write("</dt>\n    <dd>");
    // The state is not passed alone; the active and success flags go with it for the status
    // fragment to use.
    new CommandStateAndIcon(getTemplateManager()).renderNoFlush(jamonWriter, command.getState(),
        command.isActive(), command.isSuccess());
    jamonWriter.write("</dd>\n");
    // Each optional row is written whole or not at all, which keeps every dt paired with its dd.
    if (command.getStartInstant() != null) {
      jamonWriter.write("    <dt>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.started")), jamonWriter);
      jamonWriter.write("</dt>\n    <dd>");
      Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeDateTimeMedium(command.getStartInstant())), jamonWriter);
      jamonWriter.write("</dd>\n");
    }
    // While the command is active no end time is shown, even when one is stored.
    if (!command.isActive() && command.getEndInstant() != null) {
      jamonWriter.write("    <dt>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ended")), jamonWriter);
      jamonWriter.write("</dt>\n    <dd>");
      Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeDateTimeMedium(command.getEndInstant())), jamonWriter);
      jamonWriter.write("</dd>\n");
    }
    if (command.getResultMessage() != null) {
      jamonWriter.write("    <dt>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.result")), jamonWriter);
      jamonWriter.write("</dt>\n    <dd class=\"wrap\">");
      Escaping.HTML.write(StandardEmitter.valueOf(command.getResultMessage()), jamonWriter);
      jamonWriter.write("</dd>\n");
    }
    jamonWriter.write("  </dl>\n");
    // The abort action accepts only POST from admins, for a command that still runs.
    if (showAbortCommand && command.isActive() && CurrentUser.hasAuthority("ROLE_ADMIN")) {
      jamonWriter.write("  <form method=\"POST\" action=\"");
      // The action URL lands in an attribute value, so it goes through strict HTML escaping; the
      // address is the command's abort path from buildGetUrl, while the form submits it with POST.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.Command.buildGetUrl(command, "abort", null)), jamonWriter);
      jamonWriter.write("\">\n    <button type=\"submit\" class=\"btn btn-danger\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.abort")), jamonWriter);
      jamonWriter.write("</button>\n  </form>\n");
    }
    jamonWriter.write("</div>\n");
  }
}
