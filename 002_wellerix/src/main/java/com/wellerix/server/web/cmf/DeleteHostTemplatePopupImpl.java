/*
 * Writes the delete-host-template dialog: a confirmation sentence naming the template, a cancel
 * button and a delete button, and a script that creates the view model with the delete URL, modal
 * id and template name.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.Util;

public class DeleteHostTemplatePopupImpl extends ModalDialogBaseImpl implements com.wellerix.server.web.cmf.DeleteHostTemplatePopup.Intf
{
  /**
   * Only an unset id is defaulted, to deleteHostTemplatePopup; the base then fills its remaining
   * optional arguments.
   */
  protected static DeleteHostTemplatePopup.ImplData __jamon_setOptionalArguments(DeleteHostTemplatePopup.ImplData p_implData)
  {
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("deleteHostTemplatePopup");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * The defaulted ImplData reaches super first, so the id read afterwards is the final one.
   */
  public DeleteHostTemplatePopupImpl(org.jamon.TemplateManager p_templateManager, DeleteHostTemplatePopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    templateName = p_implData.getTemplateName();
  }

  private final String id;

  private final String templateName;

  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    // The template name is passed as an argument to the localized message and is HTML-escaped with
    // it.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.hostTemplates.deleteConfirm.title", templateName) ), jamonWriter);
    jamonWriter.write("</p>\n\n");
  }

  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.deleteHostTemplate") ), jamonWriter);
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    // The disable binding on isSubmitted ignores further clicks on the delete button while that
    // flag is true.
    jamonWriter.write("\n    <button class=\"btn btn-danger deleteTemplateButton\"\n    data-bind=\"click: deleteButtonClick, disable: isSubmitted\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.delete") ), jamonWriter);
    jamonWriter.write("</button>\n");
  }

  /**
   * Each option value sits inside a double-quoted JavaScript string, so each is written with
   * JavaScript escaping.
   */
  protected void __jamon_innerUnit__end(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\n        require([ \"cloudera/cmf/page/DeleteHostTemplatePopupViewModel\" ], function(DeleteHostTemplatePopupViewModel) {\n            jQuery(function($) {\n                var options = {\n                    deleteUrl : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Hosts.buildGetUrl("hosts/template/delete") ), jamonWriter);
    jamonWriter.write("\",\n                    modalId : \"");
    // modalId lets the view model find this dialog by the same id that was given to the modal
    // base.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\",\n                    okMessage : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "OK" ), jamonWriter);
    jamonWriter.write("\",\n                    templateName : \"");
    // The template name goes through Util.escapeForJS before the JavaScript escaping.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(templateName) ), jamonWriter);
    jamonWriter.write("\"\n                };\n\n                var viewModel = new DeleteHostTemplatePopupViewModel(options);\n                viewModel.applyBindings();\n            });\n        });\n    </script>\n");
  }
}
