/*
 * Renders an HTML POST form that sends a command to the selected instances of one service. The
 * form posts to the service's instance-command path and carries one hidden id field per role. It
 * adds a button for each eligible service command, plus a Delete submit. The constructor copies
 * the arguments from the ImplData into final fields, and renderNoFlush reads only those fields
 * while writing markup straight to the writer. Command buttons appear only if at least one
 * selected role's handler allows service commands. The stateChangingOnly flag limits them to
 * commands that change role state and also drops the Delete submit.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;

import java.util.Set;

public class RoleCommandButtonsImpl
  extends org.jamon.AbstractTemplateImpl
  implements RoleCommandButtons.Intf
{
    
  /**
   * This template has no optional arguments, so there are no defaults to fill and the data passes
   * through unchanged.
   */
  protected static RoleCommandButtons.ImplData __jamon_setOptionalArguments(RoleCommandButtons.ImplData p_implData)
  {
    return p_implData;
  }
  
  public RoleCommandButtonsImpl(org.jamon.TemplateManager p_templateManager, RoleCommandButtons.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    roles = p_implData.getRoles();
    stateChangingOnly = p_implData.getStateChangingOnly();
  }
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form class=\"buttons\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.EXECUTE_INSTANCES_COMMAND, service)), jamonWriter);
    jamonWriter.write("\" method=POST>\n    ");

// Every role id is written under the same parameter name "id", so the POST carries the whole
// selection as repeated values; an empty set writes no hidden fields.
for (DbRole role : roles) {
    jamonWriter.write("\n        <input type=hidden name=\"id\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(role.getId()), jamonWriter);
    jamonWriter.write("\" />\n    ");

}

    jamonWriter.write("\n    ");

  // See if at least one of the selected roles can be targeted for service commands.
  boolean showButtons = false;
  // The loop stops at the first role whose handler is included for service commands; with an empty
  // role set showButtons stays false and the form holds no command buttons.
  for (DbRole role : roles) {
    if (serviceHandler.getRoleHandler(role.getRoleType()).isIncludedForServiceCommands()) {
      showButtons = true;
      break;
    }
  }

    jamonWriter.write("\n    ");

  if (showButtons) {

    jamonWriter.write("\n    \t");

    for (ServiceHandler.ServiceCommand cmd : serviceHandler.getServiceCommands()) {

        jamonWriter.write("\n        \t");

        // Internal commands are never shown. With stateChangingOnly false, every other command
        // gets a button; with it true, only commands that change role state do.
        if (!cmd.isInternal()) {
          if (!stateChangingOnly || cmd.changesRoleState()) {

        jamonWriter.write("\n            \t<button ");
        // Availability is judged against the service and the whole role set. An empty string
        // leaves the button enabled; "disabled" greys it out while still rendering it.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(cmd.isAvailable(service, roles) ? "" : "disabled"), jamonWriter);
        jamonWriter.write(" name=\"command\" value=\"");
        // Name and help go into quoted attribute values, so they use the strict escaping, which
        // also covers quote characters.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(cmd.getName()), jamonWriter);
        jamonWriter.write("\" title=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(cmd.getHelp()), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(cmd.getDisplayName()), jamonWriter);
        jamonWriter.write("</button>\n        \t");

  }

}

        jamonWriter.write("\n    \t");

    }

  }

    jamonWriter.write("\n    ");

  // Delete posts under "action" rather than "command", so the receiving handler can tell the two
  // kinds of submit apart.
  if (!stateChangingOnly) {

    jamonWriter.write("\n        <input type=submit name=\"action\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("Delete"), jamonWriter);
    jamonWriter.write("\" />\n    ");

  }

    jamonWriter.write("\n</form>\n");

  }
  
  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final Set<DbRole> roles;
  private final boolean stateChangingOnly;
}
