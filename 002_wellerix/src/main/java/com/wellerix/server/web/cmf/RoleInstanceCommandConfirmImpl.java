/*
 * Renders a modal dialog that asks the user to confirm running one named command on a role
 * instance. The body is a POST form aimed at the role's execute-command path. The title is a
 * translated label built from the command's display name, and the footer puts the inherited cancel
 * button beside a submit button. The constructor first passes the data to the modal base for its
 * optional arguments, then copies the role, command and message values into final fields that the
 * three render hooks read.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.Util;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class RoleInstanceCommandConfirmImpl extends ModalDialogBaseImpl implements RoleInstanceCommandConfirm.Intf
{

  /**
   * Adds no defaults of its own; it only hands the data to ModalDialogBaseImpl so the base's
   * optional arguments are filled before construction.
   */
  protected static RoleInstanceCommandConfirm.ImplData __jamon_setOptionalArguments(RoleInstanceCommandConfirm.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final DbRole role;
  private final String cmdName;
  private final String cmdDisplayName;
  private final String confirmMessage;
  private final String warningMessage;
  public RoleInstanceCommandConfirmImpl(TemplateManager p_templateManager, RoleInstanceCommandConfirm.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    cmdName = p_implData.getCmdName();
    cmdDisplayName = p_implData.getCmdDisplayName();
    confirmMessage = p_implData.getConfirmMessage();
    warningMessage = p_implData.getWarningMessage();
  }

  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // The form id must stay equal to the footer button's data-form-selector
    // "#roleInstanceCommandConfirm", because that selector is how the button finds the form to
    // submit.
    jamonWriter.write("<form id=\"roleInstanceCommandConfirm\" action=\"");
    Escaping.STRICT_HTML
      .write(
        StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, role)),
        jamonWriter
      );
    jamonWriter.write("\" method=\"POST\" class=\"form-vertical\">\n    <p>");
    // Both messages are written without escaping, so any markup in them is rendered as HTML; the
    // warning paragraph appears only when warningMessage is non-null.
    Escaping.NONE.write(StandardEmitter.valueOf(confirmMessage), jamonWriter);
    jamonWriter.write("</p>\n");
    if ( warningMessage != null ) {
      jamonWriter.write("\n    <p class=\"text-warning\"><i class=\"warn fa fa-warning\"></i>");
      Escaping.NONE.write(StandardEmitter.valueOf(warningMessage), jamonWriter);
      jamonWriter.write("</p>\n");
    }
    // The form posts confirm=on together with the command's internal name, while the display name
    // is used only for the title and button text.
    jamonWriter.write("\n    <input type=\"hidden\" name=\"confirm\" value=\"on\" />\n    <input type=\"hidden\" name=\"command\" value=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cmdName), jamonWriter);
    jamonWriter.write("\" />\n</form>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(
      StandardEmitter.valueOf(I18n.t("label.commandAndRoleInstance", cmdDisplayName)),
      jamonWriter
    );
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button data-dismiss=\"modal\" data-disable-after-click-once=\"true\" class=\"btn AjaxLink ");
    // The button's styling class comes from Util.getPrimaryButtonClass applied to the internal
    // command name, not the display name.
    Escaping.STRICT_HTML
      .write(
        StandardEmitter.valueOf(Util.getPrimaryButtonClass(cmdName)),
        jamonWriter
      );
    jamonWriter.write("\" data-form-selector=\"#roleInstanceCommandConfirm\">");
    Escaping.HTML.write(StandardEmitter.valueOf(cmdDisplayName), jamonWriter);
    jamonWriter.write("</button>\n");
  }

}
