/*
 * Produces the HTML of the delete-role-config-group modal from the values in the proxy's ImplData.
 * The constructor first fills in defaults, then copies id, group and error into final fields that
 * the body, title, footer and end sections read. Whether error is null picks between two forms: a
 * confirm text with Delete and Cancel buttons, or the error text with a single Close button.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

public class DeleteRoleConfigGroupPopupImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements DeleteRoleConfigGroupPopup.Intf
{
  protected static DeleteRoleConfigGroupPopup.ImplData __jamon_setOptionalArguments(DeleteRoleConfigGroupPopup.ImplData p_implData)
  {
    // Defaults are applied here before ModalDialogBaseImpl's own, so the popup id is in place when
    // the base runs; an id set by the caller is kept.
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("deleteRoleConfigGroupPopup");
    }
    if (!p_implData.getError__IsNotDefault())
    {
      // Setting null also marks error as set, so a null error and an absent one behave the same
      // way: the confirm form is shown.
      p_implData.setError(null);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final String id;
  private final DbRoleConfigGroup group;
  private final String error;
  public DeleteRoleConfigGroupPopupImpl(org.jamon.TemplateManager p_templateManager, DeleteRoleConfigGroupPopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.id = p_implData.getId();
    this.group = p_implData.getGroup();
    this.error = p_implData.getError();
  }
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span class=\"message\">\n    ");
    if (error == null) {
    jamonWriter.write("\n        ");
    // The confirm message is filled with the humanized group and written with Escaping.NONE, so
    // any markup in the message text, or in the error below, reaches the page as HTML.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.roleConfigGroups.deleteGroupConfirm", Humanize.humanizeRoleConfigGroup(group))), jamonWriter);
    jamonWriter.write("\n    ");
    }
    else
    {
      jamonWriter.write("\n        ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(error), jamonWriter);
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n</span>\n\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h3>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.deleteRoleGroup")), jamonWriter);
    jamonWriter.write("</h3>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    if (error == null) {
    // The data-bind attribute ties the button to the view model's deleteButtonClick and disables
    // it while isSubmitted is true; that view model is created in the end section.
    jamonWriter.write("\n        <button class=\"btn btn-danger deleteGroupButton\" data-bind=\"click: deleteButtonClick, disable: isSubmitted\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
    jamonWriter.write("</button>\n        ");
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n    ");
    }
    else
    {
      jamonWriter.write("\n        ");
      __jamon_innerUnit__dismissButton(jamonWriter, I18n.t("label.close"), "btn-primary");
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\n        require([\n            \"cloudera/cmf/page/DeleteRoleConfigGroupPopupViewModel\"\n        ], function(DeleteRoleConfigGroupPopupViewModel) {\n            jQuery(function($){\n                var options = {\n                    deleteUrl : \"");
    // Each value goes inside a double-quoted script string, so JAVASCRIPT escaping is used;
    // modalId lets the view model find this dialog by its id.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.RoleConfigGroup.buildGetUrl("delete", group)), jamonWriter);
    jamonWriter.write("\",\n                    modalId : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\",\n                    okMessage : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("OK"), jamonWriter);
    jamonWriter.write("\"\n                };\n\n                var viewModel = new DeleteRoleConfigGroupPopupViewModel(options);\n                viewModel.applyBindings();\n            });\n        });\n    </script>\n");
  }
}
