/*
 * Implementation of the rename dialog. It fills in defaults for optional arguments the caller left
 * unset and copies its arguments into final fields. It then writes the dialog's body form, title,
 * footer buttons and a closing script that starts the client-side view model. The form input and
 * the script both show the group's humanized name. The script also receives the rename URL and the
 * dialog id, so the view model can find this dialog and submit the rename.
 */
package com.wellerix.server.web.cmf;

public class RenameRoleConfigGroupPopupImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.Intf
{
  
  protected static com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.ImplData p_implData)
  {
    // A default applies only when the setter was never called, so an explicit false is kept. After
    // this template's two defaults, the base dialog's own defaulting runs on the same data. For
    // example, with nothing set, id becomes renameRoleConfigGroupPopup and focusFooterButton
    // becomes false.
    if (!p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("renameRoleConfigGroupPopup");
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RenameRoleConfigGroupPopupImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.ImplData p_implData)
  {
    // Defaulting runs inside the super call, so the base constructor already receives completed
    // data; the fields below are then read from that same data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    focusFooterButton = p_implData.getFocusFooterButton();
    id = p_implData.getId();
    group = p_implData.getGroup();
  }
  
  private final boolean focusFooterButton;
  private final String id;
  private final com.wellerix.cmf.model.DbRoleConfigGroup group;
  
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form>\n    <label>");
    
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.name")), jamonWriter);
      jamonWriter.write("</label>\n    <div class=\"control-group\">\n        <input name=\"newGroupName\" value=\"");
      // STRICT_HTML escaping is used because the name lands inside a quoted attribute value, while
      // the label text above uses plain HTML escaping.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(
  com.wellerix.server.web.common.Humanize.humanizeRoleConfigGroup(group)), jamonWriter);
      // The data-bind attribute ties the input to the view model's groupName and updates it after
      // each key press.
      jamonWriter.write("\"\n            data-bind=\"value: groupName, valueUpdate: \'afterkeydown\'\" type=\"text\" />\n        <p class=\"help-block\"></p>\n    </div>\n</form>\n\n");
    
  }
  
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h3>");
    
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.renameRoleGroup")), jamonWriter);
      jamonWriter.write("</h3>\n");
    
  }
  
  @Override
  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The click and disabled bindings are resolved by the view model that the end unit starts.
    jamonWriter.write("<button class=\"btn btn-primary renameGroupButton\" data-bind=\"click: renameButtonClick, disabled: isSubmitted\">");
    
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.rename")), jamonWriter);
      jamonWriter.write("</button>\n    ");
    
      // Reuses the cancel button unit inherited from the dialog base.
      __jamon_innerUnit__cancelButton(jamonWriter);
      jamonWriter.write("\n");
    
  }
  
  @Override
  protected void __jamon_innerUnit__end(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Loads the view model module and, once the DOM is ready, builds it from the options below and
    // applies its bindings.
    jamonWriter.write("<script type=\"text/javascript\">\n        require([\n            \"cloudera/cmf/page/RenameRoleConfigGroupPopupViewModel\"\n        ], function(RenameRoleConfigGroupPopupViewModel) {\n            jQuery(function($){\n                var options = {\n                    renameUrl : \"");
    
      // Each value sits inside a double-quoted JavaScript string, which is why JAVASCRIPT escaping
      // is used here.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(
  com.wellerix.server.web.cmf.CmfPath.RoleConfigGroup.buildGetUrl("rename", group)), jamonWriter);
      jamonWriter.write("\",\n                    modalId : \"");
    
      // modalId is the id chosen during defaulting above unless the caller passed another one, so
      // it matches this dialog's own id.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
      jamonWriter.write("\",\n                    groupDisplayName : \"");
    
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(
  com.wellerix.server.web.common.Humanize.humanizeRoleConfigGroup(group)), jamonWriter);
      jamonWriter.write("\",\n                    okMessage : \"");
    
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("OK"), jamonWriter);
      jamonWriter.write("\"\n                };\n\n                var viewModel = new RenameRoleConfigGroupPopupViewModel(options);\n                viewModel.applyBindings();\n            });\n        });\n    </script>\n");
    
  }
  
}
