/*
 * Renders the details page for one command as the implementation of the CommandDetails template,
 * on top of ServicesBaseImpl. The constructor copies the command, the handler registry and the
 * progress summaries from the ImplData. The body writes a container holding the
 * CommandDetailsContent fragment. It then writes a script that starts the CommandDetails page
 * module, pointed at the command's detailsContent URL so that it can refill that same container.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * The command details page: the details of one command with its child commands, which the page
 * script refreshes from the command's detailsContent fragment.
 */
public class CommandDetailsImpl
  extends ServicesBaseImpl
  implements CommandDetails.Intf
{
  private final DbCommand command;
  private final ServiceHandlerRegistry shr;
  private final List<ProgressSummary> progressSummaryList;

  protected static CommandDetails.ImplData __jamon_setOptionalArguments(CommandDetails.ImplData p_implData)
  {
    ServicesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public CommandDetailsImpl(TemplateManager p_templateManager, CommandDetails.ImplData p_implData)
  {
    // Defaults for optional arguments are filled in on the ImplData before it reaches the base
    // constructor, and a call inside the super argument list is the only place that can run that
    // early.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    command = p_implData.getCommand();
    shr = p_implData.getShr();
    progressSummaryList = p_implData.getProgressSummaryList();
  }

  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // This id must match the containerSelector written into the script below, or the script's
    // selector points at no element.
    jamonWriter.write("<div id=\"commandDetailsContent\">\n");
    // Child commands and the abort control are shown, with no filter.
    new CommandDetailsContent(getTemplateManager()).renderNoFlush(jamonWriter, command, shr,
        progressSummaryList, true, true, false, false);
    jamonWriter.write("\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"wellerix/cmf/page/CommandDetails\"\n], function(CommandDetails) {\n    jQuery(function($) {\n        var options = {\n            fetchUrl : \"");
    // The URL sits inside a JavaScript string literal, so it is escaped for JavaScript rather than
    // for HTML.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Command.buildGetUrl(command, "detailsContent", null)), jamonWriter);
    jamonWriter.write("\",\n            containerSelector : \"#commandDetailsContent\"\n        };\n        var page = new CommandDetails(options);\n    });\n});\n</script>\n");
  }

  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.commandDetails")), jamonWriter);
  }
}
