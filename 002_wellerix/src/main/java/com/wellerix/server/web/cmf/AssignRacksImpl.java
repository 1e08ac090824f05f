/*
 * Writes the HTML for the dialog that assigns a rack name to a list of hosts. The constructor
 * applies only the base dialog's defaults, then copies hosts and errorMessage into fields. The
 * body shows an optional error alert, a table with one row per host, and a form whose rows each
 * post the host id next to a single rack text field. The footer's confirm button submits that form
 * by its id, followed by the base cancel button. The end script focuses the rack field once the
 * page is ready.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

@SuppressWarnings("all")
public class AssignRacksImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements AssignRacks.Intf
{
  
  /**
   * This template sets no defaults of its own and relies entirely on the dialog base.
   */
  protected static AssignRacks.ImplData __jamon_setOptionalArguments(AssignRacks.ImplData p_implData)
  {
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * Defaults are applied inside the super call, before the fields below are copied.
   */
  public AssignRacksImpl(org.jamon.TemplateManager p_templateManager, AssignRacks.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    hosts = p_implData.getHosts();
    errorMessage = p_implData.getErrorMessage();
  }
  
  private final List<DbHost> hosts;
  private final String errorMessage;
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // Only a null message hides the alert; an empty string still renders an empty error box.
    if (errorMessage != null)
      {
      jamonWriter.write("\n    <div class=\"alert alert-error\">\n        <i class=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf( Util.getValidationStateIconClass(Validation.ValidationState.ERROR) ), jamonWriter);
      jamonWriter.write("\"></i>\n        ");
      Escaping.HTML.write(StandardEmitter.valueOf( errorMessage ), jamonWriter);
      jamonWriter.write("\n    </div>\n");
    }
    jamonWriter.write("\n\n<form id=\"assignRacksForm\" action=\"assignRacks\" method=\"POST\">\n\n    <table class=\"DataTable\">\n        <thead>\n            <tr>\n                <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.host") ), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.currentRack") ), jamonWriter);
    jamonWriter.write("</th>\n            </tr>\n        </thead>\n        <tbody>\n        ");
    // The host list must not be null; an empty list leaves a table with only its header row.
    for (DbHost host : hosts)
      {
      // Each row adds a hidden input named "id", so the form posts the parameter once per host.
      // For example, three hosts produce three id values and one rack value.
      jamonWriter.write("\n            <tr>\n                <td class=\"width1of2\">\n                    <input type=\"hidden\" name=\"id\" value=\"");
      Escaping.HTML.write(StandardEmitter.valueOf( host.getId() ), jamonWriter);
      jamonWriter.write("\">\n                    ");
      Escaping.HTML.write(StandardEmitter.valueOf( host.getDisplayName() ), jamonWriter);
      jamonWriter.write("\n                </td>\n                <td class=\"width1of2\">\n                    ");
      Escaping.HTML.write(StandardEmitter.valueOf( host.getRackId() ), jamonWriter);
      jamonWriter.write("\n                </td>\n            </tr>\n        ");
    }
    jamonWriter.write("\n        </tbody>\n    </table>\n    <br/>\n    <div class=\"control-group\">\n        <label>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.enterRackName") ), jamonWriter);
    // The rack field starts empty, and its name "rack" is the selector the end script uses to
    // focus it.
    jamonWriter.write(": <input name=\"rack\" type=\"text\"></label>\n        <input type=\"hidden\" name=\"action\" value=\"");
    // The action value is a fixed string, escaped as an attribute value like the others.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( "Set Rack" ), jamonWriter);
    jamonWriter.write("\" />\n        <p class=\"help-text\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.enterRackNameHelp") ), jamonWriter);
    jamonWriter.write("</p>\n    </div>\n</form>\n\n");
    
  }
  
  
  
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.assignRack") ), jamonWriter);
    jamonWriter.write("\n");
    
  }
  
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    // data-form-selector must match the "assignRacksForm" id given to the form in the body.
    jamonWriter.write("<button class=\"FormSubmitLink btn btn-primary\" data-disable-after-click-once=\"true\" data-form-selector=\"#assignRacksForm\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.confirm") ), jamonWriter);
    jamonWriter.write("</button>\n");
    // Reuses the base dialog's cancel button, so no close button is rendered here.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
    
  }
  
  protected void __jamon_innerUnit__end(Writer jamonWriter)
    throws IOException
  {
    // On DOM ready, waits 50 ms and then focuses the rack input found by form id and input name;
    // renaming either breaks the focus.
    jamonWriter.write("<script type=\"text/javascript\">\n    jQuery(function($) {\n        setTimeout(function () {\n            $(\"#assignRacksForm input[name=rack]\").focus();\n        }, 50);\n    });\n</script>\n");
    
  }
  
}
