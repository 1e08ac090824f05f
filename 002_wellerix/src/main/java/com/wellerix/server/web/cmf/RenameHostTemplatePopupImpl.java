/*
 * Writes the HTML for the rename-host-template dialog. The body is a form whose label shows the
 * current name, with a title and a footer holding a Rename button and the base cancel button. A
 * closing script binds a Knockout view model to the dialog. Defaults for id and focusFooterButton
 * are filled in before the base constructor runs, and then the arguments are copied into final
 * fields. Each overridden hook writes straight to the Writer and escapes inserted values for HTML
 * or JavaScript according to where they land.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class RenameHostTemplatePopupImpl extends com.wellerix.server.web.common.ModalDialogBaseImpl implements RenameHostTemplatePopup.Intf
{
  /**
   * This is static so it can run inside the super(...) argument before any field exists. It fills
   * only values the caller left at default; for example, with no id supplied the id becomes
   * "renameHostTemplatePopup". It then chains to the base defaults for the remaining optional
   * arguments.
   */
  protected static RenameHostTemplatePopup.ImplData __jamon_setOptionalArguments(RenameHostTemplatePopup.ImplData p_implData)
  {
    if(!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("renameHostTemplatePopup");
    }
    if(!p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RenameHostTemplatePopupImpl(org.jamon.TemplateManager p_templateManager, RenameHostTemplatePopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // These reads come after super, so the defaults set above are already applied.
    id = p_implData.getId();
    focusFooterButton = p_implData.getFocusFooterButton();
    templateName = p_implData.getTemplateName();
  }
  
  private final String id;
  private final boolean focusFooterButton;
  private final String templateName;
  
  /**
   * Sends a value through Jamon's HTML escaping into a string, so it can be embedded in a message
   * that is later written without escaping.
   */
  private static String escapeHtml(String value)
    throws IOException
  {
    StringWriter writer = new StringWriter();
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(value), writer);
    return writer.toString();
  }
  
  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form>\n    <label>");
    // templateName is HTML-escaped before I18n.t formats it into the message. The whole message is
    // then written with NONE, so the name is escaped exactly once and the message text itself is
    // emitted unchanged.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.hostTemplates.renameTemplate", escapeHtml(templateName)) ), jamonWriter);
    // valueUpdate 'afterkeydown' pushes each keystroke into the view model's newTemplateName, not
    // just the value on blur.
    jamonWriter.write("</label>\n    <div class=\"control-group\">\n        <input name=\"newTemplateName\" data-bind=\"value: newTemplateName, valueUpdate: 'afterkeydown'\" type=\"text\" />\n        <p class=\"help-block message\"></p>\n    </div>\n</form>\n\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.renameHostTemplate") ), jamonWriter);
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__footer(final Writer jamonWriter)
    throws IOException
  {
    // Per its data-bind, the button is disabled while the view model's isSubmitted is true.
    jamonWriter.write("<button class=\"btn btn-primary renameTemplateButton\" data-bind=\"click: renameButtonClick, disabled: isSubmitted\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rename") ), jamonWriter);
    jamonWriter.write("</button>\n    ");
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__end(final Writer jamonWriter)
    throws IOException
  {
    // Builds the options object for the view model. Each value sits inside double quotes, so each
    // goes through JavaScript string escaping, except oldTemplateName below.
    jamonWriter.write("<script type=\"text/javascript\">\n        require([\n            \"cloudera/cmf/page/RenameHostTemplatePopupViewModel\",\n            \"knockout\"\n        ], function(RenameHostTemplatePopupViewModel, ko) {\n            jQuery(function($){\n                var options = {\n                    renameUrl : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Hosts.buildGetUrl("hosts/template/rename") ), jamonWriter);
    jamonWriter.write("\",\n                    modalId : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\",\n                    okMessage : \"");
    // The fixed "OK" text is sent through the same JavaScript escaper as the other values.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "OK" ), jamonWriter);
    jamonWriter.write("\",\n                    oldTemplateName : \"");
    // Escaped once, for a JavaScript string in a script element.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.Util.escapeForJSString(templateName) ), jamonWriter);
    jamonWriter.write("\"\n                };\n\n                var viewModel = new RenameHostTemplatePopupViewModel(options);\n\n                try {\n                    var $renameHostTemplatePopup = $(\"#");
    // The id is JavaScript-escaped again here, where it forms the jQuery "#id" selector for the
    // dialog element.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    // Bindings are applied only to the dialog element, and any exception is logged to the console
    // instead of propagating.
    jamonWriter.write("\");\n                    ko.applyBindings(viewModel, $renameHostTemplatePopup[0]);\n                } catch (ex) {\n                    console.log(ex);\n                }\n            });\n        });\n    </script>\n");
  }
}
