/*
 * Writes the role type history page body from the values RoleTypeHistory stored in ImplData. The
 * role type tabs come first with the history tab marked. They are followed by a div holding up to
 * two sections: recent commands in a CommandTable paged by commandsOffset and commandsLimit, and
 * recent log messages in an AuditTable paged by auditsOffset and auditsLimit.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

public class RoleTypeHistoryImpl
  extends com.wellerix.server.web.common.ContentBaseImpl
  implements com.wellerix.server.web.cmf.RoleTypeHistory.Intf
{
  /**
   * This page has no optional arguments of its own, so only the ContentBase defaults are applied.
   */
  protected static com.wellerix.server.web.cmf.RoleTypeHistory.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.RoleTypeHistory.ImplData p_implData)
  {
    com.wellerix.server.web.common.ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RoleTypeHistoryImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.cmf.RoleTypeHistory.ImplData p_implData)
  {
    // Defaults are applied inside the super call because it must come first, and the fields are
    // then copied out of the same data.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    roleType = p_implData.getRoleType();
    commands = p_implData.getCommands();
    audits = p_implData.getAudits();
    commandsOffset = p_implData.getCommandsOffset();
    commandsLimit = p_implData.getCommandsLimit();
    auditsOffset = p_implData.getAuditsOffset();
    auditsLimit = p_implData.getAuditsLimit();
  }
  private final com.wellerix.cmf.model.DbService service;
  private final java.lang.String roleType;
  private final java.util.List<com.wellerix.cmf.model.DbCommand> commands;
  private final java.util.List<com.wellerix.server.web.cmf.audits.AuditInfo> audits;
  private final int commandsOffset;
  private final int commandsLimit;
  private final int auditsOffset;
  private final int auditsLimit;
  /**
   * Overrides ContentBaseImpl's body hook. The tabs are always written, while each table section
   * depends on its list.
   */
  @Override
  protected void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      com.wellerix.server.web.cmf.include.tabs.RoleTypeTabs roleTypeTabs = new com.wellerix.server.web.cmf.include.tabs.RoleTypeTabs(getTemplateManager());
      roleTypeTabs.renderNoFlush(jamonWriter, service, roleType, com.wellerix.server.web.cmf.CmfPath.Type.HISTORY);
    }
    jamonWriter.write("\n\n<div class=\"Traditional\">\n\n    ");
    // A null list skips both the heading and the table. An empty list still prints the heading and
    // hands the empty list to the table.
    if (commands != null) {
      jamonWriter.write("\n        <h2>");
      // The translated heading is HTML-escaped before writing, so markup inside a translation
      // shows as text.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.recentCommands")), jamonWriter);
      jamonWriter.write("</h2>\n        ");
      { com.wellerix.server.web.cmf.include.CommandTable commandTable = new com.wellerix.server.web.cmf.include.CommandTable(getTemplateManager());
        // Turns on offset and limit paging in the command table, then passes the window through
        // setters. The audit table below takes its window as render arguments instead.
        commandTable.setUseOffsetLimit(true);
        commandTable.setCommandsLimit(commandsLimit);
        commandTable.setCommands(commands);
        commandTable.setCommandsOffset(commandsOffset);
        commandTable.renderNoFlush(jamonWriter); }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n\n    ");
    // Same null rule as the command section: a null list leaves out the log heading and the table.
    if (audits != null) {
      jamonWriter.write("\n        <h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.recentLogMessages")), jamonWriter);
      jamonWriter.write("</h2>\n        ");
      { com.wellerix.server.web.cmf.include.AuditTable auditTable = new com.wellerix.server.web.cmf.include.AuditTable(getTemplateManager());
        auditTable.setAudits(audits);
        auditTable.renderNoFlush(jamonWriter, auditsOffset, auditsLimit); }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n\n</div>\n");
  }
}
