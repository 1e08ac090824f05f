/*
 * Renders a modal dialog for cloning a host template. The body is a form with one text input, the
 * title and footer units fill the parts the base dialog asks for, and the end unit emits a script
 * that builds a client-side view model from the clone URL, the dialog id, the source name and a
 * proposed new name. The constructor first fills defaults into the ImplData and then copies id and
 * templateName into final fields, which are all the render methods read.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

public class CloneHostTemplatePopupImpl
        extends com.wellerix.server.web.common.ModalDialogBaseImpl
        implements CloneHostTemplatePopup.Intf {

  /**
   * Sets id to "cloneHostTemplatePopup" only when the caller never set it, then passes the same
   * object to ModalDialogBaseImpl's version. It runs inside the super call, so the defaults are in
   * place before the constructor reads any argument.
   */
  protected static CloneHostTemplatePopup.ImplData __jamon_setOptionalArguments(CloneHostTemplatePopup.ImplData p_implData)
  {
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("cloneHostTemplatePopup");
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public CloneHostTemplatePopupImpl(org.jamon.TemplateManager p_templateManager, CloneHostTemplatePopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after the default step, so this is the caller's id if one was set and
    // "cloneHostTemplatePopup" otherwise.
    id = p_implData.getId();
    templateName = p_implData.getTemplateName();
  }
  private final String id;
  final String id() { return id; }
  private final String templateName;
  final String templateName() { return templateName; }
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form class=\"form-horizontal\">\n    <fieldset>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    // The translated label is written exactly as I18n returns it, with Escaping.NONE.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.templateName")), jamonWriter);
    // The input is bound to newTemplateName, and the script in the end unit passes a
    // newTemplateName option filled with the suggested name.
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"value: newTemplateName, autofocus: true\"/>\n            </div>\n        </div>\n    </fieldset>\n</form>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cloneHostTemplate")), jamonWriter);
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    // Clicking calls onClone in the view model, and the button is disabled while isSubmitted is
    // true.
    jamonWriter.write("\n    <button class=\"btn btn-primary cloneTemplateButton\"\n            data-bind=\"click: onClone, disable: isSubmitted\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</button>\n");
  }

  @Override
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Each option below sits inside a double-quoted JavaScript string, so every value written into
    // it is escaped for that context.
    jamonWriter.write("<script type=\"text/javascript\">\n        require([\"cloudera/cmf/page/CloneHostTemplatePopupViewModel\"], function(CloneHostTemplatePopupViewModel) {\n            jQuery(function($) {\n                var options = {\n                    cloneUrl : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Hosts.buildGetUrl("hosts/template/clone") ), jamonWriter);
    jamonWriter.write("\",\n                    modalId : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id()), jamonWriter);
    jamonWriter.write("\",\n                    okMessage : \"");
    // okMessage is the fixed text "OK", not a translation.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "OK"), jamonWriter);
    jamonWriter.write("\",\n                    srcTemplateName : \"");
    // The name is escaped once, for a JavaScript string in a script element.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJSString(templateName()) ), jamonWriter);
    jamonWriter.write("\",\n                    newTemplateName: \"");
    // The plain name is substituted into the translated "copy of" text, which is then escaped
    // the same way.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJSString(I18n.t("label.copyOf", templateName())) ), jamonWriter);
    jamonWriter.write("\"\n                };\n\n                var viewModel = new CloneHostTemplatePopupViewModel(options);\n                viewModel.applyBindings();\n            });\n        });\n    </script>\n");
  }

}
