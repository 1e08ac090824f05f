/*
 * Renders the dialog for entering or leaving maintenance mode on a set of roles. The body holds a
 * confirmation message and a POST form aimed at the service's maintenanceModeDependency URL,
 * containing hidden role ids, a table of all roles, and reloadPage and enter fields. The footer's
 * confirm button finds that form by its id, so the form and the button both read the one formId
 * field. Defaults are filled into the ImplData before the fields are copied from it.
 */
package com.wellerix.server.web.cmf.maintenanceMode;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.HostGroupAndRoles;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.include.HostGroupAndRolesTable;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;

public class MaintenanceModeRolesPopupImpl
  extends ModalDialogBaseImpl
  implements MaintenanceModeRolesPopup.Intf
{
  private final String dialogClass;
  private final DbService service;
  
  /**
   * Sets dialogClass to modal-xl and formId to changeMaintenanceModeForRolesForm only where the
   * caller left them unset, then applies the base defaults; running inside super(...) makes these
   * values visible to the base constructor and to the field copies that follow.
   */
  protected static MaintenanceModeRolesPopup.ImplData __jamon_setOptionalArguments(MaintenanceModeRolesPopup.ImplData p_implData)
  {
    if (!p_implData.getDialogClass__IsNotDefault()) {
      p_implData.setDialogClass("modal-xl");
    }
    if (!p_implData.getFormId__IsNotDefault()) {
      p_implData.setFormId("changeMaintenanceModeForRolesForm");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  private final List<DbRole> roles;
  private final boolean enter;
  private final String formId;
  
  public MaintenanceModeRolesPopupImpl(TemplateManager p_templateManager, MaintenanceModeRolesPopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    service = p_implData.getService();
    roles = p_implData.getRoles();
    enter = p_implData.getEnter();
    formId = p_implData.getFormId();
  }
  


  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>");
    // The key depends only on enter, so enter true gives
    // message.maintenanceMode.role.on.after.confirm.plural; the text is written without escaping.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.maintenanceMode.role." + (enter ? "on" : "off") + ".after.confirm.plural")), jamonWriter);
    
    jamonWriter.write("</p>\n\n<form id=\"");
    
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(formId), jamonWriter);
    jamonWriter.write("\" action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Service.buildGetUrl(service, "maintenanceModeDependency")), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n\n    ");
    
    // Only roles whose maintenance mode would actually change are submitted.
    for (DbRole role : roles) {
      jamonWriter.write("\n        ");
      // Example: entering with role A already on and role B off submits only B's id, since A's
      // current state already equals enter.
      boolean isMMOn = role.checkMaintenanceMode().isOn();
      if (isMMOn != enter)
      {

        jamonWriter.write("\n            <input type=\"hidden\" name=\"roleId\" value=\"");
        
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(role.getId()), jamonWriter);
        jamonWriter.write("\">\n        ");
      }
      
      jamonWriter.write("\n    ");
    }
    
    jamonWriter.write("\n\n    ");
    HostGroupAndRolesTable rolesTable = new HostGroupAndRolesTable(getTemplateManager());
    // The table shows every role passed in, including those left out of the hidden roleId inputs
    // above.
    rolesTable.renderNoFlush(jamonWriter, HostGroupAndRoles.fromRoles(roles));
    jamonWriter.write("\n\n    <input type=\"hidden\" name=\"reloadPage\" value=\"true\"/>\n    <input type=\"hidden\" name=\"enter\" value=\"");
    
    // The form carries the direction as the text true or false.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(enter), jamonWriter);
    jamonWriter.write("\"/>\n</form>\n\n");
  }
  


  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The title follows enter alone: label.maintenanceMode.enter when true,
    // label.maintenanceMode.exit otherwise.
    if (enter) {
      jamonWriter.write("\n    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.maintenanceMode.enter")), jamonWriter);
      jamonWriter.write("\n");
    } else {
      jamonWriter.write("\n    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.maintenanceMode.exit")), jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  


  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button class=\"AjaxLink btn btn-primary\"\n    data-dismiss=\"modal\"\n    data-form-selector=\"#");
    
    // A # followed by formId makes a CSS id selector for the form written in the body, which is
    // why both places read the same field.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(formId), jamonWriter);
    jamonWriter.write("\">");
    
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.confirm")), jamonWriter);
    
    jamonWriter.write("</button>\n");
  }
}
