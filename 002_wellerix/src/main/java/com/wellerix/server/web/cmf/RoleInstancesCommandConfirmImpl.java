/*
 * Writes the body, title and footer of the role-instances command confirmation modal from one
 * model. The body is a POST form whose hidden fields carry the role ids, a confirm flag and the
 * command name. The footer's primary button finds that form by its id, so the form id and the
 * button's data-form-selector must stay equal. The dialog class defaults to modal-xl unless the
 * caller set one.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.HostGroupAndRoles;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.HostGroupAndRolesTable;

import java.util.List;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class RoleInstancesCommandConfirmImpl
  extends ModalDialogBaseImpl
  implements RoleInstancesCommandConfirm.Intf
{


  /**
   * Fills dialogClass only when the caller left it unset, and does so before the base fills the
   * remaining modal options.
   */
  protected static RoleInstancesCommandConfirm.ImplData __jamon_setOptionalArguments(RoleInstancesCommandConfirm.ImplData p_implData)
  {
    if (!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-xl");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final String dialogClass;
  private final RoleInstancesCommandConfirmModel mdl;

  public RoleInstancesCommandConfirmImpl(final org.jamon.TemplateManager p_templateManager, RoleInstancesCommandConfirm.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so the field reads below see completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    mdl = p_implData.getMdl();
  }

  /**
   * Reads the service, roles and command names from the model once; the form posts to the
   * service's execute-instances-command path.
   */
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    DbService service = mdl.getService();
    List<DbRole> roles = mdl.getRoles();
    String cmdName = mdl.getCmdName();
    String cmdDisplayName = mdl.getCmdDisplayName();
    jamonWriter
      .write("<form id=\"roleInstancesCommandForm\" class=\"form-vertical YScroll\" action=\"");
      // The action URL, role ids and command name are written with strict HTML escaping, while the
      // confirm message and the I18n messages are written with no escaping.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.EXECUTE_INSTANCES_COMMAND, service)), jamonWriter);
      jamonWriter
        .write("\" method=\"POST\">\n    <p>");
      Escaping.NONE.write(StandardEmitter.valueOf(mdl.getConfirmInfo().getMessage()), jamonWriter);
      jamonWriter
        .write("</p>\n\n    ");
      // one hidden id field per role
      for (DbRole role : roles)
      {
        // Each role adds an input with the same name, so the form posts its ids as a repeated id
        // parameter; an empty role list sends no id at all.
        jamonWriter
          .write("\n        <input type=\"hidden\" name=\"id\" value=\"");
          Escaping.STRICT_HTML.write(StandardEmitter.valueOf(role.getId()), jamonWriter);
          jamonWriter
            .write("\" />\n    ");
      }
      jamonWriter
        .write("\n\n    ");
      {
        // This first table is built from every role in the model, not only the bad ones.
        HostGroupAndRolesTable __jamon__var_530 = new HostGroupAndRolesTable(getTemplateManager());
        __jamon__var_530.renderNoFlush(jamonWriter,
              HostGroupAndRoles.fromRoles(roles));
      }
      jamonWriter
        .write("\n\n    ");
      // When the confirm info reports bad roles, a second table lists only the keys of its
      // badRoles map, placed between two messages; the second message includes the command display
      // name.
      if (mdl.getConfirmInfo().hasBadRoles())
      {
        jamonWriter
          .write("\n    <p>");
          Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.roleInstances.commandConfirm.badHost1")), jamonWriter);
          jamonWriter
            .write("</p>\n\n    ");
          {
            HostGroupAndRolesTable __jamon__var_531 = new HostGroupAndRolesTable(getTemplateManager());
            __jamon__var_531.renderNoFlush(jamonWriter, HostGroupAndRoles.fromRoles(mdl.getConfirmInfo().badRoles.keySet()));
          }
          jamonWriter
            .write("\n\n    <p>");
            Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.roleInstances.commandConfirm.badHost2", cmdDisplayName)), jamonWriter);
            jamonWriter
              .write("</p>\n    ");
      }
      jamonWriter
        .write("\n\n    <input type=\"hidden\" name=\"confirm\" value=\"on\" />\n    <input type=\"hidden\" name=\"command\" value=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cmdName), jamonWriter);
        jamonWriter
          .write("\" />\n</form>\n\n");
  }

  /**
   * Puts the command display name inside a localized label and applies ordinary HTML escaping.
   */
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.commandAndRoleInstances", mdl.getCmdDisplayName())), jamonWriter);
        jamonWriter
          .write("\n");
  }


  /**
   * Cancel button first, then the submit button, whose CSS class Util.getPrimaryButtonClass
   * chooses from the command name and whose data-form-selector points at the form in the body.
   */
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
        __jamon_innerUnit__cancelButton(jamonWriter);
        jamonWriter
          .write("\n<button data-dismiss=\"modal\" data-disable-after-click-once=\"true\" class=\"btn AjaxLink ");
          Escaping.STRICT_HTML.write(StandardEmitter.valueOf(Util.getPrimaryButtonClass(mdl.getCmdName())), jamonWriter);
          jamonWriter
            .write("\" data-form-selector=\"#roleInstancesCommandForm\">");
            Escaping.HTML.write(StandardEmitter.valueOf(mdl.getCmdDisplayName()), jamonWriter);
            jamonWriter
              .write("</button>\n");
  }

}
