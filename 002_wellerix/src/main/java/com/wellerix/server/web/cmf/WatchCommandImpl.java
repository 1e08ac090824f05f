/*
 * Writes the body of the command watch page: an HTML table with the command's name, state, service
 * and role, start and end instants, active and success flags, and result message, followed by a
 * list of links to its child commands. The command is taken from `ImplData` when the instance is
 * built, and `child_render_3` writes from that copy. Every value is converted with
 * `StandardEmitter.valueOf` and HTML-escaped before it is written.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.web.common.TraditionalBaseImpl;

public class WatchCommandImpl
  extends com.wellerix.server.web.common.TraditionalBaseImpl implements WatchCommand.Intf
{

   /**
    * Fixed at construction, so changing `ImplData` afterwards does not affect what this instance
    * renders.
    */
   private final DbCommand command;

  /**
   * Only applies the base template's optional-argument defaults, since this template declares no
   * optional arguments of its own.
   */
  protected static WatchCommand.ImplData __jamon_setOptionalArguments(WatchCommand.ImplData p_implData)
  {
    TraditionalBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public WatchCommandImpl(org.jamon.TemplateManager p_templateManager, WatchCommand.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    command = p_implData.getCommand();
  }
  
  /**
   * Fills the depth-3 content section; the surrounding page markup comes from
   * `TraditionalBaseImpl`.
   */
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("Watching command.\n<table>\n<tr><td>Name</td><td>");
    // Escaping means a name such as "a<b & c" appears as literal text instead of being parsed as
    // markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.getName() ), jamonWriter);
    jamonWriter.write("</td></tr>\n<tr><td>Status</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.getState() ), jamonWriter);
    jamonWriter.write("</td></tr>\n<tr><td>Service and Role</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.getService() ), jamonWriter);
    jamonWriter.write(" ");
    // Service and role share one cell, separated by a single space.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.getRole() ), jamonWriter);
    jamonWriter.write("</td></tr>\n<tr><td>Start Date</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.getStartInstant() ), jamonWriter);
    jamonWriter.write("</td></tr>\n<tr><td>End Date</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.getEndInstant() ), jamonWriter);
    jamonWriter.write("</td></tr>\n<tr><td>Active?</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.isActive() ), jamonWriter);
    jamonWriter.write("</td></tr>\n<tr><td>Succesful?</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.isSuccess() ), jamonWriter);
    jamonWriter.write("</td></tr>\n<tr><td>Result</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.getResultMessage() ), jamonWriter);
    jamonWriter.write("</td></tr>\n<tr><td>Children</td><td><ul>\n    ");
     // Writes one list item per child; an empty collection leaves an empty `<ul>`, and a null one
     // would throw `NullPointerException` in the enhanced for loop.
     for (DbCommand child : command.getChildren()) { 
    jamonWriter.write("\n        <li><a href=\"/cmf/watchCommand/");
    // Each child links back to this same watch page with its own id in the path, so the command
    // tree can be browsed one level at a time.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( child.getId() ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( child.getName() ), jamonWriter);
    jamonWriter.write("</a></li> \n    ");
     } 
    jamonWriter.write("\n</ul></td></tr>\n</table>\n");
  }

}
