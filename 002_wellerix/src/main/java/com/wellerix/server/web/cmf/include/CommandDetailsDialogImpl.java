/*
 * Writes the HTML for the command details dialog by filling the body, title and footer hooks of
 * ModalDialogBaseImpl. The constructor first fills in any optional arguments the caller left
 * unset, then copies every value into final fields that the render methods read. The body embeds
 * CommandDetailsContent in a container div, followed by a script that loads a page module pointed
 * at that container, with a fetch URL derived from the command. The title shows a parent-command
 * line when there is a parent, the command's own name, and a LastRefreshed widget. The footer
 * links to the recent-commands page and adds the close button.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CommandDetailsDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements com.wellerix.server.web.cmf.include.CommandDetailsDialog.Intf
{

  /**
   * Each default applies only when the caller never set that argument, so explicit values,
   * including false, are kept. This class's defaults are set before the base class's own defaults
   * run. By default the id is commandDetailsDialog, which is the selector the script's hidden
   * handler uses, so a caller that overrides id stops that handler from attaching.
   */
  protected static com.wellerix.server.web.cmf.include.CommandDetailsDialog.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.CommandDetailsDialog.ImplData p_implData)
  {
    if (! p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("commandDetailsDialog");
    }
    if (! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-wider modal-tall");
    }
    if (! p_implData.getSwitchToCurrent__IsNotDefault())
    {
      p_implData.setSwitchToCurrent(true);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public CommandDetailsDialogImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.CommandDetailsDialog.ImplData p_implData)
  {
    // The defaults are applied inside the super argument, so they are in place before the field
    // reads below.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    focusFooterButton = p_implData.getFocusFooterButton();
    id = p_implData.getId();
    dialogClass = p_implData.getDialogClass();
    command = p_implData.getCommand();
    shr = p_implData.getShr();
    progressSummaryList = p_implData.getProgressSummaryList();
    switchToCurrent = p_implData.getSwitchToCurrent();
  }

  //
  // Template data
  //
  private final boolean focusFooterButton;
  private final String id;
  private final String dialogClass;
  private final com.wellerix.cmf.model.DbCommand command;
  private final com.wellerix.cmf.service.ServiceHandlerRegistry shr;
  private final java.util.List<com.wellerix.cmf.command.ProgressSummary> progressSummaryList;
  private final boolean switchToCurrent;

  //
  // Children renderers
  //
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The div id here must match the containerSelector written into the script below.
    jamonWriter.write("<div id=\"commandDetailsContent\">\n    ");
    {
      // CommandDetailsContent
      com.wellerix.server.web.cmf.CommandDetailsContent detailsContent = new com.wellerix.server.web.cmf.CommandDetailsContent(getTemplateManager()
        );
      // The four booleans are passed by position, in the order CommandDetailsContent declares
      // them.
      detailsContent.renderNoFlush(jamonWriter, command, shr, progressSummaryList, true, true, false, false);
    }
    jamonWriter.write("\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/CommandDetails\"\n], function(CommandDetails) {\n    jQuery(function($) {\n        var options = {\n            fetchUrl : \"");
    // The URL is the command's PREFIX path plus detailsContent, and it is JavaScript-escaped
    // because it sits inside a string literal.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.PREFIX, command) + "detailsContent"), jamonWriter);
    jamonWriter.write("\",\n            containerSelector : \"#commandDetailsContent\"\n        };\n        var page = new CommandDetails(options);\n        if (");
    // Writes true or false into the if condition. With the default of true, the script publishes
    // switchToCurrent unless the caller set it to false.
    Escaping.HTML.write(StandardEmitter.valueOf(switchToCurrent), jamonWriter);
    // The hidden handler is bound to #commandDetailsDialog, the default id set above.
    jamonWriter.write(") {\n            $.publish(\"switchToCurrent\");\n        }\n\n        // Publish and event when we hide the dialog box.\n        $(\"#commandDetailsDialog\").on(\"hidden\", function(e) {\n        jQuery.publish(\"commandsPopupClosed\");\n    });\n    });\n});\n</script>\n\n");
  }

  //
  // Methods
  //
  private void __jamon_innerUnit__renderParentCommand(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // A command without a parent produces only the trailing blank lines.
    if (command.getParent() != null)
    {
      jamonWriter.write("\n    <i class=\"icon-chevron-up\"></i> ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parentCommand")), jamonWriter);
      jamonWriter.write(":\n    ");
      {
        com.wellerix.cmf.model.DbCommand parentCommand = null;
        parentCommand = command.getParent();
        {
          // CommandLink
          com.wellerix.server.web.cmf.include.CommandLink parentLink = new com.wellerix.server.web.cmf.include.CommandLink(getTemplateManager()
            );
          // Looks up the handler for the parent, not for this command; CommandLink falls back to
          // the command name when the handler is null.
          parentLink.renderNoFlush(jamonWriter, parentCommand, shr.getCommandHandler(parentCommand));
        }
        jamonWriter.write("\n    (");
        {
          // CommandContext
          com.wellerix.server.web.cmf.include.CommandContext parentContext = new com.wellerix.server.web.cmf.include.CommandContext(getTemplateManager()
            );
          // Writes the parent's context inside the parentheses opened just above.
          parentContext.renderNoFlush(jamonWriter, parentCommand);
        }
        jamonWriter.write(")\n");
      }
    }
    jamonWriter.write("\n\n");
  }
  private void __jamon_innerUnit__renderCommandTitle(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.commandDetails")), jamonWriter);
    jamonWriter.write(": ");
    {
      // CommandLink
      com.wellerix.server.web.cmf.include.CommandLink commandLink = new com.wellerix.server.web.cmf.include.CommandLink(getTemplateManager()
        );
      // Turns off the link, so the current command's name is plain text rather than a link to its
      // own details.
      commandLink.setMakeLink(false);
      commandLink.renderNoFlush(jamonWriter, command, shr.getCommandHandler(command));
    }
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Repeats the parent check so the divider is written only when a parent line precedes it.
    if (command.getParent() != null)
    {
      // innerUnit renderParentCommand
      __jamon_innerUnit__renderParentCommand(jamonWriter);
      jamonWriter.write("<span class=\"divider\">\ufffd\ufffd</span>");
    }
    jamonWriter.write("\n    ");
    {
      // innerUnit renderCommandTitle
      __jamon_innerUnit__renderCommandTitle(jamonWriter);
    }
    jamonWriter.write("\n    <span class=\"pull-right\">");
    {
      // LastRefreshed
      com.wellerix.server.web.common.include.LastRefreshed lastRefreshed = new com.wellerix.server.web.common.include.LastRefreshed(getTemplateManager()
        );
      // Placed in a right-floated span after the title.
      lastRefreshed.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("</span>\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<a class=\"btn btn-primary\" href=\"");
    // Uses strict HTML escaping because the value goes into an href attribute.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.Commands.getFullUrl("commands")), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.allRecentCommands")), jamonWriter);
    jamonWriter.write("</a>\n");
    {
      // innerUnit closeButton
      __jamon_innerUnit__closeButton(jamonWriter, __jamon__get_Method_Opt_clazz_default());
    }
    jamonWriter.write("\n");
  }

}
