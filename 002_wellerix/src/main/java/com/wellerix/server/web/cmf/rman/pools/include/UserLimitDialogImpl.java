/*
 * Renders the add/edit user limit dialog on top of the shared modal dialog base. The body hosts a
 * client-side template for the selected entry, and the title and footer switch wording between add
 * and edit modes. The end unit defines that entry template. The constructor applies defaults for
 * unset optional arguments before copying them into fields. All markup is static; the Knockout
 * bindings decide in the browser what is shown.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class UserLimitDialogImpl
  extends ModalDialogBaseImpl
  implements UserLimitDialog.Intf
{
  private final String dialogClass;
  private final String id;
  private final boolean defaultVisible;
  private final String templateId;
  private final boolean destroyOnClose;
  
  public UserLimitDialogImpl(TemplateManager p_templateManager, UserLimitDialog.ImplData p_implData)
  {
    // Defaults must be filled in before the fields are read, which is why they are applied inside
    // the super call.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.dialogClass = p_implData.getDialogClass();
    this.id = p_implData.getId();
    this.defaultVisible = p_implData.getDefaultVisible();
    this.templateId = p_implData.getTemplateId();
    this.destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  /**
   * Defaults apply only to arguments the caller never set. After that, the base's own defaults are
   * applied.
   */
  protected static UserLimitDialog.ImplData __jamon_setOptionalArguments(UserLimitDialog.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault()) {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getTemplateId__IsNotDefault()) {
      // This string matches the template name that the user limits table binds to editDialog.
      p_implData.setTemplateId("tmpl-rman-user-limit-dialog");
    }
    if (!p_implData.getDialogClass__IsNotDefault()) {
      // The string holds two CSS classes. A caller-supplied dialogClass replaces both rather than
      // adding to them.
      p_implData.setDialogClass("user-limit-dialog modal-lg");
    }
    if (!p_implData.getId__IsNotDefault()) {
      p_implData.setId("userLimitDialog");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault()) {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // The form body draws the tmpl-rman-edit-user-limit template, which the end unit below writes,
    // using selectedEntry as its data.
    jamonWriter.write("<!-- Renders an Add/Edit User Limit dialog. $data is a UserLimitDialog -->\n<form class=\"form-horizontal\">\n  <!-- ko template: {name: 'tmpl-rman-edit-user-limit', data: selectedEntry} --><!-- /ko -->\n</form>\n\n");
  }
  
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // When isAddMode and isEditMode are mutually exclusive, exactly one of the two headings is
    // visible. The colon and the selected entry's name follow in either case.
    jamonWriter.write("<span data-bind=\"visible: isAddMode, i18n: 'ui.rman.pool.createUserLimit'\"></span>\n<span data-bind=\"visible: isEditMode, i18n: 'ui.rman.pool.editUserLimit'\"></span>:\n<span data-bind=\"text: selectedEntry().name()\"></span>\n");
  }
  
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    // Cancel is written first. The OK button reads Create in add mode and Save in edit mode, is
    // enabled only while enableOKButton is true, and shows a spinner while isSaving.
    jamonWriter.write("\n<button class=\"btn btn-default\" data-bind=\"click: onOK, css: { 'btn-primary': enableOKButton }, enable: enableOKButton\">\n  <!-- ko if: isAddMode --><span data-bind=\"i18n: 'ui.rman.pool.create'\"></span><!-- /ko -->\n  <!-- ko if: isEditMode --><span data-bind=\"i18n: 'ui.rman.pool.save'\"></span><!-- /ko -->\n  <i data-bind=\"spinner: { spin: isSaving }\"></i>\n</button>\n");
  }
  
  protected void __jamon_innerUnit__end(Writer jamonWriter)
    throws IOException
  {
    // Error styling and format help appear only once a field is non-empty, so a fresh, empty form
    // is not marked as invalid. For example, typing a name that already exists shows the
    // already-exists message and hides the format help, because that help requires
    // nameAlreadyExists to be false.
    jamonWriter.write("<!-- Renders the content of an Add/Edit User Limit dialog. $data is a User -->\n<script type=\"text/html\" id=\"tmpl-rman-edit-user-limit\">\n<div class=\"control-group\" data-bind=\"css: { error: !nameValid() && name() !== '' }\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.username'\"></label>\n    <div class=\"controls\">\n        <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"value: name, valueUpdate: 'afterkeydown'\"/>\n        <span class=\"help-inline\" data-bind=\"visible: !nameAlreadyExists() && !nameValid() && name() !== '', i18n: {key: 'ui.rman.pool.userLimit.name.help', html: true}\"></span>\n        <span class=\"help-inline error\" data-bind=\"visible: nameAlreadyExists, i18n: 'ui.rman.pool.nameAlreadyExists'\"></span>\n    </div>\n</div>\n<div class=\"control-group\" data-bind=\"css: { error: !maxRunningAppsValid() && maxRunningApps() !== '' }\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.maxRunningApps'\"></label>\n    <div class=\"controls\">\n        <input name=\"maxRunningApps\" type=\"text\" class=\"form-control input-mini number\" data-bind=\"value: maxRunningApps, valueUpdate: 'afterkeydown'\"/>\n        <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.userLimit.maxRunningApps.help'\"></span>\n    </div>\n</div>\n</script>\n");
  }
}
