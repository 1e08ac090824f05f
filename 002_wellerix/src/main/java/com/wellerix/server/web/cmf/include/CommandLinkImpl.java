/*
 * Writes one command's display name, escaped for HTML, either inside an anchor to the command's
 * details page or as plain text. The name comes from the handler when one is given. The
 * constructor applies the makeLink default before copying the arguments into final fields.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;

import org.jamon.AbstractTemplateImpl;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CommandLinkImpl
  extends AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.CommandLink.Intf
{

  /**
   * makeLink becomes true only when the caller never set it, so an explicit false is kept.
   */
  protected static com.wellerix.server.web.cmf.include.CommandLink.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.CommandLink.ImplData p_implData)
  {
    if (! p_implData.getMakeLink__IsNotDefault())
    {
      p_implData.setMakeLink(true);
    }
    return p_implData;
  }
  /**
   * The default is applied inside the super argument, so makeLink is already set when it is read
   * below.
   */
  public CommandLinkImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.CommandLink.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    command = p_implData.getCommand();
    commandHandler = p_implData.getCommandHandler();
    makeLink = p_implData.getMakeLink();
  }

  //
  // Template data
  //
  private final com.wellerix.cmf.model.DbCommand command;
  private final com.wellerix.cmf.command.CommandHandler commandHandler;
  private final boolean makeLink;

  //
  // Methods
  //
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Fall back to the command's own name when no handler is known
    final String commandDisplayName = commandHandler != null ? commandHandler.getDisplayName() : command.getName();
    // For example, a parent link renders as an anchor whose href is the DETAILS path, while the
    // dialog title, with makeLink false, takes the else branch and writes only the name.
    if (makeLink)
    {
      jamonWriter.write("\n    <a href=\"");
      Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.DETAILS, command)), jamonWriter);
      jamonWriter.write("\">");
      Escaping.HTML.write(StandardEmitter.valueOf(commandDisplayName), jamonWriter);
      jamonWriter.write("</a>\n");
    }
    else
    {
      jamonWriter.write("\n    ");
      Escaping.HTML.write(StandardEmitter.valueOf(commandDisplayName), jamonWriter);
      jamonWriter.write("\n");
    }
  }

}
