/*
 * Builds the modal dialog that lists commands. Defaults for id, dialog class and title are filled
 * in before the base dialog sees the data. The body holds a command table that refreshes itself,
 * plus a script that publishes "commandsPopupClosed" when the dialog is hidden. The footer links
 * to the full command list and adds the base close button.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.include.CommandTableAjax;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CommandsPopupImpl
  extends ModalDialogBaseImpl
  implements CommandsPopup.Intf
{


  /**
   * Fills only the arguments the caller left unset, then lets the base dialog apply its own
   * defaults. This has to run before the base constructor reads the data.
   */
  protected static CommandsPopup.ImplData __jamon_setOptionalArguments(CommandsPopup.ImplData p_implData)
  {
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("commandsPopup");
    }
    if (!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-wider modal-tall");
    }
    if (!p_implData.getTitle__IsNotDefault())
    {
      p_implData.setTitle(I18n.t("label.commands"));
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public CommandsPopupImpl(TemplateManager p_templateManager, CommandsPopup.ImplData p_implData)
  {
    // The defaults are applied inside the super call, so the getters below already return filled
    // values. For example, an unset title reads back as the translated "label.commands".
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    dialogClass = p_implData.getDialogClass();
    commands = p_implData.getCommands();
    shr = p_implData.getShr();
    containerId = p_implData.getContainerId();
    title = p_implData.getTitle();
  }
  
  private final String id;
  private final String dialogClass;
  private final List<DbCommand> commands;
  private final ServiceHandlerRegistry shr;
  private final String containerId;
  private final String title;
  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
  
      // The XScroll wrapper keeps a wide table inside the dialog width.
      jamonWriter.write("<div class=\"XScroll\">\n    ");
      // A fresh table per render: no parent column, a 2000 ms refresh, and no offset or limit. It
      // loads from the activeCommandTable URL into containerId.
      CommandTableAjax          commandTable = new CommandTableAjax(getTemplateManager());
               commandTable.setShowParent(false);
               commandTable.setUpdateIntervalInMS(2000);
               commandTable.setUseOffsetLimit(false);
               commandTable.renderNoFlush(jamonWriter, containerId, CmfPath.Commands.getFullUrl("activeCommandTable"));
      // The selector is hard-coded to "#commandsPopup", so the hidden handler binds only while the
      // dialog keeps its default id.
      jamonWriter.write("\n</div>\n\n<script type=\"text/javascript\">\njQuery(function($) {\n    $(\"#commandsPopup\").on(\"hidden\", function(e) {\n        jQuery.publish(\"commandsPopupClosed\");\n    });\n});\n</script>\n");
    return;
  }
  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The title is HTML-escaped, so any markup in it shows as text.
    Escaping.HTML.write(StandardEmitter.valueOf( title), jamonWriter);
    return;
  }
  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
      jamonWriter.write("<a class=\"btn btn-primary\" href=\"");
    // The URL is written with strict HTML escaping because it lands inside an href attribute.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( CmfPath.Commands.getFullUrl("commands")), jamonWriter);
      jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.allRecentCommands")), jamonWriter);
      jamonWriter.write("</a>\n");
    // Adds the close button from the base dialog, using its default class.
    __jamon_innerUnit__closeButton(jamonWriter,  __jamon__get_Method_Opt_clazz_default());
      jamonWriter.write("\n");
    return;
  }
}
