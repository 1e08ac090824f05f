/*
 * Renders the modal dialog for editing the default limit on running applications per user. It
 * supplies the dialog's body, title and footer as protected hooks for the shared modal dialog
 * base. The constructor first fills in any optional arguments the caller left unset and then
 * copies them into fields.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class UserDefaultDialogImpl
  extends ModalDialogBaseImpl
  implements UserDefaultDialog.Intf
{
  private final String dialogClass;
  private final String id;
  private final boolean defaultVisible;
  private final String templateId;
  private final boolean destroyOnClose;
  
  public UserDefaultDialogImpl(TemplateManager p_templateManager, UserDefaultDialog.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so they are in place before the base constructor
    // runs and before the fields below are read.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.dialogClass = p_implData.getDialogClass();
    this.id = p_implData.getId();
    this.defaultVisible = p_implData.getDefaultVisible();
    this.templateId = p_implData.getTemplateId();
    this.destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  /**
   * Each default is written only when the caller never set that argument, and an explicit value is
   * kept. For example, an unset id becomes userDefaultDialog, while a caller's own id stays as
   * given. The base class's own defaults are applied last.
   */
  protected static UserDefaultDialog.ImplData __jamon_setOptionalArguments(UserDefaultDialog.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault()) {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getTemplateId__IsNotDefault()) {
      // This string matches the template name that the user limits table binds to
      // editDefaultDialog, so changing one requires changing the other.
      p_implData.setTemplateId("tmpl-rman-user-default-dialog");
    }
    if (!p_implData.getDialogClass__IsNotDefault()) {
      p_implData.setDialogClass("user-default-dialog");
    }
    if (!p_implData.getId__IsNotDefault()) {
      p_implData.setId("userDefaultDialog");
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
    // The input is bound to userMaxAppsDefault and updates on every key press. The control group
    // gets the error class whenever isUserDefaultValid is false.
    jamonWriter.write("<form class=\"form-horizontal\">\n  <!-- ko with: $root -->\n  <div class=\"control-group\" data-bind=\"css: { error: !isUserDefaultValid() }\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.userMaxAppsDefault'\"></label>\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-mini number\" data-bind=\"value: userMaxAppsDefault, valueUpdate: 'afterkeydown'\"></input>\n      <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.userMaxAppsDefault.help'\"></span>\n    </div>\n  </div>\n  <!-- /ko -->\n</form>\n\n");
  }
  
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<span data-bind=\"i18n: 'ui.rman.pool.defaultFSSettings'\"></span>\n");
  }
  
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    // The base's cancel button is written before the save button, which fixes their order in the
    // footer. Save is styled primary and enabled only while enableOKButton is true, and it shows a
    // spinner while isSaving.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button class=\"btn btn-default\" data-bind=\"click: onOK, css: { 'btn-primary': enableOKButton }, enable: enableOKButton\">\n  <span data-bind=\"i18n: 'ui.rman.pool.save'\"></span>\n  <i data-bind=\"spinner: { spin: isSaving }\"></i>\n</button>\n");
  }
}
