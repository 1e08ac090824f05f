/*
 * Renders the commands page as one HTML table with a row per DbCommand. The collection is copied
 * from Commands.ImplData in the constructor. child_render_3 then writes 16 header cells, followed
 * by one row for each command in the collection's iteration order. A command with no role fills
 * the service columns and can show an abort link. A command with a role fills the role and host
 * columns. Both kinds of row then share nine command columns. Every dynamic value is HTML-escaped,
 * and an empty collection yields a table with only the header row.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TraditionalBaseImpl;

public class CommandsImpl
  extends TraditionalBaseImpl
  implements Commands.Intf
{

  /**
   * No optional arguments are added at this level, so the call just passes the data through the
   * base class's defaults.
   */
  protected static Commands.ImplData __jamon_setOptionalArguments(Commands.ImplData p_implData)
  {
    TraditionalBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public CommandsImpl(org.jamon.TemplateManager p_templateManager, Commands.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The argument must be non-null, because the rendering loop iterates it directly.
    commands = p_implData.getCommands();
  }

  private final java.util.Collection<DbCommand> commands;
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.commands") ), jamonWriter);
    // Header order: service type, service name, role name, role type, role state, host, abort,
    // name, state, start, end, parent, children, active, result and success. That makes 16
    // columns, and each row must match this order.
    jamonWriter.write("</h1>\n<table border=1>\n  <tr>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.serviceType") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.serviceName") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roleName") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roleType" )), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roleState") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.host") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.abort") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.state") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.startDate") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.endDate") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.parent") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.children") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.active") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.result") ), jamonWriter);
    jamonWriter.write("</th>\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.success") ), jamonWriter);
    jamonWriter.write("</th>\n  </tr>\n  ");
    for (DbCommand cmd : commands) {
      jamonWriter.write("\n    <tr>\n    ");
      // A command with no role is treated as service-level, so getService() must be non-null on
      // this path.
      if (cmd.getRole() == null) {
        jamonWriter.write("\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getService().getServiceType() ), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getService().getName() ), jamonWriter);
        // The single cell with colspan=4 covers the four role and host columns. The next cell is
        // the abort column. Service type (1) plus service name (1) plus 4 plus abort (1) gives 7,
        // the same count as in the role branch.
        jamonWriter.write("</td>\n      <td colspan=4>\n      <td>\n        ");
        // An abort link appears only while the command is active, and only for service-level
        // commands.
        if (cmd.isActive()) {
          // The link opens the CLI page with a propose query of abort_cmd and the command id,
          // joined by '+', which a query string decodes as a space.
          jamonWriter.write("\n\t      <a href=\"/cmf/cli?propose=abort_cmd+");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getId() ), jamonWriter);
          jamonWriter.write("\">\n\t        abort\n\t      </a>\n        ");
        }
        jamonWriter.write("\n      </td>\n    ");
      } else {
        // The cell with colspan=2 covers the two service columns. Then come role name, type,
        // configured status and host, and finally a cell with colspan=1 for the abort column: 2 +
        // 4 + 1 = 7.
        jamonWriter.write("\n      <td colspan=2>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getRole().getName() ), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getRole().getRoleType() ), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getRole().getConfiguredStatusEnum() ), jamonWriter);
        jamonWriter.write("</td>\n      <td>");
        // The role's host must be non-null here.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getRole().getHost().getName() ), jamonWriter);
        jamonWriter.write("</td>\n      <td colspan=1>\n    ");
      }
      // These nine columns are common to both kinds of row: name, state, start, end, parent,
      // children, active, result and success. Together with the 7 above they make the 16 headers.
      jamonWriter.write("\n    <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getName() ), jamonWriter);
      jamonWriter.write("</td>\n    <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getState() ), jamonWriter);
      jamonWriter.write("</td>\n    <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getStartInstant() ), jamonWriter);
      jamonWriter.write("</td>\n    <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getEndInstant() ), jamonWriter);
      jamonWriter.write("</td>\n    ");
      // A top-level command gets an empty parent cell, so the column count stays the same.
      if (cmd.getParent() != null) {
        jamonWriter.write("\n    <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getParent().getName() ), jamonWriter);
        jamonWriter.write("</td>\n    ");
      } else {
        jamonWriter.write("\n    <td></td>\n    ");
      }
      jamonWriter.write("\n    <td>\n      <ul>\n      ");
      // getChildren() must return a non-null collection. An empty one leaves the list with no
      // items.
      for (DbCommand child : cmd.getChildren()) {
        jamonWriter.write("\n      <li>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( child.getName() ), jamonWriter);
        jamonWriter.write("</li>\n      ");
      }
      jamonWriter.write("\n      </ul>\n    </td>\n    <td>");
      // Booleans are written as their text form, true or false.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.isActive() ), jamonWriter);
      jamonWriter.write("</td>\n    <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getResultMessage() ), jamonWriter);
      jamonWriter.write("</td>\n    <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.isSuccess() ), jamonWriter);
      jamonWriter.write("</td>\n    </tr>\n  ");
    }
    jamonWriter.write("\n</table>\n");
  }

}
