/*
 * Writes the children of one command. When the command has none, the output is a toolbar message.
 * Otherwise the children are handed to CommandTable with the parent column off and this template's
 * three display flags passed through.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.common.I18n;

import java.util.ArrayList;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ChildCommandsTableImpl extends org.jamon.AbstractTemplateImpl
  implements ChildCommandsTable.Intf
{


   /**
    * Copied once from ImplData in the constructor, so these stay fixed for the whole render.
    */
   private final DbCommand command;
   private final ServiceHandlerRegistry shr;
   private final boolean showAbortCommand;
   private final boolean showFailedOnly;
   private final boolean showActiveOnly;
  @SuppressWarnings("unchecked")
  protected static ChildCommandsTable.ImplData __jamon_setOptionalArguments(ChildCommandsTable.ImplData p_implData)
  {
    return p_implData;
  }
  public ChildCommandsTableImpl(org.jamon.TemplateManager p_templateManager, ChildCommandsTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    command = p_implData.getCommand();
    shr = p_implData.getShr();
    showAbortCommand = p_implData.getShowAbortCommand();
    showFailedOnly = p_implData.getShowFailedOnly();
    showActiveOnly = p_implData.getShowActiveOnly();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The copy is used only for the emptiness test. command must be non-null, since getChildren is
    // called on it without a check.
    ArrayList<DbCommand> props = new ArrayList<DbCommand>(command.getChildren());
    if (props.isEmpty())
    {
      jamonWriter.write("\n    <div class=\"toolbar\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noChildCommands")), jamonWriter);
      jamonWriter.write("</div>\n");
    } else
    {
      jamonWriter.write("\n    ");
      CommandTable commandTable = new com.wellerix.server.web.cmf.include.CommandTable(getTemplateManager());
      commandTable.setShowParent(false);
      commandTable.setShowActiveOnly(showActiveOnly);
      commandTable.setShowAbortCommand(showAbortCommand);
      commandTable.setShowFailedOnly(showFailedOnly);
      // A second copy of the children is passed to the table. The parent column is hidden because
      // every row is a child of the same command. The table gets "childCommands" as its container
      // id.
      commandTable.renderNoFlush(jamonWriter, new ArrayList<DbCommand>(command.getChildren()), shr, "childCommands");
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
}
