/*
 * Writes a scrolling table of commands with sixteen localized column headings and one row per
 * command, in the collection's iteration order. Each row starts with seven cells about where the
 * command runs: service columns when it has no role, role and host columns when it does. The
 * seventh cell holds an abort link for active commands when the user has the global admin
 * authority. Nine more cells show the command's own fields, its parent's name and its children's
 * names. The collection is copied from the data object in the constructor, and the title bar shows
 * a localized heading.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CommandsImpl extends DebugBaseImpl
  implements Commands.Intf
{

  protected static Commands.ImplData __jamon_setOptionalArguments(Commands.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public CommandsImpl(TemplateManager p_templateManager, Commands.ImplData p_implData)
  {
    // Reads the collection only after the parent constructor has applied optional-argument
    // defaults to the same data object.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    commands = p_implData.getCommands();
  }

  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // The heading order must match the cell order written below. That is seven placement columns,
    // then name, state, start, end, parent, children, active, result and success.
    jamonWriter.write("<div class=\"XScroll\">\n<table class=\"table table-striped\">\n  <tr>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.serviceType")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.serviceName")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.roleName")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.roleType")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.roleState")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.host")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.abort")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.state")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.startDate")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.endDate")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.parent")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.children")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.active")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.result")), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.success")), jamonWriter);
    jamonWriter.write("</th>\n  </tr>\n  ");
    
    // A null collection throws here, and an empty one yields a table with only the heading row.
    for(DbCommand command : commands) {
      jamonWriter.write("\n    <tr>\n    ");
      // With no role, a command that has a service gets its type and display name plus four empty
      // cells, and one without a service gets six empty cells. Either way the seventh cell is the
      // abort column, so this branch always writes seven placement cells.
      if (command.getRole() == null) {
      jamonWriter.write("\n      ");
      if (command.getService() != null) {
      jamonWriter.write("\n      <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getService().getServiceType() ), jamonWriter);
      jamonWriter.write("</td>\n      <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getService().getDisplayName() ), jamonWriter);
      jamonWriter.write("</td>\n      <td colspan=4></td>\n      ");
      } else {
      jamonWriter.write("\n      <td colspan=\"6\"></td>\n      ");
      } // if
      jamonWriter.write("\n      <td>\n        ");
      // The link appears only when the command is active and the current user holds the global
      // ROLE_ADMIN authority. Otherwise the cell stays empty.
      if (command.isActive() && CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
      jamonWriter.write("\n\t      <a href=\"");
      // The URL goes into an href attribute, so it is written with strict escaping. The command id
      // is appended after abort_cmd, separated by an encoded space.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf( "/cmf/cli?propose=abort_cmd+" + command.getId() ), jamonWriter);
      jamonWriter.write("\">\n\t        abort\n\t      </a>\n        ");
      } // if
      jamonWriter.write("\n      </td>\n    ");
      } else {
      jamonWriter.write("\n      <td colspan=\"2\"></td>\n      <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getRole().getDisplayName() ), jamonWriter);
      jamonWriter.write("</td>\n      <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getRole().getRoleType() ), jamonWriter);
      jamonWriter.write("</td>\n      <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getRole().getConfiguredStatusEnum() ), jamonWriter);
      jamonWriter.write("</td>\n      <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getRole().getHost().getName() ), jamonWriter);
      jamonWriter.write("</td>\n      <td colspan=\"1\"></td>\n    ");
      } // if
      jamonWriter.write("\n    <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getName() ), jamonWriter);
      jamonWriter.write("</td>\n    <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getState() ), jamonWriter);
      jamonWriter.write("</td>\n    <td>");
      // Start and end are written through valueOf in their default string form, with no date
      // formatting.
      Escaping.HTML.write(StandardEmitter.valueOf( command.getStartInstant() ), jamonWriter);
      jamonWriter.write("</td>\n    <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getEndInstant() ), jamonWriter);
      jamonWriter.write("</td>\n    ");
      // A command without a parent still gets an empty cell, which keeps the row at sixteen
      // columns.
      if (command.getParent() != null) {
      jamonWriter.write("\n    <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getParent().getName() ), jamonWriter);
      jamonWriter.write("</td>\n    ");
      } else {
      jamonWriter.write("\n    <td></td>\n    ");
      } // if
      jamonWriter.write("\n    <td>\n      <ul>\n      ");
      
        // Lists only the children's names. A command with no children gets an empty list element.
        for (DbCommand c : command.getChildren()) {
      jamonWriter.write("\n      <li>");
      Escaping.HTML.write(StandardEmitter.valueOf( c.getName() ), jamonWriter);
      jamonWriter.write("</li>\n      ");
        } // for
      jamonWriter.write("\n      </ul>\n    </td>\n    <td>");
      // Booleans are written as the text true or false.
      Escaping.HTML.write(StandardEmitter.valueOf( command.isActive() ), jamonWriter);
      jamonWriter.write("</td>\n    <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.getResultMessage() ), jamonWriter);
      jamonWriter.write("</td>\n    <td>");
      Escaping.HTML.write(StandardEmitter.valueOf( command.isSuccess() ), jamonWriter);
      jamonWriter.write("</td>\n    </tr>\n  ");
    }
    jamonWriter.write("\n</table>\n</div><!-- XScroll -->\n");
  }

  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    TitleBar _jamon_outerVar = new TitleBar(getTemplateManager());
    _jamon_outerVar.renderNoFlush(jamonWriter,  I18n.t("label.commands") );
    jamonWriter.write("\n");
  }

  private final Collection<DbCommand> commands;

}
