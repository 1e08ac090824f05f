/*
 * Writes the command completion page body. It starts with an inline stylesheet and, when the flag
 * is set, a rule hiding .navbar. It then writes either a table of the tracer's commands, with a
 * timeline bar on each row, or the tracer's reason in an error paragraph. The tracer and flag are
 * copied from the data object in the constructor, and the tracer also supplies the title-bar text.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.command.CommandCompletionTracer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.web.common.InlineContent;
import com.wellerix.server.web.common.include.ProgressBar;
import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CommandCompletionImpl extends DebugBaseImpl
  implements CommandCompletion.Intf
{

  protected static CommandCompletion.ImplData __jamon_setOptionalArguments(CommandCompletion.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public CommandCompletionImpl(TemplateManager p_templateManager, CommandCompletion.ImplData p_implData)
  {
    // The super call runs first and fills in the optional arguments. Only after that are the two
    // fields read from the same data object.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    tracer = p_implData.getTracer();
    hideNavBar = p_implData.getHideNavBar();
  }

  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<style>\n  ");
    InlineContent _jamon_outerVar = new InlineContent(getTemplateManager());
    _jamon_outerVar.renderNoFlush(jamonWriter, "/webapp/static/cms/css/CommandCompletion.css");
    jamonWriter.write("\n  ");
    
      if (hideNavBar) {
        jamonWriter.write("\n  .navbar {\n    display: none;\n  }\n  ");
      } 
    jamonWriter.write("\n</style>\n\n");
    
      // When found() is false, the commands list is never read and only getReason is shown.
      if (tracer.found()) {
        jamonWriter.write("\n<h2>Command started at ");
        Escaping.HTML.write(StandardEmitter.valueOf( tracer.getCommandStart() ), jamonWriter);
        jamonWriter.write("</h2>\n<p>All timings shown as 'hh:mm:ss.SSS'</p>\n\n<table class=\"table table-bordered table-hover table-striped table-condensed command-completion\">\n<thead>\n  <tr>\n    <th>Name</th>\n    <th>Duration</th>\n    <th>Timeline</th>\n  </tr>\n</thead>\n<tbody>\n");
        
          for (DbCommand cmd : tracer.getCommandsList()) {
            jamonWriter.write("\n  <tr>\n    ");
            
              String name     = tracer.formatCommandName(cmd);
              String duration = tracer.formatDuration(cmd);
              // All three bar numbers are milliseconds measured against the main command. If the
              // main command runs from 1000 to 5000 and this one from 2000 to 3000, then total is
              // 4000, value is 1000 and offset is 1000. total comes out the same on every row.
              long total = tracer.getMainCommandEndInstant().getMillis() -
                           tracer.getMainCommandStartInstant().getMillis();
              long value  = cmd.getEndInstant().getMillis() - cmd.getStartInstant().getMillis();
              long offset = cmd.getStartInstant().getMillis() - tracer.getMainCommandStartInstant().getMillis();
            
            jamonWriter.write("<td class=\"name\">");
            Escaping.HTML.write(StandardEmitter.valueOf( name ), jamonWriter);
            jamonWriter.write("</td>\n    <td class=\"duration\">");
            Escaping.HTML.write(StandardEmitter.valueOf( duration ), jamonWriter);
            jamonWriter.write("</td>\n    <td class=\"progress\">\n    ");
            ProgressBar _jamon_outerVar_1 = new ProgressBar(getTemplateManager());
            _jamon_outerVar_1.setColor("green");
            // The label is left empty, so the name and duration reach the bar only through its
            // tooltip.
            _jamon_outerVar_1.setLabel( "" );
            _jamon_outerVar_1.setTotal( total );
            _jamon_outerVar_1.setTooltip( name + " " + duration );
            _jamon_outerVar_1.setOffset( offset );
            // value is passed as the render argument, while total and offset were set on the bar
            // beforehand.
            _jamon_outerVar_1.renderNoFlush(jamonWriter, value);
            jamonWriter.write("\n    </td>\n  </tr>\n");
          } 
        jamonWriter.write("\n</tbody>\n</table>\n");
      } else {
        jamonWriter.write("\n<p class=\"error\">");
        Escaping.HTML.write(StandardEmitter.valueOf( tracer.getReason() ), jamonWriter);
        jamonWriter.write("</p>\n");
      } 
    // Closes body and html after either branch.
    jamonWriter.write("\n</body>\n</html>\n");
  }

  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    TitleBar _jamon_outerVar = new TitleBar(getTemplateManager());
    // The title needs the tracer's command name, so it is requested even when found() is false.
    _jamon_outerVar.renderNoFlush(jamonWriter, "Command execution for " + tracer.getCommandName());
    jamonWriter.write("\n");
  }

  private final CommandCompletionTracer tracer;
  private final boolean hideNavBar;

}
